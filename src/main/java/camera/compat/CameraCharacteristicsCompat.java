package camera.compat;

import android.hardware.camera2.CameraCharacteristics;
import android.os.Build;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;

/**
 * A helper class to get compatible {@link CameraCharacteristics}.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraCharacteristicsCompat {
    @NonNull
    private final CharacteristicsImpl impl;
    /**
     * Only touched inside synchronized (this) in get.
     */
    @GuardedBy("this")
    @NonNull
    private final Map<CameraCharacteristics.Key<?>, Object> cache = new HashMap<>();

    /**
     * Creates a {@link CameraCharacteristics} compat instance.
     */
    private CameraCharacteristicsCompat(@NonNull CameraCharacteristics characteristics) {
        // The implementation is chosen once, at construction, from the running SDK level.
        impl = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? new CharacteristicsApi28(characteristics) : new CharacteristicsApi21(characteristics);
    }


    /**
     * Whether the key is read directly from {@link CameraCharacteristics} without using the cache.
     */
    private boolean isSensorOrientationKey(@NonNull CameraCharacteristics.Key<?> key) {
        // Only SENSOR_ORIENTATION bypasses the cache. Any other key added here would also be read
        // fresh on every call.
        if (key.equals(CameraCharacteristics.SENSOR_ORIENTATION)
        ) {
            return true;
        }
        return false;
    }

    /**
     * Creates a compat version of {@code CameraCharacteristics}
     *
     * @param characteristics The original {@code CameraCharacteristics}.
     * @return The compat version.
     */
    @NonNull
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public static CameraCharacteristicsCompat create(@NonNull CameraCharacteristics characteristics) {
        return new CameraCharacteristicsCompat(characteristics);
    }

    /**
     * Returns the value of the given key.
     *
     * <p>
     * Non-null values of keys other than the sensor orientation are cached.
     * </p>
     *
     * @see CameraCharacteristics#get(CameraCharacteristics.Key)
     */

    @Nullable
    public <T> T get(@NonNull CameraCharacteristics.Key<T> key) {
        if (isSensorOrientationKey(key)
        ) {
            // The orientation is read from the implementation on every call and is never stored.
            return impl.getCharacteristic(key);
        }

        // The miss check, the read and the store all run under one lock, so two threads missing
        // the same key do not both insert it. The lock is held during the underlying read.
        synchronized (this) {
            Object value = cache.get(key);
            if (value != null) {
                // The cast holds because a value is only stored under the Key<T> it was read for.
                return (T) value;
            }

            value = impl.getCharacteristic(key);
            // Null is never cached, so an unsupported key is read again on every call. A cached
            // null could not be told apart from a miss.
            if (value != null) {
                cache.put(key, value);
            }
            return (T) value;
        }
    }


    /**
     * Defines the methods for the real implementations for different API levels.
     */
    public interface CharacteristicsImpl {
        /**
         * Returns the value of the given key.
         *
         * @see CameraCharacteristics#get(CameraCharacteristics.Key)
         */
        @Nullable
        <T> T getCharacteristic(@NonNull CameraCharacteristics.Key<T> key);
    }


}

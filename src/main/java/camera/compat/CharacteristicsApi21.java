/*
 * Answers characteristic lookups by reading straight from the platform CameraCharacteristics it
 * holds.
 */
package camera.compat;

import android.hardware.camera2.CameraCharacteristics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

/**
 * This class provides {@link CameraCharacteristicsCompat.CharacteristicsImpl} for API 21.
 */
@RequiresApi(21)
class CharacteristicsApi21 implements CameraCharacteristicsCompat.CharacteristicsImpl {
    @NonNull
    protected final CameraCharacteristics characteristics;

    CharacteristicsApi21(@NonNull CameraCharacteristics cameraCharacteristics) {
        characteristics = cameraCharacteristics;
    }

    @Nullable
    @Override
    public <T> T getCharacteristic(@NonNull CameraCharacteristics.Key<T> key) {
        // Returns null when the device does not report the key.
        return characteristics.get(key);
    }
}

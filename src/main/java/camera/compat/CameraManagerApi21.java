/*
 * Implements the camera manager operations on top of the platform CameraManager, delivering every
 * platform callback on the Handler in CallbackHolder. Caller callbacks are wrapped together with
 * the caller's Executor before they reach CameraManager. Availability callbacks are kept in a map
 * from the caller's callback to its wrapper, so unregistering can find and turn off the wrapper
 * that was registered. CameraAccessException is rethrown as CameraException.
 */
package camera.compat;

import android.Manifest;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.RequiresPermission;
import androidx.core.util.Preconditions;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * This class provides {@link CameraManagerCompat.CameraManagerImpl} for API 21.
 */
@RequiresApi(21)
class CameraManagerApi21 implements CameraManagerCompat.CameraManagerImpl {
    final CameraManager mManager;

    /**
     * Declared as Object, but each method here casts it to CallbackHolder, so an instance must be
     * built with one, as createWithHandler does.
     */
    final Object mCallbackHolder;

    /**
     * The manager comes from the CAMERA_SERVICE system service of the given context.
     */
    CameraManagerApi21(@NonNull Context context, @Nullable Object callbackHolder) {
        mManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        mCallbackHolder = callbackHolder;
    }

    /**
     * Creates a {@link CameraManagerApi21} instance with handler.
     */
    static CameraManagerApi21 createWithHandler(@NonNull Context context,
                                                @NonNull Handler handler) {
        return new CameraManagerApi21(context, new CallbackHolder(handler));
    }


    @Override
    public void registerAvailabilityCallback(@NonNull Executor executor,
                                             @NonNull CameraManager.AvailabilityCallback callback) {
        if (executor == null) {
            throw new IllegalArgumentException("executor was null");
        }
        // If callback is null, wrapper stays null and null is passed on to CameraManager.
        CameraManagerCompat.AvailabilityCallbackWrapper wrapper = null;
        CallbackHolder callbackHolder = (CallbackHolder) mCallbackHolder;
        if (callback != null) {
            // Reuses the existing wrapper for a callback already registered, so registering twice
            // gives CameraManager the same wrapper object and keeps the first executor.
            synchronized (callbackHolder.callbackMap) {
                wrapper = callbackHolder.callbackMap.get(callback);
                if (wrapper == null) {
                    wrapper = new CameraManagerCompat.AvailabilityCallbackWrapper(executor, callback);
                    callbackHolder.callbackMap.put(callback, wrapper);
                }
            }
        }
        mManager.registerAvailabilityCallback(wrapper, callbackHolder.handler);
    }

    @Override
    public void unregisterAvailabilityCallback(@NonNull CameraManager.AvailabilityCallback callback) {

        CameraManagerCompat.AvailabilityCallbackWrapper wrapper = null;
        if (callback != null) {
            CallbackHolder callbackHolder = (CallbackHolder) mCallbackHolder;
            synchronized (callbackHolder.callbackMap) {
                // Removing the mapping lets a later register create a new wrapper.
                wrapper = callbackHolder.callbackMap.remove(callback);
            }
        }
        if (wrapper != null) {
            // The wrapper is disabled before it is unregistered.
            wrapper.disable();
        }
        mManager.unregisterAvailabilityCallback(wrapper);
    }

    @NonNull
    @Override
    public CameraCharacteristics getCameraCharacteristics(@NonNull String cameraId)
            throws CameraException {
        try {
            return mManager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException e) {
            throw CameraException.from(e);
        }
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    @Override
    public void openCamera(@NonNull String cameraId, @NonNull Executor executor,
                           @NonNull CameraDevice.StateCallback callback) throws CameraException {
        Preconditions.checkNotNull(executor);
        Preconditions.checkNotNull(callback);

        // A new state wrapper is made for each open, so the executor and callback are tied to this
        // single camera.
        final CameraDeviceCompat.StateCallbackWrapper wrapper = new CameraDeviceCompat.StateCallbackWrapper(executor, callback);
        final CallbackHolder callbackHolder = (CallbackHolder) mCallbackHolder;

        try {
            // Platform callbacks go to the holder's handler, and the wrapper hands them on through
            // the given executor.
            mManager.openCamera(cameraId, wrapper, callbackHolder.handler);
        } catch (CameraAccessException e) {
            throw CameraException.from(e);
        }
    }

    @NonNull
    @Override
    public String[] getCameraIdList() throws CameraException {
        try {
            return mManager.getCameraIdList();
        } catch (CameraAccessException e) {
            throw CameraException.from(e);
        }
    }


    /**
     * Holds the map of availability callbacks to their wrappers and the {@link Handler}
     * the callbacks are delivered on.
     */
    static final class CallbackHolder {
        /**
         * Handler on which CameraManager invokes the wrappers.
         */
        final Handler handler;
        @GuardedBy("mWrapperMap")
        final Map<CameraManager.AvailabilityCallback, CameraManagerCompat.AvailabilityCallbackWrapper>
                callbackMap = new HashMap<>();

        CallbackHolder(@NonNull Handler handler) {
            this.handler = handler;
        }
    }


}

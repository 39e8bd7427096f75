/*
 * Runs capture requests on a CameraCaptureSession, wrapping each listener with its Executor in a
 * CaptureCallbackWrapper and passing the Handler from HandlerHolder to the platform call. A new
 * wrapper is made for each request, so no wrappers are shared between calls.
 */
package camera.compat;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.util.Preconditions;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * This class provides {@link CaptureSessionCompat.CaptureSessionImpl} for API 21.
 */
@RequiresApi(21)
class CaptureSessionApi21 implements CaptureSessionCompat.CaptureSessionImpl {
    final CameraCaptureSession mSession;

    /**
     * Wrapper of {@link Handler} for API 21.
     */
    final Object mHandlerHolder;


    CaptureSessionApi21(@NonNull CameraCaptureSession session, @Nullable Object handlerHolder) {
        mSession = Preconditions.checkNotNull(session);
        mHandlerHolder = handlerHolder;
    }

    static CaptureSessionCompat.CaptureSessionImpl create(@NonNull CameraCaptureSession session,
                                                          @NonNull Handler handler) {
        return new CaptureSessionApi21(session, new HandlerHolder(handler));
    }

    @Override
    public int setRepeatingRequest(
            @NonNull CaptureRequest request, @NonNull Executor executor,
            @NonNull CameraCaptureSession.CaptureCallback listener) throws CameraAccessException {
        // Returns the sequence id that CameraCaptureSession gives back for the repeating request.
        final CaptureSessionCompat.CaptureCallbackWrapper wrapper = new CaptureSessionCompat.CaptureCallbackWrapper(executor, listener);
        final HandlerHolder handlerHolder = (HandlerHolder) mHandlerHolder;
        return mSession.setRepeatingRequest(request, wrapper, handlerHolder.handler);
    }

    @NonNull
    @Override
    public CameraCaptureSession getCaptureSession() {
        return mSession;
    }

    @Override
    public int captureBurst(
            @NonNull List<CaptureRequest> requests, @NonNull Executor executor,
            @NonNull CameraCaptureSession.CaptureCallback listener)
            throws CameraAccessException {
        // All requests in the list go to the session as one burst, and every callback for them
        // passes through the same wrapper.
        final CaptureSessionCompat.CaptureCallbackWrapper wrapper = new CaptureSessionCompat.CaptureCallbackWrapper(executor, listener);
        final HandlerHolder handlerHolder = (HandlerHolder) mHandlerHolder;
        return mSession.captureBurst(requests, wrapper, handlerHolder.handler);
    }

    /**
     * Container class to hold {@link Handler}.
     */
    private static class HandlerHolder {
        final Handler handler;

        HandlerHolder(@NonNull Handler handler) {
            this.handler = handler;
        }
    }


}

/*
 * Uses the platform's executor-based capture calls, so callbacks reach the listener through the
 * given executor with no wrapper or handler.
 */
package camera.compat;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * This class provides {@link CaptureSessionCompat.CaptureSessionImpl} for API 28.
 */
@RequiresApi(28)
class CaptureSessionApi28 extends CaptureSessionApi21 {


    CaptureSessionApi28(@NonNull CameraCaptureSession captureSession) {
        // No handler holder is needed; both methods that would cast it are overridden below.
        super(captureSession, null);
    }

    @Override
    public int setRepeatingRequest(
            @NonNull CaptureRequest request, @NonNull Executor executor,
            @NonNull CameraCaptureSession.CaptureCallback listener) throws CameraAccessException {
        // Takes the executor directly and returns the session's sequence id.
        return mSession.setSingleRepeatingRequest(request, executor, listener);
    }

    @Override
    public int captureBurst(
            @NonNull List<CaptureRequest> requests, @NonNull Executor executor,
            @NonNull CameraCaptureSession.CaptureCallback listener) throws CameraAccessException {
        return mSession.captureBurstRequests(requests, executor, listener);
    }

}

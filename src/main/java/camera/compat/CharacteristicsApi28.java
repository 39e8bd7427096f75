package camera.compat;

import android.hardware.camera2.CameraCharacteristics;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

/**
 * This class provides {@link CameraCharacteristicsCompat.CharacteristicsImpl} for API 28.
 */
@RequiresApi(28)
class CharacteristicsApi28 extends CharacteristicsApi21 {

    /**
     * Creates a {@link CharacteristicsApi28} instance.
     */
    CharacteristicsApi28(@NonNull CameraCharacteristics cameraCharacteristics) {
        // Adds no behavior of its own; every lookup goes through the API 21 class.
        super(cameraCharacteristics);
    }

}

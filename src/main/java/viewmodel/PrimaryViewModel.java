package viewmodel;

import android.os.Build;

import androidx.annotation.RequiresApi;

import androidx.camera.core.impl.Quirk;

/**
 * The first model of ViewModelHelper; it has no device condition, so it is always registered.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class PrimaryViewModel implements Quirk {
    static boolean isAvailable() {
        return true;
    }
}

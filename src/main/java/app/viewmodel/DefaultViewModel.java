/*
 * Quirk implementation whose availability check always returns true, so ViewModelFactories always
 * adds an instance.
 */
package app.viewmodel;

import android.os.Build;

import androidx.annotation.RequiresApi;

import androidx.camera.core.impl.Quirk;

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public class DefaultViewModel implements Quirk {
    static boolean isAvailable() {
        return true;
    }
}

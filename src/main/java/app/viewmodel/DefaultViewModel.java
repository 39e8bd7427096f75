package app.viewmodel;

import android.os.Build;

import androidx.annotation.RequiresApi;

import core.Model;

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public class DefaultViewModel implements Model {
    /**
     * Always true, so the default model is always registered.
     */
    static boolean isAvailable() {
        return true;
    }
}

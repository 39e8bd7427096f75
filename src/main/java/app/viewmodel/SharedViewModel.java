package app.viewmodel;

import android.os.Build;

import androidx.annotation.RequiresApi;

import androidx.camera.core.impl.Quirk;

/**
 * Marker interface that adds no members to Quirk.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public interface SharedViewModel extends Quirk {
}

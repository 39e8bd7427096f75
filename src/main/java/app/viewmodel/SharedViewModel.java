package app.viewmodel;

import android.os.Build;

import androidx.annotation.RequiresApi;

import core.Model;

/**
 * Marker interface that adds no members to Model.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public interface SharedViewModel extends Model {
}

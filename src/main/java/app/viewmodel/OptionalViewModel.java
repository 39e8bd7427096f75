package app.viewmodel;

import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * The model shared between screens (ViewModels.getViewModel(SharedViewModel.class)). It has no
 * device condition, so it is always registered, ahead of DefaultViewModel.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public class OptionalViewModel implements SharedViewModel {
    static boolean isAvailable() {
        return true;
    }
}

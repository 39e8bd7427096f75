/*
 * Holds one Quirks container, built from the list that ViewModelFactories.createFactories returns
 * when this class is initialised. getViewModel hands each lookup to that container, and its result
 * is marked nullable.
 */
package app.viewmodel;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import androidx.camera.core.impl.Quirk;
import androidx.camera.core.impl.Quirks;

/**
 * Gives access to the shared models, looked up by their class.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public class ViewModels {

    @NonNull
    private static final Quirks viewModelProvider =
            new Quirks(ViewModelFactories.createFactories());

    @Nullable
    public static <T extends Quirk> T getViewModel(@NonNull Class<T> modelClass) {
        return viewModelProvider.get(modelClass);
    }
}

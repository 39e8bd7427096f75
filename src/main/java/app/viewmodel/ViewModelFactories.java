/*
 * Builds the list of Quirk instances that ViewModels wraps. It checks OptionalViewModel first,
 * then DefaultViewModel, and adds each one only when its static isAvailable returns true. Each
 * call returns a new list.
 */
package app.viewmodel;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import androidx.camera.core.impl.Quirk;

import java.util.ArrayList;
import java.util.List;

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public class ViewModelFactories {

    // Collects every model whose availability check passes.
    @NonNull
    static List<Quirk> createFactories() {
        List<Quirk> viewModels = new ArrayList<>();
        if (OptionalViewModel.isAvailable()) {
            viewModels.add(new OptionalViewModel());
        }
        if (DefaultViewModel.isAvailable()) {
            viewModels.add(new DefaultViewModel());
        }

        return viewModels;
    }

}

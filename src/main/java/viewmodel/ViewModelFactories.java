/*
 * Builds the list of Quirk objects for ViewModelHelper. PrimaryViewModel and SecondaryViewModel
 * are each included only when their static isAvailable() is true, so the list holds none, one or
 * both of them.
 */
package viewmodel;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.List;

import androidx.camera.core.impl.Quirk;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ViewModelFactories {

    @NonNull
    static List<Quirk> createFactories() {
        List<Quirk> result = new ArrayList<>();
        if (PrimaryViewModel.isAvailable()) {
            result.add(new PrimaryViewModel());
        }
        if (SecondaryViewModel.isAvailable()) {
            result.add(new SecondaryViewModel());
        }
        return result;
    }
}

/*
 * The Quirks set is built once from ViewModelFactories.createFactories() when the class
 * initialises; get(clz) returns the entry of that type, or null when none was added.
 */
package viewmodel;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import androidx.camera.core.impl.Quirk;
import androidx.camera.core.impl.Quirks;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ViewModelHelper {
    @NonNull
    private static final Quirks provider = new Quirks(ViewModelFactories.createFactories());

    @Nullable
    public static <T extends Quirk> T get(@NonNull Class<T> clz) {
        return provider.get(clz);
    }
}

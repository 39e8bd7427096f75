package viewmodel;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import p.q1_2;
import p.r1_2;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ViewModelHelper {
    @NonNull
    private static final r1_2 provider = new r1_2(ViewModelFactories.createFactories());

    @Nullable
    public static <T extends q1_2> T get(@NonNull Class<T> clz) {
        return provider.b(clz);
    }
}

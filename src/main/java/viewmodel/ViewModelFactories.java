package viewmodel;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.List;

import p.q1_2;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ViewModelFactories {

    @NonNull
    static List<q1_2> createFactories() {
        List<q1_2> result = new ArrayList<>();
        if (PrimaryViewModel.isAvailable()) {
            result.add(new PrimaryViewModel());
        }
        if (SecondaryViewModel.isAvailable()) {
            result.add(new SecondaryViewModel());
        }
        return result;
    }
}

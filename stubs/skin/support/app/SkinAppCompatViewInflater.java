// Stand-in for the Android-skin-support library (not served here): the AppCompat widget factory.
// Creates nothing itself; AppCompat's own inflater creates the views.
package skin.support.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SkinAppCompatViewInflater implements SkinLayoutInflater {

    @Override
    public View createView(Context context, String name, AttributeSet attrs) {
        return null;
    }
}

// Stand-in for the Android-skin-support library (not served here): a view factory registered with
// SkinCompatManager.addInflater. Returns the view to use for the XML tag {@code name}, or null to
// let the normal inflater create it.
package skin.support.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public interface SkinLayoutInflater {
    View createView(Context context, String name, AttributeSet attrs);
}

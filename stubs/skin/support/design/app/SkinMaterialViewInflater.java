// Stand-in for the Android-skin-support library (not served here): the Material widget factory.
// Creates nothing itself; the normal inflater creates the views.
package skin.support.design.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import skin.support.app.SkinLayoutInflater;

public class SkinMaterialViewInflater implements SkinLayoutInflater {

    @Override
    public View createView(Context context, String name, AttributeSet attrs) {
        return null;
    }
}

// Stand-in for the Android-skin-support library (not served here): the AppCompat widget factory.
// Makes the plain widgets of a layout (TextView, Switch, LinearLayout, FrameLayout, ScrollView)
// follow the skin: their android:textColor and android:background resources (from the layout,
// its style or the theme's default style) go through the current skin now and after every switch
// (SkinCompatManager.follow). Other views are left to AppCompat.
package skin.support.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;

import androidx.appcompat.widget.AppCompatTextView;

import skin.support.SkinCompatManager;

public class SkinAppCompatViewInflater implements SkinLayoutInflater {

    @Override
    public View createView(Context context, String name, AttributeSet attrs) {
        View view;
        int defStyleAttr = 0;
        switch (name) {
            case "TextView":
                view = new AppCompatTextView(context, attrs);
                defStyleAttr = android.R.attr.textViewStyle;
                break;
            case "Switch":
                view = new Switch(context, attrs);
                defStyleAttr = android.R.attr.switchStyle;
                break;
            case "LinearLayout":
                view = new LinearLayout(context, attrs);
                break;
            case "FrameLayout":
                view = new FrameLayout(context, attrs);
                break;
            case "ScrollView":
                view = new ScrollView(context, attrs);
                break;
            default:
                return null;
        }
        SkinCompatManager.getInstance().follow(view, attrs, defStyleAttr);
        return view;
    }
}

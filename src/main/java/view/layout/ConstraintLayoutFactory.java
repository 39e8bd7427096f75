/*
 * Hooks into skin-support inflation: a layout tag naming the AndroidX ConstraintLayout is built as
 * a SkinCompatConstraintLayout, and any other name gets null, meaning this factory does not handle
 * it.
 */
package view.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import skin.support.app.SkinLayoutInflater;
import skin.support.constraint.SkinCompatConstraintLayout;

public class ConstraintLayoutFactory implements SkinLayoutInflater {
    @Override
    public View createView(Context context, String name, AttributeSet attrs) {
        switch (name) {
            case "androidx.constraintlayout.widget.ConstraintLayout":
                return new SkinCompatConstraintLayout(context, attrs);
        }
        return null;
    }
}

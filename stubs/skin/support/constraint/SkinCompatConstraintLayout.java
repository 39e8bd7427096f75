// Stand-in for the Android-skin-support library (not served here): a ConstraintLayout whose
// android:background follows the current skin (set at creation and again on applySkin()).
package skin.support.constraint;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import skin.support.content.res.SkinCompatResources;
import skin.support.widget.SkinCompatSupportable;

public class SkinCompatConstraintLayout extends ConstraintLayout implements SkinCompatSupportable {

    private final int backgroundResId;

    public SkinCompatConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.background});
        backgroundResId = a.getResourceId(0, 0);
        a.recycle();
        applySkin();
    }

    @Override
    public void applySkin() {
        if (backgroundResId != 0) {
            setBackground(SkinCompatResources.getDrawable(getContext(), backgroundResId));
        }
    }
}

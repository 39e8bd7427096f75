/*
 * Material card that can take part in a circular reveal animation. Drawing, opacity and the reveal
 * settings are handed to a CircularRevealHelper, which paints the card itself through actualDraw
 * and actualIsOpaque.
 */
package app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.circularreveal.CircularRevealHelper;
import com.google.android.material.circularreveal.CircularRevealWidget;

public class RevealCardView extends MaterialCardView implements com.google.android.material.circularreveal.CircularRevealWidget {
    public RevealCardView(Context context) {
        this(context, null);
    }

    public RevealCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Field initializers run only after the superclass constructor returns, so a draw or isOpaque
     * call made inside that constructor sees this field as null.
     */
    @NonNull
    private final CircularRevealHelper helper = new CircularRevealHelper(this);

    @Override
    public void actualDraw(Canvas canvas) {
        // Goes straight to the superclass, so the helper, which draws through this method, does
        // not re-enter the overridden draw.
        super.draw(canvas);
    }

    @Override
    public boolean actualIsOpaque() {
        return super.isOpaque();
    }

    /**
     * Cache building and teardown, like the getters and setters below, go straight to the helper
     * without null checks, so they must not run before construction finishes.
     */
    @Override
    public void buildCircularRevealCache() {
        helper.buildCircularRevealCache();
    }

    @Override
    public void destroyCircularRevealCache() {
        helper.destroyCircularRevealCache();
    }

    @Override
    public void draw(Canvas canvas) {
        // The null checks cover calls made during superclass construction, falling back to the
        // plain card.
        if (helper != null) {
            helper.draw(canvas);
        } else {
            super.draw(canvas);
        }
    }

    @Nullable
    @Override
    public Drawable getCircularRevealOverlayDrawable() {
        return helper.getCircularRevealOverlayDrawable();
    }

    @Override
    public int getCircularRevealScrimColor() {
        return helper.getCircularRevealScrimColor();
    }

    @Nullable
    @Override
    public RevealInfo getRevealInfo() {
        return helper.getRevealInfo();
    }

    @Override
    public boolean isOpaque() {
        if (helper != null) {
            return helper.isOpaque();
        } else {
            return super.isOpaque();
        }
    }

    @Override
    public void setCircularRevealOverlayDrawable(@Nullable Drawable drawable) {
        helper.setCircularRevealOverlayDrawable(drawable);
    }

    @Override
    public void setCircularRevealScrimColor(@ColorInt int color) {
        helper.setCircularRevealScrimColor(color);
    }

    @Override
    public void setRevealInfo(@Nullable RevealInfo revealInfo) {
        helper.setRevealInfo(revealInfo);
    }
}

package com.lorsator.emapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

import com.meltato.R;

import skin.support.content.res.SkinCompatResources;

/**
 * The row of tabs inside DataSlidingTabLayoutView. Draws a bottom line under all tabs and the
 * selected-tab indicator on it, which slides (and blends colour) with the pager's scroll offset.
 * Colours come from the skin (data_tab for the indicator, data_line for the bottom line) unless
 * set explicitly.
 */
class SlidingTabStrip extends LinearLayout {

    private final int indicatorHeight;
    private final Paint indicatorPaint = new Paint();
    private final Paint linePaint = new Paint();
    private int indicatorColor;
    private DataSlidingTabLayoutView.TabColorizer customColorizer;

    private int selectedPosition;
    private float selectionOffset;

    SlidingTabStrip(Context context) {
        super(context);
        // A LinearLayout skips onDraw unless told otherwise.
        setWillNotDraw(false);
        indicatorHeight = (int) (2 * getResources().getDisplayMetrics().density);
        updateColors();
    }

    /**
     * Re-reads the skin colours, e.g. after a skin change.
     */
    void updateColors() {
        indicatorColor = SkinCompatResources.getColor(getContext(), R.color.data_tab);
        linePaint.setColor(SkinCompatResources.getColor(getContext(), R.color.data_line));
        invalidate();
    }

    void setCustomTabColorizer(DataSlidingTabLayoutView.TabColorizer colorizer) {
        customColorizer = colorizer;
        invalidate();
    }

    void setSelectedIndicatorColors(int color) {
        customColorizer = null;
        indicatorColor = color;
        invalidate();
    }

    void setDividerColors(int color) {
        linePaint.setColor(color);
        invalidate();
    }

    /**
     * @param position the page shown at the left of the scroll
     * @param offset   how far (0..1) the pager has moved towards the next page
     */
    void setScrollPosition(int position, float offset) {
        selectedPosition = position;
        selectionOffset = offset;
        invalidate();
    }

    private int colorAt(int position) {
        return customColorizer != null ? customColorizer.getIndicatorColor(position) : indicatorColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        canvas.drawRect(0, height - indicatorHeight, getWidth(), height, linePaint);

        if (selectedPosition >= getChildCount()) {
            return;
        }
        View selected = getChildAt(selectedPosition);
        float left = selected.getLeft();
        float right = selected.getRight();
        int color = colorAt(selectedPosition);

        if (selectionOffset > 0f && selectedPosition < getChildCount() - 1) {
            View next = getChildAt(selectedPosition + 1);
            int nextColor = colorAt(selectedPosition + 1);
            color = blend(nextColor, color, selectionOffset);
            left = selectionOffset * next.getLeft() + (1f - selectionOffset) * left;
            right = selectionOffset * next.getRight() + (1f - selectionOffset) * right;
        }
        indicatorPaint.setColor(color);
        canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
    }

    /**
     * Mixes two colours: ratio 1 gives color1, 0 gives color2.
     */
    private static int blend(int color1, int color2, float ratio) {
        float inverse = 1f - ratio;
        return Color.rgb((int) (Color.red(color1) * ratio + Color.red(color2) * inverse),
                (int) (Color.green(color1) * ratio + Color.green(color2) * inverse),
                (int) (Color.blue(color1) * ratio + Color.blue(color2) * inverse));
    }
}

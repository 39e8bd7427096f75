/*
 * Draws, beneath its child tab views, a background strip and a selected-tab indicator whose
 * position and color follow scrolling. setScrollPosition stores the selected child index and a
 * 0..1 fraction toward the next child. onDraw uses those two values to interpolate the indicator's
 * edges and color between the two children. Colors come from an external TabColorizer when one is
 * set, otherwise from the internal TabColors, whose primary color is loaded from skin color
 * resource ids by applyColors. indicatorPosition "FULL" fills the whole height. Any other value
 * draws a bottom strip.
 */
package com.lorsator.emapp.ecuModel.myView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.meltato.R;

import skin.support.content.res.SkinCompatResources;

/**
 * 繪製 Tab 底部指示條與背景的特製 LinearLayout 容器。
 * 支援動態滾動指示條位置與動態變更背景色。
 */
class TabIndicatorLayout extends LinearLayout {
    /**
     * 背景色塊的高度 (px)
     */
    private final int indicatorDp;

    /**
     * 指示條的高度 (px)
     */
    private final int indicatorHeight;

    /**
     * 指示條的畫筆
     */
    private final Paint indicatorPaint;

    /**
     * 背景指示的畫筆
     */
    private final Paint backgroundPaint;


    /**
     * 預設顏色配置對象
     */
    private final TabColors defaultColors;

    // 目前選擇的 TAB 位置
    private int selectedPosition;
    // 指示條滑動到 N+1 TAB 的位移百分比 (0 ~ 1)
    private float positionOffset;

    /**
     * 選中後的顏色提供器 Provider
     */
    private MySkinTabLayout.TabColorizer selectedColors;


    // 預設 Tab 列顏色
    private int[] tabColorIds = new int[]{R.color.data_tab, R.color.data_tab, R.color.data_line};

    // 指示條位置，預設是最下方
    private String indicatorPosition = "BOTTOM"; //繪製指示條的位置，也可改為 FULL - 整個背景色


    TabIndicatorLayout(Context context) {
        this(context, null);
    }


    TabIndicatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default when it has no background, so without this call
        // neither the strip nor the indicator would ever be painted.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        // 取得系統設定的前景色
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);

        // 預設
        defaultColors = new TabColors();

        // 指示條高度 px
        this.indicatorDp = (int) (2.0f * density);

        // backgroundPaint and defaultColors must exist before applyColors runs, because it writes
        // into both.
        backgroundPaint = new Paint();
        applyColors(this.tabColorIds);
        // The indicator uses the same height as the background strip, 2dp in pixels; at density
        // 3.0 that is (int)(2.0 * 3.0) = 6 px.
        this.indicatorHeight = indicatorDp;

        // 指示條預設顏色
        indicatorPaint = new Paint();

        Paint borderPaint = new Paint();
        borderPaint.setStrokeWidth((int) (density * 1));
    }

    /**
     * 兩種色彩混合計算
     *
     * @param color1 主色
     * @param color2 副色
     * @param ratio  比例 (0.0 ~ 1.0)
     * @return 混合色
     */
    private static int blendColor(int color1, int color2, float ratio) {
        // ratio weights color1 and 1 - ratio weights color2, so ratio 1 gives color1 and 0 gives
        // color2. Each channel is truncated by the int cast, for example red 200 and 100 at ratio
        // 0.25 gives 200*0.25 + 100*0.75 = 125. Color.rgb makes the result fully opaque, so alpha
        // from either input is dropped.
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * 滑動位置、百分比
     *
     * @param position             頁面位置
     * @param positionOffset       偏移量
     */
    void setScrollPosition(int position, float positionOffset) {
        // When the layout has children, position must be a valid child index, because onDraw
        // passes it straight to getChildAt and reads the view's bounds.
        selectedPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    /**
     * 套用顏色設定
     *
     * @param tabColorIds Tab 顏色資源 ID
     */
    public void applyColors(int[] tabColorIds) {
        // tabColorIds 的順序是 [0]主色；[1]副色；[2]背景色
        defaultColors.setPrimaryColors(SkinCompatResources.getColor(getContext(), tabColorIds[0]));
        defaultColors.setSecondaryColors(SkinCompatResources.getColor(getContext(), tabColorIds[1]));
        // 設定 Tab 列背景色
        backgroundPaint.setColor(SkinCompatResources.getColor(getContext(), tabColorIds[2]));
    }


    /**
     * 設定外部顏色提供者
     *
     * @param colorProvider 顏色提供器
     */
    void setColorProvider(MySkinTabLayout.TabColorizer colorProvider) {
        // While a provider is set it takes precedence over defaultColors in onDraw;
        // setFallbackColor and setDefaultColor clear it again.
        selectedColors = colorProvider;
        invalidate();
    }

    /**
     * 設定備援顏色
     *
     * @param color 指定顏色
     */
    void setFallbackColor(final int color) {
        selectedColors = null;
        defaultColors.setSecondaryColors(color);
        invalidate();
    }

    /**
     * 設定預設顏色
     *
     * @param color 指定顏色
     */
    void setDefaultColor(final int color) {
        // 移除自訂的顏色提供者
        selectedColors = null;
        // A single color leaves primaryColors with length 1, so the modulo in getIndicatorColor
        // gives every tab this color.
        defaultColors.setPrimaryColors(color);
        invalidate();
    }


    public void setTabColors(final int[] tabColorIds, String indicatorPosition) {
        // The array must hold at least three ids, since applyColors reads indices 0, 1 and 2. A
        // null position string keeps the current mode.
        this.tabColorIds = tabColorIds;

        if (indicatorPosition != null)
            this.indicatorPosition = indicatorPosition;

        applyColors(tabColorIds);

        invalidate();
    }

    /**
     * 繪製方法
     *
     * @param canvas 畫布
     */
    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        int toploc = 0;

        // In the bottom mode the background rectangle spans only the strip; with height 48 and
        // indicatorDp 6 it covers y 42..48. FULL starts it at 0 so the whole row is tinted.
        if ("BOTTOM".equals(indicatorPosition)) {
            toploc = height - indicatorDp;
        } else {
            if ("FULL".equals(indicatorPosition))
                toploc = 0;
            else
                toploc = height - indicatorDp;
        }
        //背景色image
        canvas.drawRect(0, toploc, getWidth() - 0, height, backgroundPaint);

        // 預設是使用 defaultColors 這組顏色
        MySkinTabLayout.TabColorizer tabColorizer = this.selectedColors != null ? this.selectedColors : defaultColors;
        // With no children only the background is drawn.
        if (childCount > 0) {
            final View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            //選中的颜色
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // 目前選中 TAB 並非是最後一個
            if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                // 取得下個 TAB 顏色
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                // blendColor weights its first argument by the offset, so offset 0.3 gives 30% of
                // the next tab's color and 70% of the current one.
                if (color != nextColor) {
                    // 依據 positionOffset 來轉換兩個顏色
                    color = blendColor(nextColor, color, positionOffset);
                }

                // 然後再依據 positionOffset 計算出指示條最左與最右的位置
                View nextTitle = getChildAt(selectedPosition + 1);
                // Both edges move linearly toward the next tab; current left 0, next left 100 and
                // offset 0.25 give left = 0.25*100 + 0.75*0 = 25.
                left = (int) (positionOffset * nextTitle.getLeft() + (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() + (1.0f - positionOffset) * right);
            }

            // 繪製指示條
            indicatorPaint.setColor(color);
            // Uses the same mode rule as the background: FULL spans the full height, and every
            // other value draws an indicatorHeight-tall bar at the bottom.
            if ("BOTTOM".equals(indicatorPosition))
                canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
            else if ("FULL".equals(indicatorPosition))
                canvas.drawRect(left, 0f, right, height, indicatorPaint);
            else
                canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
        }
    }


    /**
     * Default colorizer that cycles through primaryColors by position. applyColors fills
     * primaryColors in the constructor, so the array is set before onDraw can read it.
     */
    private static class TabColors implements MySkinTabLayout.TabColorizer {
        private int[] primaryColors;
        private int[] secondaryColors;


        @Override
        public final int getIndicatorColor(int position) {
            // Colors repeat per tab, so with two colors position 3 maps to index 1.
            return primaryColors[position % primaryColors.length];
        }

        void setSecondaryColors(int... colors) {
            this.secondaryColors = colors;
        }

        void setPrimaryColors(int... colors) {
            this.primaryColors = colors;
        }
    }
}

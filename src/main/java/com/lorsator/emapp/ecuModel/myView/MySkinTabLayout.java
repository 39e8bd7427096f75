package com.lorsator.emapp.ecuModel.myView;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.viewpager.widget.ViewPager;

import com.meltato.R;

import app.util.DensityUtils;

import skin.support.widget.SkinCompatSupportable;

import skin.support.content.res.SkinCompatResources;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontally scrolling row of text tabs. TabIndicatorLayout holds the tabs and draws the
 * indicator, and refresh() re-applies colours when the skin changes.
 */
public class MySkinTabLayout extends HorizontalScrollView implements SkinCompatSupportable {
    /**
     * Colour resource ids, not colour values; refresh passes them to the indicator.
     */
    private int indicatorColors[] = new int[]{R.color.data_tab, R.color.data_tab, R.color.data_line};

    private List<String> tabTitles = new ArrayList<>();
    private ViewPager.OnPageChangeListener pageChangeListener;
    private int unselectedTextColor, selectedTextColor;
    private final TabIndicatorLayout tabStrip;
    private int tabPadding;   // tab padding
    private int tabLayoutResId, tabTextViewId;
    private MySkinTabLayout.OnTabClickListener onTabClickListener;
    // 默认情况下选中的tab就是第一个tab
    private int selectedTabIndex = 0;
    @ColorRes
    private int selectedTextColorRes = R.color.dataText_ecu;
    @ColorRes
    private int unselectedTextColorRes = R.color.dataText_ecu;

    private List<TextView> tabTextViews = new ArrayList<>();

    public MySkinTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MySkinTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        //HorizontalScrollView scrollbar display false
        setHorizontalScrollBarEnabled(false);

        //Make sure that the Tab always fills the entire layout
        setFillViewport(true);
        // 18dp in pixels, subtracted when scrolling so the chosen tab is not flush with the left
        // edge. For example, at density 3 this is 54 px.
        tabPadding = (int) (18 * getResources().getDisplayMetrics().density);
        tabStrip = new TabIndicatorLayout(context);

        /**
         * Container layout holding the tabs and drawing the indicator
         * {@link TabIndicatorLayout}
         */
        tabStrip.setGravity(Gravity.CENTER);
        // -2 is WRAP_CONTENT for both width and height.
        addView(tabStrip, -2, -2);
    }

    /**
     * Requires position < tabTextViews.size().
     */
    private void highlightTab(int position) {
        resetTextColors();
        tabTextViews.get(position).setTextColor(selectedTextColor);
    }

    /**
     * Add tabs to {@link TabIndicatorLayout}
     *
     * @param listener The tab's click event listener
     * @param i        index of the tab title
     * @param width    total width shared by all tabs
     */
    private void addTab(View.OnClickListener listener, int i, float width) {

        Context context = getContext();
        if (tabLayoutResId != 0) {
            LayoutInflater mLayInflater = LayoutInflater.from(context);
            View view = mLayInflater.inflate(tabLayoutResId, tabStrip, false);
            TextView tabLabel = (TextView) view.findViewById(tabTextViewId);
        }

        TextView tabLabel = new TextView(context);

        //Set the text to be displayed using TabView
        tabLabel.setText(tabTitles.get(i));

        // getDimension already returns pixels, so PX units avoid scaling the size twice.
        tabLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.home_card_title_text_size));
        tabLabel.setPadding(0, DensityUtils.dp2px(context, 20), 0, DensityUtils.dp2px(context, 12));
        // Index i in tabTextViews matches child i of tabStrip; refresh and TabClickListener rely
        // on this.
        tabTextViews.add(tabLabel);

        LinearLayout tabContainer = new LinearLayout(context);
        // Each tab gets an equal share of the width. For example, 1080 across 4 titles gives 270
        // px each; the int cast drops any fraction.
        tabContainer.setLayoutParams(new LinearLayout.LayoutParams((int) (width / tabTitles.size()), ViewGroup.LayoutParams.WRAP_CONTENT));
        tabContainer.setGravity(Gravity.CENTER);
        tabContainer.addView(tabLabel);
        tabContainer.setOnClickListener(listener);
        tabStrip.addView(tabContainer);
        // Runs once per added tab, so n tabs recolour all existing labels n times.
        applySkin();

    }

    /**
     * Populate tabs
     */
    private void populateTabs(float width) {
        MySkinTabLayout.TabClickListener tabClickListener = new MySkinTabLayout.TabClickListener();
        if (tabTitles != null) {
            for (int i = 0; i < tabTitles.size(); i++) {
                addTab(tabClickListener, i, width);
            }
        }
    }

    private void resetTextColors() {
        for (int i = 0; i < tabTextViews.size(); i++) {
            tabTextViews.get(i).setTextColor(unselectedTextColor);
        }
    }

    /**
     * Make the parameter position of TabView displayed on the screen, which is used in
     * {@link #onAttachedToWindow()}, {@link MySkinTabLayout.TabClickListener#onClick(View)}.
     *
     * @param tab      index of the tab
     * @param position extra scroll offset
     */
    private void scrollToTab(int tab, int position) {
        // Scroll target is the tab's left plus the offset, minus tabPadding unless both are zero.
        // For example, left 540 with padding 54 scrolls to 486.
        final int tabStripChildCount = tabStrip.getChildCount();
        if (tab < 0 || tab >= tabStripChildCount) {
            // Ignore out-of-range tab indices
            return;
        }

        View selectedChild = tabStrip.getChildAt(tab);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + position;
            if (tab > 0 || position > 0) {
                targetScrollX -= tabPadding;
            }
            scrollTo(targetScrollX, 0);
        }
    }

    /**
     * Re-applies the skin colors to the tab texts and the indicator
     */
    @Override
    public void applySkin() {
        // Colours are resolved from resource ids on every call, so a skin switch picks up new
        // values.
        unselectedTextColor = SkinCompatResources.getColor(getContext(), unselectedTextColorRes);
        selectedTextColor = SkinCompatResources.getColor(getContext(), selectedTextColorRes);

        for (int i = 0; i < tabTextViews.size(); i++) {
            if (i == selectedTabIndex) {
                tabTextViews.get(i).setTextColor(selectedTextColor);
            } else {
                tabTextViews.get(i).setTextColor(unselectedTextColor);
            }
        }

        // The indicator redraw is posted first, then the colours are pushed to it.
        tabStrip.postInvalidate();
        tabStrip.applyColors(indicatorColors);
    }

    public int getCurrentTabItem() {
        return selectedTabIndex;
    }

    /**
     * Set Tab
     *
     * @param tabTitles          Tab's title
     * @param width              total width shared by all tabs
     * @param selectedColorRes   text color of the selected tab, 0 keeps the current one
     * @param unselectedColorRes text color of the other tabs, 0 keeps the current one
     */
    public void setTabs(List<String> tabTitles, float width,
                        @ColorRes int selectedColorRes, @ColorRes int unselectedColorRes) {

        // Old tabs are removed even when tabTitles is null; the previous titles are then kept.
        // selectedTabIndex is not reset, so the same index stays highlighted if it still exists.
        tabStrip.removeAllViews();
        tabTextViews.clear();

        if (tabTitles != null) {
            // record title
            this.tabTitles = tabTitles;

            // Fill in the text color
            if (selectedColorRes != 0) {
                selectedTextColorRes = selectedColorRes;
            }
            if (unselectedColorRes != 0) {
                unselectedTextColorRes = unselectedColorRes;
            }

            // populate Tabs
            populateTabs(width);
        }
    }

    /**
     * Set Tab Indicator Color
     *
     * @param indicatorColors indicator colors
     * @param backColor       background color
     */
    public void setTabIndicatorColors(int[] indicatorColors, String backColor) {
        // Stored so a later refresh() re-applies these colours instead of the defaults.
        this.indicatorColors = indicatorColors;
        tabStrip.setTabColors(indicatorColors, backColor);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Scroll to the selected tab
        if (selectedTabIndex >= 0) {
            scrollToTab(selectedTabIndex, 0);
        }

    }


    /**
     * Set custom Tab Indicator Colorizer
     */
    public void setCustomTabColorizer(MySkinTabLayout.TabColorizer tabColorizer) {
        tabStrip.setColorProvider(tabColorizer);
    }

    /**
     * Set divide line's color
     */
    public void setDividerColors(@ColorInt int color) {
        tabStrip.setFallbackColor(color);
    }

    /**
     * {@link ViewPager} 's listener
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    /**
     * Set Indicator Color
     */
    public void setSelectedIndicatorColors(@ColorInt int color) {
        tabStrip.setDefaultColor(color);
    }

    public void setTabOnClickListener(MySkinTabLayout.OnTabClickListener y) {
        onTabClickListener = y;
    }


    public interface OnTabClickListener {
        void onTabClick(int p, View v);
    }

    /**
     * Click events for tab, handling {@link #selectedTabIndex}
     */
    public class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Matches by identity against the containers, since the listener is set on the
            // containers, not on the labels.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    selectedTabIndex = i;
                    // Order: move the indicator, scroll the tab into view, recolour the labels,
                    // then notify the callback with the index.
                    tabStrip.setScrollPosition(selectedTabIndex, 0);
                    scrollToTab(selectedTabIndex, 0);
                    highlightTab(i);
                    if (null != onTabClickListener) {
                        onTabClickListener.onTabClick(i, v);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Get Indicator color
     */
    public interface TabColorizer {

        int getIndicatorColor(int position);

    }

}

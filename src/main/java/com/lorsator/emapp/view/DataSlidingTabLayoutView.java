package com.lorsator.emapp.view;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.meltato.R;

import skin.support.content.res.SkinCompatResources;

import skin.support.widget.SkinCompatSupportable;

import app.util.DensityUtils;

/**
 * 數據頁的分頁標籤列，隨ViewPager 滑動並回報選取的頁面
 */
public class DataSlidingTabLayoutView extends HorizontalScrollView implements SkinCompatSupportable {

    /**
     * Only a non-zero tabLayoutId makes addTab inflate a custom tab layout; tabTitleId then names
     * the TextView inside that layout that gets the title.
     */
    private int tabTitleId;
    private int tabLayoutId;

    public interface TabColorizer {

        /**
         * @return return the color of the indicator used when {@code position} is selected.
         */
        int getIndicatorColor(int position);

    }

    /**
     * 捲動到Tab 時保留的左側間距
     */
    private int scrollOffset;

    private final SlidingTabStrip tabStrip;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private ViewPager viewPager;
    private PageChangeListener tabPageChangeListener;

    public DataSlidingTabLayoutView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DataSlidingTabLayoutView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Disable the Scroll Bar
        setHorizontalScrollBarEnabled(false);
        // Make sure that the Tab Strips fills this View
        setFillViewport(true);

        // Left margin kept when scrolling to a tab: 18dp in pixels, for example 54 px at density
        // 3.
        scrollOffset = (int) (getResources().getDisplayMetrics().density * 18);
        tabStrip = new SlidingTabStrip(context);
        tabStrip.setGravity(Gravity.CENTER);
        addView(tabStrip, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * <p>
     * 描 述：每個Item 都會新增一個TextView
     *
     * @param adapter 每個Item 內容設置
     * @param onClickListener 監聽點擊事件
     * @param position 這是第幾個Item position
     * @param width 取得螢幕寬度
     */
    private void addTab(final PagerAdapter adapter, OnClickListener onClickListener, int position, float width) {
        Context context = getContext();
        View view = null;
        TextView textview = null;
        // Load the custom view tab layout.
        if(tabLayoutId != 0) {
            // Not attached here because the view is wrapped in its own LinearLayout below, and
            // only that wrapper goes into tabStrip.
            view = LayoutInflater.from(context).inflate(tabLayoutId, tabStrip, false);
            textview = (TextView) view.findViewById(tabTitleId);
        }

        if (view == null) {
            // Positions 0 to 3 get fixed ids because refresh() finds the tab TextViews by these
            // ids. A tab past position 3 gets no id, so refresh() does not recolor it.
            view = createTabView(context);
            // 設置4個View 不同ID
            switch (position) {
                case 0:
                  view.setId(R.id.text_view_0);
                  break;
                case 1:
                    view.setId(R.id.text_view_1);
                    break;
                case 2:
                    view.setId(R.id.text_view_2);
                    break;
                case 3:
                    view.setId(R.id.text_view_3);
                    break;
            }
        }
        // A custom layout without a matching title view can still get a title if its root is a
        // TextView.
        if (textview == null && view instanceof TextView) {
            textview = (TextView) view;
        }
        if (textview != null){
            textview.setText(adapter.getPageTitle(position));
        }

        LinearLayout layout = new LinearLayout(context);
        // Four tabs share the given width minus 24dp. For example, width 1044 px at density 3
        // gives (1044 - 72) / 4 = 243 px per tab.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                (int)((width - 24 * getResources().getDisplayMetrics().density) / 4),
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layout.setLayoutParams(lp);
        layout.setGravity(Gravity.CENTER);
        layout.addView(textview);
        // The listener goes on the wrapper, not the TextView, because TabClickListener matches the
        // clicked view against tabStrip's direct children.
        layout.setOnClickListener(onClickListener);
        tabStrip.addView(layout);
    }

    /**
        Create TextView
     */
    protected TextView createTabView(Context context) {
        final TextView textView = new TextView(context);
        // On API 26+ the text auto-sizes between 12 and 16 sp in 1 sp steps. Older versions keep
        // the fixed 16 sp set below.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int maxSize = 16;
            int minSize = 12;
            textView.setAutoSizeTextTypeUniformWithConfiguration(minSize, maxSize, 1, TypedValue.COMPLEX_UNIT_SP);
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // TextView 設置單行顯示
        textView.setMaxLines(1);
        textView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(SkinCompatResources.getColor(getContext(), R.color.dataText));
        // 20dp top and 12dp bottom padding set the tab height, since the wrapper uses
        // WRAP_CONTENT.
        textView.setPadding(0, DensityUtils.dp2px(context, 20), 0, DensityUtils.dp2px(context, 12));
        return textView;
    }

    /**
     * Needs all four tabs built by createTabView, because each id is looked up and used with no
     * null check.
     */
    @Override
    public void applySkin() {
        // 重新套用文字顏色
        int color = SkinCompatResources.getColor(getContext(), R.color.dataText);
        ((TextView)findViewById(R.id.text_view_0)).setTextColor(color);
        ((TextView)findViewById(R.id.text_view_1)).setTextColor(color);
        ((TextView)findViewById(R.id.text_view_2)).setTextColor(color);
        ((TextView)findViewById(R.id.text_view_3)).setTextColor(color);
        tabStrip.postInvalidate();
        tabStrip.updateColors();
    }

    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {

            // Child index equals page index because populateTabs adds one wrapper per adapter
            // item, in order.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    viewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }

    /**
     * <p>
     * 描 述：Sets the associated view pager. Note that the assumption here is that the pager content
     * (number of tabs and tab titles) does not change after this call has been made.
     *
     * @param viewPager 要綁定的ViewPager
     * @param width 螢幕寬度
     * @param handler 接收頁面切換訊息
     */
    public void setupWithViewPager(ViewPager viewPager, float width, Handler handler) {
        // Remove all the previous tabs
        tabStrip.removeAllViews();
        // Tabs are cleared first so a repeated call does not stack a second set. Tab count, titles
        // and widths stay fixed until the next call.
        if (this.viewPager != null && tabPageChangeListener != null) {
            this.viewPager.removeOnPageChangeListener(tabPageChangeListener);
        }
        tabPageChangeListener = null;
        this.viewPager = viewPager;

        if (viewPager != null) {
            // The handler stays with the listener and gets a message on every page selection, so
            // it must not be null by then.
            tabPageChangeListener = new PageChangeListener(handler);
            viewPager.addOnPageChangeListener(tabPageChangeListener);
            populateTabs(width);
        }
    }

    /**
     * <p>
     * 描 述：PageChangeListener 決定當Touch 哪一個TextView 事件時，SlidingTab 顯示作滑動顯示
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * Last ViewPager scroll state. onPageSelected uses it to tell whether scroll callbacks
         * will still move the strip.
         */
        private int scrollState;
        private Handler handler;

        public PageChangeListener(Handler handler){
            this.handler = handler;
        }

        // ViewPager 狀態
        @Override
        public void onPageScrollStateChanged(int state) {
            this.scrollState = state;

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        // 這影響到如何更新選定的位置, 表示ViewPage 正在滑動視圖
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabCount = tabStrip.getChildCount();
            // Make sure not giving in Item that beyond our range.
            if ((tabCount == 0) || (position < 0) || (position >= tabCount)) {
                return;
            }

            tabStrip.setScrollPosition(position, positionOffset);

            View selectedTitle = tabStrip.getChildAt(position);
            // Scrolling follows the drag. For example, offset 0.5 on a 243 px tab adds 121 px.
            int extraOffset = (selectedTitle != null)
                    ? (int) (positionOffset * selectedTitle.getWidth())
                    : 0;
            scrollToTab(position, extraOffset);

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        // ViewPager 選擇頁面
        @Override
        public void onPageSelected(int position) {
            // 當切換頁面時，SlidingTabBar 位置歸零
            Message msg = Message.obtain();
            // The page index goes out as a decimal string under "position", with what 7.
            msg.what = 7;
            Bundle bundle =  new Bundle();
            bundle.putString("position", position + "");
            msg.setData(bundle);
            handler.sendMessage(msg);

            // When idle, no onPageScrolled follows, so the strip and scroll are set directly here.
            // During a drag they already track the page.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.setScrollPosition(position, 0f);
                scrollToTab(position, 0);
            }

            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }
    }

    /**
     * <p>
     * 描 述：往Tab 所在位置滑動
     *
     * @param tabIndex 是第幾個Item
     * @param offset 滑動的距離
     */
    private void scrollToTab(int tabIndex, int offset) {
        final int tabStripChildCount = tabStrip.getChildCount();

        // An out-of-range index is ignored, including before any tab exists.
        if (tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int scrollAmountX = selectedChild.getLeft() + offset;

            // The margin is skipped only for tab 0 at rest, so the first tab scrolls to its own
            // left edge. For example, tab 1 with left 243 and offset 0 scrolls to 243 - 54 = 189.
            if (tabIndex > 0 || offset > 0) {
                scrollAmountX -= scrollOffset;
            }
            // HorizontalScrollView clamps scrollTo to its content range, so a negative or too
            // large amount stops at the edge.
            scrollTo(scrollAmountX, 0);
        }
    }

    /**
     * <p>
     * 描 述：把4個Item放置並設定Item 間隔、監聽點擊事件
     *
     * @param width 螢幕寬度
     */
    private void populateTabs(float width) {
        final PagerAdapter adapter = viewPager.getAdapter();
        final OnClickListener tabClickListener = new TabClickListener();

        if (adapter != null) {
            // One tab per adapter item. A null adapter leaves the strip empty.
            for (int i = 0; i < adapter.getCount(); i++) {
                addTab(adapter, tabClickListener, i, width);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (viewPager != null) {
            // Scroll again once attached, so the current page's tab is brought into view.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    /**
     * Set the custom {@link TabColorizer} to be used.
     *
     * If you only require simple custmisation then you can use
     * {@link #setSelectedIndicatorColors(int)} and {@link #setDividerColors(int)} to achieve
     * similar effects.
     */
    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.setCustomTabColorizer(tabColorizer);
    }

    /**
     * Sets the color to be used for indicating the selected tab.
     */
    public void setSelectedIndicatorColors(int color) {
        tabStrip.setSelectedIndicatorColors(color);
    }

    /**
     * Sets the color to be used for tab dividers.
     */
    public void setDividerColors(int color) {
        tabStrip.setDividerColors(color);
    }

    /**
     * Set the {@link ViewPager.OnPageChangeListener} to be used.
     */
    @SuppressWarnings("unused")
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // This listener gets each pager callback only after the strip has been updated.
        this.pageChangeListener = listener;
    }

}

/*
 * Bottom navigation bar built from a layout resource. inflateItems collects the views whose
 * content description matches "item" and makes each of them click through to this view. A click
 * resets every item to its unselected look (tagged child views and a text colour), highlights the
 * clicked item, and then notifies the listener. setSelectedItemId and setItemMarkVisible find
 * items by view id and post their work to the view's queue.
 */
package com.lorsator.emapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.meltato.R;

import widget.BaseLayout;

import java.util.ArrayList;

/**
 * 底部导航栏
 */
public class BottomNavigationView extends BaseLayout implements View.OnClickListener {
    private OnNavigationItemSelectedListener listener;
    /**
     * Filled by inflateItems and read by the click, selection and mark methods.
     */
    private ArrayList<View> items = new ArrayList<View>();
    private int menuResId;

    public BottomNavigationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public BottomNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

    }

    /**
     * 清空item列表
     */
    public void clearItems() {
        if (items == null) {
            items = new ArrayList<View>();
        }
        items.clear();
    }

    private static void applyVisibility(View child,boolean show) {
        child.setVisibility(show?View.VISIBLE:View.GONE);
    }

    /**
     * 根据布局资源加载 item，item 通过内容描述 "item" 查找
     * @param resId 布局资源 id
     */
    public void inflateItems(int resId) {
        menuResId = resId;
        View rootView = LinearLayout.inflate(getContext(),resId,null);
        // Matches are appended to the existing list, so items from an earlier inflate remain
        // unless clearItems ran first.
        rootView.findViewsWithText(items, "item",FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View item : items) {
            item.setOnClickListener(this);
        }
        // Any earlier content is replaced by the newly inflated root.
        removeAllViews();
        addView(rootView);
    }

    public void setItemMarkVisible(final int itemId, final boolean show) {
        for (View item : items) {
            if (item.getId() == itemId) {
                // Items without a child tagged "mark" are skipped.
                final View mark = item.findViewWithTag("mark");
                if (mark != null) {
                    // Posted to the view's message queue, so the change applies after the current
                    // message and may be requested from a non-UI thread.
                    post(() -> applyVisibility(mark,show));
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Every item must hold children tagged unselected, selected and text; if one is missing,
        // this throws NullPointerException.
        for (View item : items) {
            item.findViewWithTag("unselected").setVisibility(View.VISIBLE);
            item.findViewWithTag("selected").setVisibility(View.GONE);
            TextView textView = (TextView) item.findViewWithTag("text");
            textView.setTextColor(getContext().getResources().getColor(R.color.nav_text));
        }
        // v must also carry the three tagged children, since it is highlighted the same way.
        v.findViewWithTag("selected").setVisibility(View.VISIBLE);
        v.findViewWithTag("unselected").setVisibility(View.GONE);
        ((TextView)v.findViewWithTag("text")).setTextColor(getContext().getResources().getColor(R.color.nav_text_selected));
        if (listener != null) {
            listener.onNavigationItemSelected(v);
        }
    }

    public void setOnNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }


    /**
     * 模拟点击指定的item
     * @param id 待点击的item id
     */
    public void setSelectedItemId(int id) {
        // Only the first item with a matching id is clicked, and an unknown id does nothing. The
        // click is posted, so the listener fires after this call returns.
        for (View item : items) {
            if (item.getId() == id) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        onClick(item);
                    }
                });
                break;
            }
        }
    }

    public interface OnNavigationItemSelectedListener {
        /**
         * onClick ignores the returned boolean.
         */
        boolean onNavigationItemSelected(@NonNull View item);
    }
}

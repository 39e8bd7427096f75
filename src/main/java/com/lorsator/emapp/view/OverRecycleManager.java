/*
 * LinearLayoutManager whose vertical scrolling can be switched off with setScrollEnabled; it is on
 * by default and still needs the base manager to allow vertical scrolling.
 */
package com.lorsator.emapp.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

public class OverRecycleManager extends LinearLayoutManager {
    private boolean scrollEnabled = true;

    public OverRecycleManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public OverRecycleManager(Context context) {
        super(context);
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    @Override
    public boolean canScrollVertically() {
        //重写canScrollVertically()方法，返回设定的scrollEnabled属性
        return scrollEnabled && super.canScrollVertically();
    }
}

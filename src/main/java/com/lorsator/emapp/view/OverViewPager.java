/*
 * ViewPager that starts with swipe paging off: onInterceptTouchEvent returns only the slideEnabled
 * flag, so when the flag is false it never takes touches from its children, and when it is true it
 * intercepts every gesture without the pager's own check.
 */
package com.lorsator.emapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

public class OverViewPager extends ViewPager {
    private boolean slideEnabled = false;

    public OverViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return slideEnabled;
    }

    public void setSlide(boolean enable) {
        this.slideEnabled = enable;
    }
}

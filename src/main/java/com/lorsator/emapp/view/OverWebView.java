/*
 * WebView that hosts a 1 by 1 pixel transparent EditText as a child, keeps its scroll position
 * pinned at the origin and skips over-scroll handling. Whenever window visibility changes it calls
 * onResume through reflection, resumes timers and clears needsDestroy, which is checked on detach
 * before destroying the view.
 */
package com.lorsator.emapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.lang.reflect.Method;

public class OverWebView extends WebView {
    public Context context;
    public EditText editText;
    private boolean needsDestroy = false;

    public OverWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void init(Context context) {
        // In the layout editor no EditText is added and context stays null.
        if (isInEditMode()) {
            return;
        } else {
            this.context = context;
            editText = new EditText(context);
            editText.setBackgroundResource(android.R.color.transparent);
            addView(editText);
            // The layout params exist only after addView, so the 1 px size is set afterwards.
            editText.getLayoutParams().width = 1;
            editText.getLayoutParams().height = 1;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (needsDestroy) {
            try {
                destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        invalidate();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onStopNestedScroll(View child) {
        super.onStopNestedScroll(child);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // On touch down, fires onScrollChanged with the old and new positions both equal to
            // the current scroll.
            onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Skips the base handling, so drag and fling deltas are not applied through over-scroll,
        // and false reports that no edge was hit.
        return false;
    }

    @Override
    public void scrollTo(int x, int y) {
        // Every scroll request is forced to 0,0.
        super.scrollTo(0, 0);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        try {
            // onResume is public on WebView, so getMethod finds it; it and resumeTimers run on
            // every visibility change, including a change to hidden, and resumeTimers applies to
            // all WebViews in the process.
            Method method = WebView.class.getMethod("onResume");
            method.invoke(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        resumeTimers();
        needsDestroy = false;
    }
}

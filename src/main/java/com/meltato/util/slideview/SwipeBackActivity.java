package com.meltato.util.slideview;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.meltato.util.format.BaseActivity;

/**
 * Base of the setting pages: a quick swipe to the right, over at least a quarter of the screen
 * width and more sideways than up or down, closes the page like the back button.
 */
public class SwipeBackActivity extends BaseActivity {
    private GestureDetector gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int minDistance = getResources().getDisplayMetrics().widthPixels / 4;
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                if (dx > minDistance && dx > 2 * Math.abs(dy)) {
                    onBackPressed();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (gestureDetector.onTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}

/*
 * Pans and pinch-zooms every child of a FrameLayout by rewriting each child's layout params rather
 * than applying a transform. One-finger moves in onTouchEvent become per-event offsets, and
 * clampChildren subtracts them from each child's margins. Two-finger events go to a
 * ScaleGestureDetector, and onScale then multiplies margins and size by the step factor through
 * scaleChildren. Both paths run through updateChildren, which picks one by the scaling flag and
 * then resets the step and offsets. Exact float margins and sizes are kept in view tags, so
 * repeated small changes do not lose precision to int truncation.
 */
package com.lorsator.emapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.meltato.R;

/**
 * 缩放，支持双指、自由拖拽的Layout，暂只支持FrameLayout的子元素，暂不支持旋转角度的情形
 */
public class ScaleView extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {

    /**
     * Previous single-finger position in pixels. A value of 0 means there is no previous point, so
     * the first event after resetTouch produces no offset.
     */
    private int lastX, lastY;
    private float focusX, focusY;
    /**
     * Accumulated zoom, kept strictly between 0.5 and 4 by onScale.
     */
    private float scale = 1f;
    /**
     * Factor of the current pinch event only; 1 means no change, and updateChildren sets it back
     * to 1 after each pass.
     */
    private float scaleStep = 1f;
    /**
     * Movement since the previous event, computed as last minus current, so a finger moving right
     * gives a negative value that clampChildren subtracts to push margins right.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Down position of the gesture, used by onInterceptTouchEvent to decide when a touch has
     * become a drag.
     */
    private int downX,downY;
    private ScaleGestureDetector gestureDetector;

    /**
     * True between onScaleBegin and onScaleEnd; selects scaling over panning in updateChildren.
     */
    private boolean scaling = false;
    private boolean tracking = false;

    public ScaleView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ScaleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initDetector(attrs, defStyleAttr);
    }

    /**
     * 更新所有子元素的大小和边距
     */
    private void updateChildren() {
        // Runs one pass per event and then resets step and offsets, so the next event starts from
        // neutral values; without the reset a later pass would apply the old factor or offset
        // again.
        if (scaling) {
            scaleChildren();
        } else {
            clampChildren();
        }
        scaleStep = 1f;
        offsetX = 0;
        offsetY = 0;
    }

    private void initDetector(AttributeSet attrs, int defStyleAttr) {
        gestureDetector = new ScaleGestureDetector(getContext(), this);
    }

    /**
     * 固定所有子元素的位置，不能超过Layout的范围
     */
    private void clampChildren() {
        // Example with a layout 1000 wide: a 400 wide child with stored left margin 700, dragged
        // 50 px right (offsetX -50), gets 750, and because 750 + 400 > 1000 it is clamped to 600.
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            int currentWidth = view.getWidth();
            int currentHeight = view.getHeight();
            MarginLayoutParams lp = (MarginLayoutParams) view.getLayoutParams();
            float currentMarginTop;
            float currentMarginLeft;

            // Stores a copy of the params as they were before the first change, once per child.
            if (view.getTag(R.id.layout_params) == null) {
                view.setTag(R.id.layout_params, new LayoutParams(lp));
            }

            // Without a stored float margin, the int margin is the starting point and this event's
            // offset is not applied yet.
            if (view.getTag(R.id.margin_top) == null) {
                currentMarginTop = 1f * lp.topMargin;
            } else {
                currentMarginTop = (float) view.getTag(R.id.margin_top) - offsetY;
            }

            if (view.getTag(R.id.margin_left) == null) {
                currentMarginLeft = 1f * lp.leftMargin;
            } else {
                currentMarginLeft = (float) view.getTag(R.id.margin_left) - offsetX;
            }


            // A child narrower than the layout must stay fully inside it, so its margin runs from
            // 0 up to the width difference. A wider child must cover the layout, so its margin
            // runs from minus the difference up to 0: a 1500 wide child at -600 in a 1000 wide
            // layout becomes -500.
            if (currentWidth <= getWidth()) {
                currentMarginLeft = currentMarginLeft < 0 ? 0 : currentMarginLeft;
                currentMarginLeft = currentMarginLeft + currentWidth > getWidth() ? getWidth() - currentWidth : currentMarginLeft;
            } else {
                currentMarginLeft = currentMarginLeft > 0 ? 0 : currentMarginLeft;
                currentMarginLeft = currentMarginLeft + currentWidth < getWidth() ? getWidth() - currentWidth : currentMarginLeft;
            }

            if (currentHeight <= getHeight()) {
                currentMarginTop = currentMarginTop < 0 ? 0 : currentMarginTop;
                currentMarginTop = currentMarginTop + currentHeight > getHeight() ? getHeight() - currentHeight : currentMarginTop;
            } else {
                currentMarginTop = currentMarginTop > 0 ? 0 : currentMarginTop;
                currentMarginTop = currentMarginTop + currentHeight < getHeight() ? getHeight() - currentHeight : currentMarginTop;
            }

            // The clamped float values are stored before truncation to int, so the next pass
            // starts from them.
            view.setTag(R.id.margin_top, currentMarginTop);
            view.setTag(R.id.margin_left, currentMarginLeft);

            lp.topMargin = (int) currentMarginTop;
            lp.leftMargin = (int) currentMarginLeft;

            view.setLayoutParams(lp);

            // Fires once for each child on every pan pass, after the child's new params are set;
            // scaling passes do not call it.
            if (moveListener != null) {
                moveListener.onMove(view);
            }
        }
    }

    /**
     * 重置触摸事件标志
     */
    private void resetTouch() {
        // Called on lift and whenever a second finger is down, so the next single-finger event
        // restarts offset tracking instead of jumping by the distance between fingers.
        tracking = false;
        lastX = lastY = 0;
        offsetX = offsetY = 0;
    }

    /**
     * 调整所有子元素的位置和大小
     */
    private void scaleChildren() {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            float currentMarginTop, currentMarginLeft, currentHeight, currentWidth;
            // Margins and size are multiplied by the same factor, so positions scale about the
            // layout's top-left corner: step 1.1 turns margin 100 and width 400 into 110 and 440.
            LayoutParams lp = (LayoutParams) view.getLayoutParams();

            if (view.getTag(R.id.layout_params) == null) {
                view.setTag(R.id.layout_params, new LayoutParams(lp));
            }

            // On a child's first pass the current values are only recorded, without the step.
            currentMarginTop = view.getTag(R.id.margin_top) == null ? 1f * lp.topMargin : (float) view.getTag(R.id.margin_top) * scaleStep;
            currentMarginLeft = view.getTag(R.id.margin_left) == null ? 1f * lp.leftMargin : (float) view.getTag(R.id.margin_left) * scaleStep;
            // A negative width or height (MATCH_PARENT or WRAP_CONTENT) is replaced by the
            // measured size so it can be multiplied.
            currentHeight = view.getTag(R.id.height) == null ? 1f * (lp.height < 0 ? view.getHeight() : lp.height) : (float) view.getTag(R.id.height) * scaleStep;
            currentWidth = view.getTag(R.id.width) == null ? 1f * (lp.width < 0 ? view.getWidth() : lp.width) : (float) view.getTag(R.id.width) * scaleStep;

            view.setTag(R.id.margin_top, currentMarginTop);
            view.setTag(R.id.margin_left, currentMarginLeft);
            view.setTag(R.id.height, currentHeight);
            view.setTag(R.id.width, currentWidth);

            // Params receive truncated ints while the tags keep the fractions.
            lp.height = (int) (float) view.getTag(R.id.height);
            lp.width = (int) (float) view.getTag(R.id.width);
            lp.topMargin = (int) (float) view.getTag(R.id.margin_top);
            lp.leftMargin = (int) (float) view.getTag(R.id.margin_left);

            view.setLayoutParams(lp);

        }
    }

    /**
     * 此处检测滑动事件，若滑动则触发ACTION_CANCEL，以免冲突
     * @param ev 触摸事件
     * @return 是否拦截
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Any second pointer takes the gesture from the children, so the pinch reaches
        // onTouchEvent.
        if (ev.getPointerCount() > 1) return true;
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // More than 20 px on either axis from the down point counts as a drag.
            if (Math.abs(downX - ev.getX()) > 20 || Math.abs(downY - ev.getY()) > 20) {
                return true;
            }
        }else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = (int) ev.getX();
            downY = (int) ev.getY();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        focusX = detector.getFocusX();
        focusY = detector.getFocusY();

        scaleStep = detector.getScaleFactor();
        // Out-of-range steps are dropped: at scale 3.9 a factor of 1.05 would give 4.095, so
        // nothing changes. Returning true in both cases tells the detector the event was consumed,
        // so a rejected factor is not carried into the next event.
        if (scale * scaleStep > 0.5 && scale * scaleStep < 4) {
            scale *= scaleStep;
            updateChildren();
            return true;
        }

        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        scaling = true;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        scaling = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Multi-finger events go only to the detector and clear the pan state.
        if (event.getPointerCount() > 1) {
            resetTouch();
            return gestureDetector.onTouchEvent(event);
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Down and move share this path. After a reset lastX is 0, so a down sets the
                // reference point without moving anything.
                if (lastX != 0) {
                    offsetX = (int) (lastX - event.getX());
                }

                if (lastY != 0) {
                    offsetY = (int) (lastY - event.getY());
                }

                lastX = (int) event.getX();
                lastY = (int) event.getY();

                updateChildren();

                break;
            case MotionEvent.ACTION_UP:
                resetTouch();
                break;
            default:
                break;
        }
        // Always consumes the event, so the rest of the gesture keeps arriving here.
        return true;
    }

    private OnMoveListener moveListener;

    public void setOnMoveListener(OnMoveListener moveListener) {
        this.moveListener = moveListener;
    }

    /**
     * Receives a child after a pan has repositioned it.
     */
    public interface OnMoveListener {
        void onMove(View v);
    }

}

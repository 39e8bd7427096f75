/*
 * Full-view scanner overlay on the barcode library's ViewfinderView: the framing rectangle covers
 * the whole view, a scan line image moves up and down inside it, a translucent band darkens the
 * edges, and four corner brackets are stroked in the primary color. refreshSizes rebuilds the
 * frame and restarts an endlessly repeating animator; each animation step stores the y position
 * and posts a message so the handler invalidates the view. onSizeChanged then builds the corner
 * path that onDraw strokes, and onDraw also schedules its own redraw of the inner area 80 ms
 * later.
 */
package com.lorsator.emapp.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import com.meltato.R;
import com.journeyapps.barcodescanner.ViewfinderView;

import java.lang.ref.WeakReference;

import app.util.AppUtils;

public final class MyViewfinderView extends ViewfinderView {

    private final float strokeWidth;
    private ViewfinderHandler handler = new ViewfinderHandler(this);
    private int animatedY;
    /**
     * Used both as the gap the scan line keeps from the top and bottom and as the stroke width of
     * the dark border band.
     */
    private final int inset = 100;
    private ValueAnimator animator;
    private Path path;

    public MyViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.strokeWidth = AppUtils.dpToPx(context, 2.66f);
    }

    @Override
    protected void refreshSizes() {
        // Before layout gives the view a size, framingRect and the animator are left unchanged.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        framingRect = new Rect(0, 0, getWidth(), getHeight());

        // Cancels the previous animator so that repeated resizes do not leave several running.
        stopAnimation();

        animator = ValueAnimator.ofInt(framingRect.top + inset, framingRect.bottom - inset);
        // 6 ms per pixel of travel: on a 1000 px tall view the line runs from 100 to 900, 800 px,
        // taking 4800 ms per pass.
        animator.setDuration(Math.abs((framingRect.bottom - inset - (framingRect.top + inset)) * 6));
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animatedY = (Integer) animation.getAnimatedValue();
                handler.sendEmptyMessage(0);
            }
        });
        animator.start();
    }

    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {

        if (framingRect == null) {
            return;
        }

        drawScanLine(animatedY, canvas);

        // Removes the scan line's gradient shader so the border is drawn in a plain color.
        paint.setShader(null);
        paint.setColor(Color.parseColor("#7f121212"));

        paint.setStyle(Paint.Style.STROKE);
        // A stroke of width inset is centered on the view's edges, so half of it, 50 px, falls
        // inside the view as the dark band.
        paint.setStrokeWidth(inset);
        canvas.drawRect(0, 0, framingRect.right, framingRect.bottom, paint);

        paint.reset();
        paint.setColor(getContext().getColor(R.color.colorPrimary));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawPath(path, paint);

        // Redraws only the area inside the 50 px band after 80 ms, in addition to the invalidates
        // driven by the animator.
        postInvalidateDelayed(80L, framingRect.left + 50, framingRect.top + 50, framingRect.right - 50, framingRect.bottom - 50);
    }

    private void drawScanLine(int animatedY, Canvas canvas) {
        // The line spans the middle 60 percent of the width, from 2/10 over 6/10; on a 1000 px
        // wide view that is 200 to 800.
        int margin = framingRect.width() / 10;
        int left = framingRect.left + 2 * margin;

        int color = getContext().getColor(R.color.colorPrimary);

        Shader shader = new LinearGradient(left, animatedY - 25, left, animatedY + 25, new int[]{0x00000000, color}, null, Shader.TileMode.CLAMP);
        Shader radialGradient = new RadialGradient(framingRect.width() / 2, animatedY + 200, framingRect.width() / 2, new int[]{color, 0x00000000}, null, Shader.TileMode.CLAMP);

        paint.setShader(shader);
        paint.setStyle(Paint.Style.FILL);

        Bitmap bg = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.scan_line);
        Rect from = new Rect(0, 0, bg.getWidth(), bg.getHeight());
        int gap = AppUtils.dpToPx(getContext(), 2.0F);
        // The bitmap is stretched into a strip 2dp above and below animatedY.
        Rect to = new Rect(left, animatedY - gap, left + 6 * margin, animatedY + gap);
        canvas.drawBitmap(bg, from, to, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // refreshSizes must run first so that framingRect exists when the path is built.
        refreshSizes();
        if (framingRect == null) {
            return;
        }

        // Four L-shaped brackets whose corners sit 50 px in from each edge, each arm 50 px long;
        // coordinates are raw pixels, not dp.
        path = new Path();
        path.moveTo(50, 100);
        path.lineTo(50, 50);
        path.lineTo(100, 50);

        path.moveTo(framingRect.right - 100, 50);
        path.lineTo(framingRect.right - 50, 50);
        path.lineTo(framingRect.right - 50, 100);

        path.moveTo(framingRect.right - 50, framingRect.bottom - 100);
        path.lineTo(framingRect.right - 50, framingRect.bottom - 50);
        path.lineTo(framingRect.right - 100, framingRect.bottom - 50);

        path.moveTo(50, framingRect.bottom - 100);
        path.lineTo(50, framingRect.bottom - 50);
        path.lineTo(100, framingRect.bottom - 50);
    }

    /**
     * Holds the view through a weak reference so that a pending message does not keep it
     * reachable.
     */
    public static class ViewfinderHandler extends Handler {
        private final WeakReference<MyViewfinderView> viewRef;
        private MyViewfinderView view;

        public ViewfinderHandler(MyViewfinderView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message message) {
            view = viewRef.get();
            view.invalidate();
        }
    }
}

/*
 * Draws a scanning overlay across the whole view: a translucent band around the edges, four corner
 * brackets and a scan line that sweeps up and down. onSizeChanged calls refreshSizes, which makes
 * framingRect the full view and starts an endlessly repeating animator. Each animator update
 * stores scanY and posts a message to InvalidateHandler, which invalidates the view. onDraw reads
 * scanY and framePath, so nothing shows until a non-zero size has built both. The animator is
 * cancelled on detach and replaced whenever sizes are refreshed.
 */
package com.lorsator.emapp.apStorage.view;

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

public final class MyViewfinderView extends ViewfinderView {

    /**
     * Corner line width in pixels, converted once from 2.66 dp in the constructor.
     */
    private final float strokeWidth;

    /**
     * 扫描线上下边界与遮罩宽度
     */
    private final int inset = 100;
    /**
     * Four L-shaped corner brackets, rebuilt in onSizeChanged for the current size.
     */
    private Path framePath;
    private ValueAnimator animator;
    /**
     * Current scan line position in pixels; the animator listener writes it and onDraw reads it.
     */
    private int scanY;
    /**
     * Holds the view only weakly, so queued redraw messages do not keep a detached view alive.
     */
    private InvalidateHandler handler = new InvalidateHandler(this);

    public MyViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = dp2px(context, 2.66f);

    }

    @Override
    protected void refreshSizes() {
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        framingRect = new Rect(0, 0, width, height);

        // The previous animator is cancelled first, otherwise a resize would leave two infinite
        // animators writing scanY.
        stopAnimation();
        animator = ValueAnimator.ofInt(framingRect.top + inset, framingRect.bottom - inset);
        // Duration is 6 ms per pixel of travel: a 1000 px tall view sweeps from 100 to 900, which
        // is 800 px, in 4800 ms.
        animator.setDuration(Math.abs(((framingRect.bottom - inset) - (framingRect.top + inset)) * 6));
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int y = (int) animation.getAnimatedValue();
                scanY = y;
                // Each animated value triggers one invalidate, sent through the handler.
                handler.sendEmptyMessage(0);
            }
        });
        animator.start();
    }

    /**
     * Rounds to the nearest pixel: 2.66 dp at density 3.0 gives 7.98 + 0.5 = 8.48, truncated to 8.
     */
    public int dp2px(Context context, float value) {
        float dpi = context.getResources().getDisplayMetrics().density;
        return (int) (value * dpi + 0.5f);
    }

    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The animator repeats forever, so it is cancelled here; otherwise it keeps posting
        // redraws after the view leaves the window.
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn until refreshSizes() has set framingRect for a non-zero size.
        if (framingRect == null) {
            return;
        }
        drawScanLine(scanY, canvas);
        // Clears the scan line gradient so the mask and corners are drawn in flat colour.
        paint.setShader(null);

        //框外遮罩
        paint.setColor(Color.parseColor("#7f121212"));
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is centred on the view's edge, so only half of the 100 px width, 50 px, falls
        // inside the view; the corner brackets sit on that inner edge.
        paint.setStrokeWidth(inset);
        canvas.drawRect(0, 0, framingRect.right, framingRect.bottom, paint);

        //边角线
        paint.reset();
        // paint.reset() above drops the 100 px stroke width and mask colour before the corner
        // settings are applied.
        paint.setColor(getContext().getColor(R.color.colorPrimary));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawPath(framePath, paint);


        // Request another update at the animation interval, repainting only the area inside the corners.
        postInvalidateDelayed(80L, framingRect.left + 50, framingRect.top + 50, framingRect.right - 50, framingRect.bottom - 50);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // refreshSizes() must run first, because the corner path below is built from framingRect's right and bottom.
        refreshSizes();
        if (framingRect == null) {
            return;
        }
        //绘制四个角
        framePath = new Path();
        // Each corner is a moveTo plus two lineTo calls, with arms 50 px long starting 50 px in
        // from the edges; for a 1080 px wide view the top-right corner runs from (980, 50) to
        // (1030, 50) and down to (1030, 100).
        framePath.moveTo(50, 50 + 50);
        framePath.lineTo(50, 50);
        framePath.lineTo(50 + 50, 50);

        framePath.moveTo(framingRect.right - 50 - 50, 50);
        framePath.lineTo(framingRect.right - 50, 50);
        framePath.lineTo(framingRect.right - 50, 50 + 50);

        framePath.moveTo(framingRect.right - 50, framingRect.bottom - 50 - 50);
        framePath.lineTo(framingRect.right - 50, framingRect.bottom - 50);
        framePath.lineTo(framingRect.right - 50 - 50, framingRect.bottom - 50);

        framePath.moveTo(50, framingRect.bottom - 50 - 50);
        framePath.lineTo(50, framingRect.bottom - 50);
        framePath.lineTo(50 + 50, framingRect.bottom - 50);

    }

    /**
     * @param scanY 扫描线Y
     * @param canvas
     */
    private void drawScanLine(int scanY, Canvas canvas) {
        //渐变
        int startX = framingRect.left + ((framingRect.width() / 10) * 2);
        int color = getContext().getColor(R.color.colorPrimary);
        int[] colors = new int[]{0, color};
        // The gradient runs vertically from transparent 25 px above scanY to the primary colour 25
        // px below, and is clamped outside that band.
        Shader shader = new LinearGradient(startX, scanY - 25, startX, scanY + 25, colors, null, Shader.TileMode.CLAMP);
        Shader shader2 = new RadialGradient(framingRect.width() / 2, scanY + 200, framingRect.width() / 2, new int[]{color, 0}, null, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setStyle(Paint.Style.FILL);
        //扫描线
        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap
                .scan_line);
        Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        int scanH = dp2px(getContext(), 2f);
        // The bitmap is stretched into a box that starts at 20% of the width, spans 60% of it, and
        // extends 2 dp above and below scanY; for a 1000 px wide view it covers x 200 to 800.
        Rect destRect = new Rect(startX, scanY - scanH, startX + ((framingRect.width() / 10) * 6),
                scanY + scanH);
        canvas.drawBitmap(bitmap, srcRect, destRect, paint);
    }

    public static class InvalidateHandler extends Handler {
        private final WeakReference<MyViewfinderView> viewRef;
        private MyViewfinderView view;

        public InvalidateHandler(MyViewfinderView view) {
            this.viewRef = new WeakReference<MyViewfinderView>(view);
        }

        @Override
        public void handleMessage(Message message) {
            view = viewRef.get();
            if (view != null) {
                // If the view has already been collected, the message is dropped without a redraw.
                view.invalidate();
            }
        }
    }

}

package app.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import com.meltato.R;

import java.util.List;
import java.util.Map;

/**
 * Draws one power-flow line of the home energy diagrams and animates the flow from its start to
 * its end. Coordinates are pixels in the parent container; the view sits at the container's origin
 * and measures itself to the path's extent.
 * <p>
 * Option "mPathIntercept": "true" animates a short piece cut out of the path that runs along it;
 * otherwise the whole path is drawn dashed and the dashes move towards the end.
 */
public class PathLineView extends View {

    private static final long FLOW_DURATION_MS = 1500;

    private final Path path = new Path();
    private final Path segment = new Path();
    private final PathMeasure measure = new PathMeasure();
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint flowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean pathIntercept;
    private final float strokeWidth;
    private final float dashLength;
    private ValueAnimator animator;
    private float progress;

    public PathLineView(Context context, AttributeSet attrs, Map<String, Object> options) {
        super(context, attrs);
        pathIntercept = "true".equals(String.valueOf(options.get("mPathIntercept")));
        float density = context.getResources().getDisplayMetrics().density;
        strokeWidth = 2 * density;
        dashLength = 6 * density;

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(ContextCompat.getColor(context, R.color.gray));

        flowPaint.setStyle(Paint.Style.STROKE);
        flowPaint.setStrokeWidth(strokeWidth);
        flowPaint.setStrokeCap(Paint.Cap.ROUND);
        flowPaint.setColor(ContextCompat.getColor(context, R.color.orange_storage));
    }

    /**
     * A path from start straight to the point before the corner, round the corner (a quadratic
     * curve through the corner's control point) to the point after it, then straight to the end.
     * When the middle points coincide the line is straight. The three direction codes the callers
     * pass are not needed to draw: the points fix the shape and the flow runs from start to end.
     */
    public void setPath(float startX, float startY, float endX, float endY,
                        float beforeCornerX, float beforeCornerY, float afterCornerX, float afterCornerY,
                        float cornerX, float cornerY, int startDirection, int turn, int endDirection) {
        path.reset();
        path.moveTo(startX, startY);
        path.lineTo(beforeCornerX, beforeCornerY);
        path.quadTo(cornerX, cornerY, afterCornerX, afterCornerY);
        path.lineTo(endX, endY);
        onPathChanged();
    }

    public void setLinePath(float startX, float startY, float endX, float endY,
                            float beforeCornerX, float beforeCornerY, float afterCornerX, float afterCornerY,
                            float cornerX, float cornerY, int startDirection, int turn, int endDirection) {
        setPath(startX, startY, endX, endY, beforeCornerX, beforeCornerY, afterCornerX, afterCornerY,
                cornerX, cornerY, startDirection, turn, endDirection);
    }

    /**
     * A polyline from start through the middle points to end. Points are maps with keys "X" and
     * "Y". The flow runs from start to end, so the direction code is not needed to draw.
     */
    public void setPathPoints(Map<String, Float> start, Map<String, Float> end, List<Map<String, Float>> middle, int direction) {
        path.reset();
        path.moveTo(start.get("X"), start.get("Y"));
        for (Map<String, Float> point : middle) {
            path.lineTo(point.get("X"), point.get("Y"));
        }
        path.lineTo(end.get("X"), end.get("Y"));
        onPathChanged();
    }

    private void onPathChanged() {
        measure.setPath(path, false);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        setMeasuredDimension((int) Math.ceil(bounds.right + strokeWidth), (int) Math.ceil(bounds.bottom + strokeWidth));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(FLOW_DURATION_MS);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, trackPaint);
        if (pathIntercept) {
            // A piece a quarter of the line long, its head moving from the start to the end.
            float length = measure.getLength();
            float head = length * 1.25f * progress;
            segment.reset();
            measure.getSegment(Math.max(0, head - length / 4), Math.min(length, head), segment, true);
            canvas.drawPath(segment, flowPaint);
        } else {
            float cycle = dashLength * 2;
            flowPaint.setPathEffect(new DashPathEffect(new float[]{dashLength, dashLength}, -cycle * progress));
            canvas.drawPath(path, flowPaint);
        }
    }
}

package com.meltato.util.home;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round gauge filled with water up to a percentage. While the status is RUNNING the water
 * surface waves; with NONE it stands still. setPercent may be called from any thread.
 */
public class MySinkingView extends View {

    public enum Status {
        RUNNING, NONE
    }

    private volatile float percent;
    private volatile Status status = Status.RUNNING;
    /** Phase of the wave in radians; it moves on each frame while RUNNING. */
    private float wavePhase;
    private final Paint waterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backWaterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clipPath = new Path();
    private final Path wavePath = new Path();

    public MySinkingView(Context context) {
        super(context);
        init();
    }

    public MySinkingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MySinkingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        waterPaint.setColor(Color.argb(200, 41, 182, 246));
        backWaterPaint.setColor(Color.argb(100, 41, 182, 246));
    }

    /**
     * @param percent the filled part, 0 (empty) to 1 (full)
     */
    public void setPercent(float percent) {
        this.percent = percent;
        postInvalidate();
    }

    public void setStatus(Status status) {
        this.status = status;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        float radius = Math.min(width, height) / 2f;

        canvas.save();
        clipPath.reset();
        clipPath.addCircle(width / 2f, height / 2f, radius, Path.Direction.CW);
        canvas.clipPath(clipPath);

        float level = height * (1 - percent);
        float amplitude = height * 0.03f;
        drawWave(canvas, level, amplitude, wavePhase + (float) Math.PI, backWaterPaint);
        drawWave(canvas, level, amplitude, wavePhase, waterPaint);
        canvas.restore();

        if (status == Status.RUNNING) {
            wavePhase += 0.15f;
            if (wavePhase > 2 * Math.PI) {
                wavePhase -= 2 * Math.PI;
            }
            postInvalidateDelayed(40);
        }
    }

    /**
     * Fills below a sine line of one wave length across the view, centred on level.
     */
    private void drawWave(Canvas canvas, float level, float amplitude, float phase, Paint paint) {
        int width = getWidth();
        int height = getHeight();
        wavePath.reset();
        wavePath.moveTo(0, height);
        for (int x = 0; x <= width; x += 4) {
            float y = level + amplitude * (float) Math.sin(2 * Math.PI * x / width + phase);
            wavePath.lineTo(x, y);
        }
        wavePath.lineTo(width, height);
        wavePath.close();
        canvas.drawPath(wavePath, paint);
    }
}

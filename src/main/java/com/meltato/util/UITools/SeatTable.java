package com.meltato.util.UITools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.meltato.processer.entity.ECU_UID_Position_Entity;

import java.util.HashMap;
import java.util.List;

/**
 * Draws the modules of a layout view at their grid positions and, once energy is set, each
 * module's value of the current frame inside it. The colour goes from light to dark blue with the
 * value, measured against the largest value of all frames, so frames of one replay compare.
 */
public class SeatTable extends View {
    /**
     * Set once a frame with energy has been drawn. ModuleFragment clears it and DrawDone polls it
     * to close the waiting popup.
     */
    public static volatile boolean drawDoneflag;

    private List<ECU_UID_Position_Entity> positions;
    /** Largest y and largest x of the positions, so the grid has maxCol + 1 rows and maxRow + 1 columns. */
    private int maxCol;
    private int maxRow;
    private HashMap<String, String[]> uidPower;
    /** "0" for power (W), anything else for daily energy (kWh). */
    private String style;
    private int progress;
    private boolean drawEnergy;
    private float maxValue;

    private final Paint modulePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public SeatTable(Context context) {
        super(context);
        init(context);
    }

    public SeatTable(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SeatTable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.rgb(96, 125, 139));
        borderPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Sets the modules to draw. The energy of an earlier view is dropped.
     *
     * @param maxCol the largest y of the positions
     * @param maxRow the largest x of the positions
     */
    public void setData(List<ECU_UID_Position_Entity> positions, int maxCol, int maxRow, Context context) {
        this.positions = positions;
        this.maxCol = maxCol;
        this.maxRow = maxRow;
        this.uidPower = null;
        this.drawEnergy = false;
        textPaint.setTextSize(10 * context.getResources().getDisplayMetrics().scaledDensity);
        invalidate();
    }

    /**
     * Sets the values of every module for all frames and draws frame progress.
     *
     * @param times    the frames' times, comma separated (the values line up with them)
     * @param progress the frame; past the last value the last one is drawn
     * @param uidPower module uid to its values, one per frame
     * @param style    "0" for power, anything else for daily energy
     */
    public void setAllEnergyByTime(String times, int progress, HashMap<String, String[]> uidPower, String style) {
        this.uidPower = uidPower;
        this.style = style;
        this.progress = progress;
        maxValue = 0;
        for (String[] values : uidPower.values()) {
            for (String value : values) {
                float number = parse(value);
                if (number > maxValue) {
                    maxValue = number;
                }
            }
        }
        drawEnergy = true;
        invalidate();
    }

    /**
     * Draws another frame of the values already set.
     */
    public void StartDrawingEnergy(boolean drawEnergy, int progress) {
        this.drawEnergy = drawEnergy;
        this.progress = progress;
        invalidate();
    }

    /**
     * Drops the values, so only the modules are drawn until new energy is set.
     */
    public void cancel() {
        uidPower = null;
        drawEnergy = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean withEnergy = drawEnergy && uidPower != null;
        int columns = maxRow + 1;
        int rows = maxCol + 1;
        float cell = Math.min((float) getWidth() / columns, (float) getHeight() / rows);
        float left = (getWidth() - cell * columns) / 2;
        float top = (getHeight() - cell * rows) / 2;

        // GetViewDetailByECU leaves the list null when its reply has no "view1".
        if (positions != null) {
            for (ECU_UID_Position_Entity position : positions) {
                float centerX = left + (position.getXpostion() + 0.5f) * cell;
                float centerY = top + (position.getYpostion() + 0.5f) * cell;
                // Angle 0 is an upright module, any other angle a module lying on its side.
                float halfWidth = (position.getAngle() == 0 ? 0.3f : 0.45f) * cell;
                float halfHeight = (position.getAngle() == 0 ? 0.45f : 0.3f) * cell;
                rect.set(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);

                String text = null;
                float value = -1;
                if (withEnergy) {
                    String[] values = uidPower.get(position.getUid());
                    if (values != null && values.length > 0) {
                        text = values[Math.max(0, Math.min(progress, values.length - 1))].trim();
                        value = parse(text);
                    }
                }
                if (value < 0) {
                    modulePaint.setColor(Color.rgb(224, 224, 224));
                } else {
                    float ratio = maxValue > 0 ? value / maxValue : 0;
                    modulePaint.setColor(Color.rgb((int) (187 - 174 * ratio), (int) (222 - 151 * ratio), (int) (251 - 90 * ratio)));
                }
                canvas.drawRect(rect, modulePaint);
                canvas.drawRect(rect, borderPaint);

                if (value >= 0) {
                    textPaint.setColor(value > maxValue / 2 ? Color.WHITE : Color.BLACK);
                    String shown = "0".equals(style) ? text : String.format("%.2f", value);
                    canvas.drawText(shown, centerX, centerY - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
                }
            }
        }
        if (withEnergy) {
            drawDoneflag = true;
        }
    }

    /**
     * A value as a number, or -1 when the module has no value ("null" or empty) for that frame.
     */
    private static float parse(String value) {
        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}

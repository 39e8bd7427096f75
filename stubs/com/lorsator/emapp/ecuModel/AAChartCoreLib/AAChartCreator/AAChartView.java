// Stand-in for the AAChartCore chart library (vendored by the app; not served here): the chart
// view. The real view renders through a WebView with bundled JavaScript, which is not available;
// this plain View keeps the last model it was given (public field chartModel) and draws it in its
// plainest form: the categories along the bottom, a value axis scaled to the data, each series as
// a line, or as bars for a "column" or "bar" chartType, in the model's plain colorsTheme colours
// (a fixed colour for a gradient), on the model's backgroundColor. Without a model it draws nothing.
package com.lorsator.emapp.ecuModel.AAChartCoreLib.AAChartCreator;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class AAChartView extends View {
    private static final int FIXED_COLOR = Color.parseColor("#2F7ED8");

    /** The model of the last draw/refresh call, or null before the first. */
    public AAChartModel chartModel;
    public Boolean isClearBackgroundColor;

    public AAChartView(Context context) {
        super(context);
    }

    public AAChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void aa_drawChartWithChartModel(AAChartModel chartModel) {
        this.chartModel = chartModel;
        invalidate();
    }

    public void aa_refreshChartWithChartModel(AAChartModel chartModel) {
        this.chartModel = chartModel;
        invalidate();
    }

    /** true makes the view's background transparent. */
    public void setIsClearBackgroundColor(Boolean isClearBackgroundColor) {
        this.isClearBackgroundColor = isClearBackgroundColor;
        if (isClearBackgroundColor) {
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /** A "#RRGGBB" string or a colour resource id; null for anything else. */
    private Integer color(Object value) {
        try {
            if (value instanceof String) {
                return Color.parseColor((String) value);
            }
            if (value instanceof Integer) {
                return getContext().getColor((Integer) value);
            }
        } catch (IllegalArgumentException | Resources.NotFoundException e) {
            return null;
        }
        return null;
    }

    private static Double number(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        AAChartModel model = chartModel;
        if (model == null) {
            return;
        }
        Integer background = color(model.backgroundColor);
        if (background != null) {
            canvas.drawColor(background);
        }
        float dp = getResources().getDisplayMetrics().density;
        Integer axesColor = color(model.axesTextColor);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(12 * dp);
        String[] categories = model.categories != null ? model.categories : new String[0];
        Object[] series = model.series != null ? model.series : new Object[0];
        int[] colors = new int[series.length];
        double min = 0, max = 0;
        for (int i = 0; i < series.length; i++) {
            Integer theme = model.colorsTheme != null && model.colorsTheme.length > 0
                    ? color(model.colorsTheme[i % model.colorsTheme.length]) : null;
            colors[i] = theme != null ? theme : FIXED_COLOR;
            Object[] data = ((AASeriesElement) series[i]).data;
            for (int k = 0; data != null && k < data.length; k++) {
                Double v = number(data[k]);
                if (v != null) {
                    min = Math.min(min, v);
                    max = Math.max(max, v);
                }
            }
        }
        if (max == min) {
            max = min + 1;
        }
        double raw = (max - min) / 5, power = Math.pow(10, Math.floor(Math.log10(raw))), f = raw / power;
        double step = (f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10) * power;
        min = Math.floor(min / step) * step;
        max = Math.ceil(max / step) * step;

        // legend: a colour square and the name of each series, in rows that fit the width
        int textColor = axesColor != null ? axesColor : Color.DKGRAY;
        float x = 8 * dp, y = 8 * dp;
        for (int i = 0; Boolean.TRUE.equals(model.legendEnabled) && i < series.length; i++) {
            String name = String.valueOf(((AASeriesElement) series[i]).name);
            float width = 26 * dp + paint.measureText(name);
            if (x > 8 * dp && x + width > getWidth()) {
                x = 8 * dp;
                y += 18 * dp;
            }
            paint.setColor(colors[i]);
            canvas.drawRect(x, y, x + 10 * dp, y + 10 * dp, paint);
            paint.setColor(textColor);
            canvas.drawText(name, x + 14 * dp, y + 9 * dp, paint);
            x += width;
        }
        float left = 52 * dp, right = 12 * dp, top = x > 8 * dp ? y + 22 * dp : 12 * dp, bottom = 24 * dp;
        float plotW = getWidth() - left - right, plotH = getHeight() - top - bottom;
        // value axis: a grid line and a label at each step
        paint.setTextAlign(Paint.Align.RIGHT);
        for (double v = min; v <= max + step / 2; v += step) {
            y = (float) (top + plotH - (v - min) / (max - min) * plotH);
            paint.setColor(Color.LTGRAY);
            canvas.drawLine(left, y, left + plotW, y, paint);
            paint.setColor(textColor);
            canvas.drawText(String.valueOf((float) v).replaceAll("\\.0$", ""), left - 4 * dp, y + 4 * dp, paint);
        }
        // categories, thinned so that their labels do not overlap
        float slot = plotW / Math.max(categories.length, 1), widest = 0;
        for (String category : categories) {
            widest = Math.max(widest, paint.measureText(String.valueOf(category)));
        }
        int every = Math.max(1, (int) Math.ceil((widest + 8 * dp) / slot));
        paint.setTextAlign(Paint.Align.CENTER);
        for (int k = 0; k < categories.length; k += every) {
            if (categories[k] != null) {
                canvas.drawText(categories[k], left + slot * (k + 0.5f), top + plotH + 16 * dp, paint);
            }
        }
        // series: bars side by side in each slot, or lines through the slot centres
        boolean bars = "column".equals(model.chartType) || "bar".equals(model.chartType);
        float barW = slot * 0.7f / Math.max(series.length, 1);
        float zero = (float) (top + plotH + min / (max - min) * plotH);
        paint.setStrokeWidth(2 * dp);
        for (int i = 0; i < series.length; i++) {
            Object[] data = ((AASeriesElement) series[i]).data;
            Path line = new Path();
            boolean open = false;
            paint.setColor(colors[i]);
            for (int k = 0; data != null && k < data.length && k < categories.length; k++) {
                Double v = number(data[k]);
                if (v == null) {
                    open = false;
                    continue;
                }
                y = (float) (top + plotH - (v - min) / (max - min) * plotH);
                if (!bars && categories.length == 1) {
                    canvas.drawCircle(left + slot / 2, y, 3 * dp, paint);
                }
                if (bars) {
                    float bx = left + slot * k + slot * 0.15f + barW * i;
                    canvas.drawRect(bx, Math.min(y, zero), bx + Math.max(barW - 1, 1), Math.max(y, zero), paint);
                } else if (open) {
                    line.lineTo(left + slot * (k + 0.5f), y);
                } else {
                    line.moveTo(left + slot * (k + 0.5f), y);
                    open = true;
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(line, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        paint.setColor(textColor);
        paint.setStrokeWidth(dp);
        canvas.drawLine(left, zero, left + plotW, zero, paint);
    }
}

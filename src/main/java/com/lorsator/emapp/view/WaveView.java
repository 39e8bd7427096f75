/*
 * Draws an animated circular gauge: a disc with a halo, a ring of one-degree coloured arc segments
 * with a moving coloured tail, three wave layers clipped to the disc, and a centred value with its
 * unit. The wave line climbs toward a target height. onSizeChanged computes the geometry through
 * initPaints, then setWavePercent derives the target height and colour ramps from that geometry,
 * and startAnimation turns on full drawing. onDraw calls drawWave and then always schedules
 * another frame, so the wave offsets, waterLevel and colorCount advance once per frame. applySkin
 * reloads the theme colours and rebuilds the paints that depend on them.
 */
package com.lorsator.emapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meltato.R;
import com.lorsator.emapp.po.Skin;

import app.util.AppUtils;
import app.util.DensityUtils;
import app.locale.PrefsUtils;

import skin.support.content.res.SkinCompatResources;

import skin.support.widget.SkinCompatSupportable;

import java.util.List;

import com.orhanobut.logger.Logger;

/**
 * applySkin is the SkinCompatSupportable callback; colours are read through SkinCompatResources so
 * that they follow the active skin.
 */
public class WaveView extends View implements SkinCompatSupportable, SensorEventListener {
    private int bgEndColor;
    private int bgStartColor;
    private int baseColor;
    private int outerGlowColor;

    /**
     * Text colour ramp indexed by how many pixels waterLevel still has to rise to reach
     * wavePosition; built by updateGradientColors.
     */
    private List<Integer> gradientColors;
    /**
     * Colours of the moving tail drawn over the ring; the smallest drawn index sits at the tail's
     * trailing end. Built in setWavePercent.
     */
    private List<Integer> waveColors;
    /**
     * Colours of the ring, read with the segment's degree index. While this is null the sweep
     * paint keeps the colour set in initPaints.
     */
    private List<Integer> sweepColors;

    /**
     * Set in onSizeChanged; all geometry in initPaints and setWavePercent is derived from these,
     * so both methods depend on layout having happened.
     */
    private int viewWidth;
    private int viewHeight;
    private float halfMinSize;

    /**
     * 扫描圆弧的画笔
     */
    private Paint sweepPaint;
    /**
     * 扫描过后圆环画笔 卫星轨道
     */
    private Paint trackPaint;
    private Paint glowPaint;
    private Paint highlightPaint;
    /**
     * 最底的圆形背景画笔
     */
    private Paint basePaint, spareArcPaint;
    /**
     * Z形状波浪的路径
     */
    private Path frontWavePath, middleWavePath, backWavePath;
    /**
     * 裁剪波浪的路径
     */
    private Path clipPath;

    private Paint spareTextPaint;
    private Paint valueTextPaint;
    private Paint unitTextPaint;
    private Paint dividerPaint;

    /**
     * 是个开关 用来控制View的绘制变量
     */
    private boolean animating = false, visible = true;

    /**
     * 圆环的宽度 波浪的振幅 扫描的角度 圆环内缩值 圆环外边距 圆弧内缩值
     * 前景波浪偏移值 中景波浪偏移值 后景波浪偏移值 波浪距离控件顶部的距离 水位每帧变化的步长 目标水位
     */
    private float ringStrokeWidth,
            waveAmplitude,
            sweepAngle,
            ringInset,
            ringPadding, arcInset,
            frontWaveOffset,
            midWaveOffset,
            backWaveOffset,
            waterLevel,
            levelStep, wavePosition;

    private float wavePercent;
    /**
     * 波浪起点x的坐标 圆的半径 前景波浪的速度 中景波浪的速度 后景波浪的速度 已扫过的颜色数
     */
    private float waveStartX,
            circleRadius,
            frontWaveSpeed,
            midWaveSpeed,
            backWaveSpeed,
            colorCount;
    /**
     * Scratch value for the tail colour index, kept as a float so that negative and too-large
     * positions can be rejected before the cast.
     */
    private float colorIndex;
    /**
     * Holds the default accelerometer; it is registered in onAttachedToWindow and unregistered in
     * onDetachedFromWindow.
     */
    private Sensor lightSensor;
    private SensorManager sensorManager;

    /**
     * 占位文字 当前发电功率
     */
    private String powerLabel;
    /**
     * 显示的文字和单位
     */
    private String valueText, unitText;
    private float unitSpacing, bottomGap;
    private float rotation;
    /**
     * Shared measuring buffer: each getTextBounds call overwrites it, so any value needed later
     * must be copied out before the next measurement.
     */
    private Rect textBounds = new Rect();
    /**
     * 创建渐变颜色
     */
    private int gradientStartColor, gradientEndColor;
    /**
     * Upper bound for sweepAngle in degrees; sweepAngle also starts at 360, so the whole ring is
     * drawn from the first animated frame.
     */
    private int maxSweep = 360;

    private String skinName;
    /**
     * waveTextColor 波浪中间的字体颜色 dataTextColor 上方的字体颜色 underTextColor 下方的字体颜色
     */
    private int waveTextColor, dataTextColor, underTextColor;

    public WaveView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        sweepAngle = 360;
        colorCount = 0;
        /**前中后景的波浪的偏移值*/
        frontWaveOffset = 0;
        // Offsets of 0, 50 and 100 pixels stagger the three waves horizontally so their crests
        // fall at different x positions; levelStep is how many pixels the water line rises per
        // frame.
        midWaveOffset = 50;
        backWaveOffset = 100;
        /**距波浪高度*/
        waterLevel = 0;
        levelStep = 5f;

        waveFrontPaint = new Paint();
        waveMiddlePaint = new Paint();
        waveBackPaint = new Paint();

        sweepPaint = new Paint();
        glowPaint = new Paint();
        highlightPaint = new Paint();
        trackPaint = new Paint();
        basePaint = new Paint();
        spareArcPaint = new Paint();

        frontWavePath = new Path();
        middleWavePath = new Path();
        backWavePath = new Path();
        clipPath = new Path();

        spareTextPaint = new Paint();
        valueTextPaint = new Paint();
        unitTextPaint = new Paint();
        dividerPaint = new Paint();

        animating = false;
        visible = true;

        wavePosition = 0;
        waveStartX = 0;
        wavePercent = 0;
        valueText = "0";
        unitText = "w";
        // Gap in pixels between the value text and the unit text, used by drawWave when centring
        // the pair.
        unitSpacing = DensityUtils.dp2px(getContext(), 6f);
        bottomGap = DensityUtils.dp2px(getContext(), 20f);
        rotation = 0;
        gradientStartColor = Color.parseColor("#ff8201");
        gradientEndColor = Color.parseColor("#ffba02");
        /**从attrs获取自定义属性*/
        readAttributes(attrs, 0);

    }

    /**
     * Reads seven theme colours for the active skin; called from readAttributes at construction
     * and at the start of every applySkin, before any paint that uses them is rebuilt.
     */
    private void refreshThemeColors() {
        waveTextColor = SkinCompatResources.getColor(getContext(), R.color.wave_text);
        dataTextColor = SkinCompatResources.getColor(getContext(), R.color.dataText);
        underTextColor = SkinCompatResources.getColor(getContext(), R.color.wave_text_under);
        bgStartColor = SkinCompatResources.getColor(getContext(), R.color.wave_bg_start_color);
        bgEndColor = SkinCompatResources.getColor(getContext(), R.color.wave_bg_end_color);
        baseColor = SkinCompatResources.getColor(getContext(), R.color.wave_base_color);
        outerGlowColor = SkinCompatResources.getColor(getContext(), R.color.wave_outer_glow_color);
    }

    /**
     * 画波浪 文字
     * canvas圆环等参数
     * 绘制波浪
     */
    private void drawWave(Canvas canvas) {
        // dayCount is the number of degrees the coloured tail advances per frame; sweepAngleStep
        // is the one-degree width of every ring segment.
        float dayCount = 1.5f;

        float sweepAngleStep = 1f;
        // The paths are rebuilt from scratch each frame because the offsets and waterLevel change
        // between frames.
        frontWavePath.reset();
        middleWavePath.reset();
        backWavePath.reset();
        // Enables bitmap filtering and anti-aliasing for everything drawn on this canvas.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        canvas.drawColor(Color.TRANSPARENT);
        canvas.rotate(rotation, viewWidth / 2, viewHeight / 2);
        // The disc is drawn before the animating check, so a view that has not been started, or
        // has been detached, still shows the base circle with its halo.
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, circleRadius - ringInset, basePaint);
        if (!animating) {
            return;
        }
        // The ring rectangle is inset by ringStrokeWidth + arcInset on each side, which is twice
        // the stroke width. A start angle of -90 is twelve o'clock, and angles run clockwise.
        canvas.drawArc(ringStrokeWidth + arcInset, ringStrokeWidth + arcInset, viewWidth - ringStrokeWidth - arcInset,
                viewHeight - ringStrokeWidth - arcInset, -90, 360, false, trackPaint);
        // sweepAngle grows by 2 degrees per frame but is capped at maxSweep; because it starts at
        // 360, it stays at 360.
        sweepAngle = sweepAngle + 2 < maxSweep ? sweepAngle + 2 : maxSweep;
        // The ring is drawn as separate one-degree arcs so that each degree can take its own
        // colour; segment i starts i degrees clockwise from the top.
        for (int i = 0; i < sweepAngle; i++) {
            if (sweepColors != null) {
                sweepPaint.setColor(sweepColors.get(i));
            }
            canvas.drawArc(ringStrokeWidth + arcInset, ringStrokeWidth + arcInset, viewWidth - ringStrokeWidth - arcInset,
                    viewHeight - ringStrokeWidth - arcInset, i - 90, sweepAngleStep, false, sweepPaint);
        }
        // colorCount is never reset, so the tail moves 1.5 degrees per frame. drawArc treats start
        // angles past 360 modulo 360, so the tail keeps going round the circle.
        colorCount += dayCount;
        //画其余未扫圆弧
        if (waveColors != null) {
            // Only values of i whose colorIndex falls inside waveColors are drawn, so the tail is
            // a band of waveColors.size() segments ending just behind colorCount. For example,
            // with 100 colours and colorCount 150, segments i = 50..149 draw colours 0..99.
            for (int i = 0; i < colorCount; i += 1) {
                colorIndex = (float) waveColors.size() - colorCount + i;
                if (0 <= colorIndex && colorIndex < waveColors.size()) {
                    sweepPaint.setColor(waveColors.get((int) colorIndex));
                    canvas.drawArc(ringStrokeWidth + arcInset, ringStrokeWidth + arcInset, viewWidth -
                                    ringStrokeWidth - arcInset, viewHeight - ringStrokeWidth - arcInset, i - 90, sweepAngleStep,
                            false, sweepPaint);
                }
            }
        }
        // The clip is set after the ring arcs, so it limits only the waves and the text, to the
        // disc of radius circleRadius - ringInset built in initPaints.
        canvas.clipPath(clipPath);
        // Each wave is four quadratic segments, each half a view width wide, with control points
        // alternating below and above waterLevel. One period therefore equals viewWidth and the
        // path spans 2 * viewWidth, so any offset from 0 to viewWidth still covers the visible
        // width. The closing lines to the bottom corners make the fill reach the bottom.
        backWavePath.moveTo(waveStartX - backWaveOffset, waterLevel);
        backWavePath.quadTo(viewWidth / 4f - backWaveOffset, waterLevel + waveAmplitude, viewWidth / 2f - backWaveOffset, waterLevel);
        backWavePath.quadTo(viewWidth * 3 / 4f - backWaveOffset, waterLevel - waveAmplitude, viewWidth - backWaveOffset, waterLevel);
        backWavePath.quadTo(viewWidth * 5 / 4f - backWaveOffset, waterLevel + waveAmplitude, viewWidth * 3 / 2f - backWaveOffset,
                waterLevel);
        backWavePath.quadTo(viewWidth * 7 / 4f - backWaveOffset, waterLevel - waveAmplitude, viewWidth * 2 - backWaveOffset, waterLevel);
        backWavePath.lineTo(viewWidth, viewHeight);
        backWavePath.lineTo(0, viewHeight);
        backWavePath.close();

        // The back wave is painted first so the middle and front waves overlap it.
        canvas.drawPath(backWavePath, waveBackPaint);
        backWaveOffset += backWaveSpeed;
        // Resetting to 0 after the offset passes viewWidth shifts the wave by about one period, so
        // the shape barely jumps. For example, with width 400 and speed 3, an offset of 402
        // becomes 0, a 2-pixel skip.
        if (backWaveOffset > viewWidth) {
            backWaveOffset = 0;
        }

        middleWavePath.moveTo(waveStartX - midWaveOffset, waterLevel);
        middleWavePath.quadTo(viewWidth / 4f - midWaveOffset, waterLevel + waveAmplitude, viewWidth / 2f - midWaveOffset, waterLevel);
        middleWavePath.quadTo(viewWidth * 3 / 4f - midWaveOffset, waterLevel - waveAmplitude, viewWidth -
                midWaveOffset, waterLevel);
        middleWavePath.quadTo(viewWidth * 5 / 4f - midWaveOffset, waterLevel + waveAmplitude, viewWidth * 3 / 2f - midWaveOffset,
                waterLevel);
        middleWavePath.quadTo(viewWidth * 7 / 4f - midWaveOffset, waterLevel - waveAmplitude, viewWidth * 2 - midWaveOffset,
                waterLevel);
        middleWavePath.lineTo(viewWidth, viewHeight);
        middleWavePath.lineTo(0, viewHeight);
        middleWavePath.close();
        canvas.drawPath(middleWavePath, waveMiddlePaint);
        // The middle wave moves midWaveSpeed pixels per frame and wraps by the same rule.
        midWaveOffset += midWaveSpeed;
        if (midWaveOffset > viewWidth) {
            midWaveOffset = 0;
        }

        frontWavePath.moveTo(waveStartX - frontWaveOffset, waterLevel);
        frontWavePath.quadTo(viewWidth / 4f - frontWaveOffset, waterLevel + waveAmplitude, viewWidth / 2f - frontWaveOffset,
                waterLevel);
        frontWavePath.quadTo(viewWidth * 3 / 4f - frontWaveOffset, waterLevel - waveAmplitude, viewWidth -
                frontWaveOffset, waterLevel);
        frontWavePath.quadTo(viewWidth * 5 / 4f - frontWaveOffset, waterLevel + waveAmplitude, viewWidth * 3 / 2f - frontWaveOffset,
                waterLevel);
        frontWavePath.quadTo(viewWidth * 7 / 4f - frontWaveOffset, waterLevel - waveAmplitude, viewWidth * 2 - frontWaveOffset,
                waterLevel);
        frontWavePath.lineTo(viewWidth, viewHeight);
        frontWavePath.lineTo(0, viewHeight);
        frontWavePath.close();
        canvas.drawPath(frontWavePath, waveFrontPaint);
        // The front wave moves fastest with the default speeds from readAttributes: 10, against 6
        // and 3.
        frontWaveOffset += frontWaveSpeed;
        if (frontWaveOffset > viewWidth) {
            frontWaveOffset = 0;
        }

        // waterLevel is a y coordinate, so subtracting raises the water. It climbs levelStep
        // pixels per frame and snaps to wavePosition on the last partial step; for example, 390
        // reaches 290 after 20 frames. A target lower than the current level is reached in a
        // single frame through the else branch.
        if (waterLevel - levelStep > wavePosition) {
            waterLevel -= levelStep;
        } else {
            waterLevel = wavePosition;
        }

        // Text is drawn only once a ramp exists, which is after setWavePercent or applySkin.
        if (gradientColors == null || gradientColors.size() == 0) {
            return;
        }
        // The text colour is the ramp entry at the remaining rise in pixels, moving toward index 0
        // as the water arrives. An index outside the ramp throws, and the empty catch leaves the
        // previous colour in place.
        try {
            valueTextPaint.setColor(gradientColors.get((int) (waterLevel - wavePosition)));
            unitTextPaint.setColor(gradientColors.get((int) (waterLevel - wavePosition)));
        } catch (Exception ex) {
        }
        float valueTextWidth, valueTextHeight, unitTextWidth, totalWidth;

        // valueTextHeight is copied before the unit measurement reuses textBounds.
        valueTextPaint.getTextBounds(valueText, 0, valueText.length(), textBounds);
        valueTextWidth = textBounds.width();
        valueTextHeight = textBounds.height();

        unitTextPaint.getTextBounds(unitText, 0, unitText.length(), textBounds);
        unitTextWidth = textBounds.width();
        // totalWidth is half the combined width: the value starts at the centre minus it and the
        // unit ends at the centre plus it, leaving unitSpacing between them. For example, with a
        // value 60 wide, a unit 20 wide and spacing 6, half is 43, so the value spans cx-43 to
        // cx+17 and the unit spans cx+23 to cx+43.
        totalWidth = (valueTextWidth + unitTextWidth + unitSpacing) / 2;

        // Placing the baseline at the centre plus half the value height centres the value's bounds
        // vertically; the unit shares the same baseline.
        canvas.drawText(
                valueText,
                viewWidth / 2 - totalWidth,
                viewHeight / 2 + valueTextHeight / 2,
                valueTextPaint
        );
        canvas.drawText(
                unitText,
                viewWidth / 2 + (totalWidth - unitTextWidth),
                viewHeight / 2 + valueTextHeight / 2,
                unitTextPaint
        );
    }


    /**
     * Reads the dimensions from the WaveView styleable, using the fallback numbers as raw pixels
     * when an attribute is absent. It also sets up the sensor manager, the label string, the
     * software layer and the theme colours.
     */
    private void readAttributes(AttributeSet attributeSet, int styleId) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet,
                com.lorsator.emapp.R.styleable.WaveView, styleId, 0);
        /**圆环的外边距*/
        ringPadding = typedArray.getDimension(com.lorsator.emapp.R.styleable.WaveView_wavePadding, 10);
        /**美化圆环的宽度*/
        ringStrokeWidth = typedArray.getDimension(com.lorsator.emapp.R.styleable.WaveView_waveStrokeWidth, 10);
        /**扫完之后的圆环内切的值*/
        ringInset = typedArray.getDimension(com.lorsator.emapp.R.styleable.WaveView_waveInset, 0);
        /**波浪的振幅*/
        waveAmplitude = typedArray.getDimension(com.lorsator.emapp.R.styleable.WaveView_waveAmplitude, 10);
        /**波浪的速度*/
        frontWaveSpeed = typedArray.getDimension(com.lorsator.emapp.R.styleable.WaveView_waveFrontSpeed, 10);
        midWaveSpeed = typedArray.getDimension(com.lorsator.emapp.R.styleable.WaveView_waveMidSpeed, 6);
        backWaveSpeed = typedArray.getDimension(com.lorsator.emapp.R.styleable.WaveView_waveBackSpeed, 3);
        typedArray.recycle();
        // arcInset equals the stroke width, which makes the ring rectangle inset by twice the
        // stroke.
        arcInset = ringStrokeWidth;
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        powerLabel = getResources().getString(R.string.current_power);
        // A software layer is needed for setShadowLayer on shapes, which hardware rendering
        // ignores on older API levels; the disc halo depends on it.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        refreshThemeColors();
        skinName = PrefsUtils.getString("skin");
    }

    private void updateGradientColors() {
        valueTextPaint.getTextBounds(valueText, 0, valueText.length(), textBounds);
        int from, to;
        // mid is the rise plus the amplitude. Example: 400x400 view, padding 10, radius 190,
        // target 290 and amplitude 10 give mid = 390 - 290 + 10 = 110. With text 40 pixels high
        // the band is 180..220, so the first branch runs.
        float mid = circleRadius * 2 + ringPadding - wavePosition + waveAmplitude;
        if (mid <= (viewHeight - textBounds.height()) / 2f) {
            from = dataTextColor;
            to = waveTextColor;
        } else if ((viewHeight - textBounds.height()) / 2f < mid && mid < (viewHeight - textBounds.height()) / 2f +
                textBounds.height()) {
            from = waveTextColor;
            to = underTextColor;
        } else {
            from = underTextColor;
            to = dataTextColor;
        }
        // The ramp length equals the number of pixels waterLevel must rise, which matches the
        // index drawWave reads; that is 100 in the example above.
        gradientColors = AppUtils.colorRamp(from, to, (int) (circleRadius * 2 + ringPadding - wavePosition));
    }

    /**
     * Filled disc with a 5dp shadow at zero offset in outerGlowColor, which gives an even halo.
     * The reset clears the settings left from earlier calls made by applySkin.
     */
    private void setupCirclePaint() {
        basePaint.reset();
        basePaint.setStyle(Paint.Style.FILL);
        basePaint.setColor(baseColor);
        basePaint.setShadowLayer(DensityUtils.dp2px(getContext(), 5), 0, 0, outerGlowColor);
        basePaint.setAntiAlias(true);
        basePaint.setDither(true);
    }

    /**
     * Branches on whether the stored skin preference equals Skin.Black's name. Both branches size
     * the stroke and shadow from ringStrokeWidth, so they rely on readAttributes having run.
     */
    private void setupStrokePaints() {
        if (Skin.Black.toString().equals(PrefsUtils.getString("skin"))) {
            glowPaint.reset();
            glowPaint.setStyle(Paint.Style.STROKE);
            glowPaint.setColor(Color.TRANSPARENT);
            glowPaint.setShadowLayer(1.5f * ringStrokeWidth, 0, 0, Color.parseColor("#feffc600"));
            glowPaint.setStrokeCap(Paint.Cap.ROUND);
            glowPaint.setStrokeWidth(1.5f * ringStrokeWidth);

            highlightPaint.reset();
            highlightPaint.setStyle(Paint.Style.STROKE);
            highlightPaint.setColor(Color.TRANSPARENT);
            highlightPaint.setShadowLayer(ringStrokeWidth / 2, 0, 0, Color.parseColor("#feffffff"));
            highlightPaint.setStrokeCap(Paint.Cap.ROUND);
            highlightPaint.setStrokeWidth(ringStrokeWidth);
        } else {
            glowPaint.reset();
            glowPaint.setStyle(Paint.Style.STROKE);
            glowPaint.setColor(Color.TRANSPARENT);
            glowPaint.setShadowLayer(ringStrokeWidth / 1.5f, 0, 0, Color.parseColor("#dfffba02"));
            glowPaint.setShadowLayer(ringStrokeWidth / 2, 0, 0, Color.parseColor("#dfffba02"));
            glowPaint.setStrokeCap(Paint.Cap.ROUND);
            glowPaint.setStrokeWidth(2 * ringStrokeWidth);

            highlightPaint.reset();
            highlightPaint.setStyle(Paint.Style.STROKE);
            highlightPaint.setColor(Color.parseColor("#6fffffff"));
            highlightPaint.setShadowLayer(ringStrokeWidth / 2, 0, 0, Color.parseColor("#dfffffff"));
            highlightPaint.setStrokeCap(Paint.Cap.ROUND);
            highlightPaint.setStrokeWidth(ringStrokeWidth / 2);
        }
    }

    /**
     * The unit text starts in waveTextColor at 16dp; once the ramp exists, drawWave overwrites its
     * colour every frame.
     */
    private void setupUnitPaint() {
        unitTextPaint.reset();
        unitTextPaint.setTextSize(DensityUtils.dp2px(getContext(), 16));
        unitTextPaint.setColor(waveTextColor);
        unitTextPaint.setAntiAlias(true);
        unitTextPaint.setDither(true);
    }


    @Override
    public void applySkin() {
        // skinName and the colours are refreshed first because the setup methods below read them.
        // If any setup call throws, the exception is logged and the calls after it are skipped.
        skinName = PrefsUtils.getString("skin");
        refreshThemeColors();
        try {
            setupStrokePaints();
            updateGradientColors();
            setupUnitPaint();
            setupCirclePaint();
        } catch (Exception ex) {
            Logger.e(ex, this.getClass().getName());
        }
    }


    /**
     * Derives the geometry from the current size and resets the paints. For example, 400x400 with
     * padding 10 gives circleRadius 190 and a starting waterLevel of 390, the bottom of the
     * circle, so the water fills again from the bottom after any size change.
     */
    public void initPaints() {
        this.circleRadius = (Math.min(viewWidth, viewHeight) - 2.0f * (this.ringPadding)) / 2.0f;
        this.halfMinSize = Math.min(viewWidth, viewHeight) / 2;
        this.waterLevel = circleRadius * 2 + ringPadding;
        this.clipPath.reset();
        // The clip circle has the same radius as the base disc, so the waves stay inside it.
        clipPath.addCircle(viewWidth / 2, viewHeight / 2, circleRadius - ringInset, Path.Direction.CCW);
        /**绘制旋转的圆环(扫描的扇形)*/
        this.sweepPaint.reset();
        this.sweepPaint.setStyle(Paint.Style.STROKE);
        this.sweepPaint.setColor(Color.parseColor("#FFD467"));
        this.sweepPaint.setStrokeWidth(ringStrokeWidth / 2);
        this.sweepPaint.setStrokeCap(Paint.Cap.ROUND);
        this.sweepPaint.setAntiAlias(true);

        /** 小圆环轨迹的画笔*/
        this.trackPaint.reset();
        this.trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(Color.parseColor("#a8aaac"));
        trackPaint.setStrokeWidth(ringStrokeWidth / 4);
        trackPaint.setAlpha(100);
        trackPaint.setAntiAlias(true);
        /**初始画笔*/
        setupStrokePaints();
        setupCirclePaint();
        /**单位画笔*/
        setupUnitPaint();
        // Value text at 40dp; its colour comes from gradientColors in drawWave.
        valueTextPaint.reset();
        valueTextPaint.setTextSize(DensityUtils.dp2px(getContext(), 40));
        valueTextPaint.setAntiAlias(true);
        valueTextPaint.setAntiAlias(true);
        waveFrontPaint.reset();
        waveFrontPaint.setStyle(Paint.Style.FILL);
        waveFrontPaint.setColor(Color.parseColor("#ffb500"));
        // The front and middle waves use alpha 200 so the layers behind show through; the back
        // wave stays opaque.
        waveFrontPaint.setAlpha(200);
        waveFrontPaint.setAntiAlias(true);
        waveFrontPaint.setDither(true);

        waveMiddlePaint.reset();
        waveMiddlePaint.setStyle(Paint.Style.FILL);
        waveMiddlePaint.setColor(Color.parseColor("#ff9930"));
        waveMiddlePaint.setAlpha(200);
        waveMiddlePaint.setAntiAlias(true);
        waveMiddlePaint.setDither(true);

        waveBackPaint.reset();
        waveBackPaint.setStyle(Paint.Style.FILL);
        waveBackPaint.setColor(Color.parseColor("#eb953c"));
        waveBackPaint.setAntiAlias(true);
        waveBackPaint.setDither(true);

        dividerPaint.reset();
        dividerPaint.setColor(Color.parseColor("#707072"));
        dividerPaint.setAlpha(80);
        dividerPaint.setStrokeWidth(0);
    }

    public float getTextSize() {
        return valueTextPaint.getTextSize();
    }

    public float getUnitTextSize() {
        return unitTextPaint.getTextSize();
    }

    /**
     * Turns on full drawing and queues a redraw on the view's message queue; from then on onDraw
     * keeps rescheduling itself.
     */
    public void startAnimation() {
        animating = true;
        this.post(new Runnable() {
            @Override
            public void run() {
                postInvalidateDelayed(0);
            }
        });
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        //此方法第三个参数接收一个整型数据，它的取值有四个静态常量可选择，分别是SENSOR_DELAY_FASTEST、SENSOR_DELAY_GAME、SENSOR_DELAY_NORMAL和SENSOR_DELAY_UI，它们的值越大，数据实时更新的越慢。
        sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        animating = false;
        // With animating cleared, drawWave draws only the disc until startAnimation is called
        // again.
        sensorManager.unregisterListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            drawWave(canvas);
        } catch (Exception ex) {
            Logger.e(ex, this.getClass().getName());
        }
        // The next frame is requested even after a logged drawing failure, so the frame loop and
        // the per-frame state keep going.
        this.postInvalidateOnAnimation();
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

    }

    @Override
    protected void onSizeChanged(int viewWidth, int viewHeight, int beforeW, int beforeH) {
        super.onSizeChanged(viewWidth, viewHeight, beforeW, beforeH);
        // The size is stored before initPaints because it reads viewWidth and viewHeight.
        // wavePosition keeps the value computed for the old size until setWavePercent runs again.
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        try {
            initPaints();
        } catch (Exception ex) {
            Logger.e(ex, viewWidth + " == " + viewHeight);
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        visible = visibility == VISIBLE;
    }

    public void setTextSize(float value) {
        valueTextPaint.setTextSize(value);
    }

    public void setUnit(String unitText) {
        this.unitText = unitText;
    }

    public void setUnitTextSize(float value) {
        unitTextPaint.setTextSize(value);
    }

    public void setValue(String value) {
        // Takes effect on the next frame; the colour band choice in updateGradientColors is not
        // recomputed here.
        this.valueText = value;
    }

    public void setWavePercent(float wavePercent) {
        // Maps a fraction to the target y: 1 puts the line at the top inner edge and 0 at the
        // bottom, with padding + stroke + inset removed on each side. For example, height 400,
        // padding 10, stroke 10, inset 0 and percent 0.25 give 20 + 360 * 0.75 = 290. This needs
        // viewHeight and circleRadius from an earlier onSizeChanged.
        this.wavePercent = wavePercent;
        // The ring ramp stops are at 0, 180 and 360, matching the degree index drawWave reads.
        sweepColors = AppUtils.colorRampSegments(new Integer[] {gradientStartColor, gradientEndColor,
                gradientStartColor}, new Integer[] {0, 180, 360});
        // The tail ramp stops are at 0, 50 and 100.
        waveColors = AppUtils.colorRampSegments(new Integer[] {Color.parseColor("#00fff2c7"), Color.parseColor("#ffe68d"),
                Color.parseColor("#00fedd69")}, new Integer[] {0, 50, 100});
        wavePosition = ringPadding + ringStrokeWidth + ringInset + (viewHeight - (ringPadding + ringStrokeWidth +
                ringInset) * 2) * (1f - wavePercent);

        updateGradientColors();
    }

    /**
     * Fill paints for the three wave layers, configured in initPaints and used by drawWave.
     */
    private Paint waveFrontPaint, waveMiddlePaint, waveBackPaint;
}

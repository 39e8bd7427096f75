/*
 * Draws a circular gauge. It paints a shadowed base circle and an outer ring built from one-degree
 * colored arcs with a sweeping glow band. Inside the circle, three scrolling quadratic-curve waves
 * rise from the bottom to a level set by setWavePercent. A centered value and unit text takes its
 * color from a gradient indexed by how far the wave still has to rise. onSizeChanged runs
 * recalculateLayout for geometry and paints, setWavePercent builds the color ramps and target
 * level, and beginAnimating switches on everything past the base circle. Each onDraw schedules the
 * next frame, so the view redraws continuously while it is drawn.
 */
package com.lorsator.emapp.ecuModel.myView;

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

import app.util.AppUtils;
import app.util.DensityUtils;

import skin.support.widget.SkinCompatSupportable;

import java.util.List;

import app.util2.CommUtils;

import com.orhanobut.logger.Logger;

import skin.support.content.res.SkinCompatResources;

public class WaveViewByEcu extends View implements SkinCompatSupportable, SensorEventListener {
    private float halfSize;
    private float arcInset;
    private List<Integer> waveColors;

    /**
     * Starts at maxArcCount, so the colored ring is complete on the first animated frame; drawWave
     * adds 2 per frame capped at maxArcCount.
     */
    private float arcProgress = 360;           //绘制进度
    /**
     * Grows by 1.5 every animated frame with no cap; drawWave uses it to slide the glow window
     * around the ring.
     */
    private float glowProgress = 0;           //发光层绘制进度

    private float frontWaveSpeed;        //前浪移动速度
    private float midWaveSpeed;          //中浪移动速度
    private float backWaveSpeed;         //后浪移动速度
    /**
     * Horizontal shifts in px of each wave path; each grows by its speed per frame and returns to
     * 0 once past viewWidth.
     */
    private float frontWaveOffset = 0;        //前浪偏移量
    private float midWaveOffset = 50;          //中浪偏移量
    private float backWaveOffset = 100;         //后浪偏移量

    private float waveAmplitude;         //浪幅
    private float waveDropSpeed = 5f;         //波浪下落速度
    /**
     * Y of the wave midline. recalculateLayout sets it near the bottom of the circle, and each
     * frame lowers the value, so the surface moves up on screen until it reaches minWaveY.
     */
    private float waveBaseY = 0;             //控制浪高度

    private int waveStartColor = Color.parseColor("#ff8201");              //波浪起始颜色
    private int waveEndColor = Color.parseColor("#ffba02");                //波浪终止颜色
    private int dataTextColor;                                           //未波浪淹没时数据字体颜色
    private int waveTextColor;                                           //波浪淹没时数据字体颜色
    private int underTextColor;                                          //下沉时数据字体颜色
    private int bgStartColor;                                             //背景色起始颜色
    private int bgEndColor;                                               //背景色结束颜色
    private int baseColor;                                               //中心圆颜色
    private int glowColor;                                               //外发光颜色

    private Paint frontWavePaint = new Paint();             //控制绘制的画笔
    private Paint midWavePaint = new Paint();               //控制绘制的画笔
    private Paint backWavePaint = new Paint();              //控制绘制的画笔

    private Paint arcPaint = new Paint(); //绘制暗发光层
    private Paint strokeGlowPaint = new Paint(); //绘制高亮轮廓
    private Paint strokeHighlightPaint = new Paint(); //绘制高亮轮廓
    private Paint trackPaint = new Paint();             //外部背景环颜色

    private Paint circlePaint = new Paint();              //中心圆的画笔
    private Paint spareCirclePaint = new Paint();
    private Path frontWavePath = new Path();
    private Path midWavePath = new Path();
    private Path backWavePath = new Path();
    private Path clipPath = new Path();

    private Paint spareValuePaint = new Paint();
    private Paint valueTextPaint = new Paint();           // 中央数值画笔
    private Paint unitTextPaint = new Paint();            //单位画笔
    private Paint borderPaint = new Paint();              //边界画笔

    private float strokeWidth;

    private boolean animating = false;    // 播放动画
    private boolean visible = true;       // 可见状态

    /**
     * Target midline y where the rise stops, computed by setWavePercent from wavePercent and the
     * insets.
     */
    private float minWaveY = 0;           //最下浪高度

    private float waveStartX = 0;     //最左边浪坐标x


    /**
     * Fill fraction; 1 puts the target at the top of the inner area, 0 at its bottom.
     */
    private float wavePercent = 0;
    private String valueText = "0";       //数据字体
    private String unitText = "w";     //单位
    /**
     * Field initializers run after the View constructor, so getContext() already returns the
     * context here.
     */
    private float unitSpacing = DensityUtils.dpToPx(getContext(), 6);

    private int viewWidth, viewHeight;  // 控件宽高
    private float padding;             // 内边距
    private float topMargin = DensityUtils.dpToPx(getContext(), 20);           // 顶部间距

    private float innerInset;
    private float circleRadius;        //圆形半径
    private float rotationAngle = 0;   // 旋转角度（圆形旋转用）
    private Rect textBounds = new Rect();   // 文本测量边界
    private String powerLabel;            //下方电网瓦数提示
    private Sensor accelerometer;         //重力感应
    private SensorManager sensorManager;  //感应管理类
    private List<Integer> textGradientColors;
    private List<Integer> glowColors;
    /**
     * One arc segment per degree. drawWave reads waveColors.get(i) for every drawn degree, so that
     * list needs at least arcProgress entries.
     */
    private int maxArcCount = 360;
    private float glowIndex;

    /**
     * Attributes and skin colors are read here; sizes and paints that depend on them wait for
     * onSizeChanged.
     */
    public WaveViewByEcu(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
    }

    private void loadColors() {
        //data===========START
        waveTextColor = SkinCompatResources.getColor(getContext(), R.color.wave_text_ecu);
        dataTextColor = SkinCompatResources.getColor(getContext(), R.color.dataText_ecu);
        underTextColor = SkinCompatResources.getColor(getContext(), R.color.wave_text_under_ecu);
        bgStartColor = SkinCompatResources.getColor(getContext(), R.color.wave_bg_start_color_ecu);
        bgEndColor = SkinCompatResources.getColor(getContext(), R.color.wave_bg_end_color_ecu);
        baseColor = SkinCompatResources.getColor(getContext(), R.color.wave_base_color_ecu);
        glowColor = SkinCompatResources.getColor(getContext(), R.color.wave_outer_glow_color_ecu);
        //data===========END
    }

    private void drawWave(Canvas canvas) {
        frontWavePath.reset();            //绘制前重制画笔
        midWavePath.reset();
        backWavePath.reset();


        // The filter adds anti-aliasing and bitmap filtering to every paint used on this canvas.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));    //抗锯齿
        canvas.drawColor(Color.TRANSPARENT);


        // 旋转背板
        canvas.rotate(rotationAngle, viewWidth / 2, viewHeight / 2);
        // 绘制圆形
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, circleRadius - innerInset, circlePaint);

        // Until beginAnimating is called only the base circle is drawn, yet onDraw still schedules
        // the next frame.
        if (!animating) {
            return;
        }

        //绘制外圈弧线
        canvas.drawArc(strokeWidth + arcInset, strokeWidth + arcInset, viewWidth - strokeWidth - arcInset, viewHeight - strokeWidth - arcInset, -90, 360, false, this.trackPaint);
        // For example 356 becomes 358 and then 360, after which it stays at 360.
        arcProgress = arcProgress + 2 < maxArcCount ? arcProgress + 2 : maxArcCount;
        // Each iteration strokes a 1-degree arc starting at 12 o'clock (-90) and colored by its
        // index, which draws the ring as a gradient.
        for (int i = 0; i < arcProgress; i++) {
            if (null != waveColors) {
                arcPaint.setColor(waveColors.get(i));
            }
            //绘制外圈弧线
            canvas.drawArc(strokeWidth + arcInset, strokeWidth + arcInset, viewWidth - strokeWidth - arcInset, viewHeight - strokeWidth - arcInset, i - 90, 1, false, this.arcPaint);
        }
        glowProgress += 1.5;

        if (null != this.glowColors) {
            for (int i = 0; i < glowProgress; i++) {
                // glowIndex = size - glowProgress + i. With 100 glow colors and glowProgress 150,
                // the valid indices 0..99 fall on i 50..149, so a 100-degree band is drawn from 50
                // degrees past the top; the band advances 1.5 degrees per frame.
                glowIndex = (float) (glowColors.size() - glowProgress + i + 0.0);
                if (0 <= glowIndex && glowIndex < glowColors.size()) {
                    //绘制外圈明亮弧线
                    arcPaint.setColor(glowColors.get((int) glowIndex));
                    //绘制外圈弧线
                    canvas.drawArc(strokeWidth + arcInset, strokeWidth + arcInset, viewWidth - strokeWidth - arcInset, viewHeight - strokeWidth - arcInset, i - 90, 1, false, this.arcPaint);
                }

            }
        }
        // Everything drawn after this point, meaning the waves and the text, is confined to the
        // inner circle for the rest of this frame.
        canvas.clipPath(clipPath);

        // Each path spans two wavelengths, from waveStartX - offset to 2*viewWidth - offset. Any
        // offset up to viewWidth therefore still covers the visible width, and resetting the
        // offset to 0 is seamless because the pattern repeats every viewWidth. The control points
        // alternate between +amplitude and -amplitude around waveBaseY.
        backWavePath.moveTo(waveStartX - backWaveOffset, waveBaseY);
        backWavePath.quadTo(viewWidth / 4f - backWaveOffset, waveAmplitude + waveBaseY, viewWidth / 2f - backWaveOffset, waveBaseY);   //1中
        backWavePath.quadTo(viewWidth * 3 / 4f - backWaveOffset, waveBaseY - waveAmplitude, viewWidth - backWaveOffset, waveBaseY);      //1右

        backWavePath.quadTo(viewWidth * 5 / 4f - backWaveOffset, waveAmplitude + waveBaseY, viewWidth * 3 / 2f - backWaveOffset, waveBaseY);   //2中
        backWavePath.quadTo(viewWidth * 7 / 4f - backWaveOffset, waveBaseY - waveAmplitude, viewWidth * 2 - backWaveOffset, waveBaseY);   //2右

        // The two lines down to the bottom corners close the curve into a filled body of water.
        backWavePath.lineTo(viewWidth, viewHeight);
        backWavePath.lineTo(0, viewHeight);
        backWavePath.close();
        canvas.drawPath(backWavePath, backWavePaint);
        // With width 300 and speed 10 the offset passes 300 after 31 frames and wraps to 0.
        backWaveOffset += backWaveSpeed;
        if (backWaveOffset > viewWidth) {
            backWaveOffset = 0;
        }

        midWavePath.moveTo(waveStartX - midWaveOffset, waveBaseY);
        midWavePath.quadTo(viewWidth / 4f - midWaveOffset, waveAmplitude + waveBaseY, viewWidth / 2f - midWaveOffset, waveBaseY);   //1中
        midWavePath.quadTo(viewWidth * 3 / 4f - midWaveOffset, waveBaseY - waveAmplitude, viewWidth - midWaveOffset, waveBaseY);      //1右

        midWavePath.quadTo(viewWidth * 5 / 4f - midWaveOffset, waveAmplitude + waveBaseY, viewWidth * 3 / 2f - midWaveOffset, waveBaseY);   //2中
        midWavePath.quadTo(viewWidth * 7 / 4f - midWaveOffset, waveBaseY - waveAmplitude, viewWidth * 2 - midWaveOffset, waveBaseY);   //2右

        midWavePath.lineTo(viewWidth, viewHeight);
        midWavePath.lineTo(0, viewHeight);
        midWavePath.close();
        canvas.drawPath(midWavePath, midWavePaint);
        midWaveOffset += midWaveSpeed;
        if (midWaveOffset > viewWidth) {
            midWaveOffset = 0;
        }

        frontWavePath.moveTo(waveStartX - frontWaveOffset, waveBaseY);
        frontWavePath.quadTo(viewWidth / 4f - frontWaveOffset, waveAmplitude + waveBaseY, viewWidth / 2f - frontWaveOffset, waveBaseY);   //1中
        frontWavePath.quadTo(viewWidth * 3 / 4f - frontWaveOffset, waveBaseY - waveAmplitude, viewWidth - frontWaveOffset, waveBaseY);      //1右

        frontWavePath.quadTo(viewWidth * 5 / 4f - frontWaveOffset, waveAmplitude + waveBaseY, viewWidth * 3 / 2f - frontWaveOffset, waveBaseY);   //2中
        frontWavePath.quadTo(viewWidth * 7 / 4f - frontWaveOffset, waveBaseY - waveAmplitude, viewWidth * 2 - frontWaveOffset, waveBaseY);   //2右

        frontWavePath.lineTo(viewWidth, viewHeight);
        frontWavePath.lineTo(0, viewHeight);
        frontWavePath.close();
        canvas.drawPath(frontWavePath, frontWavePaint);
        frontWaveOffset += frontWaveSpeed;
        if (frontWaveOffset > viewWidth) {
            frontWaveOffset = 0;
        }

        //波浪下降逻辑
        if (waveBaseY - waveDropSpeed > minWaveY) {
            waveBaseY -= waveDropSpeed;
        } else {
            waveBaseY = minWaveY;
        }


        //防止没有值初始化
        if (null == textGradientColors || textGradientColors.size() == 0) {
            return;
        }


        //整行文本居中
        try {
            // The index is the distance the wave still has to rise, which falls to 0 once it
            // settles. The ramp length equals the full rise distance, so there is one color per
            // pixel of travel. An index outside the list throws, the exception is swallowed, and
            // the previous text color stays.
            valueTextPaint.setColor(textGradientColors.get((int) (waveBaseY - minWaveY)));
            unitTextPaint.setColor(textGradientColors.get((int) (waveBaseY - minWaveY)));
        } catch (Exception e) {
            //
        }
        valueTextPaint.getTextBounds(valueText, 0, valueText.length(), textBounds);
        float valueWidth = textBounds.width();
        float valueHeight = textBounds.height();

        unitTextPaint.getTextBounds(unitText, 0, unitText.length(), textBounds);
        float unitWidth = textBounds.width();
        // totalWidth is half of the value, spacing and unit widths combined. With value 80, unit
        // 20 and spacing 18 it is 59: the value spans cx-59..cx+21 and the unit starts at cx+39,
        // leaving the 18 px gap. The baseline sits half the value height below the center.
        float totalWidth = (valueWidth + unitWidth + unitSpacing) / 2f;

        // 绘制总量数值
        canvas.drawText(valueText, viewWidth / 2 - totalWidth, viewHeight / 2 + valueHeight / 2f, valueTextPaint);
        // 绘制单位文字（紧跟数值）
        canvas.drawText(unitText, viewWidth / 2 + (totalWidth - unitWidth), viewHeight / 2 + valueHeight / 2f, unitTextPaint);


    }

    /**
     * 读取属性
     */
    private void readAttributes(AttributeSet attrs, int defStyleAttr) {
        // Defaults are in pixels.
        TypedArray ta = getContext().obtainStyledAttributes(attrs, com.lorsator.emapp.R.styleable.WaveViewByEcu, defStyleAttr, 0);
        // These fallback values are raw pixels, not dp.
        padding = ta.getDimension(com.lorsator.emapp.R.styleable.WaveViewByEcu_wavePadding, 10);
        strokeWidth = ta.getDimension(com.lorsator.emapp.R.styleable.WaveViewByEcu_waveStrokeWidth, 10);
        innerInset = ta.getDimension(com.lorsator.emapp.R.styleable.WaveViewByEcu_waveInset, 0);
        waveAmplitude = ta.getDimension(com.lorsator.emapp.R.styleable.WaveViewByEcu_waveAmplitude, 10);         //默认浪幅
        // frontWaveSpeed is read from the waveBackSpeed attribute, midWaveSpeed from
        // waveFrontSpeed and backWaveSpeed from waveMidSpeed.
        frontWaveSpeed = ta.getDimension(com.lorsator.emapp.R.styleable.WaveViewByEcu_waveBackSpeed, 10);         //默认移动速度
        midWaveSpeed = ta.getDimension(com.lorsator.emapp.R.styleable.WaveViewByEcu_waveFrontSpeed, 6);         //默认移动速度
        backWaveSpeed = ta.getDimension(com.lorsator.emapp.R.styleable.WaveViewByEcu_waveMidSpeed, 3);         //默认移动速度
        ta.recycle();

        //设置arcInset为strokeWidth
        arcInset = strokeWidth;
        //初始化重力感应
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The listener is registered in onAttachedToWindow and removed in onDetachedFromWindow.

        //data===========START
        powerLabel = CommUtils.getResStringOrDefault(R.string.current_power, "");
        //data===========END

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Colors must be loaded before recalculateLayout, because initCirclePaint reads baseColor
        // and glowColor.
        loadColors();
    }

    private void updateTextGradient() {

        valueTextPaint.getTextBounds(valueText, 0, valueText.length(), textBounds);

        // The three branches compare this value with the vertical band occupied by the value text,
        // (viewHeight - textHeight)/2 to that plus textHeight. The result picks which pair of text
        // colors the ramp blends between.
        float currentWaterY = circleRadius * 2 + padding - minWaveY + waveAmplitude;
        int middleColor, underColor;

        if (currentWaterY <= (viewHeight - textBounds.height()) / 2.0f) {
            middleColor = dataTextColor;
            underColor = waveTextColor;
        } else if ((viewHeight - textBounds.height()) / 2.0f < currentWaterY && currentWaterY < (viewHeight - textBounds.height()) / 2.0f + textBounds.height()) {
            middleColor = waveTextColor;
            underColor = underTextColor;
        } else {
            middleColor = underTextColor;
            underColor = dataTextColor;
        }
        // The ramp length is the full rise distance, the start height minus minWaveY. For example
        // radius 140, padding 10 and minWaveY 150 give 290 - 150 = 140 entries, matching the index
        // used in drawWave.
        textGradientColors = AppUtils.colorRamp(middleColor, underColor, (int) (circleRadius * 2 + padding - minWaveY));
    }

    /**
     * 初始化中心圆画笔
     */
    private void initCirclePaint() {
        circlePaint.reset();
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(baseColor);
        //下阴影
        circlePaint.setShadowLayer(DensityUtils.dpToPx(getContext(), 5), 0, 0, glowColor);
        circlePaint.setAntiAlias(true);
        circlePaint.setDither(true);
    }

    private void initWavePaints() {

        //绘制波动轮廓
        strokeGlowPaint.reset();
        strokeGlowPaint.setStyle(Paint.Style.STROKE);
        strokeGlowPaint.setColor(Color.TRANSPARENT);
        strokeGlowPaint.setShadowLayer(strokeWidth / 1.5f, 0, 0, Color.parseColor("#dfffba02"));
        strokeGlowPaint.setShadowLayer(strokeWidth / 2.0f, 0, 0, Color.parseColor("#dfffba02"));
        strokeGlowPaint.setStrokeCap(Paint.Cap.ROUND);
        //调整宽度
        strokeGlowPaint.setStrokeWidth(strokeWidth * 2);

        strokeHighlightPaint.reset();
        strokeHighlightPaint.setStyle(Paint.Style.STROKE);
        strokeHighlightPaint.setColor(Color.parseColor("#6fffffff"));
        strokeHighlightPaint.setShadowLayer(strokeWidth / 2.0f, 0, 0, Color.parseColor("#dfffffff"));
        strokeHighlightPaint.setStrokeCap(Paint.Cap.ROUND);
        //调整宽度
        strokeHighlightPaint.setStrokeWidth(strokeWidth / 2);

    }

    /**
     * 初始化文字画笔
     */
    private void initTextPaint() {
        //单位画笔
        unitTextPaint.reset();
        // A size change or skin change resets the unit text to 16dp, overriding setUnitTextSize.
        // Its color is replaced every frame by the gradient.
        unitTextPaint.setTextSize(DensityUtils.dpToPx(getContext(), 16));
        unitTextPaint.setColor(waveTextColor);
        unitTextPaint.setAntiAlias(true);
        unitTextPaint.setDither(true);
    }

    /**
     * 刷新
     */
    @Override
    public void applySkin() {
        // Colors are reloaded first so the rebuilt paints and gradient pick up the new skin. An
        // exception in one init step skips the steps after it and is only logged.
        loadColors();
        try {
            initWavePaints();
            updateTextGradient();
            initTextPaint();
            initCirclePaint();
        } catch (Exception e) {
            Logger.e(e, this.getClass().getName());
        }
    }

    /**
     * 计算圆、点的坐标等
     */
    public void recalculateLayout() {
        // 计算原始圆的尺寸与位置

        circleRadius = (Math.min(viewWidth, viewHeight) - padding * 2) / 2.0f;
        halfSize = Math.min(viewWidth, viewHeight) / 2;
        // 计算浪初始高度
        waveBaseY = circleRadius * 2 + padding;
        clipPath.reset();
        // The clip circle is shrunk by innerInset exactly like the base circle, so the waves never
        // spill past it.
        clipPath.addCircle(viewWidth / 2, viewHeight / 2, circleRadius - innerInset, Path.Direction.CCW);

        arcPaint.reset();
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(Color.parseColor("#FFD467"));
        arcPaint.setStrokeWidth(strokeWidth / 2);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setAntiAlias(true);

        trackPaint.reset();
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(Color.parseColor("#a8aaac"));
        trackPaint.setStrokeWidth(strokeWidth / 4);
        // Setting alpha after the color overrides the alpha that came with the color.
        trackPaint.setAlpha(100);
        trackPaint.setAntiAlias(true);

        initWavePaints();
        initCirclePaint();
        initTextPaint();

        //总量数值画笔
        valueTextPaint.reset();
        // Runs on every size change, so a value size set earlier through setTextSize is reset to
        // 40dp.
        valueTextPaint.setTextSize(DensityUtils.dpToPx(getContext(), 40));
        valueTextPaint.setAntiAlias(true);
        valueTextPaint.setAntiAlias(true);

        //wave========start
        //前浪
        frontWavePaint.reset();
        frontWavePaint.setStyle(Paint.Style.FILL);
        frontWavePaint.setColor(Color.parseColor("#ffb500"));
        frontWavePaint.setAlpha(200);
        frontWavePaint.setAntiAlias(true);
        frontWavePaint.setDither(true);
        //中浪
        midWavePaint.reset();
        midWavePaint.setStyle(Paint.Style.FILL);
        midWavePaint.setColor(Color.parseColor("#ff9930"));
        midWavePaint.setAlpha(200);
        midWavePaint.setAntiAlias(true);
        midWavePaint.setDither(true);

        //后浪
        backWavePaint.reset();
        backWavePaint.setStyle(Paint.Style.FILL);
        backWavePaint.setColor(Color.parseColor("#eb953c"));
        backWavePaint.setAntiAlias(true);
        backWavePaint.setDither(true);
        //wave========end
        //画边界
        borderPaint.reset();
        //border
        borderPaint.setColor(Color.parseColor("#707072"));
        borderPaint.setAlpha(80);
        borderPaint.setStrokeWidth(0);
    }

    public float getTextSize() {
        return valueTextPaint.getTextSize();
    }

    public float getUnitTextSize() {
        return unitTextPaint.getTextSize();
    }

    /**
     * 开始动画
     */
    public void beginAnimating() {
        // The posted Runnable runs on the UI thread after pending messages and triggers the first
        // animated draw; later frames come from onDraw.
        animating = true;
        post(new Runnable() {
            @Override
            public void run() {
                postInvalidateDelayed(0);
            }
        });
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Not used
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is paired with the unregister in onDetachedFromWindow; onSensorChanged
        // ignores every event.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching stops the animation, so beginAnimating must be called again after the view is
        // reattached.
        animating = false;
        sensorManager.unregisterListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            drawWave(canvas);
        } catch (Exception e) {
            Logger.e(e, this.getClass().getName());
        }
        // Requesting the next frame from every draw keeps the view redrawing each display frame,
        // whether or not it is animating.
        postInvalidateOnAnimation();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Not used
    }


    /**
     * 视图尺寸变化
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The sizes are stored before recalculateLayout because it reads them; a failure there is
        // logged along with the new width and height.
        viewWidth = w;
        viewHeight = h;
        try {
            recalculateLayout();
        } catch (Exception e) {
            Logger.e(e, w + " == " + h);
        }
    }

    /**
     * 可见性变化
     */
    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        this.visible = visibility == VISIBLE;
    }

    public void setTextSize(float size) {
        valueTextPaint.setTextSize(size);
    }

    public void setUnit(String unit) {
        this.unitText = unit;
    }

    public void setUnitTextSize(float size) {
        unitTextPaint.setTextSize(size);
    }

    /**
     * No invalidate is needed, since the continuous redraw picks up the new text on the next
     * frame.
     */
    public void setValue(String value) {
        this.valueText = value;
    }

    public void setWavePercent(float wavePercent) {
        this.wavePercent = wavePercent;
        // The stops go start, end, start at 0, 180 and 360 degrees, so the ring color matches
        // where it meets itself at the top.
        this.waveColors = AppUtils.colorRampSegments(new Integer[]{waveStartColor, waveEndColor, waveStartColor}, new Integer[]{0, 180, 360});
        this.glowColors = AppUtils.colorRampSegments(new Integer[]{Color.parseColor("#00fff2c7"), Color.parseColor("#ffe68d"), Color.parseColor("#00fedd69")}, new Integer[]{0, 50, 100});
        // The inner area runs from inset = padding + strokeWidth + innerInset down to viewHeight -
        // inset. With height 320 and inset 20, percent 0.5 gives 20 + 280*0.5 = 160. viewHeight
        // must already be set by onSizeChanged for this to be meaningful.
        this.minWaveY = this.padding + this.strokeWidth + this.innerInset + (viewHeight - 2 * (padding + strokeWidth + innerInset)) * (1f - this.wavePercent);
        // The gradient length depends on minWaveY, so it is rebuilt whenever the target level
        // changes.
        updateTextGradient();
    }


}

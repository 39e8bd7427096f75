/*
 * Places one inflated cell view per ComponentDetail on a grid inside this FrameLayout. Each cell
 * is positioned by its x/y grid position through margins, its four connector stubs are sized from
 * the panel angle and shown from the connection-line bits, and a bar and label are filled from the
 * detail's powerInfo entry for the current key. setChildViews posts buildViews, which inflates and
 * binds every cell. onSizeChanged posts relayout, which resizes the existing cells, and setKey
 * reaches refreshValues through a Handler to rebind values only. Tapping a cell fills and shows
 * one shared PopupWindow with that detail's figures.
 */
package com.lorsator.emapp.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.po.ComponentDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.orhanobut.logger.Logger;

public class ComponentView extends FrameLayout {
    /**
     * Source records, one cell per entry; buildViews reads them by index and appends cells in the
     * same order.
     */
    private List<ComponentDetail> details;
    /**
     * Inflated cells in the order of details; refreshValues and relayout pair childViews.get(i)
     * with details.get(i).
     */
    private List<View> childViews = new ArrayList<>();
    /**
     * Layout resource inflated for each cell; 0 means unset and makes buildViews and relayout do
     * nothing.
     */
    private int layoutRes;
    /**
     * 0 labels the popup "power" and divides by the max power; 1 divides by 0.006 times that max;
     * any other value divides by total.
     */
    private int mode;
    private String timezone;
    /**
     * Divisor for the bar's progress when mode is neither 0 nor 1.
     */
    private double total;
    /**
     * Type names keyed by the detail's type parsed as an int and printed back, so a type of "03"
     * looks up key "3".
     */
    private HashMap<String,String> dcTypes;
    /**
     * Each map's "deviceNo" is compared to the detail's inverter id, and the last match's
     * "dcSubName" replaces the type name.
     */
    private List<HashMap<String, String>> dcSubTypes;
    /**
     * Per-type-name max power strings; a value smaller than the panel's max becomes the bar's
     * full-scale value.
     */
    private Map<String, String> dcTypeMax;

    /**
     * Positions are in units of 1/gridUnit of a cell: with 2, an x of 3 puts a cell one and a half
     * cells in.
     */
    private int gridUnit = 2;
    private int gridColumns = 10;
    /**
     * Connector stubs are scale*cell thick and scale*aspectRatio*cell long, e.g. 5 px and 20 px
     * for a 100 px cell.
     */
    private float aspectRatio = 4;
    private float scale = 0.05f;
    /**
     * Key into each detail's powerInfo map; changed through setKey, which also triggers a rebind.
     */
    private String key = "";
    /**
     * Matches any character other than a digit or a dot; used to strip units before parsing.
     */
    Pattern numberPattern = Pattern.compile("[^0-9.]");

    private int viewWidth;
    private int viewHeight;
    /**
     * Cells are square: computeCellSize always sets both to the same value.
     */
    private int cellWidth;
    private int cellHeight;
    private PopupWindow popupWindow;

    public ComponentView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ComponentView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {

    }
/**
 * Created with the view, so its messages run on the looper of the thread that constructed this
 * view.
 */
private ViewHandler handler=new ViewHandler(this);
    /**
     * Handles only message 0, which rebinds every cell's value for the current key.
     */
    static class ViewHandler extends Handler {

        private final ComponentView owner;

        public ViewHandler(ComponentView owner) {
            this.owner = owner;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==0){
                owner.refreshValues();
            }
        }
    }

    /**
     * Columns span the largest x position plus gridUnit, and the cell width is width divided by
     * those columns times gridUnit, capped at a tenth of the width. Example: width 1000 and
     * largest x 8 give 10 columns and round(1000/10*2) = 200, capped to 100. With no details the
     * largest x is 0, giving 2 columns and a cell of width, capped to width/10.
     */
    private void computeCellSize(int width){
        int maxx=0;
        for (int i = 0; i < details.size(); i++) {
            maxx = Math.max(details.get(i).getXposition(),maxx);
        }
        gridColumns = maxx+gridUnit;
        cellHeight=cellWidth=Math.round(width * 1f / gridColumns * gridUnit);
        cellHeight=cellWidth=Math.min(cellWidth,width/10);
    }

    /**
     * 显示组件详情
     */
    private void showPopup(final View anchor, ComponentDetail detail){
        try {
            // Highlights the tapped cell; the dismiss listener below restores its plain colour.
            anchor.findViewById(R.id.total).setBackground(getResources().getDrawable(R.drawable.component_bg));
            // Built once and reused for every cell; only its texts and dismiss listener change per
            // tap.
            if(popupWindow == null){
                View v = inflate(getContext(), R.layout.component_detail,null);
                popupWindow = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent));
            }
            // Registered again on each show, so dismissing restores the background of the cell
            // tapped most recently.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    anchor.findViewById(R.id.total).setBackgroundColor(getContext().getResources().getColor(R.color.componentBg));
                }
            });
            if(mode == 0){
                ((TextView)popupWindow.getContentView().findViewById(R.id.power_or_energy)).setText(getResources().getString(R.string.power));
            } else {
                ((TextView)popupWindow.getContentView().findViewById(R.id.power_or_energy)).setText(getResources().getString(R.string.energy));
            }
            // Channel "0" is left out, so a device id X with channel 2 reads "X-2", and with
            // channel 0 reads "X".
            String channel = "0".equals(detail.getChannel())?"":"-"+detail.getChannel();
            ((TextView)popupWindow.getContentView().findViewById(R.id.number)).setText(detail.getInverterdevid() + channel);
            if(dcTypes!=null) {
                // Integer.parseInt normalises the type before the lookup; a non-numeric type
                // throws, and the catch below logs it without showing the popup.
                String typeName=dcTypes.get(""+Integer.parseInt(detail.getType()));
                // Later matches overwrite earlier ones, so the last entry with this inverter id
                // wins.
                for (Map<String,String> map :dcSubTypes){
                    if (detail.getInverterdevid().equals(map.get("deviceNo"))){
                        typeName=map.get("dcSubName");
                    }
                }
                ((TextView)popupWindow.getContentView().findViewById(R.id.type)).setText(typeName);
            }
            ((TextView)popupWindow.getContentView().findViewById(R.id.row_col)).setText(detail.getYposition()/2 + 1 + "," +  (detail.getXposition()/2 + 1));
            // A missing or empty value for the current key is shown as "0".
            if("".equals(detail.getPowerInfo().get(key)) || null == detail.getPowerInfo().get(key)){
                ((TextView)popupWindow.getContentView().findViewById(R.id.power)).setText("0");
            } else {
                ((TextView)popupWindow.getContentView().findViewById(R.id.power)).setText(detail.getPowerInfo().get(key));
            }

            // Shown below the tapped cell; the popup is focusable and outside-touchable, so a tap
            // elsewhere dismisses it.
            popupWindow.showAsDropDown(anchor);
        } catch (Exception e) {
            Logger.e(e, getClass().getCanonicalName());
        }
    }

    /**
     * 设定进度条的值
     * @param detail
     */
    private void bindBarValue(View v , ComponentDetail detail){

        View value = v.findViewById(R.id.value);
        TextView tvPower = (TextView) v.findViewById(androidx.core.R.id.text);

        LinearLayout.LayoutParams valueParams = (LinearLayout.LayoutParams) value.getLayoutParams();
        // Fraction where 1 fills the bar; it stays 0 when the value is missing, "nc", or fails to
        // parse.
        float progress = 0;
        if(null != detail.getPowerInfo().get(key)){
            try {
                // Full-scale value is 250 unless the panel's stc or, failing that, the login's
                // stc_power is present; a smaller per-type max found below then replaces it.
                String maxPowerStr = "250";
                if (detail.getPanelInfo() != null) {
                    maxPowerStr = detail.getPanelInfo().getStc();
                }else if(BaseApplication.getLoginInfo().getStc_power()!=null){
                    maxPowerStr = BaseApplication.getLoginInfo().getStc_power();
                }
                String dcPower="";
                // Resolves the type name the same way showPopup does, then looks up that name's
                // max.
                if (dcTypes!=null){
                    String typeName=dcTypes.get(""+Integer.parseInt(detail.getType()));
                    for (Map<String,String> map :dcSubTypes){
                        if (detail.getInverterdevid().equals(map.get("deviceNo"))){
                            typeName=map.get("dcSubName");
                        }
                    }


                    Map<String,String> DC =dcTypeMax;
                    if (DC!=null){
                        dcPower=DC.get(typeName);

                    }

                }

                // Keeps the smaller of the two, e.g. an stc of 300 and a type max of 250 give 250.
                if (!TextUtils.isEmpty(dcPower)){
                    int dcPowerInt = Integer.parseInt(dcPower);
                    if (Integer.parseInt(maxPowerStr)>dcPowerInt) {
                        maxPowerStr = dcPower;
                    }
                }

                // An "nc" value is shown as it is and leaves the bar empty.
                if ("nc".equalsIgnoreCase(detail.getPowerInfo().get(key))) {
                    tvPower.setText(detail.getPowerInfo().get(key));

                } else {
                    String tempPower = detail.getPowerInfo().get(key);
                    // Strips units and signs, e.g. "187.5W" becomes "187.5" and "-5" becomes "5".
                    tempPower = numberPattern.matcher(tempPower).replaceAll("").trim();
                    if (mode == 0||mode==1) {
                        // Mode 0: 200 with a max of 250 gives 0.8. Mode 1 divides by max*0.006, so
                        // 0.75 with a max of 250 gives 0.75/1.5 = 0.5.
                        progress = Float.parseFloat(tempPower) / (Float.parseFloat(maxPowerStr) * (mode == 0 ? 1f : 0.006f));
                    } else {
                        // The division is done in double and cast; a total of 0 gives Infinity or
                        // NaN rather than throwing, so the catch does not apply.
                        progress = (float) (Float.parseFloat(tempPower) / total);
                    }

                    tvPower.setText(tempPower);

                }
            } catch (Exception e) {
                // The label falls back to "0"; a parse failure happens before progress is
                // assigned, so the bar stays at 0.
                e.printStackTrace();
                tvPower.setText("0");
            }
        } else {
            tvPower.setText("0");
        }
        // Converts the fraction to a weight on the fill view's LinearLayout params, e.g. 0.8
        // becomes 80; setLayoutParams applies the change.
        valueParams.weight = progress * 100;
        value.setLayoutParams(valueParams);
    }

    /**
     * 根据layout资源和configs布局
     */
    public void buildViews(){
        try {
            // Drops every earlier cell, so calling buildViews again rebuilds from scratch.
            removeAllViews();
            childViews.clear();
            // Nothing is built until both the details and the cell layout are set.
            if(details == null || layoutRes == 0)
                return;
            // Uses the width stored by onSizeChanged; before the first size change it is 0, which
            // gives zero-sized cells until relayout runs.
            computeCellSize(viewWidth);

            for (int i = 0; i < details.size(); i++) {
                final ComponentDetail detail = details.get(i);
                // Inflated without a parent; FrameLayout params are supplied when it is added
                // below, and its text size is set to 20% of the cell height.
                View view = FrameLayout.inflate(getContext(), layoutRes, null);
                ((TextView)view.findViewById(androidx.core.R.id.text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, cellHeight * 0.2f);

                View right = view.findViewById(com.youth.banner.R.id.right);
                View left = view.findViewById(com.youth.banner.R.id.left);
                View bottom = view.findViewById(R.id.bottom);
                View top = view.findViewById(R.id.top);
                ViewGroup.LayoutParams leftParams;
                // A nonzero panel angle makes the top and bottom stubs long and the left and right
                // ones square; otherwise left and right are long and top and bottom are square.
                // relayout repeats this sizing and must be kept matching.
                if (detail.getPanelangle()!=0){
                    ViewGroup.LayoutParams topParams = top.getLayoutParams();
                    topParams.height = (int) (cellWidth * scale* aspectRatio);
                    topParams.width = (int) (cellWidth * scale);
                    top.setLayoutParams(topParams);

                    ViewGroup.LayoutParams bottomParams = bottom.getLayoutParams();
                    bottomParams.height = (int) (cellWidth * scale* aspectRatio);
                    bottomParams.width = (int) (cellWidth * scale);
                    bottom.setLayoutParams(bottomParams);

                    ViewGroup.LayoutParams rightParams = right.getLayoutParams();
                    rightParams.width = (int) (cellWidth * scale);
                    rightParams.height = (int) (cellWidth * scale);
                    right.setLayoutParams(rightParams);

                    leftParams = left.getLayoutParams();
                    leftParams.width = (int) (cellWidth * scale);
                    leftParams.height = (int) (cellWidth * scale);

                }else{
                    ViewGroup.LayoutParams topParams = top.getLayoutParams();
                    topParams.height = (int) (cellWidth * scale);
                    topParams.width = (int) (cellWidth * scale);
                    top.setLayoutParams(topParams);

                    ViewGroup.LayoutParams bottomParams = bottom.getLayoutParams();
                    bottomParams.height = (int) (cellWidth * scale);
                    bottomParams.width = (int) (cellWidth * scale);
                    bottom.setLayoutParams(bottomParams);

                    ViewGroup.LayoutParams rightParams = right.getLayoutParams();
                    rightParams.width = (int) (cellWidth * scale* aspectRatio);
                    rightParams.height = (int) (cellWidth * scale);
                    right.setLayoutParams(rightParams);

                    leftParams = left.getLayoutParams();
                    leftParams.width = (int) (cellWidth * scale * aspectRatio);
                    leftParams.height = (int) (cellWidth * scale);

                }
                left.setLayoutParams(leftParams);


                // Connection bits: 0x01 right, 0x02 bottom, 0x04 left, 0x08 top, so a value of 5
                // shows right and left. Unset stubs are INVISIBLE and still take up their space.
                if ((detail.getConnectionLine()&0x01)!=0){

                    view.findViewById(com.youth.banner.R.id.right).setVisibility(View.VISIBLE);
                }else{
                    view.findViewById(com.youth.banner.R.id.right).setVisibility(View.INVISIBLE);
                }

                if ((detail.getConnectionLine()&0x04)!=0){

                    view.findViewById(com.youth.banner.R.id.left).setVisibility(View.VISIBLE);
                }else{
                    view.findViewById(com.youth.banner.R.id.left).setVisibility(View.INVISIBLE);
                }

                if ((detail.getConnectionLine()&0x02)!=0){

                    view.findViewById(R.id.bottom).setVisibility(View.VISIBLE);
                }else{
                    view.findViewById(R.id.bottom).setVisibility(View.INVISIBLE);
                }
                if ((detail.getConnectionLine()&0x08)!=0){

                    view.findViewById(R.id.top).setVisibility(View.VISIBLE);
                }else{
                    view.findViewById(R.id.top).setVisibility(View.INVISIBLE);

                }
                bindBarValue(view, detail);

                // Margins place the cell at its grid position: with a 100 px cell, x 3 and y 4 put
                // it 150 px in and 200 px down.
                LayoutParams params = new LayoutParams(cellWidth, cellHeight);
                params.leftMargin = cellWidth * detail.getXposition() / gridUnit;
                params.topMargin = cellHeight * detail.getYposition() / gridUnit;
                /** 添加点击事件 */
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Each listener captures its own detail, so the popup shows the data of
                        // the cell that was tapped.
                        showDetail(ComponentView.this, v, detail);
                    }
                });
                addView(view, params);
                // Appended in details order, which keeps the index pairing that refreshValues and
                // relayout use.
                childViews.add(view);

            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Rebinds values only, without inflating or moving cells; it does nothing while childViews is
     * empty, such as between setChildViews and its posted build.
     */
    public void refreshValues(){
        if(details==null) {
            return;
        }
        for (int i = 0; i < childViews.size(); i++) {
            bindBarValue(childViews.get(i), details.get(i));
        }
    }

    public HashMap<String, String> getDCTypes() {
        return dcTypes;
    }

    public Map<String, String> getDcTypeMax() {
        return dcTypeMax;
    }

    /**
     * Recomputes the cell size for the new width and reapplies margins, stub sizes and text size
     * to the existing cells; stub visibility and bar values are kept.
     */
    public void relayout(int viewWidth, int viewHeight, int oldw, int oldh) {
        if(details==null||layoutRes==0){
            return;
        }
        computeCellSize(viewWidth);

        // Loops over childViews but indexes details, so both lists must have the same length.
        for (int i = 0; i < childViews.size(); i++) {
            View view = childViews.get(i);
            LayoutParams params = new LayoutParams(cellWidth, cellHeight);
            params.leftMargin = cellWidth * details.get(i).getXposition() / gridUnit;
            params.topMargin = cellHeight * details.get(i).getYposition() / gridUnit;

            View right = view.findViewById(com.youth.banner.R.id.right);
            View left = view.findViewById(com.youth.banner.R.id.left);
            View bottom = view.findViewById(R.id.bottom);
            View top = view.findViewById(R.id.top);
            ViewGroup.LayoutParams leftParams;
            if (details.get(i).getPanelangle()!=0){
                ViewGroup.LayoutParams topParams = top.getLayoutParams();
                topParams.height = (int) (cellWidth * scale* aspectRatio);
                topParams.width = (int) (cellWidth * scale);
                top.setLayoutParams(topParams);

                ViewGroup.LayoutParams bottomParams = bottom.getLayoutParams();
                bottomParams.height = (int) (cellWidth * scale* aspectRatio);
                bottomParams.width = (int) (cellWidth * scale);
                bottom.setLayoutParams(bottomParams);

                ViewGroup.LayoutParams rightParams = right.getLayoutParams();
                rightParams.width = (int) (cellWidth * scale);
                rightParams.height = (int) (cellWidth * scale);
                right.setLayoutParams(rightParams);

                leftParams = left.getLayoutParams();
                leftParams.width = (int) (cellWidth * scale);
                leftParams.height = (int) (cellWidth * scale);

            }else{
                ViewGroup.LayoutParams topParams = top.getLayoutParams();
                topParams.height = (int) (cellWidth * scale);
                topParams.width = (int) (cellWidth * scale);
                top.setLayoutParams(topParams);

                ViewGroup.LayoutParams bottomParams = bottom.getLayoutParams();
                bottomParams.height = (int) (cellWidth * scale);
                bottomParams.width = (int) (cellWidth * scale);
                bottom.setLayoutParams(bottomParams);

                ViewGroup.LayoutParams rightParams = right.getLayoutParams();
                rightParams.width = (int) (cellWidth * scale* aspectRatio);
                rightParams.height = (int) (cellWidth * scale);
                right.setLayoutParams(rightParams);

                leftParams = left.getLayoutParams();
                leftParams.width = (int) (cellWidth * scale * aspectRatio);
                leftParams.height = (int) (cellWidth * scale);

            }
            left.setLayoutParams(leftParams);

            ((TextView)view.findViewById(androidx.core.R.id.text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, cellHeight * 0.2f);
            view.setLayoutParams(params);
        }
    }

    /**
     * With no children the default measurement stands. Otherwise the height is the exact height if
     * one is given, grown to reach the lowest child's bottom edge: a 100 px cell at y 4 needs 200
     * + 100 = 300 px.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (getChildCount() == 0) return;
        // Any other width mode throws, because cell sizes are derived from a fixed width.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("尺寸模式不正确");
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);

        int height = 0;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            height = Math.max(layoutParams.height + layoutParams.topMargin + layoutParams.bottomMargin, height);
        }
        // Writes the measured size into this view's own LayoutParams, so they must be non-null
        // when measuring.
        getLayoutParams().width = width;
        getLayoutParams().height = height;
        setLayoutParams(getLayoutParams());
        setMeasuredDimension(width, height);

    }

    /**
     * Stores the size for buildViews and posts relayout, so children are resized on a later turn
     * of the message loop, outside the current layout pass.
     */
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        post(new Runnable() {
            @Override
            public void run() {
                relayout(w, h, oldw, oldh);
            }
        });
    }

    /**
     * Static bridge that the cell click listeners use to reach showPopup.
     */
    static void showDetail(ComponentView componentView,View anchor,ComponentDetail detail){
        componentView.showPopup(anchor, detail);
    }

    /**
     * Clears childViews at once so refreshValues and relayout skip the stale cells. It then posts
     * buildViews, so setters called later in the same turn, such as setLayout or setKey, take
     * effect before building.
     */
    public void setChildViews(List<ComponentDetail> details) {
        this.details = details;
        childViews.clear();
        post(new Runnable() {
            @Override
            public void run() {
                buildViews();
            }
        });
    }
    /**
     * This setter and those for dcTypes, dcTypeMax, mode and total only store their value; it
     * shows on the next bind from buildViews or setKey.
     */
    public void setDCSubTypes(List<HashMap<String, String>> list){
        this.dcSubTypes=list;
    }
    public void setDCTypes(HashMap<String, String> dcTypes) {
        this.dcTypes = dcTypes;
    }
    public void setDcTypeMax(Map<String, String> dcTypeMax) {
        this.dcTypeMax = dcTypeMax;
    }

    /**
     * The only setter that triggers a rebind, through message 0 on the handler.
     */
    public void setKey(String key) {
        this.key = key;
        handler.sendEmptyMessage(0);
    }

    /**
     * Must be set to a nonzero value before the posted build runs, or buildViews builds nothing.
     */
    public void setLayout(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setTotal(double total) {
        this.total = total;
    }
}

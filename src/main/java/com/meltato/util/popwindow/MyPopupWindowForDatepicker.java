/*
 * Shows a bottom-animated popup whose DatePicker is limited to the span from 2009-01-01 to the
 * moment of construction and starts on a given yyyy-MM-dd date. The constructor inflates the
 * layout, bounds and presets the picker, then wires two buttons that post a Message to a static
 * handler of one of two fragments, chosen by whether performanceFlag is "0". Confirm sends the
 * picked date as a zero-padded yyyy-MM-dd string under the Bundle key "date", while cancel sends a
 * message with no data. The listeners read the picker only when clicked, so the value sent is
 * whatever the user has scrolled to at that moment.
 */
package com.meltato.util.popwindow;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.meltato.R;
import com.meltato.main.data.access.ModuleFragment;
import com.meltato.main.data.access.PerformanceFragment;
import com.meltato.processer.server.EMAServer;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 选择日期时弹出的popupwindow
 */
public class MyPopupWindowForDatepicker extends PopupWindow {
    /**
     * popupwindow的view
     */
    private View datepicker;
    /**
     * 选择日期的时候点击确定的按钮
     */
    protected Button okButton;
    /**
     * 选择日期的时候点击取消的按钮
     */
    protected Button cancelButton;
    /**
     * The views are kept in instance fields, so each popup holds its own.
     * The click listeners read chooseDate through this field when clicked.
     */
    private DatePicker chooseDate;

    /**
     * 这里是构造器，主要是做视图的初始化
     * @param context 引用的context
     * @param currentDate 当前显示的日期，格式为yyyy-MM-dd
     * @param performanceFlag 为"0"时回调ModuleFragment，否则回调PerformanceFragment
     */
    public MyPopupWindowForDatepicker(Context context,String currentDate,String performanceFlag){
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with a null parent drops the root's XML layout params, so the popup's size
        // comes only from setWidth and setHeight further down.
        datepicker = inflater.inflate(R.layout.datepicker, null, false);
        //找控件
        okButton = (Button)datepicker.findViewById(R.id.chooseDateButton);
        cancelButton = (Button)datepicker.findViewById(R.id.notChooseDateButton);
        chooseDate = (DatePicker)datepicker.findViewById(R.id.chooseDate);

        //阻止datepicker的子控件获取焦点
        chooseDate.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        //这里用2009-01-01和当前日期做了一个最大最小值的限定
        chooseDate.setMaxDate(new Date().getTime());
        // The minimum is parsed in the default time zone, so setMinDate gets local midnight of
        // that day; if parsing fails the exception is only printed and the picker keeps its
        // default minimum.
        try {
            String minDateText = "2009-01-01";
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date mindate = sdf.parse(minDateText);
            chooseDate.setMinDate(mindate.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }

        //做了一点字符串的处理
        String[] dateList = currentDate.split("-");
        // currentDate must have at least three dash-separated numeric parts, or split and valueOf
        // throw out of the constructor; for example a month part of "03" becomes 3 here and index
        // 2 after the decrement below.
        int year = Integer.valueOf(dateList[0]);
        int month = Integer.valueOf(dateList[1]);
        //减1是因为月份这个值是从0开始的
        month -= 1;
        int day = Integer.valueOf(dateList[2]);
        // The null listener means no callback on scroll; the chosen value is read from the picker
        // only when OK is pressed.
        chooseDate.init(year, month,day, null);

        /**
         * 点击取消的按钮，通知对应的页面取消了选择
         */
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message messge = Message.obtain();
                // performanceFlag must not be null because equals is called on it; the Module side
                // gets what -2 on ModuleFragment.handler, any other flag gets what 0 on
                // PerformanceFragment.datepickerHandler.
                if(performanceFlag.equals("0")){
                    messge.what = -2;
                    ModuleFragment.handler.sendMessage(messge);
                }
                else {
                    messge.what = 0;
                    PerformanceFragment.datepickerHandler.sendMessage(messge);
                }
            }
        });

        /**
         * 点击确认的按钮，把选中的日期（yyyy-MM-dd）传给对应的页面
         * 在Module页面时还会更新EMAServer.nowDate并打开加载动画
         */
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getMonth is zero-based, hence the +1, and %02d pads to two digits, so month
                // index 2 and day 9 produce "-03-09" after the year.
                StringBuilder date = new StringBuilder();
                date.append(chooseDate.getYear());
                date.append("-");
                date.append(String.format("%02d",chooseDate.getMonth()+1));
                date.append("-");
                date.append(String.format("%02d",chooseDate.getDayOfMonth()));
                Message messge = Message.obtain();
                Bundle bundle = new Bundle();
                bundle.putString("date",date.toString());
                messge.setData(bundle);
                // On the Module side the dashes are stripped before storing, so "-03-09" becomes
                // "0309" in EMAServer.nowDate, and this happens before the message is sent and the
                // loading view is opened; the Performance side gets what 1 with the dashed string
                // only.
                if(performanceFlag.equals("0")) {
                    messge.what = 3;
                    EMAServer.nowDate = date.toString().replace("-", "");
                    ModuleFragment.handler.sendMessage(messge);
                    ModuleFragment.openLoading();
                }
                else{
                    messge.what = 1;
                    PerformanceFragment.datepickerHandler.sendMessage(messge);
                }
            }
        });

        //这里也只是设置了视图的基本显示信息
        //弹出框的view
        this.setContentView(datepicker);
        //弹出框的宽度
        this.setWidth(RelativeLayout.LayoutParams.MATCH_PARENT);
        //弹出框的高度
        this.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);

        //设置弹出框可以获得焦点
        this.setFocusable(true);

        this.setAnimationStyle(R.style.AnimBottom);//动画效果
        //设置背景，不设置的话弹出框的外观和它的parent是一样的，不能够与其它界面区别开来
        ColorDrawable dw = new ColorDrawable(context.getResources().getColor(R.color.white));

        this.setBackgroundDrawable(dw);
        this.setBackgroundDrawable(dw);
        DatePickerDialog.OnDateSetListener od = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                System.out.println(year+"-"+monthOfYear+"-"+dayOfMonth);
            }
        };
    }
}

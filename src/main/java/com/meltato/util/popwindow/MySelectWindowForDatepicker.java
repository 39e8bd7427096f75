/*
 * Builds a bottom popup, 28% of the screen height, that shows the current ECU, module view and
 * display style for the module page and lets each be changed through
 * ModuleFragment.showSelectedInfo with kinds 1, 2 and 3. ECU choices come from the "ecuId" and
 * "systemId" entries of the "EMAAppUserInfo" preferences, module choices from
 * EMAServer.moduleviewentityList filtered by the current ECU, and style choices from the first two
 * entries of the moduleStyleList array. The ECU and module rows are hidden when they have no
 * choices, shown with their button hidden when they have one, and also made clickable on their
 * text when they have more. All views and lists are static fields, so every listener reads what
 * the latest construction stored. Cancel calls ModuleFragment.refresh(false).
 */
package com.meltato.util.popwindow;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.meltato.R;
import com.meltato.main.data.access.ModuleFragment;
import com.meltato.processer.entity.Module_View_Entity;
import com.meltato.processer.server.EMAServer;
import com.meltato.util.format.BaseUtilClass;

import java.util.ArrayList;
import java.util.List;

/**
 * Module页面里选择ECU、模块和显示模式的弹框封装
 */

public class MySelectWindowForDatepicker extends PopupWindow {
    /**
     * popupwindow的view
     */
    private static View selectpicker;
    /**
     * 取消按钮
     */
    private static Button cancelButton;
    private static String defultECU;
    /**
     * ECU信息TextView
     */
    private static TextView ecuId;
    /**
     * ECU信息按钮
     */
    private static Button ecuBtn;
    /**
     * 模块信息按钮
     */
    private static Button moduleBtn;
    /**
     * 模块名称
     */
    private static TextView moduleName;
    /**
     * 模块信息
     */
    private static TextView moduleNameText;
    /**
     * 模块信息横向
     */
    private static LinearLayout module_line;
    /**
     * 模块list集合
     */
    private static List<Module_View_Entity> originalData;
    /**
     * 模块的List
     */
    private static ArrayList<String> moduleList;
    /**
     * 显示模式按钮
     */
    private static Button styleBtn;
    /**
     * 显示模式文字
     */
    private static TextView styleName;
    /**
     * 显示模式List
     */
    private static ArrayList<String> styleList;
    private static Context selectContext;
    /**
     * ECU列表List
     */
    private static ArrayList<String> ecuNoList;
    private static String systemId;
    /**
     * 保存用户信息的SharedPreferences
     */
    private static SharedPreferences perference;
    private static LinearLayout ecu_list_info;

    /**
     * 做了一些初始化的工作
     * @param context 上下文
     * @param currentECUId 默认展示的ECUID的值
     * @param seatVIewHeight 未使用
     */
    public MySelectWindowForDatepicker(Context context,String currentECUId, int seatVIewHeight){
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        selectpicker = inflater.inflate(R.layout.selectpicker, null, false);

        // Taken from the inflated view, this context is kept in a static field and used below for
        // preferences, resources and the background colour.
        selectContext = selectpicker.getContext();
        //找控件
        cancelButton = (Button)selectpicker.findViewById(R.id.notChooseSelectButton);
        ecuId = (TextView)selectpicker.findViewById(R.id.ecuIdText);
        moduleNameText = (TextView)selectpicker.findViewById(R.id.moduleNameText);
        ecuBtn = (Button)selectpicker.findViewById(R.id.ecuBtn);
        module_line = (LinearLayout)selectpicker.findViewById(R.id.module_list_info);
        ecu_list_info = (LinearLayout)selectpicker.findViewById(R.id.ecu_list_info);
        moduleName = (TextView)selectpicker.findViewById(R.id.moduleNameText);
        moduleBtn = (Button)selectpicker.findViewById(R.id.moduleBtn);
        styleName = (TextView)selectpicker.findViewById(R.id.styleNameText);
        styleBtn = (Button)selectpicker.findViewById(R.id.styleBtn);

        //SharedPreference的一个处理
        perference = selectContext.getSharedPreferences("EMAAppUserInfo",
                Context.MODE_PRIVATE);
        // When "ecuId" is missing or empty, or holds no ECU, ecuNoList is an empty list.
        String ecuIdList = perference.getString("ecuId", null);
        defultECU = currentECUId;
        ecuNoList = new ArrayList<String>();
        if(ecuIdList == null || ecuIdList.equals("")){
        }
        else {
            // Only the first element of the stored systemId array is used and it is cast to
            // String, so an empty array or a non-string first element throws; when parseArray
            // yields null the ECU list stays empty.
            String systemIdJSON = perference.getString("systemId", null);
            JSONArray systemIdArrayList = JSON.parseArray(systemIdJSON);
            if(systemIdArrayList != null) {
                systemId = (String) systemIdArrayList.get(0);
                // A null result is replaced with an empty list so the size checks below never see
                // null.
                ecuNoList = BaseUtilClass.dealWithJSONObjectAboutECUList(ecuIdList, systemId);
                if(ecuNoList == null){
                    ecuNoList = new ArrayList<String>();
                }
            }
        }
        // One ECU shows its id after BaseUtilClass.changeSharedECU and hides the button, though
        // the button listener is still attached below; zero hides the whole ECU row; two or more
        // show the raw id and make the text open the chooser too.
        if(ecuNoList.size() == 1){
            String ecuIdRes = BaseUtilClass.changeSharedECU(defultECU);
            ecuId.setText(ecuIdRes);
            ecuBtn.setVisibility(View.GONE);
        }else if(ecuNoList.size() < 1){
            ecu_list_info.setVisibility(View.GONE);
        }else{
            ecuId.setText(defultECU);
            ecuId.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String ecuCheck = ecuId.getText().toString();
                    // Kind 1 passes the full ECU list, the text currently shown and this popup's
                    // root view.
                    ModuleFragment.showSelectedInfo(1,ecuNoList,ecuCheck,selectpicker);
                }
            });
        }
        ecuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ecuCheck = ecuId.getText().toString();
                ModuleFragment.showSelectedInfo(1,ecuNoList,ecuCheck,selectpicker);
            }
        });


        // When the entity list is null or empty the module row is hidden and moduleList is not
        // rebuilt, so it keeps whatever an earlier construction stored.
        originalData = EMAServer.moduleviewentityList;
        if(originalData != null && originalData.size() != 0) {
            moduleList = new ArrayList<String>();
            for (Module_View_Entity module_view_entity : originalData) {
                // defultECU must not be null here because equals is called on it; for example
                // three entities of which two match give a two-entry moduleList and a clickable
                // module text.
                if (defultECU.equals(module_view_entity.getEcu_id())) {
                    moduleList.add(module_view_entity.getGroup_view_name());
                }
            }
            if (moduleList.size() == 1) {
                // The text comes from EMAServer.nowmoduleView rather than the filtered entry, so
                // nowmoduleView must be set whenever at least one module matches.
                moduleName.setText(EMAServer.nowmoduleView.getGroup_view_name());
                moduleBtn.setVisibility(View.GONE);
            } else if (moduleList.size() < 1) {
                module_line.setVisibility(View.GONE);
            } else {
                moduleName.setText(EMAServer.nowmoduleView.getGroup_view_name());
                moduleNameText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String moduleCheck = moduleName.getText().toString();
                        ModuleFragment.showSelectedInfo(2, moduleList, moduleCheck,selectpicker);
                    }
                });
            }
            moduleBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String moduleCheck = moduleName.getText().toString();
                    ModuleFragment.showSelectedInfo(2, moduleList, moduleCheck,selectpicker);
                }
            });
        }else{
            module_line.setVisibility(View.GONE);
        }
        // moduleStyleList must have at least two entries, since indexes 0 and 1 are read and only
        // those two become choices.
        String[] styleLabels = selectContext.getResources().getStringArray(R.array.moduleStyleList);
        styleList = new ArrayList<String>();
        styleList.add(styleLabels[0]);
        styleList.add(styleLabels[1]);
        String nowStyle = null;
        // A currentStyle of "0" shows the first label; any other value, including null, shows the
        // second.
        if("0".equals(EMAServer.currentStyle)){
            nowStyle = styleLabels[0];
        }else{
            nowStyle = styleLabels[1];
        }
        // The labels are also published to EMAServer.styleLabels for other code that maps between
        // style text and index.
        EMAServer.styleLabels = styleLabels;
        styleName.setText(nowStyle);
        styleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String styleCheck = styleName.getText().toString();
                ModuleFragment.showSelectedInfo(3,styleList,styleCheck,selectpicker);
            }
        });
        styleName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String styleCheck = styleName.getText().toString();
                ModuleFragment.showSelectedInfo(3,styleList,styleCheck,selectpicker);
            }
        });
        /**
         * 点击关闭按钮的事件
         */
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only calls ModuleFragment.refresh(false); the popup does not dismiss
                // itself here.
                ModuleFragment.refresh(false);
            }
        });
        //这里主要做了弹框的基本设计
        //弹出框的view
        this.setContentView(selectpicker);
        //弹出框的宽度
        this.setWidth(RelativeLayout.LayoutParams.MATCH_PARENT);

        DisplayMetrics metric = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metric);
        int heightPixels = metric.heightPixels;
        float density = metric.density;

        // Height is 28% of the screen height, e.g. 1920 px gives (int)(1920 * 0.28) = 537 px.
        int windowHeight = (int)(heightPixels*0.28);
        //弹出框的高度
        this.setHeight(windowHeight);

        //设置弹出框可以获得焦点
        this.setFocusable(true);

        this.setAnimationStyle(R.style.AnimBottom);//动画效果
        //设置背景，不设置的话弹出框的外观和它的parent是一样的，不能够与其它界面区别开来
        ColorDrawable dw = new ColorDrawable(selectContext.getResources().getColor(R.color.white));
        this.setBackgroundDrawable(dw);
    }
}

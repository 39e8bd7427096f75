/*
 * Shows a grid of ECU module positions and their power or daily energy, with a seek bar and a
 * timer that steps through the day's time stamps. Loading is a chain of server calls and handler
 * messages: changgeModule requests the layout, message 1 draws positions and requests power via
 * changgeModuleAndgetEnergy, and message 2 sets up the seek bar and draws the values. Playback
 * runs Task on a Timer, passes frame indexes to EMAServer.reflashModuleData, and message 4 moves
 * the seek bar. SelectHandler turns popup picks into new EMAServer selections and reloads through
 * refresh(true). All state is static, so the handlers and the popups share it.
 */
package com.meltato.main.data.access;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.meltato.R;
import com.meltato.processer.entity.ECU_UID_Position_Entity;
import com.meltato.processer.entity.ECU_UID_Power_Entity;
import com.meltato.processer.entity.Module_View_Entity;
import com.meltato.processer.server.EMAServer;
import com.meltato.util.UITools.SeatTable;
import com.meltato.util.Views.MyPopupWindowForWaiting;
import com.meltato.util.format.BaseFragment;
import com.meltato.util.format.BaseUtilClass;
import com.meltato.util.popwindow.MyPopupWindowForDatepicker;
import com.meltato.util.popwindow.MyPopupWindowForECUList;
import com.meltato.util.popwindow.MySelectWindowForDatepicker;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every field is static, so the handlers, Task and the static helpers reach widgets and state
 * without a fragment reference; each onCreateView rebinds them to the newly inflated views.
 */
public class ModuleFragment extends BaseFragment {

    private static Context context; //上下文

    private static View rootView;//跟布局
    /**
     * Reset to "" in each onCreateView and passed unchanged to every EMAServer request.
     */
    private static String access_token = "";

    /**
     * Starts from the "defultECU" preference. SelectHandler case 1 replaces it, and
     * setUserVisibleHint(true) reads the preference again.
     */
    private static String currentECUId; //当前选中的ECU
    /**
     * Local copy of EMAServer.currentStyle, taken when data is drawn. "0" shows the date plus a
     * time stamp; any other value treats each time stamp as a day.
     */
    private static String currentStyle;
    private static MyPopupWindowForDatepicker myDatepicker; //日期选择器
    private static MySelectWindowForDatepicker selectDatepicker; //日期选择器
    /**
     * Cleared and set again inside the same click handler, so it is true again each time the
     * handler returns.
     */
    private static boolean myDatepickerFlag = true;
    private static boolean mySelectpickerFlag = true;
    private static MyPopupWindowForECUList myPopupWindowForECUList; //选择器清单

    private static ImageButton dateBtn;
    private static SeekBar seekBar;
    private static ImageButton playBtn;
    private static ImageButton selectItemBtn;
    private static TextView DateInfo;
    private static SeatTable seatTableView;

    private static List<ECU_UID_Position_Entity> postion_list = new ArrayList<ECU_UID_Position_Entity>(); //ECU位置信息

    //位置和能耗展示时候的变量
    private static boolean isplayFlag = true;
    /**
     * Timer period in milliseconds, so playback advances one frame every 400 ms.
     */
    private static int playSpeed = 400;
    /**
     * Index into dateLine for the frame on screen. initSeekBar sets it to timeCount, one past the
     * last index, which makes the first play start again from frame 0.
     */
    private static int nowProgress; //当前播放进度
    private static Timer timer;

    //加载等待弹窗
    private static MyPopupWindowForWaiting myPopupWindowForWaiting;

    private static TimerTask mTimerTask = null;

    private static String shareId = ""; //分享ID

    private static String date; //当前日期
    /**
     * Time stamps split on commas from the power entity. It is null when there is no data, and the
     * play button then does nothing.
     */
    private static String[] dateLine; //时间戳
    /**
     * Public and static so messages can be posted without a fragment reference. Each onCreateView
     * replaces both handlers.
     */
    public static ModuleFragmentHandler handler;
    public static SelectHandler selectHandler;
    private static SharedPreferences perference;
    private static String systemId;

    /**
     * Stores the flag in the fragment arguments under the key "clearFrgamnetListFlag".
     */
    public static ModuleFragment newInstance(String clearFrgamnetListFlag) {
        ModuleFragment f = new ModuleFragment();
        Bundle args = new Bundle();
        args.putString("clearFrgamnetListFlag",clearFrgamnetListFlag);
        f.setArguments(args);
        return f;
    }

    /**
     * Detaches the statically held root view from its parent when the fragment's view is torn
     * down.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((ViewGroup) rootView.getParent()).removeView(rootView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fresh layout is inflated on every call, and all static widget fields below are rebound
        // to it.
        if (rootView != null) {
            rootView = null;
        }
        rootView = inflater.inflate(R.layout.fragment_module_list, container, false);
        handler = new ModuleFragmentHandler(this);
        selectHandler = new SelectHandler(this);
        context = getActivity();
        perference = context.getSharedPreferences("EMAAppUserInfo", Context.MODE_PRIVATE);
        String defultECU = perference.getString("defultECU", null); //默认选择ecu
        String systemIdJSON = perference.getString("systemId", null); //系统
        shareId = perference.getString("shareId", null); //shareId

        // A missing or empty preference becomes "", so later requests always get a non-null share
        // id.
        if(null == shareId || "".equals(shareId)){
            shareId = "";
        }

        access_token = "";

        //获得systemId
        JSONArray systemIdArrayList = JSON.parseArray(systemIdJSON);
        if (null != systemIdArrayList) {
            // The preference holds a JSON array and only its first element is used. If parsing
            // gives null, systemId keeps its previous value.
            systemId = (String) systemIdArrayList.get(0);
        }

        currentECUId = defultECU;

        //加载等待弹窗
        myPopupWindowForWaiting = new MyPopupWindowForWaiting(context, (ViewGroup) rootView.findViewById(R.id.myPopupWindowForSearch), true);

        seekBar = (SeekBar) rootView.findViewById(R.id.playSeekBar);
        playBtn = (ImageButton) rootView.findViewById(R.id.playBtn);
        selectItemBtn = (ImageButton) rootView.findViewById(R.id.selectItemBtn);
        DateInfo = (TextView) rootView.findViewById(R.id.DateInfo);
        dateBtn = (ImageButton) rootView.findViewById(R.id.dateBtn);
        seatTableView = (SeatTable) rootView.findViewById(R.id.seatView);

        // EMAServer.nowDate holds the selected day as eight digits (yyyyMMdd). On first use it
        // becomes today, and afterwards the stored day is reused.
        if (null == EMAServer.nowDate || "".equals(EMAServer.nowDate)) {
            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd");
            date = sDateFormat.format(new Date());
            EMAServer.nowDate = date;
        }
        date = EMAServer.nowDate;

        //重写日期按钮的点击时间
        dateBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stopPlay();
                if (myDatepickerFlag == true) {
                    myDatepickerFlag = false;
                    if (null != myDatepicker) {
                        myDatepicker.dismiss();
                        myDatepicker = null;
                    }
                    Locale locale = getResources().getConfiguration().locale;
                    Locale.setDefault(locale);
                    // Turns yyyyMMdd into yyyy-MM-dd for the picker. The second insert is at index
                    // 7 because the first dash has already shifted the month digits right by one.
                    StringBuilder sb = new StringBuilder(date);
                    sb.insert(4, "-");
                    sb.insert(7, "-");
                    myDatepicker = new MyPopupWindowForDatepicker(context, sb.toString(), "0");
                    myDatepicker.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    myDatepickerFlag = true;
                }
            }
        });

        //选择列表框
        selectItemBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stopPlay();
                if (mySelectpickerFlag == true) {
                    mySelectpickerFlag = false;

                    if (null != selectDatepicker) {
                        selectDatepicker.dismiss();
                        selectDatepicker = null;
                    }

                    selectDatepicker = new MySelectWindowForDatepicker(context, currentECUId, 1400);
                    selectDatepicker.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    mySelectpickerFlag = true;
                }

            }
        });

        //动画播放button支持按钮
        playBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Playback needs loaded time stamps. isplayFlag true means idle, so the same
                // button starts or stops the timer.
                if (null != dateLine && nowProgress <= dateLine.length) {
                    if (isplayFlag) {
                        startTimer();
                    } else {
                        stopTimer();
                    }
                }
            }
        });

        // Loads data only while the page is visible. Otherwise setUserVisibleHint(true) starts the
        // load when the page is shown.
        if (getUserVisibleHint()) {
            changeNowModuleView();
            changgeModule();
        }

        return rootView;
    }

    /**
     * Replaces any running timer with a new Task that starts from nowProgress. isplayFlag is
     * cleared before scheduling, because Task cancels itself whenever the flag is true. The first
     * run has no delay.
     */
    private static void startTimer() {
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        if (null != mTimerTask) {
            mTimerTask = null;
        }
        mTimerTask = new Task(nowProgress, true);
        isplayFlag = false;
        timer.schedule(mTimerTask, 0, playSpeed);
        playBtn.setImageResource(R.mipmap.module_stop);
    }

    /**
     * Cancels both the timer and its task, then marks playback idle and restores the play icon.
     */
    private static void stopTimer() {
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
        if (null != mTimerTask) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        isplayFlag = true;
        playBtn.setImageResource(R.mipmap.module_play);
    }

    //初始化位置信息
    private static void initPostion() {
        postion_list = EMAServer.positionEntityList;
        seatTableView.setData(postion_list, EMAServer.currentviewmaxCol, EMAServer.currentviewmaxRow, context);
    }

    //初始化能耗信息
    private static void initData() {
        //初始化能耗信息
        ECU_UID_Power_Entity power_entity = EMAServer.uidPowerEntity;
        if (null != power_entity.getTime()) { //不是全部为空的数据  有日期返回
            seatTableView.setAllEnergyByTime(power_entity.getTime(), nowProgress, power_entity.getUidpower(), currentStyle);
            setDateTimeText(date.toString(), dateLine[power_entity.getTimeCount() - 1]);
        } else {
            // Without time stamps, values are drawn with an empty time string at index 1.
            seatTableView.setAllEnergyByTime("", 1, power_entity.getUidpower(), currentStyle);
        }
    }

    /**
     * Clears SeatTable.drawDoneflag and shows the waiting popup. EMAServer.drawDoneThread watches
     * the seat view, and handler message 5 closes the popup.
     */
    public static void openLoading(){
        //打开布局的初始加载
        SeatTable.drawDoneflag = false;
        if (null != myPopupWindowForWaiting) {
            myPopupWindowForWaiting.dismiss();
        }
        myPopupWindowForWaiting.showAtLocation(rootView, Gravity.CENTER, 0, -100);
        EMAServer.drawDoneThread(seatTableView);
    }

    //根据方式换成modulelist
    private static void changgeModule() {
        Module_View_Entity nowModule = EMAServer.nowmoduleView;
        if (nowModule != null) {
            EMAServer.GetViewDetail(currentECUId, nowModule.getSystem_id(),
                    nowModule.getGroup_view_id(), nowModule.getEcu_cfg_order_id(), access_token, shareId);
        } else {
            EMAServer.GetViewDetail(currentECUId, systemId,
                    "", "", access_token, shareId);
        }

    }

    //根据方式换成modulelist 能耗
    private static void changgeModuleAndgetEnergy() {
        Module_View_Entity nowModule = EMAServer.nowmoduleView;
        if (nowModule != null) {
            if("0".equals(EMAServer.currentStyle)){ //实时能耗  日期
                EMAServer.GetUIDPower(currentECUId, systemId,
                        nowModule.getGroup_view_id(), EMAServer.nowDate, access_token, shareId);
            }else {
                EMAServer.GetUIDDayEnergy(currentECUId, systemId,
                            nowModule.getGroup_view_id(), EMAServer.nowDate, access_token, shareId);
            }
        } else {
            if("0".equals(EMAServer.currentStyle)){
                EMAServer.GetUIDPower(currentECUId, systemId, "",
                        EMAServer.nowDate, access_token, shareId);
            }else {
                EMAServer.GetUIDDayEnergy(currentECUId, systemId, "",
                        EMAServer.nowDate, access_token, shareId);
            }

        }

    }


    /**
     * Changes only the flag and the icon. A running Task sees isplayFlag true on its next tick and
     * cancels itself.
     */
    public static void stopPlay(){
        isplayFlag = true;
        playBtn.setImageResource(R.mipmap.module_play);
    }

    //设置日期和时间戳
    private static void setDateTimeText (String date, String time){
        String ecuIdRes = BaseUtilClass.changeSharedECU (currentECUId);

        if("0".equals(currentStyle)){
            // In style "0", date is yyyyMMdd and becomes yyyy-MM-dd, followed by the time stamp as
            // given.
            String day = date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6);

            DateInfo.setText("ECU:"+ ecuIdRes +"  " + day + "  " + time);
        }else {
            // In the other styles each time stamp is itself an eight-digit day, so it is formatted
            // as the date and no time is shown.
            String day = time.substring(0, 4) + "-" + time.substring(4, 6) + "-" + time.substring(6);

            DateInfo.setText("ECU:"+ ecuIdRes +"  " + day);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Always closes the select popup. Only with needCHangeFlag does it take the current style,
     * stop playback, cancel drawing, show the loading popup and request the layout again.
     */
    public static void refresh(boolean needCHangeFlag){
        if(null != selectDatepicker){
            selectDatepicker.dismiss();
            selectDatepicker = null;
        }

        if(needCHangeFlag){
            currentStyle = EMAServer.currentStyle;
            stopPlay();
            seatTableView.cancel();
            openLoading();
            changgeModule();
        }
    }

    //播放线程
    static class Task extends TimerTask {
        private int nowProgress;
        private boolean firstPro;

        public Task(int nowProgress, boolean firstPro) {
            this.nowProgress = nowProgress;
            this.firstPro = firstPro;
        }

        /**
         * Runs on the timer thread. It moves to the next frame before acting, so a task started at
         * frame 3 first asks for frame 4.
         */
        public void run() {
            nowProgress = nowProgress + 1;
            if (isplayFlag == false) {
                // Only the first tick wraps. Starting at timeCount gives timeCount + 1, which is
                // past the end, so playback restarts at 0. Later out-of-range frames are passed
                // on, and handler message 4 stops the timer for them.
                if (firstPro && nowProgress > dateLine.length - 1) {
                    firstPro = false;
                    nowProgress = 0;
                }
                EMAServer.reflashModuleData(nowProgress, 1);
            } else {
                this.cancel();
            }
        }
    }


    //ECU模块内容切换
    public static void showSelectedInfo(int type,ArrayList<String> list, String check,View v){
        if(null != myPopupWindowForECUList){
            myPopupWindowForECUList.dismiss();
            myPopupWindowForECUList = null;
        }

        switch (type){
            case 1: //ECU切换
                if(selectDatepicker == null){
                    // For ECU switching, the select window is created here if missing but is not
                    // shown.
                    selectDatepicker = new MySelectWindowForDatepicker(context, currentECUId, 1200);
                }

                myPopupWindowForECUList = new MyPopupWindowForECUList(context, list, check, "1",0.0, 1);
                myPopupWindowForECUList.showAtLocation(rootView, Gravity.CENTER, 0, 0);
                break;
            case 2: //模块列表 view切换
                myPopupWindowForECUList = new MyPopupWindowForECUList(context, list, check, context.getResources().getString(R.string.module_viewList),0.0, 2);
                myPopupWindowForECUList.showAtLocation(rootView, Gravity.CENTER, 0, 0);
                break;
            case 3: //显示方式切换
                myPopupWindowForECUList = new MyPopupWindowForECUList(context, list, check, context.getResources().getString(R.string.module_type_big),0.9, 3);
                myPopupWindowForECUList.showAtLocation(rootView, Gravity.CENTER, 0, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Picks the first module view whose ECU id equals currentECUId. With no match or no list it
     * clears nowmoduleView, and changgeModule then falls back to systemId.
     */
    private void changeNowModuleView(){
        List<Module_View_Entity> originalData = EMAServer.moduleviewentityList;
        boolean isPanelFlag = false;
        if (originalData != null && originalData.size() != 0) {
            for (Module_View_Entity entity:originalData) {
                if(currentECUId.equals(entity.getEcu_id())){
                    EMAServer.nowmoduleView = entity;
                    isPanelFlag = true;
                    break;
                }
            }
        }
        if(!isPanelFlag){
            EMAServer.nowmoduleView = null;
        }
    }

    //改变Fragment显示和隐藏状态
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (null != myDatepicker) {
                myDatepicker.dismiss();
            }
            if (null != selectDatepicker) {
                selectDatepicker.dismiss();
            }
            if (null != myPopupWindowForWaiting) {
                myPopupWindowForWaiting.dismiss();
            }
            if(null != myPopupWindowForECUList){
                myPopupWindowForECUList.dismiss();
            }

            getFragmentManager().beginTransaction().show(this).commit();
            if (null == getView()) {
                return;
            }
            seatTableView.cancel();
            currentECUId = perference.getString("defultECU",null);
            changeNowModuleView();
            changgeModule();
        } else {
            // When the page is no longer visible, the fragment is hidden through a transaction.
            getFragmentManager().beginTransaction().hide(this).commit();
        }
    }

    //位置信息handler
    public static class ModuleFragmentHandler extends Handler {
        WeakReference<ModuleFragment> mActivityReference;
        public ModuleFragmentHandler(ModuleFragment activity) {
            mActivityReference = new WeakReference<ModuleFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ModuleFragment activity = mActivityReference.get();
            if (activity != null) {
                Bundle bundle = msg.getData();
                switch (msg.what) {
                    case -2: //静默状态
                        if(null != myDatepicker){
                            myDatepicker.dismiss();
                        }
                        break;
                    case -1: //加载失败、或者图片加载失败
                        Toast.makeText(context, context.getResources().getString(R.string.module_nopostion), Toast.LENGTH_SHORT).show();
                        break;
                    // Gives every position uid a power of {"0"}, so the layout is drawn with zero
                    // values when no readings are returned.
                    case 0: //读取undifine 的展示的时候
                        List<ECU_UID_Position_Entity> positions = EMAServer.positionEntityList;
                        if(null != positions){
                            HashMap<String, String[]> uidpowermap = new HashMap<>();
                            ECU_UID_Power_Entity newPowerEntity = new ECU_UID_Power_Entity();
                            if (positions.size() > 0) {
                                for (int t = 0; t < positions.size(); t++) {
                                    ECU_UID_Position_Entity position = positions.get(t);
                                    String uid = position.getUid();
                                    String[] powerZero = {"0"};
                                    uidpowermap.put(uid, powerZero);
                                }
                            }
                            newPowerEntity.setUidpower(uidpowermap);
                            EMAServer.uidPowerEntity = newPowerEntity;
                            currentStyle = EMAServer.currentStyle;
                            initData();
                        }

                        initSeekBar();
                        break;
                    // Positions are drawn first. The power request that follows leads to message
                    // 2.
                    case 1: //位置信息读取完毕，初始化位置并获取能耗
                        initPostion();
                        changgeModuleAndgetEnergy();
                        break;
                    case 2: //加载电量数据
                        currentStyle = EMAServer.currentStyle;
                        initSeekBar();
                        // initSeekBar runs before initData because initData reads dateLine.
                        initData();
                        break;
                    case 3: //加载电量数据
                        // A new day was picked, so the local date is synced before power is
                        // requested again for it.
                        date =  EMAServer.nowDate;
                        changgeModuleAndgetEnergy();

                        if(null != myDatepicker){
                            myDatepicker.dismiss();
                        }

                        if(null != selectDatepicker){
                            selectDatepicker.dismiss();
                        }

                        break;
                    case 4: //动态显示位置信息和能耗，播放定时器线程修改
                        int nowProg = bundle.getInt("nowProgress");
                        // With 24 stamps (indexes 0 to 23), frame 24 only stops playback. Frame 23
                        // stops it but is still drawn.
                        if(nowProg > dateLine.length - 1){
                            stopTimer();
                        }else{
                            seekBar.setProgress(nowProg);
                            if (nowProg == dateLine.length - 1) {//如果设置当前进度为最大时，停止动画
                                stopTimer();
                            }
                            setDateTimeText(date.toString(), dateLine[nowProg]);
                            seatTableView.StartDrawingEnergy(true, nowProg);
                        }
                        break;
                    case 5: //结束加载样式框
                        // The waiting popup is dismissed whatever the flag value.
                        int flag = bundle.getInt("flag");
                        if(flag == 1){
                            myPopupWindowForWaiting.dismiss();
                        }else{
                            myPopupWindowForWaiting.dismiss();
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        //初始化SeekBar
        private static void initSeekBar() {
            ECU_UID_Power_Entity entity = EMAServer.uidPowerEntity;
            if(null != entity && null != entity.getTime()){
                int timeCount = entity.getTimeCount();
                dateLine = entity.getTime().split(",");
                seekBar.setMax(timeCount - 1);
                seekBar.setProgress(timeCount);
                nowProgress = timeCount;
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // A drag by the user stops running playback so the timer does not fight
                        // the thumb.
                        if (!isplayFlag) {
                            stopTimer();
                        }
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        seatTableView.StartDrawingEnergy(true, progress);
                        if (progress >= dateLine.length - 1) {
                            progress = dateLine.length - 1;
                        } else if (progress < 0) {
                            progress = 0;
                        }
                        setDateTimeText(date.toString(), dateLine[progress]);
                        nowProgress = progress;
                    }
                });

            }else{
                // No time stamps: the bar collapses to 0, dateLine is cleared so the play button
                // does nothing, and the label shows the date with a no-data note.
                seekBar.setMax(0);
                seekBar.setProgress(0);
                nowProgress = 0;
                dateLine = null;
                DateInfo.setText("ECU:"+ BaseUtilClass.changeSharedECU (currentECUId)+" "
                        + date.substring(0,4) + "-" + date.substring(4,6) + "-" + date.substring(6) + " "
                        + context.getResources().getString(R.string.module_nodata));
            }
        }
    }


    //选择框handler
    public class SelectHandler extends Handler {
        WeakReference<ModuleFragment> mActivityReference;
        public SelectHandler(ModuleFragment activity) {
            mActivityReference = new WeakReference<ModuleFragment>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            final ModuleFragment activity = mActivityReference.get();
            if (activity != null) {
                if(null != myPopupWindowForECUList){
                    myPopupWindowForECUList.dismiss();
                }
                myPopupWindowForECUList = null;
                Bundle bundle = msg.getData();
                final String nowChangeSelected =  bundle.getString("ecuId");

                List<Module_View_Entity> originalData = EMAServer.moduleviewentityList;
                switch (msg.what) {
                    // The ECU changes even when no module view matches, and nowmoduleView then
                    // keeps its earlier value. changeNowModuleView clears it in that case instead.
                    case 1: //切换ECU
                        currentECUId = nowChangeSelected;
                        if (originalData != null && originalData.size() != 0) {
                            for (int i = 0; i < originalData.size(); i++) {
                                Module_View_Entity tempEntity = originalData.get(i);
                                if(nowChangeSelected.equals(tempEntity.getEcu_id())){
                                    EMAServer.nowmoduleView = tempEntity;
                                    break;
                                }
                            }
                        }
                        break;
                    case 2://模块列表 view切换
                        // Matches by group view name, and the first match wins.
                        for (int i = 0; i < originalData.size(); i++) {
                            Module_View_Entity tempEntity = originalData.get(i);
                            if(nowChangeSelected.equals(tempEntity.getGroup_view_name())){
                                EMAServer.nowmoduleView = tempEntity;
                                break;
                            }
                        }
                        break;
                    case 3://显示方式切换
                        String[] styleLabels = EMAServer.styleLabels;
                        int styleIndex = 0;
                        // The selected style's index becomes currentStyle as a string. With no
                        // match it falls back to "0", and with duplicates the last match wins.
                        for (int i = 0; i < styleLabels.length; i++) {
                            if(nowChangeSelected.equals(styleLabels[i])){
                                styleIndex = i;
                            }
                        }
                        EMAServer.currentStyle = styleIndex + "";
                        break;
                    default:
                        break;
                }
                // Runs for every message, including unknown kinds, so any pick reloads the layout
                // with the current style.
                refresh(true);
            }
        }
    }

}

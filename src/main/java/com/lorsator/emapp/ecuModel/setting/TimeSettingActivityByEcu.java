/*
 * Displays the ECU's date, time and timezone, and lets the user write new values to it. Each ECU
 * call runs on a new worker thread through EcuApi, and the thread reports back by sending
 * resultHandler a Message whose what code picks the next step. On start the timezone picker data
 * is built in the background (code 4), then the ECU time is read (code 0), then the ECU timezone
 * is read (code 5). Saving a timezone that the ECU accepts leads on to writing the phone's current
 * time. Worker threads write the fields dateValue, timeValue, pendingEcuTime and ECUresponse, and
 * the handler reads them after the matching message arrives.
 */
package com.lorsator.emapp.ecuModel.setting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.meltato.R;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;
import com.lorsator.emapp.ecuModel.myView.ClickInSettingUnitViewByEcu;
import com.lorsator.emapp.ecuModel.setting.idManagement.IdManagementActivityByEcu;

import app.util.ApiUrls;

import app.util2.ActivityStack;
import app.util2.CommUtils;
import app.util2.DateUtils;
import app.util2.DialogBuilder;
import app.util2.EcuApi;
import app.util2.ParseUtils;
import app.util2.RegionDataLoader;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import skin.support.content.res.SkinCompatResources;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

// 時間設置頁面類
public class TimeSettingActivityByEcu extends BaseActivityByEcu {
    // 日期、時間、同步時間、同步時區按鈕
    private ClickInSettingUnitViewByEcu setDateView, setTimeView,syncTimeView,syncTimezoneView;
    // 選中的時區
    private String selectedTimezone = "";

    /**
     * Every timezone entry from RegionDataLoader; the code reads each entry's "area" and
     * "timezone" keys.
     */
    private List<Map<String, String>> timezoneList = new ArrayList<>();
/**
 * Result of ParseUtils.distinctByKey on "area"; each entry supplies one group of the picker.
 */
private List<Map<String, String>> timezoneListK = new ArrayList<>();
    /**
     * Area names for the picker's first column, index-aligned with childList.
     */
    private List<String> groupList = new ArrayList<>();
    /**
     * childList.get(i) holds the sorted timezone names under groupList.get(i).
     */
    private List<List<String>> childList = new ArrayList<>();
    // ECU時間
    String rawEcuTime,dateValue;
    String timeValue;
    // 待寫入到ECU中的時間
    String pendingEcuTime;
    /**
     * The phone's current time as yyyyMMddHHmmss, sent by syncTimeToEcu.
     */
    private String RequestTimestamp;
    // 下拉刷新上拉加载控制組件
    private RefreshLayout refreshLayout;
    /**
     * Rows returned by requestTimezone; case 5 reads "result", "command" and "timezone" from the
     * first row only.
     */
    private List<Map<String, String>> ECUresponse = new ArrayList<>();
    private ActionBarByEcu actionBar;


    // 建立按地區分組的時區列表
    private void buildTimezoneLists()
    {
        // The two clear() calls empty the old lists, and the lines after them replace the
        // references. groupList and childList are only appended to, and the only caller is the
        // start-up thread in initViews.
        timezoneList.clear();
        timezoneListK.clear();
        timezoneList = RegionDataLoader.getTimezones();
        timezoneListK = ParseUtils.distinctByKey(timezoneList, "area");
        for (Map<String, String> group : timezoneListK) {
            List<String> sonList = new ArrayList<>();
            for (Map<String, String> i : timezoneList) {
                // Match areas without regard to case, so every timezone is filed under its group
                // entry.
                if(i.get("area").equalsIgnoreCase(group.get("area")))
                {
                    sonList.add(i.get("timezone"));
                }
            }
            // Each group's children are sorted before being stored, so the picker's second column
            // is ordered.
            ParseUtils.sortStrings(sonList);
            groupList.add(group.get("area"));
            childList.add(sonList);
        }
    }

    // 顯示時區選擇器
    private void showTimezonePicker() {
        OptionsPickerView pvOptions = new OptionsPickerBuilder(TimeSettingActivityByEcu.this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                // options1 indexes groupList, and options2 indexes the child list of that same
                // group.
                String group = groupList.get(options1);
                String items = childList.get(options1).get(options2);
                // A child whose name equals its group is stored as the bare name; otherwise the
                // value is joined with a slash, so group "Area" with child "City" gives
                // "Area/City".
                if (group.equals(items)) {
                    selectedTimezone = group;
                } else {
                    selectedTimezone = group + "/" + items;
                }
                syncTimezoneView.setUnitValue(selectedTimezone);
                saveTimezone();
            }
        })
                .setSubmitText(CommUtils.getResStringOrDefault(R.string.ok, "")).setCancelText(CommUtils.getResStringOrDefault(R.string.cancel, ""))
                .setCancelColor(SkinCompatResources.getColor(TimeSettingActivityByEcu.this, R.color.dataTag))
                .setBgColor(SkinCompatResources.getColor(TimeSettingActivityByEcu.this, R.color.card_bg))
                .setTitleBgColor(SkinCompatResources.getColor(TimeSettingActivityByEcu.this, R.color.card_bg))
                .setTextColorCenter(SkinCompatResources.getColor(TimeSettingActivityByEcu.this, R.color.dataText_ecu))
                .setTextColorOut(SkinCompatResources.getColor(TimeSettingActivityByEcu.this, R.color.dataTag))
                .build();

        // Two linked columns: the second column shows childList.get(options1) for whichever group
        // is selected.
        pvOptions.setPicker(groupList, childList);
        pvOptions.show();
    }



    /**
     * Writes selectedTimezone with command "02" and shows a progress dialog. The reply arrives as
     * code 5, where a "0" result goes on to sync the phone time.
     */
    private void saveTimezone() {
        showDialog(TimeSettingActivityByEcu.this);
        new Thread(new Runnable() {
            // Each call builds a new Runnable, so each worker sends its own fresh Message.
            Message msg = new Message();

            @Override
            public void run() {
                EcuApi EA = new EcuApi();
                ECUresponse = EA.requestTimezone("02",selectedTimezone);
                msg.what = 5;
                resultHandler.sendMessage(msg);
            }
        }).start();


    }

    // 讀取ECU中的時區
    private void fetchTimezone() {
        // Reads the timezone with command "01". No dialog is shown here, because this runs from
        // case 0, and the dialog already opened by initViews or by saveTimezone is dismissed in
        // case 5.
        new Thread(new Runnable() {
            Message msg = new Message();

            @Override
            public void run() {
                EcuApi EA = new EcuApi();
                ECUresponse = EA.requestTimezone("01","");
                msg.what = 5;
                resultHandler.sendMessage(msg);
            }
        }).start();
    }



    /**
     * Created as a field during construction, so the callback runs on the thread that built the
     * activity, and views can be touched here.
     */
    private Handler resultHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {

                // Reply to readEcuTime. When both values were parsed they are shown, and the chain
                // goes on to fetchTimezone, leaving the dialog and refresh running until case 5
                // closes them.
                case 0:
                    if (timeValue != null && dateValue != null)
                    {
                        setDateView.setUnitValue(dateValue);
                        setTimeView.setUnitValue(timeValue);
                        fetchTimezone();
                    }
                    else
                    {
                        if(refreshLayout.isRefreshing()) refreshLayout.finishRefresh();
                        dismissDialog();
                        showToastSafe(CommUtils.getResStringOrDefault(R.string.ecu_no_data, ""));
                    }

                    break;

                // setTime returned 1. After a 300 ms pause the time is read back, so the views
                // show what the ECU now holds.
                case 1:
                    dismissDialog();
                    showToastSafe(CommUtils.getResStringOrDefault(R.string.setting_success, ""));
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Restores the interrupt flag that catching InterruptedException cleared.
                        Thread.currentThread().interrupt();
                    }
                    readEcuTime();
                    break;
                case 2:
                    dismissDialog();
                    showToastSafe(getResources().getString(R.string.setting_fail));
                    break;

                // Sent when getTime returns null or setTime returns 2.
                case 3:
                    if(refreshLayout.isRefreshing()) refreshLayout.finishRefresh();
                    dismissDialog();
                    showToastSafe(getResources().getString(R.string.ecunotcomparedetail));
                    break;
                // The timezone lists are ready, so the first ECU read starts; the picker data
                // exists before the user can reach the timezone button.
                case 4:
                    readEcuTime();
                    break;

                case 5:
                    if(refreshLayout.isRefreshing()) refreshLayout.finishRefresh();
                    dismissDialog();

                    // An empty or null response only stops the dialog and refresh, with no toast.
                    if (ECUresponse == null || ECUresponse.isEmpty()) break;

                    // Order matters. "-1" is checked first. The "01" read reply is checked before
                    // the "0" result, so a successful read only updates the view and does not
                    // start a time sync.
                    if ("-1".equals(ECUresponse.get(0).get("result")))
                    {
                        showToastSafe(getResources().getString(R.string.ecunotcomparedetail));
                        break;
                    }
                    else if ("01".equals(ECUresponse.get(0).get("command")))
                    {
                        syncTimezoneView.setUnitValue(ECUresponse.get(0).get("timezone"));
                        break;
                    }
                    else if ("0".equals(ECUresponse.get(0).get("result")))
                    {
                        // A timezone write succeeded (command not "01", result "0"). After 200 ms
                        // the phone's current time is written, which ends in case 1, 2 or 3.
                        sleepMillis(200);    //延時200ms
                        syncTimeToEcu();
                    }
                    else {
                        showToastSafe(getResources().getString(R.string.setting_fail));
                        break;
                    }
            }
            // Returning false lets Handler also run its own handleMessage after this callback.
            return false;
        }
    });

    // 活动创建时的操作
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 設置頁面全屏顯示
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // 软键盘弹出时平移页面
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // 頁面佈局
        setContentView(R.layout.activity_time_setting_by_ecu);
        // 初始化組件
        initViews();
    }


    // 初始化下拉刷新上拉加载控制組件
    private void initRefreshLayout() {
        // Load-more is disabled, so only a pull-down refresh, which re-reads the ECU time, is
        // active. Cases 0 (no data), 3 and 5 end the refresh.
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                    readEcuTime();
            }
        });
    }

    // 初始化頁面組件
    private void initViews() {
        setDateView = findViewById(R.id.btn_set_date);
        setTimeView = findViewById(R.id.btn_set_time);
        syncTimeView = findViewById(R.id.btn_sync_time);
        syncTimezoneView = findViewById(R.id.btn_sync_timezone);
        refreshLayout = (RefreshLayout) findView(R.id.smart_refresh_layout);
        actionBar = (ActionBarByEcu) findView(R.id.action_bar);

        // Without extras, setNextNeed is never called and the action bar keeps its default state.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && !bundle.isEmpty()) {
            // 检查是否来自SetupGuideActivity
            if ("setupGuide".equals(bundle.getString("From"))) {
                actionBar.setNextNeed(true);
                actionBar.setNextName(R.string.ecu_guide_next);
                // The activity is registered on ActivityStack only when it is opened from the
                // setup guide.
                ActivityStack.getInstance().addActivity(this);

                actionBar.setNextOnClickListener(new ActionBarByEcu.OnNextClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle nextBundle = new Bundle();
                        nextBundle.putString("From", "setupGuide");
                        // The "From" flag is passed on, so the next page also runs in guide mode.
                        openActivityClearTopWithBundle(IdManagementActivityByEcu.class, nextBundle);
                    }
                });
            } else {
                actionBar.setNextNeed(false);
            }
        }
        // 調用初始化下來刷新上拉加載控制
        initRefreshLayout();

        // This dialog stays open through the chain of codes 4, 0 and 5, until case 5 or a failure
        // case dismisses it.
        showDialog(TimeSettingActivityByEcu.this);
        new Thread(new Runnable() {
            Message msg = new Message();

            @Override
            public void run() {
                // Builds the lists off the main thread, then posts code 4 to start reading the
                // ECU.
                buildTimezoneLists();
                msg.what = 4;
                resultHandler.sendMessage(msg);
            }
        }).start();

        // 為"日期"按鈕設置點擊監聽器
        setDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 顯示日期選擇器
                showDatePicker();
            }
        });

        // 為"時間"按鈕設置點擊監聽器
        setTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 顯示時間選擇器
                showTimePicker();
            }
        });
        // 为"同步到ECU"按钮设置点击监听器
        syncTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After confirmation, syncTimeToEcu sends the phone's current clock, not the
                // values shown in the date and time views.
                new DialogBuilder(TimeSettingActivityByEcu.this)
                        .setMessage(R.string.sync_time_hint)
                        .setMessageColor(R.color.dataText_ecu, false)
                        .setCancelable(false)
                        .setNegativeButton(CommUtils.getResStringOrDefault(R.string.cancel,""), null)
                        .setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok,""), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                syncTimeToEcu();
                            }
                        })
                        .build().show();
            }
        });

        // 为"选择时区"按钮设置点击监听器
        syncTimezoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 顯示時區選擇器
                showTimezonePicker();
            }
        });
    }

    // 顯示日期選擇器
    public void showDatePicker() {
        // 初始化、最小、最大時間
        Calendar initialDate = Calendar.getInstance();
        // Calendar.set(year, month, day) leaves the current time of day in these bounds.
        Calendar minDate = Calendar.getInstance();
        minDate.set(1970, Calendar.JANUARY, 1);
        Calendar maxDate = Calendar.getInstance();
        maxDate.set(2099, Calendar.JANUARY, 1);

        // 創建日期選擇器
        new TimePickerBuilder(TimeSettingActivityByEcu.this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                setDateView.setUnitValue(DateUtils.formatDate(date,"yyyy/MM/dd"));
                // Only the date is chosen, so the date digits are followed by six 9s to make 14
                // characters, which are written at once.
                pendingEcuTime = DateUtils.formatDate(date, "yyyyMMdd")+"999999";
                writeEcuTime(pendingEcuTime);
            }
        })
                .setRangDate(minDate,maxDate) // 起始終止年月日設定
                .setType(new boolean[]{true, true, true, false, false, false})// 只顯示年月日
                .setDate(initialDate) // 初始選中日期
                .setSubmitText(CommUtils.getResStringOrDefault(R.string.ok, ""))
                .setCancelText(CommUtils.getResStringOrDefault(R.string.cancel, ""))
                .setCancelColor(SkinCompatResources.getColor(TimeSettingActivityByEcu.this, R.color.dataTag))
                .setBgColor(SkinCompatResources.getColor(TimeSettingActivityByEcu.this, R.color.card_bg))
                .setTitleBgColor(SkinCompatResources.getColor(TimeSettingActivityByEcu.this, R.color.card_bg))
                .setTextColorCenter(SkinCompatResources.getColor(TimeSettingActivityByEcu.this, R.color.dataText_ecu))
                .setTextColorOut(SkinCompatResources.getColor(TimeSettingActivityByEcu.this, R.color.dataTag))
                .setLabel("", "", "", "", "", "")// 年月日时分秒的"分隔字符串"
                .build()
                .show();
    }

    // 顯示時間選擇器
    public void showTimePicker() {
        // 初始化、最小、最大時間
        Calendar initialDate = Calendar.getInstance();
        Calendar minDate = Calendar.getInstance();
        minDate.set(1970, Calendar.JANUARY, 1);
        Calendar maxDate = Calendar.getInstance();
        maxDate.set(2099, Calendar.JANUARY, 1);

        // 創建時間選擇器
        new TimePickerBuilder(TimeSettingActivityByEcu.this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                setTimeView.setUnitValue(DateUtils.formatDate(date,"HH:mm"));
                // Only hour and minute are chosen: eight 9s, then HHmm, then seconds fixed at
                // "30". Picking 08:05 gives "99999999080530".
                pendingEcuTime = "99999999"+DateUtils.formatDate(date, "HHmm")+"30";
                writeEcuTime(pendingEcuTime);
            }
        })
                .setRangDate(minDate, maxDate)
                .setType(new boolean[]{false, false, false, true, true, false})// 只顯示時分
                .setDate(initialDate) // 初始選中時間
                .setSubmitText(CommUtils.getResStringOrDefault(R.string.ok, ""))
                .setCancelText(CommUtils.getResStringOrDefault(R.string.cancel, ""))
                .setCancelColor(SkinCompatResources.getColor(TimeSettingActivityByEcu.this, R.color.dataTag))
                .setBgColor(SkinCompatResources.getColor(TimeSettingActivityByEcu.this, R.color.card_bg))
                .setTitleBgColor(SkinCompatResources.getColor(TimeSettingActivityByEcu.this, R.color.card_bg))
                .setTextColorCenter(SkinCompatResources.getColor(TimeSettingActivityByEcu.this, R.color.dataText_ecu))
                .setTextColorOut(SkinCompatResources.getColor(TimeSettingActivityByEcu.this, R.color.dataTag))
                .setLabel("", "", "", "", "", "")// 年月日时分秒的"分隔字符串"
                .build()
                .show();
    }

    // 同步到ECU
    public void syncTimeToEcu() {
        // The formatting locale depends on ApiUrls.useSystemLocale; otherwise Locale.US is used.
        RequestTimestamp = new SimpleDateFormat("yyyyMMddHHmmss", ApiUrls.useSystemLocale ? Locale.getDefault() : Locale.US).format(new Date(System.currentTimeMillis()));
        showDialog(TimeSettingActivityByEcu.this);
        new Thread(new Runnable() {
            Message msg = new Message();
            @Override
            public void run() {
                EcuApi EA = new EcuApi();
                int now = EA.setTime(RequestTimestamp);
                // setTime code 1 becomes message 1 (success), 2 becomes message 3, and any other
                // value becomes message 2 (failure).
                switch (now) {
                    case 1:msg.what = 1;break;
                    case 2:msg.what = 3;break;
                    default:msg.what = 2;break;
                }
                resultHandler.sendMessage(msg);
            }
        }).start();
    }

    // 读取ECU时间
    public void readEcuTime() {
        new Thread(new Runnable() {
            Message msg = new Message();
            @Override
            public void run() {
                EcuApi EA = new EcuApi();
                rawEcuTime = EA.getTime();
                // A null reply goes to case 3, and "fail" clears both values so case 0 takes its
                // no-data branch.
                if (rawEcuTime == null) msg.what = 3;
                else {
                    if (rawEcuTime.equals("fail")) {
                        msg.what = 0;
                        dateValue = null;
                        timeValue = null;
                    } else {
                        // Assumes at least 12 characters, laid out as described at rawEcuTime.
                        dateValue = rawEcuTime.substring(0, 4) + "/" + rawEcuTime.substring(4, 6) + "/" + rawEcuTime.substring(6, 8);
                        timeValue = rawEcuTime.substring(8, 10) + ":" + rawEcuTime.substring(10, 12);
                        msg.what = 0;
                    }
                }
                resultHandler.sendMessage(msg);
            }
        }).start();
    }

    // 寫入ECU時間
    public void writeEcuTime(String rawString) {
        // The worker reads the field rather than the parameter, so it sends whatever
        // pendingEcuTime holds when run() executes.
        pendingEcuTime = rawString;
        new Thread(new Runnable() {
            Message msg = new Message();
            @Override
            public void run() {
                EcuApi EA = new EcuApi();
                int now = EA.setTime(pendingEcuTime);
                // Uses the same code mapping as syncTimeToEcu, so a date or time write also ends
                // in case 1, 2 or 3.
                switch (now) {
                    case 1:
                        msg.what = 1;
                        break;
                    case 2:
                        msg.what = 3;
                        break;
                    default:
                        msg.what = 2;
                        break;
                }
                resultHandler.sendMessage(msg);
            }
        }).start();
    }
}

/*
 * Shows and edits a storage device's wake-up settings: an on/off status, a daily period held as 12
 * digits (start HHmmss then end HHmmss) and a wake interval in seconds. Startup shows defaults and
 * sends a "get" request on a worker thread. The worker passes its result to the main-thread
 * handler, which applies the reply or, for MQTT, leaves it to the broadcast receiver. The
 * setParams map is both the screen's model and the body of every "set" request, and edits from the
 * switch, the picker and the period screen land in it. Save checks the interval against the
 * period, sends "set", and on success reloads from the device.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.WakeUp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.annotation.NonNull;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationResolve;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ClickInSettingUnitViewByEcu;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import api.DeviceRequestParams;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import app.observer.Observer2;
import skin.support.content.res.SkinCompatResources;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import app.util2.CommUtils;
import app.util2.DateUtils;
import app.util2.ParseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;

/**
 * Relies on the inherited showDialog, postTimeout, cancelTimeout and dismissDialog helpers and
 * overrides onTimeout.
 */
public class WakeUpTimingActivityByStorage extends BaseActivityByEcu {

    /**
     * Each request gets a fresh random UUID with its dashes removed (32 characters), stored under
     * "messageid" in its request map.
     */
    private String getMessageId = "";
    private String setMessageId = "";

    /**
     * Emptied and rebuilt on every load, and also handed to CommUtils.handleReply with each
     * broadcast.
     */
    private Map<String, Object> getParams = new HashMap<>();
    /**
     * Never cleared: it keeps awakenStatus, pvTime and pvTimeInterval (interval seconds as a
     * string), plus the header fields merged in by every save.
     */
    private Map<String, Object> setParams = new HashMap<>();

    /**
     * Maps each interval label to seconds, for example "2 " plus the hour text to 7200; it uses
     * the same label strings as intervalList.
     */
    private Map<String, Integer> intervalMap = new HashMap<>();
    /**
     * Ordered labels for the picker, because the HashMap keeps no order.
     */
    private List<String> intervalList = new ArrayList<>();
    /**
     * Only the picker changes this, so it can differ from the interval loaded from the device.
     */
    private int selectedIntervalIndex = 0;

    private Button btnSave;
    private Switch switchWakeUp;
    private SmartRefreshLayout mRefreshLayout;
    private LinearLayout linearLayoutWakeUpTime;
    private ClickInSettingUnitViewByEcu cvWakeUpPeriod;
    private ClickInSettingUnitViewByEcu cvWakeUpInterval;

    /**
     * Both are assigned on worker threads and read in the handler after their message arrives.
     */
    private StorageCommunicationResolve getResolve;
    private StorageCommunicationResolve setResolve;

    private WakeUpMessageReceiver wakeUpMessageReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wake_up_timing_by_storage);
        // Order matters: views must exist before listeners attach, and refresh runs last so the
        // defaults show before the device reply.
        init();
    }

    private void init() {
        findView();
        setParams();
        setListener();
        refresh();
    }

    private void findView() {
        linearLayoutWakeUpTime = (LinearLayout) findView(R.id.linearlayout_wake_up_time);
        mRefreshLayout = (SmartRefreshLayout) findView(R.id.smart_refresh_layout);
        switchWakeUp = (Switch) findView(R.id.wake_up_switch);
        cvWakeUpPeriod = (ClickInSettingUnitViewByEcu) findView(R.id.cv_wake_up_period);
        cvWakeUpInterval = (ClickInSettingUnitViewByEcu) findView(R.id.cv_wake_up_interval);
        btnSave = (Button) findView(R.id.btn_save);
    }

    /**
     * Fills the two interval tables and leaves the setParams map untouched; if a unit string
     * resource is missing, "M" or "H" is used in both tables alike.
     */
    private void setParams() {
        intervalMap.clear();
        intervalMap.put("20 " + CommUtils.getResStringOrDefault(R.string.ess_minute, "M"), 1200);
        intervalMap.put("30 " + CommUtils.getResStringOrDefault(R.string.ess_minute, "M"), 1800);
        intervalMap.put("40 " + CommUtils.getResStringOrDefault(R.string.ess_minute, "M"), 2400);
        intervalMap.put("50 " + CommUtils.getResStringOrDefault(R.string.ess_minute, "M"), 3000);
        intervalMap.put("1 " + CommUtils.getResStringOrDefault(R.string.ess_hour, "H"), 3600);
        intervalMap.put("2 " + CommUtils.getResStringOrDefault(R.string.ess_hour, "H"), 7200);
        intervalMap.put("3 " + CommUtils.getResStringOrDefault(R.string.ess_hour, "H"), 10800);
        intervalMap.put("4 " + CommUtils.getResStringOrDefault(R.string.ess_hour, "H"), 14400);
        intervalMap.put("5 " + CommUtils.getResStringOrDefault(R.string.ess_hour, "H"), 18000);
        intervalMap.put("6 " + CommUtils.getResStringOrDefault(R.string.ess_hour, "H"), 21600);
        intervalList.clear();
        intervalList.add("20 " + CommUtils.getResStringOrDefault(R.string.ess_minute, "M"));
        intervalList.add("30 " + CommUtils.getResStringOrDefault(R.string.ess_minute, "M"));
        intervalList.add("40 " + CommUtils.getResStringOrDefault(R.string.ess_minute, "M"));
        intervalList.add("50 " + CommUtils.getResStringOrDefault(R.string.ess_minute, "M"));
        intervalList.add("1 " + CommUtils.getResStringOrDefault(R.string.ess_hour, "H"));
        intervalList.add("2 " + CommUtils.getResStringOrDefault(R.string.ess_hour, "H"));
        intervalList.add("3 " + CommUtils.getResStringOrDefault(R.string.ess_hour, "H"));
        intervalList.add("4 " + CommUtils.getResStringOrDefault(R.string.ess_hour, "H"));
        intervalList.add("5 " + CommUtils.getResStringOrDefault(R.string.ess_hour, "H"));
        intervalList.add("6 " + CommUtils.getResStringOrDefault(R.string.ess_hour, "H"));
    }

    private void setListener() {
        initRefresh();
        // Save checks run in order: interval at least 20 minutes, start differs from end, period
        // at least 20 minutes, and interval no longer than the period.
        btnSave.setOnClickListener(v -> {
            String defaultInterval20Mins = CommUtils.getResStringOrDefault(R.string.ess_at_last_intervals, "") + " 20 " + CommUtils.getResStringOrDefault(R.string.ess_minute, "");
            String pvTimeInterval20minute = String.valueOf(setParams.get("pvTimeInterval"));
            // Substrings assume pvTime is 12 characters long, which refresh, refreshUi and
            // onActivityResult enforce.
            String pvPart1OfTime = String.valueOf(setParams.get("pvTime")).substring(0, 6);
            String pvPart2OfTime = String.valueOf(setParams.get("pvTime")).substring(6, 12);
            // 1200 seconds is the 20-minute minimum of the picker list.
            if (pvTimeInterval20minute.isEmpty() || Double.parseDouble(pvTimeInterval20minute) < 1200) {
                showMessage(WakeUpTimingActivityByStorage.this, defaultInterval20Mins);
            } else if(pvPart1OfTime.equalsIgnoreCase(pvPart2OfTime)){
                showAlert(WakeUpTimingActivityByStorage.this, R.string.ess_peak_valley_time_same);
            }else{
                double pvTimeIntervalIntervalCond = Double.parseDouble(pvTimeInterval20minute);
                double pvTimePeriodIntervalCond;
                // Start and end are compared as HHmmss numbers, so a later start means the period
                // crosses midnight.
                if(Double.parseDouble(pvPart1OfTime)<Double.parseDouble(pvPart2OfTime)) {
                    // Same-day span from hours and minutes, ignoring seconds: 070000 to 170000
                    // gives 61200 - 25200 = 36000 seconds.
                    pvTimePeriodIntervalCond = (Double.parseDouble(pvPart2OfTime.substring(0, 2)) * 3600 + Double.parseDouble(pvPart2OfTime.substring(2, 4)) * 60) - (Double.parseDouble(pvPart1OfTime.substring(0, 2)) * 3600 + Double.parseDouble(pvPart1OfTime.substring(2, 4)) * 60);
                }else{
                    // Overnight span is a day minus the backward gap: 220000 to 060000 gives 86400
                    // - (79200 - 21600) = 28800 seconds.
                    pvTimePeriodIntervalCond =24*3600-((Double.parseDouble(pvPart1OfTime.substring(0, 2)) * 3600 + Double.parseDouble(pvPart1OfTime.substring(2, 4)) * 60) - (Double.parseDouble(pvPart2OfTime.substring(0, 2)) * 3600 + Double.parseDouble(pvPart2OfTime.substring(2, 4)) * 60));
                }
                if (pvTimePeriodIntervalCond < 1200) {
                    showMessage(WakeUpTimingActivityByStorage.this, defaultInterval20Mins);
                } else if (pvTimeIntervalIntervalCond > pvTimePeriodIntervalCond) {
                    showAlert(WakeUpTimingActivityByStorage.this, R.string.ess_time_period_interval_not_match);
                } else {
                    saveAwaken();
                }
            }
        });

        switchWakeUp.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!buttonView.isPressed()) return; // 来自代码的“勾选状态”变化，直接忽略
            if (isChecked) {
                showAwakenPanel(true);
                // "0" means enabled, as refreshUi reads it; turning on only stages the value until
                // Save, while turning off sends "1" at once.
                setParams.put("awakenStatus", "0");
            } else {
                showAwakenPanel(false);
                setParams.put("awakenStatus", "1");
                saveAwaken();
            }
        });

        cvWakeUpPeriod.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putString("pvTime", String.valueOf(setParams.get("pvTime")));
            // Request code 1002 is the one onActivityResult accepts.
            openActivityForResult(WakeUpPeriodActivityByStorage.class, bundle, 1002);
        });

        cvWakeUpInterval.setOnClickListener(view -> showIntervalPicker());
    }

    /**
     * Puts in the same defaults that refreshUi falls back to (off, 3600 seconds, 07:00 to 17:00),
     * then loads with the dialog shown.
     */
    private void refresh() {
        switchWakeUp.setChecked(false);
        cvWakeUpInterval.setUnitValue("1" + CommUtils.getResStringOrDefault(R.string.ess_hour, "H"));
        cvWakeUpPeriod.setUnitValue("07:00~17:00");
        setParams.put("pvTimeInterval", "3600");
        setParams.put("pvTime", "070000170000");
        loadAwaken(true);
    }

    private void loadAwaken(boolean isShowLoadingDialog) {
        if (isShowLoadingDialog) {
            showDialog(this);
        }
        getParams.clear();
        // The timeout is armed only when the online flag equals "online" ignoring case; loads pass
        // 10000 and saves 6000.
        if ("online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag())) {
            postTimeout(10000);
        }
        getMessageId = String.valueOf(UUID.randomUUID()).replace("-", "");
        getParams.putAll(DeviceRequestParams.buildRequestHeader());
        getParams.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        // The send time is formatted as yyyyMMddHHmmss.
        getParams.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
        getParams.put("messageid", getMessageId);
        getParams.put("messagetype", "get");
        getParams.put("datatype", "awaken");
        getParams.put("identifier", "getAwaken");
        // The request runs off the UI thread. handler was created on the main thread, so its
        // result is handled there with what = 0.
        new Thread(new Runnable() {
            // The message is obtained from handler, so it is delivered to the main thread.
            Message message = handler.obtainMessage();

            @Override
            public void run() {
                StorageCommunication storageCommunication = new StorageCommunication();
                // The blocking call runs here, off the UI thread.
                getResolve = storageCommunication.getAwaken(getParams);
                message.what = 0;
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Pull-to-refresh reloads without the dialog, and load-more is turned off.
     */
    private void initRefresh() {
        mRefreshLayout.setRefreshHeader(new ClassicsHeader(this));
        mRefreshLayout.setEnableLoadMore(false);
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                loadAwaken(false);
            }
        });
    }

    @Override
    public void onTimeout() {
        // Serves as the common finish step: it stops the pull spinner and dismisses the dialog,
        // and is called after replies and failures too.
        if (mRefreshLayout.isRefreshing()) {
            mRefreshLayout.finishRefresh();
        }
        dismissDialog();
    }

    private void saveAwaken() {
        showDialog(this);
        if ("online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag())) {
            postTimeout(6000);
        }
        setMessageId = String.valueOf(UUID.randomUUID()).replace("-", "");
        // The header is merged into setParams itself, so those fields stay in it for later saves.
        setParams.putAll(DeviceRequestParams.buildRequestHeader());
        setParams.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        setParams.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
        setParams.put("messageid", setMessageId);
        setParams.put("messagetype", "set");
        setParams.put("datatype", "awaken");
        setParams.put("identifier", "setAwaken");
        Map<String, Object> deviceMap = new HashMap<>();
        deviceMap.putAll(DeviceRequestParams.buildDeviceParams());
        // setParams goes in after the device params, so its values win on any duplicate key.
        deviceMap.putAll(this.setParams);
        new Thread(new Runnable() {
            Message message = new Message();

            @Override
            public void run() {
                Bundle bundle = new Bundle();
                StorageCommunication storageCommunication = new StorageCommunication();
                setResolve = storageCommunication.setAwaken(setParams, deviceMap);
                message.what = 1;
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Turning wake-up off hides both the time settings and the save button.
     */
    private void showAwakenPanel(boolean enable) {
        linearLayoutWakeUpTime.setVisibility(enable ? View.VISIBLE : View.GONE);
        btnSave.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    private void refreshUi() {
        // A status that parses to 0 turns the switch on and anything else turns it off; setChecked
        // here is not a press, so the listener does nothing.
        if (0.0 == ParseUtils.parseDoubleSafe(String.valueOf(setParams.get("awakenStatus")))) {
            switchWakeUp.setChecked(true);
            showAwakenPanel(true);
        } else {
            switchWakeUp.setChecked(false);
            showAwakenPanel(false);
        }
        String pvTime = String.valueOf(setParams.get("pvTime"));
        double pvTimeInterval = ParseUtils.parseDoubleSafe(String.valueOf(setParams.get("pvTimeInterval")));
        // An interval under 20 minutes is replaced by one hour.
        if (pvTimeInterval < 1200) {
            pvTimeInterval = 3600;
            setParams.put("pvTimeInterval", "3600");
        }
        String pvTimeString = "07:00~17:00";//默认值
        // A missing value prints as "null" through String.valueOf; that case or a wrong length
        // stores the default and keeps the default label.
        if ("null".equalsIgnoreCase(pvTime) || pvTime.length() != 12) {
            setParams.put("pvTime", "070000170000");
        } else {
            String pvPart1OfTime = pvTime.substring(0, 6);//HHmmss
            String pvPart2OfTime = pvTime.substring(6, 12);
            // An end before the start means the period runs into the next day
            if (Double.parseDouble(pvPart1OfTime) > Double.parseDouble(pvPart2OfTime)) {
                pvTimeString = DateUtils.convertDate(pvPart1OfTime, "HHmmss", "HH:mm") + "~" + CommUtils.getResStringOrDefault(R.string.ess_time_next_day, "") + " " + DateUtils.convertDate(pvPart2OfTime, "HHmmss", "HH:mm");
            } else {
                pvTimeString = DateUtils.convertDate(pvPart1OfTime, "HHmmss", "HH:mm") + "~" + DateUtils.convertDate(pvPart2OfTime, "HHmmss", "HH:mm");
            }
        }
        for (String str : intervalMap.keySet()) {
            // A double is compared with the unboxed Integer, so a device value "7200.0" matches
            // the 7200 entry and is stored back as "7200"; with no match the label and the raw
            // value stay as they were.
            if (intervalMap.get(str) == pvTimeInterval) {
                cvWakeUpInterval.setUnitValue(str);
                setParams.put("pvTimeInterval", String.valueOf(intervalMap.get(str)));
                break;
            }
        }
        cvWakeUpPeriod.setUnitValue(pvTimeString);
    }


    /**
     * Each "mqtt_service" broadcast is passed twice to CommUtils.handleReply, once with the get
     * request map and once with the set request map.
     */
    public class WakeUpMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(@NonNull Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String message = bundle.getString("message");
            CommUtils.handleReply(getParams, message, true, WakeUpTimingActivityByStorage.this, new Observer2() {
                @Override
                public void onAdd(Object resultCode) {
                    // Cancels the pending timeout, then reuses onTimeout to close the dialog and
                    // spinner.
                    cancelTimeout();
                    onTimeout();
                }

                @Override
                public void onRemove(Object data) {
                    cancelTimeout();
                    if (data != null) {
                        // Only the first entry of the parsed list is applied.
                        List<Map<String, Object>> maps = ParseUtils.parseObjectMapList(String.valueOf(data));
                        setParams.put("awakenStatus", String.valueOf(maps.get(0).get("awakenStatus")));
                        setParams.put("pvTime", String.valueOf(maps.get(0).get("pvTime")));
                        setParams.put("pvTimeInterval", String.valueOf(maps.get(0).get("pvTimeInterval")));
                        refreshUi();
                    }
                    onTimeout();
                }

                @Override
                public void onUpdate(Object errorCode) {
                }
            });

            CommUtils.handleReply(setParams, message, true, WakeUpTimingActivityByStorage.this, new Observer2() {
                @Override
                public void onAdd(Object resultCode) {
                    // A missing or non-numeric code becomes -1, so anything but 200 counts as
                    // failure; on 200 nothing happens here.
                    if (200 != ParseUtils.toDoubleOrDefault(resultCode, -1)) {
                        cancelTimeout();
                        onTimeout();
                        showToastRes(R.string.setting_fail);
                    }
                }

                @Override
                public void onRemove(Object data) {
                    cancelTimeout();
                    showToastRes(R.string.setting_success);
                    // The save dialog stays open through this reload, which closes it when its own
                    // reply arrives.
                    loadAwaken(false);
                }

                @Override
                public void onUpdate(Object errorCode) {
                }
            });
        }
    }


    /**
     * A new picker is built on each click.
     */
    private void showIntervalPicker() {
        OptionsPickerView intervalOptions = new OptionsPickerBuilder(WakeUpTimingActivityByStorage.this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                selectedIntervalIndex = options1;
                // Finds the key equal to the chosen label ignoring case and stores its seconds:
                // index 4 is the one-hour label and stores "3600".
                for (String str : intervalMap.keySet()) {
                    if (str.equalsIgnoreCase(intervalList.get(options1))) {
                        cvWakeUpInterval.setUnitValue(intervalList.get(options1));
                        setParams.put("pvTimeInterval", String.valueOf(intervalMap.get(str)));
                        break;
                    }
                }
            }
        })
                .setSubmitText(CommUtils.getResStringOrDefault(R.string.ok, ""))//确定按钮文字
                .setCancelText(CommUtils.getResStringOrDefault(R.string.cancel, ""))//取消按钮文字
                .setCancelColor(SkinCompatResources.getColor(WakeUpTimingActivityByStorage.this, R.color.dataTag))
                .setBgColor(SkinCompatResources.getColor(WakeUpTimingActivityByStorage.this, R.color.card_bg))
                .setTitleBgColor(SkinCompatResources.getColor(WakeUpTimingActivityByStorage.this, R.color.card_bg))
                .setTextColorCenter(SkinCompatResources.getColor(WakeUpTimingActivityByStorage.this, R.color.dataText_ecu))
                .setTextColorOut(SkinCompatResources.getColor(WakeUpTimingActivityByStorage.this, R.color.dataTag_ecu))
                .build();

        // Show the interval list with the last chosen entry selected
        intervalOptions.setPicker(intervalList);
        intervalOptions.show();
        intervalOptions.setSelectOptions(selectedIntervalIndex);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1002) {
                String pvTime = data.getStringExtra("pvTime");
                // The raw value is stored first and replaced by the default if it is "null" or not
                // 12 characters long.
                setParams.put("pvTime", data.getStringExtra("pvTime"));
                String pvTimeString = "07:00~17:00";//默认值
                if ("null".equalsIgnoreCase(pvTime) || pvTime.length() != 12) {
                    setParams.put("pvTime", "070000170000");
                } else {
                    String pvPart1OfTime = pvTime.substring(0, 6);//HHmmss
                    String pvPart2OfTime = pvTime.substring(6, 12);
                    // An end before the start means the period runs into the next day
                    if (Double.parseDouble(pvPart1OfTime) > Double.parseDouble(pvPart2OfTime)) {
                        pvTimeString = DateUtils.convertDate(pvPart1OfTime, "HHmmss", "HH:mm") + "~" + CommUtils.getResStringOrDefault(R.string.ess_time_next_day, "") + " " + DateUtils.convertDate(pvPart2OfTime, "HHmmss", "HH:mm");
                    } else {
                        pvTimeString = DateUtils.convertDate(pvPart1OfTime, "HHmmss", "HH:mm") + "~" + DateUtils.convertDate(pvPart2OfTime, "HHmmss", "HH:mm");
                    }
                }
                // The label is built the same way as in refreshUi.
                cvWakeUpPeriod.setUnitValue(pvTimeString);
            }
        }
    }

    /**
     * Made without a Looper argument during field setup, so it uses the main thread's looper and
     * its callbacks may touch views.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            Map<String, Object> resMap;
            switch (msg.what) {
                case 0:
                    getResolve.setCommContext(WakeUpTimingActivityByStorage.this);
                    resMap = getResolve.dealWithCode(true);
                    // For "mqttApiTrue" the dialog and timeout stay active, because the reply
                    // comes later through the broadcast receiver.
                    if ("mqttApiTrue".equals(String.valueOf(resMap.get("result")))) {
                        return false;
                    } else if ("false".equals(String.valueOf(resMap.get("result"))) && "5".equals(String.valueOf(resMap.get("code")))) {
                        return false;
                    } else if ("true".equals(String.valueOf(resMap.get("result")))) {
                        // Applies the first reply entry, and refreshUi then corrects any
                        // out-of-range values.
                        setParams.put("awakenStatus", String.valueOf(getResolve.getReplyData().get(0).get("awakenStatus")));
                        setParams.put("pvTime", String.valueOf(getResolve.getReplyData().get(0).get("pvTime")));
                        setParams.put("pvTimeInterval", String.valueOf(getResolve.getReplyData().get(0).get("pvTimeInterval")));
                        refreshUi();
                    }
                    // Every other result, including failures, closes the dialog and spinner.
                    onTimeout();
                    break;
                case 1:
                    setResolve.setCommContext(WakeUpTimingActivityByStorage.this);
                    resMap = setResolve.dealWithCode(true);
                    if ("mqttApiTrue".equals(String.valueOf(resMap.get("result")))) {
                        return false;
                    } else if ("false".equals(String.valueOf(resMap.get("result"))) && "5".equals(String.valueOf(resMap.get("code")))) {
                        return false;
                    } else if ("true".equals(String.valueOf(resMap.get("result")))) {
                        showToastRes(R.string.setting_success);
                        // Returns without onTimeout, so the dialog stays up until the reload
                        // finishes.
                        loadAwaken(false);
                        return false;
                    } else {
                        // A failed save toasts and then closes the dialog below.
                        showToastRes(R.string.setting_fail);
                    }
                    onTimeout();
                    break;
            }
            return false;
        }
    });

    @Override
    public void onPause() {
        // Paired with onResume; broadcasts sent while paused are not received.
        unregisterReceiver(wakeUpMessageReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver is made and registered on every resume.
        wakeUpMessageReceiver = new WakeUpMessageReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("mqtt_service");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the flag overload registers the receiver as not exported.
            registerReceiver(wakeUpMessageReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(wakeUpMessageReceiver, intentFilter);
        }
    }
}

/*
 * Screen that reads a storage device's clock and timezone, shows them, and writes new values back
 * to the device. fetchTime and setTimeToDevice either run a blocking StorageCommunication call on
 * a worker thread, which stores its result in a field and posts message 0 or 1 to the handler, or
 * send the request over MQTT under a 6-second timeout. A successful read seeds setParams with both
 * TM and timezone, so any later write sends both fields even when the user changes only one. On
 * start, timezone data loads on a background thread, and only after that does message 4 trigger
 * the first read.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationMqtt;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationResolve;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;
import com.lorsator.emapp.ecuModel.myView.ClickInSettingUnitViewByEcu;
import com.lorsator.emapp.ecuModel.setting.idManagement.IdManagementActivityByEcu;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import api.DeviceRequestParams;

import app.util2.ActivityStack;
import app.util2.CommUtils;
import app.util2.DateUtils;
import app.util2.DialogBuilder;
import app.util2.ParseUtils;
import app.util2.RegionDataLoader;

import skin.support.content.res.SkinCompatResources;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;

/**
 * Runs in two modes, picked by the MQTT flag: the direct path feeds results through the handler,
 * and the MQTT path only sends the request and relies on the timeout handling.
 */
public class DateTimeActivityByStorage extends BaseActivityByEcu {
    private ClickInSettingUnitViewByEcu setDateView;
    private ClickInSettingUnitViewByEcu syncTimeView;
    private ClickInSettingUnitViewByEcu syncTimezoneView;
    private RefreshLayout refreshLayout;
    private ActionBarByEcu actionBar;
    private LinearLayout timezoneLayout;

    /**
     * Raw rows from RegionDataLoader, each read through the keys "area" and "timezone".
     */
    private List<Map<String, String>> timezoneList = new ArrayList<>();
    private List<Map<String, String>> areaList = new ArrayList<>();
    /**
     * areaNames and timezonesByArea are parallel lists: index i of each describes the same area,
     * which is the shape the two-level picker expects.
     */
    private List<String> areaNames = new ArrayList<>();
    private List<List<String>> timezonesByArea = new ArrayList<>();

    private List<Map<String, String>> regionList = new ArrayList<>();
    /**
     * Last TM string read from the device, in yyyyMMddHHmmss form; it stays empty until the first
     * successful read.
     */
    private String timeValue = "";
    private String timezoneValue = "";
    /**
     * Value of elapsedRealtime when timeValue was read; deviceTimeNow uses it to move that reading
     * forward.
     */
    private long timeReadAt;

    private Map<String , Object> getParams = new HashMap<>();
    /**
     * Payload for every write; holds TM and timezone together.
     */
    private Map<String , Object> setParams = new HashMap<>();

    private StorageCommunicationResolve getResolve, setResolve;
    /**
     * Set to a new UUID with its dashes removed (32 hex characters) before each MQTT request and
     * sent as the messageid header.
     */
    private String messageId = "";

    // 0: time read from device, 1: time written to device, 4: timezone list loaded
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 0:
                    // The resolve is given this activity as its context before dealWithCode
                    // evaluates the reply.
                    getResolve.setCommContext(DateTimeActivityByStorage.this);
                    Map<String, Object> getResponse = getResolve.dealWithCode(true);
                    // A false result with code 5 returns at once and skips onTimeout, so the
                    // loading dialog and the refresh indicator are left as they are.
                    if ("false".equals(String.valueOf(getResponse.get("result"))) && "5".equals(String.valueOf(getResponse.get("code")))) {
                        return false;
                    }
                    if ("true".equals(String.valueOf(getResponse.get("result")))) {
                        // Only the first reply row is read; both device fields come from it.
                        timeValue = String.valueOf(getResolve.getReplyData().get(0).get("TM"));
                        timezoneValue = String.valueOf(getResolve.getReplyData().get(0).get("timezone"));
                        setParams.put("timezone", timezoneValue);
                        setParams.put("TM", timeValue);
                        // elapsedRealtime is monotonic, so later changes to the phone's wall clock
                        // do not distort the elapsed-time estimate.
                        timeReadAt = SystemClock.elapsedRealtime();
                        syncTimezoneView.setUnitValue(timezoneValue);
                        // Reformats the compact yyyyMMddHHmmss value into yyyy-MM-dd HH:mm:ss for
                        // display.
                        setDateView.setUnitValue(DateUtils.convertDate(timeValue, "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"));
                    }
                    // Runs whether or not the read succeeded; it ends the dialog and the
                    // pull-to-refresh.
                    onTimeout();
                    break;
                case 1:
                    setResolve.setCommContext(DateTimeActivityByStorage.this);
                    Map<String, Object> setResponse = setResolve.dealWithCode(true);
                    if ("false".equals(String.valueOf(setResponse.get("result"))) && "5".equals(String.valueOf(setResponse.get("code")))) {
                        return false;
                    }
                    onTimeout();
                    // After a successful write the dialog is shown again and the device is read
                    // back, so the screen shows what the device now holds.
                    if ("true".equals(String.valueOf(setResponse.get("result")))) {
                        showToastRes(R.string.setting_success);
                        showDialog(DateTimeActivityByStorage.this);
                        fetchTime();
                    }
                    break;
                case 4:
                    // Sent once the timezone lists are built, so the first device read starts only
                    // after the picker data exists.
                    fetchTime();
                    break;
            }
            return false;
        }
    });


    public void initViews() {
        setDateView = findViewById(R.id.btn_set_date);
        syncTimeView = findViewById(R.id.btn_sync_time);
        syncTimezoneView = findViewById(R.id.btn_sync_timezone);
        refreshLayout = (RefreshLayout) findView(R.id.smart_refresh_layout);
        actionBar = findView(R.id.action_bar);
        timezoneLayout = findView(R.id.layout_timezone);
        Bundle bundle = this.getIntent().getExtras();
        // Without extras the action bar's next button is left in its default state.
        if (bundle == null || bundle.isEmpty()) {

        } else {
            String fromWhich = bundle.getString("From");
            // In the setup guide, this screen is added to ActivityStack and its next button opens
            // ID management with the same "From" flag, clearing the activities above it.
            if ("setupGuide".equals(fromWhich)) {
                actionBar.setNextNeed(true);
                actionBar.setNextName(R.string.ecu_guide_next);
                ActivityStack.getInstance().addActivity(this);
                actionBar.setNextOnClickListener(new ActionBarByEcu.OnNextClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putString("From", "setupGuide");
                        openActivityClearTopWithBundle(IdManagementActivityByEcu.class, bundle);
                    }
                });
            } else {
                actionBar.setNextNeed(false);
            }
        }
        updateViewState();
        if ("online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag())) {
            handleOnline();
        }
        initRefresh();
        // The dialog opened here stays up through the timezone load and the first read, and is
        // closed by onTimeout in handler case 0.
        showDialog(this);
        // Timezone parsing runs off the main thread; message 4 then continues on the main thread.
        new Thread(new Runnable() {
            Message msg = new Message();
            @Override
            public void run() {
                refreshTimezoneData();
                msg.what = 4;
                handler.sendMessage(msg);
            }
        }).start();

        setDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });

        syncTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DialogBuilder(DateTimeActivityByStorage.this)
                        .setMessage(R.string.sync_time_hint)
                        .setMessageColor(R.color.dataText_ecu, false)
                        .setCancelable(Boolean.FALSE)
                        .setNegativeButton(CommUtils.getResStringOrDefault(R.string.cancel, ""), null)
                        .setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok, ""), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // No timezone is set on this formatter, so the phone's current
                                // local wall time is sent. Only TM is replaced, and the timezone
                                // in setParams stays as last read or chosen.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                                Date date = new Date(System.currentTimeMillis());
                                setParams.put("TM", sdf.format(date));
                                setTimeToDevice();
                            }
                        }).create().show();
            }
        });

        syncTimezoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimezonePicker();
            }
        });
    }

    private void handleOnline() {

    }

    /**
     * Estimates the device's current clock as the read value plus the time elapsed since the read.
     * Parsing and formatting both use UTC, so the addition is a plain offset with no
     * daylight-saving shift. Example: a TM ending in 235950, read 15000 ms ago, becomes the next
     * day ending in 000005. If timeValue cannot be parsed, for instance while it is still empty,
     * it is returned unchanged.
     */
    private String deviceTimeNow() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date read = sdf.parse(timeValue);
            return sdf.format(new Date(read.getTime() + SystemClock.elapsedRealtime() - timeReadAt));
        } catch (ParseException e) {
            return timeValue;
        }
    }

    private void updateViewState() {
        // When the device is online, setting the date and syncing the phone time are disabled, but
        // the timezone row always stays enabled.
        if ("online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag())) {
            setDateView.setEnabled(false);
            syncTimeView.setEnabled(false);
        } else {
            setDateView.setEnabled(true);
            syncTimeView.setEnabled(true);
        }
        syncTimezoneView.setEnabled(true);

        boolean bluetooth = BaseApplication.getApStorageInfo().isBluFiFlag();
        boolean mqtt = BaseApplication.getApStorageInfo().getMqttFlag();
        // The timezone layout is hidden for Bluetooth or MQTT connections and shown otherwise.
        if (bluetooth || mqtt) {
            timezoneLayout.setVisibility(View.GONE);
        } else {
            timezoneLayout.setVisibility(View.VISIBLE);
        }
    }

    private void initRefresh() {
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setEnableLoadMore(false);
        // Pulling down re-reads the device; load-more is disabled because there is no list to
        // page.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                fetchTime();
            }
        });
    }

    @Override
    public void onTimeout() {
        dismissDialog();
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_date_time_by_storage);

        initViews();
    }

    public void fetchTime() {
        Map header = new HashMap<>();
        // Cleared so that storageId is the only parameter sent.
        getParams.clear();
        getParams.put("storageId", BaseApplication.getApStorageInfo().getCurrentDeviceId());

        if (!BaseApplication.getApStorageInfo().getMqttFlag()) {
            // The direct path sends an empty header; the blocking call runs here, and its result
            // is read by handler case 0 on the main thread.
            new Thread(new Runnable() {
                // The Message is obtained when the Runnable is built, before the thread starts.
                Message msg = handler.obtainMessage();
                @Override
                public void run() {
                    StorageCommunication com = new StorageCommunication();
                    getResolve = com.getTime(header, getParams);
                    msg.what = 0;
                    handler.sendMessage(msg);
                }
            }).start();
        } else {
            // 6 * 1000 gives a 6000 ms timeout for the MQTT request. Nothing in this method
            // consumes the reply.
            postTimeout(6 * 1000);
            messageId = String.valueOf(UUID.randomUUID()).replace("-", "");
            header.putAll(DeviceRequestParams.buildRequestHeader());
            header.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
            header.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
            header.put("messageid", messageId);
            StorageCommunicationMqtt.getTime(header, getParams);
        }
    }

    /**
     * Sends all of setParams, so whatever TM and timezone it holds at this moment are written
     * together.
     */
    public void setTimeToDevice() {
        showDialog(this);
        Map header = new HashMap<>();
        // Same two-way split as fetchTime, but the direct path posts message 1 so the handler runs
        // its write branch.
        if (!BaseApplication.getApStorageInfo().getMqttFlag()) {
            new Thread(new Runnable() {
                Message msg = handler.obtainMessage();
                @Override
                public void run() {
                    StorageCommunication com = new StorageCommunication();
                    setResolve = com.setTime(header, setParams);
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
            }).start();
        } else {
            postTimeout(6 * 1000);
            messageId = String.valueOf(UUID.randomUUID()).replace("-", "");
            header.putAll(DeviceRequestParams.buildRequestHeader());
            header.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
            header.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
            header.put("messageid", messageId);
            StorageCommunicationMqtt.setTime(header, setParams);
        }
    }

    /**
     * Runs on the background thread. For each distinct area it collects the timezone names whose
     * area matches case-insensitively, sorts them, and appends the area name and that list in
     * parallel.
     */
    private void refreshTimezoneData() {
        areaList.clear();
        timezoneList.clear();

        // Replaces the list reference, so the clear above affects only the previous list object.
        timezoneList = RegionDataLoader.getTimezones();
        areaList = ParseUtils.distinctByKey(timezoneList, "area");
        for (Map<String, String> area : areaList) {
            List<String> timezones = new ArrayList<>();
            for (Map<String, String> timezone : timezoneList) {
                if (timezone.get("area").equalsIgnoreCase(area.get("area"))) {
                    timezones.add(timezone.get("timezone"));
                }
            }
            ParseUtils.sortStrings(timezones);
            areaNames.add(area.get("area"));
            timezonesByArea.add(timezones);
        }
    }

    /**
     * The picker opens on the phone's current time.
     */
    private void showDatePicker() {
        Calendar selectedDate = Calendar.getInstance();

        Calendar startDate = Calendar.getInstance();
        // The range runs from 1 January 1970 to 1 January 2099.
        startDate.set(1970, Calendar.JANUARY, 1);

        Calendar endDate = Calendar.getInstance();
        endDate.set(2099, Calendar.JANUARY, 1);

        // On selection, the chosen time is shown and written as TM; the timezone in setParams is
        // not changed.
        new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                setDateView.setUnitValue(DateUtils.formatDate(date, "yyyy-MM-dd HH:mm:ss"));
                setParams.put("TM", DateUtils.formatDate(date, "yyyyMMddHHmmss"));
                setTimeToDevice();
            }
        })
                .setRangDate(startDate, endDate)
                .setType(new boolean[]{true, true, true, true, true, false})
                .setDate(selectedDate)
                .setSubmitText(CommUtils.getResStringOrDefault(R.string.ok, ""))
                .setCancelText(CommUtils.getResStringOrDefault(R.string.cancel, ""))
                .setCancelColor(SkinCompatResources.getColor(this, R.color.dataTag))
                .setBgColor(SkinCompatResources.getColor(this, R.color.card_bg))
                .setTitleBgColor(SkinCompatResources.getColor(this, R.color.card_bg))
                .setTextColorCenter(SkinCompatResources.getColor(this, R.color.dataText_ecu))
                .setTextColorOut(SkinCompatResources.getColor(this, R.color.dataTag))
                .setLabel("", "", "", "", "", "")
                .build()
                .show();
    }

    private void showTimezonePicker() {
        // options1 indexes areaNames and options2 indexes that area's timezone list.
        OptionsPickerView picker = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                String province = areaNames.get(options1);
                String timezone = timezonesByArea.get(options1).get(options2);

                timezoneValue = "";
                // When the area and timezone names are equal, the bare name is used; otherwise
                // they are joined, e.g. area "Europe" and timezone "Paris" give "Europe/Paris".
                if (province.equals(timezone)) {
                    timezoneValue = province;
                } else {
                    timezoneValue = province + "/" + timezone;
                }
                setParams.put("timezone", timezoneValue);
                syncTimezoneView.setUnitValue(timezoneValue);
                // If TM still equals the value read from the device, no new time has been chosen,
                // so it is replaced with the estimated current device time. Without this, changing
                // the timezone would set the clock back to the moment of the read.
                if (timeValue.equals(setParams.get("TM"))) {
                    setParams.put("TM", deviceTimeNow());
                }
                setTimeToDevice();
            }
        })
                .setSubmitText(CommUtils.getResStringOrDefault(R.string.ok, ""))
                .setCancelText(CommUtils.getResStringOrDefault(R.string.cancel, ""))
                .setCancelColor(SkinCompatResources.getColor(this, R.color.dataTag))
                .setBgColor(SkinCompatResources.getColor(this, R.color.card_bg))
                .setTitleBgColor(SkinCompatResources.getColor(this, R.color.card_bg))
                .setTextColorCenter(SkinCompatResources.getColor(this, R.color.dataText_ecu))
                .setTextColorOut(SkinCompatResources.getColor(this, R.color.dataTag))
                .build();
        // Both lists are empty until refreshTimezoneData has finished on its thread.
        picker.setPicker(areaNames, timezonesByArea);
        picker.show();
    }
}

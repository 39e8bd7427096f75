/*
 * Shows a storage system's power and energy chart in a WebView page, with charge and discharge
 * totals on two cards, for one device and one period type at a time. Four tabs pick the period
 * type, and the previous/next buttons and a date picker move selectedDate, which loadEnergy turns
 * into request parameters. Network calls run on new threads and post back to the handler. In
 * online mode the device list loads first, the ViewModel publishes it, and its observer starts the
 * energy load. The ViewModel turns the energy reply into chart data, whose observer loads the
 * chart page and fills the cards.
 */
package com.lorsator.emapp.apStorage.DataFragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationResolve;
import com.lorsator.emapp.apStorage.bean.StorageDeviceInfo;
import com.lorsator.emapp.ecuModel.base.BaseFragmentByEcu;
import com.lorsator.emapp.ecuModel.myView.CardIndexViewFromEMA;
import com.lorsator.emapp.ecuModel.myView.MySkinTabLayout;
import com.lorsator.emapp.po.Skin;
import com.lorsator.emapp.view.OverWebView;

import app.util.AppUtils;
import app.util.DensityUtils;
import app.locale.PrefsUtils;
import app.util2.CommUtils;
import app.util2.DateUtils;

import api.DeviceRequestParams;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.builder.TimePickerBuilder;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import com.bigkoo.pickerview.view.OptionsPickerView;

import com.scwang.smart.refresh.header.ClassicsHeader;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import skin.support.content.res.SkinCompatResources;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StorageChartFragmentByStorage extends BaseFragmentByEcu {
    // region 类级成员
    private static final String ARG_PARAM1 = "param";

    /**
     * Filled from the fragment arguments in onCreate under ARG_PARAM1.
     */
    private String param1;

    private View rootView;

    private MySkinTabLayout tabLayout;
    private RefreshLayout refreshLayout;
    private LinearLayout calendarDiv;
    private LinearLayout selectCalendar;
    private ImageButton beforeButton, afterButton;
    private View.OnClickListener clickListener;
    private CardIndexViewFromEMA chargeCard, dischargeCard;
    private LinearLayout pcsLayout;
    private TextView pcsIdText;
    /**
     * Null until the first setupChart call, which is why showNoData checks it before use.
     */
    private OverWebView chartView;
    private TextView calendarText, noDataText;


    /**
     * Set to the current time in initViews and resetToToday and never moved by navigation, so it
     * marks the latest date the next button and the date picker allow.
     */
    private Calendar calendar;
    /**
     * Holds one of the four type constants below; it selects the request parameters, the
     * navigation step, the picker columns and the next-button rule. The initial value matches tab
     * 0.
     */
    private String periodType = "getPowerOnCurrentDay";
    /**
     * Kept in yyyy-MM-dd form on every tab; dateFormat only shapes the label text.
     */
    private String selectedDate = "";

    /**
     * Empty until the device list observer picks the first device, or refreshData copies the
     * stored current device in offline mode. The observer picks a default only while this is
     * empty, so a device chosen in the selector survives a pull-to-refresh.
     */
    private String deviceId = "";
    /**
     * Cleared at the start of each energy load.
     */
    private List<Map<String, Object>> chartRows = new ArrayList<>();
    private Map<String, Object> extraData = new HashMap<>();
    /**
     * Toggled in onCreateAnimation so that repeated enter transitions without an exit between them
     * refresh only once.
     */
    private boolean entered = false;
    private String tagColor = "#000000";
    private List<Map<String, String>> chartSeries = new ArrayList<>();

    /**
     * These strings serve both as switch keys and, in online mode, as the request type passed to
     * getStoragePowerEnergy.
     */
    private final String powerOnCurrentDayType = "getPowerOnCurrentDay";
    private final String dailyEnergyType = "getDailyEnergyInPeriod";
    private final String monthlyEnergyType = "getMonthlyEnergyInPeriod";
    private final String yearlyEnergyType = "getYearlyEnergyInAll";
    /**
     * Pattern for the date label: yyyy-MM-dd on tab 0, yyyy-MM on tab 1 and yyyy on tab 2. Tab 3
     * leaves the previous value in place.
     */
    private String dateFormat = "yyyy-MM-dd";

    // ViewModel实例
    private StorageChartFragmentByStorageViewModel viewModel;
    // 存储变量
    private StorageCommunicationResolve storageInfoResolve;
    /**
     * Latest accepted energy reply, taken from msg.obj once its sequence number matches.
     */
    private StorageCommunicationResolve energyResolve;
    /**
     * Incremented on the main thread for each loadEnergy call and sent back in arg1. For example,
     * two quick taps create requests 1 and 2, and a reply for 1 that arrives after request 2 was
     * made is dropped.
     */
    private int energyRequestSeq = 0;

    // 可存储设备列表
    private List<String> deviceIds = new ArrayList<>();
    // 选择设备索引
    private int deviceIndex = 0;

    /**
     * Same devices in the same order as deviceIds, so a picker index selects both. It is used to
     * look up the systemId for a chosen id.
     */
    private List<StorageDeviceInfo> deviceInfos = new ArrayList<>();



    /**
     * Ends a running pull-to-refresh and hides the loading dialog. The handler and both observers
     * call it so every load path stops its spinner.
     */
    @Override
    public void onTimeout() {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        dismissDialog();
    }


    /**
     * Messages arrive on the looper of the thread that builds the fragment. what 0 carries the
     * device list reply, written to a field by its worker thread just before sending. what 1
     * carries the energy reply and its period type in the message; only the latest load is used.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(@NonNull Message msg) {
            Bundle data = msg.getData();
            Map<String, Object> resultMap;
            switch (msg.what) {
                case 0:
                    // A false result with code "5" returns at once, skipping the onTimeout call at
                    // the end of this method.
                    storageInfoResolve.setCommContext(getContext());
                    resultMap = storageInfoResolve.dealWithCode(true);
                    if ("false".equals(String.valueOf(resultMap.get("result"))) && "5".equals(String.valueOf(resultMap.get("code")))) {
                        return false;
                    }
                    // On success the spinner is left running. The device list observer then either
                    // starts loadEnergy or, for an empty list, calls onTimeout itself.
                    if ("true".equals(String.valueOf(resultMap.get("result")))) {
                        viewModel.loadDeviceList(getActivity(), storageInfoResolve.getReplyData());
                        return false;
                    }
                    // Any other failed device list reply falls through to onTimeout.
                    break;
                case 1:
                    // Drops replies from superseded energy requests so a slow older reply cannot
                    // overwrite the chart for the current tab, date or device.
                    if (msg.arg1 != energyRequestSeq) {
                        return false;
                    }
                    energyResolve = (StorageCommunicationResolve) msg.obj;
                    energyResolve.setCommContext(getContext());
                    resultMap = energyResolve.dealWithCode(true);
                    if ("false".equals(String.valueOf(resultMap.get("result"))) && "5".equals(String.valueOf(resultMap.get("code")))) {
                        return false;
                    }
                    if ("true".equals(String.valueOf(resultMap.get("result")))) {
                        // Uses the period type sent with the request rather than the current
                        // field, so the chart is built for the period that was actually fetched.
                        viewModel.buildDataView(getActivity(), data.getString("periodType"), energyResolve.getReplyData());
                    } else {
                        showNoData(CommUtils.getResStringOrDefault(R.string.ecu_no_data, ""));
                    }
                    break;
                default:
                    return false;
            }
            // Reached after a failed device list reply and after every accepted energy reply other
            // than the code "5" case.
            onTimeout();
            return false;
        }
    });

    /**
     * Clears the view, builds the request parameters from selectedDate and the current periodType,
     * optionally shows the dialog, then fetches on a new thread. The selectedDate and deviceId
     * parameters shadow the fields of the same name.
     */
    private void loadEnergy(boolean isReload, final String selectedDate, final String deviceId) {
        showNoData("");
        final Map<String, Object> reqMap = new HashMap<>();
        final Map<String, Object> params = new HashMap<>();
        params.put("systemId", BaseApplication.getApStorageInfo().getSystemId());
        params.put("ecuDevId", deviceId);
        // Today's date, used to cap the end of the monthly and daily-energy ranges at the current
        // period.
        String todayStr = DateUtils.formatCalendar(calendar, "yyyyMMdd");
        switch (periodType) {
            case powerOnCurrentDayType:
                // Day view sends one date; for example, 2024-03-15 becomes 20240315.
                params.put("date", DateUtils.addDays(selectedDate, 0, "yyyy-MM-dd", "yyyyMMdd"));
                break;
            case monthlyEnergyType:
                // Start is January of the selected year. The end is the selected year and month if
                // the year is the current one; otherwise it is December. Example: selected
                // 2023-05-20 with today in 2024 gives start 202301 and end 202312.
                params.put("start", DateUtils.addMonths(selectedDate, 0, "yyyy-MM-dd", "yyyy") + "01");
                String endYearMonth;
                if (todayStr.substring(0, 4).equals(DateUtils.addDays(selectedDate, 0, "yyyy-MM-dd", "yyyy"))) {
                    endYearMonth = DateUtils.addMonths(selectedDate, 0, "yyyy-MM-dd", "yyyyMM");
                } else {
                    endYearMonth = DateUtils.addMonths(selectedDate, 0, "yyyy-MM-dd", "yyyy") + "12";
                }
                params.put("end", endYearMonth);
                break;
            case dailyEnergyType:
                // Daily-energy view covers one month. Start is always day 01, e.g. 20240301. In
                // the current month, end is today, e.g. 20240315. Otherwise end is
                // yyyyMM followed by the month's day count, so a count of 31 for 2023-01 gives
                // 20230131.
                params.put("start", DateUtils.addDays(selectedDate, 0, "yyyy-MM-dd", "yyyyMM") + "01");
                endYearMonth = DateUtils.addDays(selectedDate, 0, "yyyy-MM-dd", "yyyyMM");
                if (todayStr.substring(0, 6).equals(DateUtils.addDays(selectedDate, 0, "yyyy-MM-dd", "yyyyMM"))) {
                    params.put("end", todayStr);
                } else {
                    int endDaysInMonth = DateUtils.getDaysInMonth(DateUtils.addDays(selectedDate, 0, "yyyy-MM-dd", "yyyy"), DateUtils.addDays(selectedDate, 0, "yyyy-MM-dd", "MM"));
                    String lastDay = endYearMonth + endDaysInMonth;
                    params.put("end", lastDay);
                }
                break;
            // The yearly type adds no date keys, only systemId and ecuDevId.
            default:
                break;
        }
        if (isReload) {
            showDialog(getActivity());
        }
        chartRows.clear();
        // Type and sequence are captured on the main thread before the worker starts, so later tab
        // or date changes do not alter this request.
        final String requestType = periodType;
        final int requestSeq = ++energyRequestSeq;
        new Thread(new Runnable() {
            // Each worker creates its own Message, filled and sent once at the end of run.
            Message message = new Message();

            @Override
            public void run() {
                Bundle bundle = new Bundle();
                StorageCommunication storageCommunication = new StorageCommunication();
                // Online mode sends the period type name directly. Otherwise the type is mapped to
                // a per-type method name, and an unknown type falls back to the day-power method.
                if ("online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag())) {
                    message.obj = storageCommunication.getStoragePowerEnergy(params, requestType);
                } else {
                    String method = "getStoragePowerOnCurrentDay";
                    switch (requestType) {
                        case powerOnCurrentDayType:
                            method = "getStoragePowerOnCurrentDay";
                            break;
                        case monthlyEnergyType:
                            method = "getStorageMonthlyEnergyInPeriod";
                            break;
                        case dailyEnergyType:
                            method = "getStorageDailyEnergyInPeriod";
                            break;
                        case yearlyEnergyType:
                            method = "getStorageYearlyEnergyInAll";
                            break;
                        default:
                            break;
                    }
                    message.obj = storageCommunication.getUserPowerEnergy(params, method);
                }
                bundle.putString("periodType", requestType);
                // 参数设置到message对象中
                message.what = 1;
                // Carries the sequence number the handler compares against energyRequestSeq.
                message.arg1 = requestSeq;
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Fetches the device list on a worker thread. Message 0 carries only an empty bundle and has
     * no sequence number, so every reply is handled.
     */
    private void loadStorageInfo(boolean isReload) {
        showNoData("");
        // 是否进行界面转圈
        if (isReload) {
            showDialog(getActivity());
        }
        Map<String, String> params = new HashMap<>();
        params.putAll(DeviceRequestParams.buildDeviceParams());
        new Thread(new Runnable() {
            Message message = new Message();

            @Override
            public void run() {
                Bundle bundle = new Bundle();
                StorageCommunication storageCommunication = new StorageCommunication();
                storageInfoResolve = storageCommunication.getStorageInfoList();
                // 参数设置到message对象中
                message.what = 0;
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * 设置图表基础配置和加载
     * @param data 图表数据配置
     */
    private void setupChart(Map<String, String> data) {
        // Called on each new chart result, so the asset page reloads and re-initialises on every
        // load.
        chartView = rootView.findViewById(R.id.aaChartView);
        chartView.getSettings().setJavaScriptEnabled(true);


        chartView.setBackgroundColor(2);
        chartView.setScrollContainer(false);
        chartView.setHorizontalScrollBarEnabled(false);
        chartView.setVerticalScrollBarEnabled(false);
        chartView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        chartView.loadUrl("file:///android_asset/page/storageChart/storageChart.html");
        chartView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Chooses "black" only when the stored preference equals Skin.Black; a null, White
                // or any other value keeps "white".
                String settingSkin = PrefsUtils.getString("skin");
                //默认皮肤
                String skin = "white";
                if (null != settingSkin) {
                    //白色皮肤
                    if (!Skin.White.toString().equals(settingSkin)) {
                        //深色皮肤
                        if (Skin.Black.toString().equals(settingSkin)) {
                            skin = "black";
                        }
                    }
                }
                // initView must finish before the data script runs, which is why the chart data is
                // sent from this callback.
                chartView.evaluateJavascript("javascript:initView(null,'" + skin + "','" + BaseApplication.getLanguage() + "',null)", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {

                        // The chart is shown only once the page has initialised, replacing the
                        // no-data text that showNoData displayed at load start.
                        noDataText.setVisibility(View.GONE);
                        chartView.setVisibility(View.VISIBLE);
                        // 加载图表数据
                        chartView.evaluateJavascript(data.get("strDataView"), null);
                    }
                });
            }
        });
    }

    private void setupRefresh() {
        // Pull-to-refresh calls refreshData(false), so no extra dialog appears. The header is
        // closed by onTimeout when the load ends.
        refreshLayout.setRefreshHeader(new ClassicsHeader(getContext()));
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                refreshData(false);
            }
        });
    }

    private void setupTabs() {
        // The tab order must match the positions handled in onTabClick: 0 day power, 1 daily
        // energy, 2 monthly, 3 yearly.
        List<String> tabs = new ArrayList<>();
        tabs.add(getResources().getString(R.string.ecu_daily));
        tabs.add(getResources().getString(R.string.ema_daily));
        tabs.add(getResources().getString(R.string.ema_monthly));
        tabs.add(getResources().getString(R.string.ema_yearly));

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Tabs span the screen minus 20dp on each side. For example, 1080px at a density of 3
        // leaves 1080 - 60 * 2 = 960px.
        int tabWidth = screenWidth - DensityUtils.dpToPx(getContext(), 20.0F) * 2;
        tabLayout.setTabs(tabs, tabWidth, R.color.dataText_ecu, R.color.dataText_ecu);

        tabLayout.setTabOnClickListener(new MySkinTabLayout.OnTabClickListener() {
            @Override
            public void onTabClick(int position, View view) {
                switch (position) {
                    case 0:
                        //Daily
                        periodType = powerOnCurrentDayType;
                        calendarDiv.setVisibility(View.VISIBLE);
                        dateFormat = "yyyy-MM-dd";
                        break;
                    case 1:
                        periodType = dailyEnergyType;
                        calendarDiv.setVisibility(View.VISIBLE);
                        dateFormat = "yyyy-MM";
                        // Tabs 1 to 3 reset selectedDate to today from calendar. Tab 0 keeps
                        // whatever date is currently selected.
                        selectedDate = DateUtils.formatCalendar(calendar, "yyyy-MM-dd");
                        break;
                    case 2:
                        //Monthly
                        periodType = monthlyEnergyType;
                        calendarDiv.setVisibility(View.VISIBLE);
                        dateFormat = "yyyy";
                        selectedDate = DateUtils.formatCalendar(calendar, "yyyy-MM-dd");
                        break;
                    case 3:
                        //Yearly
                        periodType = yearlyEnergyType;
                        // The yearly view has no date to move, so the calendar row is hidden and
                        // dateFormat is left unchanged.
                        calendarDiv.setVisibility(View.GONE);
                        selectedDate = DateUtils.formatCalendar(calendar, "yyyy-MM-dd");
                        break;
                    default:
                        break;
                }
                // Re-renders the label in the new tab's format and re-checks the next button
                // before loading with a dialog.
                calendarText.setText(DateUtils.addDays(selectedDate, 0, "yyyy-MM-dd", dateFormat));
                updateNextButton();
                loadEnergy(true, selectedDate, deviceId);
            }
        });
    }
    private void initViews() {

        tabLayout = rootView.findViewById(R.id.tablayout);
        calendarDiv = rootView.findViewById(R.id.data_calendar_div);
        beforeButton = rootView.findViewById(R.id.ib_before);
        selectCalendar = rootView.findViewById(R.id.select_calendar);
        calendarText = rootView.findViewById(R.id.tv_calendar);
        noDataText = rootView.findViewById(R.id.tv_chart_no_data);
        afterButton = rootView.findViewById(R.id.ib_after);
        refreshLayout = rootView.findViewById(R.id.smart_refresh_layout);
        chargeCard = rootView.findViewById(R.id.cv_storage_charge);
        dischargeCard = rootView.findViewById(R.id.cv_storage_discharge);
        pcsLayout = rootView.findViewById(R.id.linearLayout_pcs_id);
        pcsIdText = rootView.findViewById(R.id.tv_pcs_id);
        // The selected date starts at today, which is why the next button starts disabled.
        calendar = Calendar.getInstance();
        selectedDate = DateUtils.formatCalendar(calendar, "yyyy-MM-dd");
        calendarText.setText(selectedDate);
        afterButton.setEnabled(false);

        // clickListener is built in the constructor, so it already exists when these listeners are
        // attached.
        beforeButton.setOnClickListener(clickListener);
        selectCalendar.setOnClickListener(clickListener);
        afterButton.setOnClickListener(clickListener);
        pcsLayout.setOnClickListener(clickListener);
        // Observers are registered before any load can publish results; this relies on viewModel
        // being created in onCreateView before initViews runs.
        observeData();
        setupTabs();
        setupRefresh();
    }

    private void observeData() {
        viewModel.getDeviceList().observe(getViewLifecycleOwner(), deviceList -> {
            // A non-empty list replaces both device lists, keeps them index-aligned, and then
            // loads energy.
            if (deviceList.size() > 0) {
                // 保存完整的设备信息列表
                deviceInfos.clear();
                deviceInfos.addAll(deviceList);
                // 更新设备ID列表用于显示
                deviceIds.clear();
                for (StorageDeviceInfo deviceInfo : deviceList) {
                    deviceIds.add(String.valueOf(deviceInfo.getEcuDevId()));
                }
                // The first device becomes the default only when none is chosen yet, and it is
                // stored with its systemId as the app-wide current device.
                if (deviceId.isEmpty()) {
                    // 默认选择第一个设备
                    deviceId = String.valueOf(deviceList.get(0).getEcuDevId());
                    pcsIdText.setText(deviceId);
                    BaseApplication.getApStorageInfo().setCurrentDeviceId(String.valueOf(deviceList.get(0).getEcuDevId()));
                    BaseApplication.getApStorageInfo().setSystemId(String.valueOf(deviceList.get(0).getSystemId()));
                }
                // No dialog is requested here; a reloading loadStorageInfo has already shown one.
                loadEnergy(false, selectedDate, deviceId);
            } else {
                // An empty list ends the spinner here, because the handler returned before its own
                // onTimeout call.
                onTimeout();
                showNoData(CommUtils.getResStringOrDefault(R.string.ecu_no_data, ""));
                pcsIdText.setText("--");
            }
        });
        // A non-empty chart result rebuilds the chart page and fills the cards. A null or empty
        // result shows the no-data text. Either way the spinner ends.
        viewModel.getResult().observe(getViewLifecycleOwner(), chartData -> {
            if (chartData != null && !chartData.isEmpty()) {
                // 设置图表空间
                setupChart(chartData);
                // formatValueUnits returns the value at index 0 and its unit at index 1, which
                // fill the card's value and unit.
                List<String> charge = AppUtils.formatValueUnits(chartData.get("chargeTotal"), 9);
                List<String> discharge = AppUtils.formatValueUnits(chartData.get("dischargeTotal"), 9);
                chargeCard.setValue(charge.get(0));
                chargeCard.setUnit(charge.get(1));
                dischargeCard.setValue(discharge.get(0));
                dischargeCard.setUnit(discharge.get(1));
            }else {
                showNoData(CommUtils.getResStringOrDefault(R.string.ecu_no_data, ""));
            }

            onTimeout();
        });
    }

    public StorageChartFragmentByStorage() {
        // The previous and next buttons shift selectedDate by one year, month or day according to
        // periodType, and build the label in dateFormat. For example, on the daily-energy tab
        // 2024-03-15 becomes 2024-02-15 with label 2024-02. The calendar text opens the date
        // picker and the device row opens the device selector.
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String dateRange = "";
                if (view.getId() == R.id.ib_before) {
                    showDialog(getActivity());
                    switch (periodType) {
                        case monthlyEnergyType:
                            dateRange = DateUtils.addYears(selectedDate, -1, "yyyy-MM-dd", dateFormat);
                            selectedDate = DateUtils.addYears(selectedDate, -1, "yyyy-MM-dd", "yyyy-MM-dd");
                            break;
                        case dailyEnergyType:
                            dateRange = DateUtils.addMonths(selectedDate, -1, "yyyy-MM-dd", dateFormat);
                            selectedDate = DateUtils.addMonths(selectedDate, -1, "yyyy-MM-dd", "yyyy-MM-dd");
                            break;
                        case powerOnCurrentDayType:
                            dateRange = DateUtils.addDays(selectedDate, -1, "yyyy-MM-dd", dateFormat);
                            selectedDate = DateUtils.addDays(selectedDate, -1, "yyyy-MM-dd", "yyyy-MM-dd");
                            break;
                        default:
                            break;
                    }
                } else if (view.getId() == R.id.ib_after) {
                    showDialog(getActivity());
                    switch (periodType) {
                        case monthlyEnergyType:
                            dateRange = DateUtils.addYears(selectedDate, 1, "yyyy-MM-dd", dateFormat);
                            selectedDate = DateUtils.addYears(selectedDate, 1, "yyyy-MM-dd", "yyyy-MM-dd");
                            break;
                        case dailyEnergyType:
                            dateRange = DateUtils.addMonths(selectedDate, 1, "yyyy-MM-dd", dateFormat);
                            selectedDate = DateUtils.addMonths(selectedDate, 1, "yyyy-MM-dd", "yyyy-MM-dd");
                            break;
                        case powerOnCurrentDayType:
                            dateRange = DateUtils.addDays(selectedDate, 1, "yyyy-MM-dd", dateFormat);
                            selectedDate = DateUtils.addDays(selectedDate, 1, "yyyy-MM-dd", "yyyy-MM-dd");
                            break;
                        default:
                            break;
                    }
                } else if (view.getId() == R.id.select_calendar) {
                    // The picker's own callback updates the label and loads, so this path returns
                    // early.
                    showDatePicker();
                    return;
                } else {
                    if (view.getId() == R.id.linearLayout_pcs_id) {
                        showDeviceSelector();
                    }
                    return;
                }
                // loadEnergy gets false because showDialog was already called in the button branch
                // above.
                calendarText.setText(dateRange);
                updateNextButton();
                loadEnergy(false, selectedDate, deviceId);
            }
        };
    }
    // 静态工厂方法
    public static StorageChartFragmentByStorage newInstance(String param1) {
        // The argument bundle is read back in onCreate.
        StorageChartFragmentByStorage fragment = new StorageChartFragmentByStorage();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Clears the chart via echartsClean, hides it, shows the message and resets both cards to "--"
     * kWh. Each load calls it with an empty message first.
     */
    private void showNoData(String message) {
        noDataText.setVisibility(View.VISIBLE);
        noDataText.setText(message);
        if (null != chartView) {
            chartView.setVisibility(View.INVISIBLE);
            chartView.evaluateJavascript("javascript:echartsClean()", null);
        }
        chargeCard.setValue("--");
        chargeCard.setUnit("kWh");
        dischargeCard.setValue("--");
        dischargeCard.setUnit("kWh");
    }

    /**
     * Resets only the reference date and re-checks the next button against the current
     * selectedDate, which stays unchanged.
     */
    public void resetToToday() {
        calendar = Calendar.getInstance();
        updateNextButton();
    }

    public void refreshData(boolean isReload) {
        // Online mode shows the device row and reloads the device list, and energy follows from
        // its observer. Offline mode hides the row and loads energy for the stored current device.
        if ("online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag())) {
            pcsLayout.setVisibility(View.VISIBLE);
            loadStorageInfo(isReload);
        } else {
            pcsLayout.setVisibility(View.GONE);
            deviceId = BaseApplication.getApStorageInfo().getCurrentDeviceId();
            pcsIdText.setText(deviceId);
            loadEnergy(isReload, selectedDate, deviceId);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            param1 = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Refreshes on an enter transition only if the previous call was not also an enter. For
        // example, enter refreshes, a second enter does nothing, and an exit clears the flag for
        // the next enter.
        if (enter && !entered) {
            entered = true;
            refreshData(true);
        } else {
            entered = false;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 初始化ViewModel
        viewModel = new ViewModelProvider(this).get(StorageChartFragmentByStorageViewModel.class);
        rootView = inflater.inflate(R.layout.fragment_storage_chart_by_storage, container, false);
        initViews();
        return rootView;
    }
    private void showDatePicker() {
        //控制显示年月日
        boolean[] type = new boolean[]{true, true, true, false, false, false};
        // Picker columns follow the period: year only for monthly, year and month for daily
        // energy, and the full date for the day view. Any other type keeps the full-date default.
        switch (periodType) {
            case monthlyEnergyType:
                type = new boolean[]{true, false, false, false, false, false};
                break;
            case dailyEnergyType:
                type = new boolean[]{true, true, false, false, false, false};
                break;
            case powerOnCurrentDayType:
                type = new boolean[]{true, true, true, false, false, false};
                break;
            default:
                break;
        }
        // 当前时间年月日
        String[] currentDate = DateUtils.formatCalendar(calendar, "yyyy-MM-dd").split("-");
        // The selectable range runs from 1970-01-01 to today's date taken from calendar.
        Calendar dataStart = Calendar.getInstance();
        dataStart.set(1970, Calendar.JANUARY, 1);
        Calendar dataEnd = Calendar.getInstance();
        // Calendar months are zero-based; for example, "2024-03-15" is set as (2024, 2, 15).
        dataEnd.set(Integer.parseInt(currentDate[0]), Integer.parseInt(currentDate[1]) - 1,
                Integer.parseInt(currentDate[2]));
        new TimePickerBuilder(getActivity(),
                new OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date, View v) {// 选中事件回调
                        // The label uses the tab's format, while selectedDate keeps the full date
                        // that loadEnergy expects.
                        String time = DateUtils.formatDate(date, dateFormat);
                        selectedDate = DateUtils.formatDate(date, "yyyy-MM-dd");
                        calendarText.setText(time);
                        updateNextButton();
                        loadEnergy(true, selectedDate, deviceId);
                    }
                }).setRangDate(dataStart, dataEnd)
                .setType(type)
                .setDate(calendar)
                .setSubmitText(CommUtils.getResStringOrDefault(R.string.ok, ""))
                .setCancelText(CommUtils.getResStringOrDefault(R.string.cancel, ""))
                .setSubmitColor(SkinCompatResources.getColor(getContext(), R.color.dataTag))
                .setCancelColor(SkinCompatResources.getColor(getContext(), R.color.card_bg))
                .setTitleBgColor(SkinCompatResources.getColor(getContext(), R.color.card_bg))
                .setTextColorCenter(SkinCompatResources.getColor(getContext(), R.color.dataText_ecu))
                .setDividerColor(SkinCompatResources.getColor(getContext(), R.color.dataTag))
                .setLabel("", "", "", "", "", "")
                .build()
                .show();
    }

    /**
     * Disables next when the selected period is at or after the current one, comparing the two
     * dates as numbers. For example, on daily energy today 202403 and selected 202403 gives
     * disabled, while selected 202402 gives enabled. The yearly type leaves the button unchanged.
     */
    private void updateNextButton() {
        switch (periodType) {
            case monthlyEnergyType:
                if (Double.parseDouble(DateUtils.formatCalendar(calendar, "yyyy")) <= Double.parseDouble(DateUtils.convertDate(selectedDate, "yyyy-MM-dd", "yyyy"))) {
                    afterButton.setEnabled(false);
                } else {
                    afterButton.setEnabled(true);
                }
                break;
            case dailyEnergyType:
                if (Double.parseDouble(DateUtils.formatCalendar(calendar, "yyyyMM")) <= Double.parseDouble(DateUtils.convertDate(selectedDate, "yyyy-MM-dd", "yyyyMM"))) {
                    afterButton.setEnabled(false);
                } else {
                    afterButton.setEnabled(true);
                }
                break;
            case powerOnCurrentDayType:
                if (Double.parseDouble(DateUtils.formatCalendar(calendar, "yyyyMMdd")) <= Double.parseDouble(DateUtils.convertDate(selectedDate, "yyyy-MM-dd", "yyyyMMdd"))) {
                    afterButton.setEnabled(false);
                } else {
                    afterButton.setEnabled(true);
                }
                break;
            default:
                break;
        }
    }

    private void showDeviceSelector() {
        // Choosing an entry sets deviceId and the app-wide current device, copies the systemId of
        // the first matching entry in deviceInfos, and reloads energy with a dialog.
        OptionsPickerView pvCustomOptions = new OptionsPickerBuilder(getContext(), new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                String tx = deviceIds.get(options1);
                deviceId = tx;
                deviceIndex = options1;
                pcsIdText.setText(deviceId);
                BaseApplication.getApStorageInfo().setCurrentDeviceId(deviceId);
                for (StorageDeviceInfo deviceInfo : deviceInfos) {
                    if (deviceInfo.getEcuDevId().equals(deviceId)) {
                        BaseApplication.getApStorageInfo().setSystemId(String.valueOf(deviceInfo.getSystemId()));
                        break;
                    }
                }
                loadEnergy(true, selectedDate, deviceId);
            }
        }).setSubmitText(CommUtils.getResStringOrDefault(R.string.ok, ""))//确定按钮文字
                .setCancelText(CommUtils.getResStringOrDefault(R.string.cancel, ""))//取消按钮文字
                .setSubmitColor(SkinCompatResources.getColor(getContext(), R.color.dataTag))//确定按钮文字颜色
                .setCancelColor(SkinCompatResources.getColor(getContext(), R.color.card_bg))//取消按钮文字颜色
                .setTitleBgColor(SkinCompatResources.getColor(getContext(), R.color.card_bg))//顶部背景色
                .setTextColorCenter(SkinCompatResources.getColor(getContext(), R.color.dataText_ecu))//选项文字颜色
                .setDividerColor(SkinCompatResources.getColor(getContext(), R.color.dataTag))//分割线颜色
                .build();
        pvCustomOptions.setPicker(deviceIds);
        pvCustomOptions.show();
        // Preselects the last chosen index so the picker reopens on the current device.
        pvCustomOptions.setSelectOptions(deviceIndex);
    }
}

/*
 * Shows a storage system's meter energy for one ECU as a WebView chart plus three summary cards,
 * with tabs for four query modes and controls to move the date and pick an ECU. Loading runs in
 * two stages: requestEcuInfo fetches the ECU list on a worker thread, and handler case 0 passes it
 * to the view model. The chartData observer then picks an ECU and calls requestMeterData, whose
 * reply comes back through handler case 1 and buildDataView to the result observer, which draws
 * the chart and fills the cards. Tabs, the previous and next buttons, the date picker and the ECU
 * picker all change queryMethod, selectedDate or selectedEcuId and then request again.
 * onCreateView must run first, because every request starts with resetView, which touches the card
 * views.
 */
package com.lorsator.emapp.apStorage.DataFragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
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
import com.lorsator.emapp.ecuModel.base.BaseFragmentByEcu;
import com.lorsator.emapp.ecuModel.myView.CardIndexViewFromEMA;
import com.lorsator.emapp.ecuModel.myView.MySkinTabLayout;
import com.lorsator.emapp.po.Skin;
import com.lorsator.emapp.view.OverWebView;

import api.DeviceRequestParams;

import app.util2.CommUtils;
import app.util2.DateUtils;

import app.util.AppUtils;
import app.util.DensityUtils;
import app.locale.PrefsUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import skin.support.content.res.SkinCompatResources;

public class MeterChartFragmentByStorage extends BaseFragmentByEcu {
    /**
     * Kept from onCreateView so renderChart can find the chart view and read the fragment's
     * height.
     */
    private View rootView;

    // 參數名
    private String paramValue, queryMethod = "getPowerOnCurrentDay";
    /**
     * Always held in yyyy-MM-dd form, whatever the mode shows. Only calendarText uses the mode's
     * shorter dateFormat.
     */
    private String selectedDate = ""; // 被選中日期
    private String selectedEcuId = ""; // 被選中ecuId

    // swipe
    private RefreshLayout refreshLayout;


    // data view
    private LinearLayout ecuIdLayout, calendarDiv, selectCalendarLayout;

    /**
     * Cleared at the start of every meter request.
     */
    private List<Map<String, Object>> dataList = new ArrayList<>();
    private Map<String, Object> infoMap = new HashMap<>();
    private String defaultTextColor = "#000000";
    private List<Map<String, String>> summaryList = new ArrayList<>();

    private StorageCommunicationResolve meterPowerResolve, ecuInfoResolve;
    /**
     * Raised by one for each meter request on the main thread. The handler drops any reply whose
     * arg1 no longer matches it.
     */
    private int meterRequestSeq = 0;
    // tab
    private MySkinTabLayout tabLayout;
    /**
     * These are compile-time constants, so they can serve as case labels in the switches below.
     * Each value is also the method name sent to getMeterPowerEnergy and buildDataView.
     */
    private final String modeCurrentDay = "getPowerOnCurrentDay",
            modeDailyEnergy = "getDailyEnergyInPeriod",
            modeMonthlyEnergy = "getMonthlyEnergyInPeriod",
            modeYearlyEnergy = "getYearlyEnergyInAll";
    /**
     * Set once in initViews and never moved by this fragment, so it is the "today" that limits the
     * next button, the picker range and the request end dates.
     */
    private Calendar calendar;

    /**
     * Display format for calendarText and the date picker: day, month or year, depending on the
     * tab.
     */
    private String dateFormat = "yyyy-MM-dd"; //自行設定

    private TextView ecuIdText, calendarText, noDataText;
    private ImageButton beforeButton, afterButton;
    private CardIndexViewFromEMA cardLeft, cardMiddle, cardRight;

    /**
     * Kept in the same order as ecuList, so a picker index into this list matches the same ECU in
     * ecuList.
     */
    private List<String> ecuIdList = new ArrayList<>();

    /**
     * Starts at 0, which matches the first ECU that the chartData observer picks when nothing is
     * selected yet.
     */
    private int selectedEcuIndex = 0;

    private List<Map<String, Object>> ecuList = new ArrayList<>();
    private boolean animationShown = false;
    /**
     * Chart height in dp, worked out on the first render and reused afterwards.
     */
    private float chartHeight = 0;

    private MeterChartFragmentByStorageViewModel viewModel;

    // chart view
    private OverWebView chartView;

    /**
     * Builds the query range from the mode and the selected date, then fetches on a worker thread.
     * In daily mode, a past month with 30 days gives start yyyyMM01 and end yyyyMM30, while the
     * current month ends at today's yyyyMMdd. In monthly mode, start is yyyy01, and end is the
     * selected date's yyyyMM within the current year, otherwise yyyy12. Yearly mode sends only
     * systemId and ecuId.
     */
    private void requestMeterData(final boolean isShowDialog, final String dateString, String ecuId) {
        // Clears the cards and chart first, so figures from the previous query don't stay on
        // screen while the new one loads.
        resetView(); // 重置view

        final HashMap<String, String> params = new HashMap<>();
        // systemId comes from global storage info, which the ECU observer and the ECU picker keep
        // in step with the selected ECU.
        params.put("systemId", BaseApplication.getApStorageInfo().getSystemId());
        params.put("ecuId", ecuId);
        String nowDate = DateUtils.formatCalendar(calendar, "yyyyMMdd");
        switch (queryMethod) {
            case modeCurrentDay:
                params.put("date", DateUtils.addDays(dateString, 0, "yyyy-MM-dd", "yyyyMMdd"));
                break;
            case modeDailyEnergy:
                params.put("start", DateUtils.addDays(dateString, 0, "yyyy-MM-dd", "yyyyMM") + "01");
                if(nowDate.substring(0, 6).equals(DateUtils.addDays(dateString, 0, "yyyy-MM-dd", "yyyyMM"))){
                    params.put("end", nowDate);
                }
                else {
                    int daysInMonth = DateUtils.getDaysInMonth(DateUtils.addDays(dateString, 0, "yyyy-MM-dd", "yyyy"), DateUtils.addDays(dateString, 0, "yyyy-MM-dd", "MM"));
                    params.put("end", DateUtils.addDays(dateString, 0, "yyyy-MM-dd", "yyyyMM") + daysInMonth);
                }
                break;
            case modeMonthlyEnergy:
                params.put("start", DateUtils.addMonths(dateString,0, "yyyy-MM-dd", "yyyy") + "01");
                if(nowDate.substring(0, 4).equals(DateUtils.addDays(dateString, 0, "yyyy-MM-dd", "yyyy"))){
                    params.put("end", DateUtils.addMonths(dateString,0, "yyyy-MM-dd", "yyyyMM"));
                }
                else{
                    params.put("end", DateUtils.addMonths(dateString,0, "yyyy-MM-dd", "yyyy") + "12");
                }
                break;
            case modeYearlyEnergy:

                break;
        }

        if(isShowDialog) showDialog(getActivity());
        // Example: two quick taps on the previous button issue requests 1 and 2. If reply 1 comes
        // back after request 2 was sent, the handler discards it.
        final int requestSeq = ++meterRequestSeq;
        // Captured so the worker uses the mode that was active when the request was made.
        final String method = queryMethod;
        dataList.clear();
        // The network call runs off the main thread. The result goes back to handler with what =
        // 1, and the Bundle stays empty.
        new Thread(new Runnable() {
            Message message = new Message();
            @Override
            public void run() {
                Bundle data = new Bundle();
                StorageCommunication communication = new StorageCommunication();
                message.obj = communication.getMeterPowerEnergy(params, method);
                message.arg1 = requestSeq;
                message.what = 1;
                message.setData(data);
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * The worker stores its reply in the ecuInfoResolve field rather than in the message, and
     * handler case 0 reads it from there on the main thread.
     */
    private void requestEcuInfo(boolean isShowDialog) {
        resetView(); // 重置view
        if(isShowDialog) showDialog(getActivity());

        final HashMap<String, String> params = new HashMap<>();
        params.putAll(DeviceRequestParams.buildDeviceParams());

        new Thread(new Runnable() {
            Message message = new Message();
            @Override
            public void run() {
                Bundle data = new Bundle();
                StorageCommunication communication = new StorageCommunication();
                ecuInfoResolve = communication.getEcuInfoBelowUser();
                message.what = 0;
                message.setData(data);
                handler.sendMessage(message);
            }
        }).start();
    }
    /**
     * Each call looks up the WebView again, reloads chart.html and installs a new page client that
     * holds this summary. The chart is filled only after initView has run.
     */
    private void renderChart(Map<String, String> summary){
        chartView = rootView.findViewById(R.id.aaChartView);
        chartView.getSettings().setJavaScriptEnabled(true);
        chartView.setBackgroundColor(2);
        chartView.setScrollContainer(false);
        chartView.setHorizontalScrollBarEnabled(false);
        chartView.setVerticalScrollBarEnabled(false);
        chartView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        chartView.loadUrl("file:///android_asset/meter/chart.html");

        float density = getResources().getDisplayMetrics().density;
        // Measured once, in px converted to dp. For example, a root height of 1600 px at density
        // 2.0 gives (1600 - 10) / 2 = 795.
        if (chartHeight == 0)
            chartHeight = (rootView.getHeight() - 10) / density;

        // 設置 WebViewClient
        chartView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Starts as White and becomes Black only when the saved "skin" preference equals
                // Black's name. A missing or unknown value keeps White.
                String skin = Skin.White.toString();
                String theme = PrefsUtils.getString("skin");
                if (theme != null) {
                    if (Skin.White.toString().equals(theme)) {
                        skin = Skin.White.toString();
                    } else if (Skin.Black.toString().equals(theme)) {
                        skin = Skin.Black.toString();
                    }
                }

                // 調用 JavaScript 函數
                view.evaluateJavascript("javascript:initView(" + chartHeight + ",'" + skin + "','"+ BaseApplication.getLanguage() +"')", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // Runs only after initView returns, so the chart script in "strDataView"
                        // executes against a page that is already set up.
                        noDataText.setVisibility(View.GONE);
                        chartView.setVisibility(View.VISIBLE);

                        chartView.evaluateJavascript(summary.get("strDataView"), null);
                    }
                });
            }
        });
    }

    // smart layout
    private void initRefreshLayout() {
        refreshLayout.setRefreshHeader(new ClassicsHeader(getContext()));
        refreshLayout.setEnableLoadMore(false);

        // A pull reloads the whole ECU list without the dialog. The meter data follows through the
        // chartData observer, and onTimeout later ends the spinner.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                requestEcuInfo(false);
            }
        });
    }

    private void initTabLayout() {
        // The order of these titles must match positions 0 to 3 in the click switch below.
        List<String> titles = new ArrayList<>();
        titles.add(getResources().getString(R.string.ecu_daily));
        titles.add(getResources().getString(R.string.ema_daily));
        titles.add(getResources().getString(R.string.ema_monthly));
        titles.add(getResources().getString(R.string.ema_yearly));

        // 螢幕寬度減去左右邊距
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // For example, a 1080 px screen at density 3 gives 20 dp = 60 px, so 1080 - 120 = 960 px.
        int tabWidth = screenWidth - DensityUtils.dp2px(getContext(),20) * 2;
        int selectedColorId = R.color.dataText_ecu;
        int unselectedColorId = R.color.dataText_ecu;
        tabLayout.setTabs(titles,
                tabWidth,
                selectedColorId,
                unselectedColorId);

        tabLayout.setTabOnClickListener(new MySkinTabLayout.OnTabClickListener() {
            @Override
            public void onTabClick(int position, View view) {
                // Position 0 keeps the current selectedDate. Positions 1 to 3 reset it to
                // calendar's date, so a new mode starts from today's period.
                switch (position) {
                    case 0:
                        queryMethod = modeCurrentDay;
                        calendarDiv.setVisibility(View.VISIBLE);
                        cardRight.setTitle(getResources().getString(R.string.power_generation_max));
                        dateFormat = "yyyy-MM-dd";
                        break;
                    case 1:
                        queryMethod = modeDailyEnergy;
                        calendarDiv.setVisibility(View.VISIBLE);
                        cardRight.setTitle(getResources().getString(R.string.daily_energy));
                        dateFormat = "yyyy-MM";
                        selectedDate = DateUtils.formatCalendar(calendar, "yyyy-MM-dd");
                        break;
                    case 2:
                        queryMethod = modeMonthlyEnergy;
                        calendarDiv.setVisibility(View.VISIBLE);
                        cardRight.setTitle(getResources().getString(R.string.daily_energy));
                        dateFormat = "yyyy";
                        selectedDate = DateUtils.formatCalendar(calendar, "yyyy-MM-dd");
                        break;
                    case 3:
                        // This case leaves dateFormat unchanged and hides the date row, since
                        // yearly data covers all years.
                        queryMethod = modeYearlyEnergy;
                        calendarDiv.setVisibility(View.GONE);
                        cardRight.setTitle(getResources().getString(R.string.daily_energy));
                        selectedDate = DateUtils.formatCalendar(calendar, "yyyy-MM-dd");
                        break;
                }
                // The stored date stays in full form, and only the label is reformatted to the
                // mode's granularity.
                calendarText.setText(DateUtils.addDays(selectedDate, 0, "yyyy-MM-dd", dateFormat));
                updateNextButton();
                requestMeterData(true, selectedDate, selectedEcuId);
            }
        });
    }
    /**
     * Finds the views, sets the shared click listener and the starting date, and then wires up the
     * view model, tabs and refresh. The date fields are set before initTabLayout, whose listener
     * reads them.
     */
    private void initViews(View v) {
        ecuIdLayout = v.findViewById(R.id.linearLayout_ecu_id);
        tabLayout = v.findViewById(R.id.tablayout);
        calendarDiv = v.findViewById(R.id.data_calendar_div);
        beforeButton = v.findViewById(R.id.ib_before);
        selectCalendarLayout = v.findViewById(R.id.select_calendar);
        calendarText = v.findViewById(R.id.tv_calendar);
        afterButton = v.findViewById(R.id.ib_after);

        refreshLayout = (RefreshLayout) v.findViewById(R.id.smart_refresh_layout);

        noDataText = v.findViewById(R.id.tv_chart_no_data);
        cardLeft = v.findViewById(R.id.cv_left);
        cardMiddle = v.findViewById(R.id.cv_middle);
        cardRight = v.findViewById(R.id.cv_right);
        ecuIdText = v.findViewById(R.id.tv_ecu_id);
        cardLeft.setTotalPadding(dipToPx(getContext(),0), dipToPx(getContext(), 1), dipToPx(getContext(), 0), dipToPx(getContext(), 6));
        cardMiddle.setTotalPadding(dipToPx(getContext(),0), dipToPx(getContext(), 1), dipToPx(getContext(), 0), dipToPx(getContext(), 6));
        cardRight.setTotalPadding(dipToPx(getContext(),0), dipToPx(getContext(), 1), dipToPx(getContext(), 0), dipToPx(getContext(), 6));
        cardLeft.setLinearLayoutLeft(Gravity.CENTER);
        cardMiddle.setLinearLayoutLeft(Gravity.CENTER);
        cardRight.setLinearLayoutLeft(Gravity.CENTER);

        // The selected date starts at today, which is why the next button starts disabled.
        calendar = Calendar.getInstance();
        selectedDate = DateUtils.formatCalendar(calendar, "yyyy-MM-dd");
        calendarText.setText(selectedDate);
        afterButton.setEnabled(false);

        beforeButton.setOnClickListener(clickListener);
        selectCalendarLayout.setOnClickListener(clickListener);
        afterButton.setOnClickListener(clickListener);
        ecuIdLayout.setOnClickListener(clickListener);

        observeViewModel();
        initTabLayout();
        initRefreshLayout();
    }

    /**
     * The first observer turns the ECU list into picker data and starts the meter request. The
     * second turns the built summary into the chart and cards.
     */
    private void observeViewModel() {
        viewModel.getChartData().observe(getViewLifecycleOwner(), data -> {
            if (data.size() > 0) {
                ecuList.clear();
                ecuList.addAll(data);

                // 收集 ecuId 资料
                ecuIdList.clear();
                for (Map<String, Object> ecuData : data) {
                    ecuIdList.add(String.valueOf(ecuData.get("ecuId")));
                }

                // An ECU is chosen only when none is selected yet, so a pull-to-refresh keeps the
                // user's current choice.
                if (selectedEcuId.isEmpty()) {
                    selectedEcuId = String.valueOf(data.get(0).get("ecuId"));
                    ecuIdText.setText(selectedEcuId);
                    // The ECU and system IDs are stored globally because requestMeterData reads
                    // systemId from there.
                    BaseApplication.getApStorageInfo().setCurrentDeviceId(String.valueOf(data.get(0).get("ecuId")));
                    BaseApplication.getApStorageInfo().setSystemId(String.valueOf(data.get(0).get("systemId")));
                }

                requestMeterData(false, selectedDate, selectedEcuId);
            } else {
                // With an empty list, any spinner or dialog is closed, and the screen shows
                // placeholders with "--" as the ECU.
                onTimeout();
                resetView();  // 資料為空時重置畫面
                ecuIdText.setText("--");
            }
        });

        viewModel.getResult().observe(getViewLifecycleOwner(), resultList -> {
            // The map holds the totals shown on the cards and the "strDataView" script used by
            // renderChart.
            if (resultList != null && !resultList.isEmpty()) {
                renderChart(resultList);

                // Each formatted list is used as [value, unit]. The left card shows
                // productionTotal, the middle card usageTotal and the right card consumptionTotal.
                List<String> todayProductionList = AppUtils.formatValueUnits(resultList.get("productionTotal"), 9);
                List<String> maxPowerList = AppUtils.formatValueUnits(resultList.get("usageTotal"), 9);
                List<String> dailyEnergyList = AppUtils.formatValueUnits(resultList.get("consumptionTotal"), 9);

                cardLeft.setValue(todayProductionList.get(0));
                cardLeft.setUnit(todayProductionList.get(1));
                cardMiddle.setValue(maxPowerList.get(0));
                cardMiddle.setUnit(maxPowerList.get(1));
                cardRight.setValue(dailyEnergyList.get(0));
                cardRight.setUnit(dailyEnergyList.get(1));
            } else {
                resetView();  // 數據為空時重置畫面
            }
            // Called on both branches, so the dialog and refresh spinner close whether or not data
            // came back.
            onTimeout();
        });
    }

    /**
     * Built with no explicit Looper, so it runs on the thread that creates the fragment, the main
     * thread. The ECU worker stores its result in ecuInfoResolve. The meter worker passes its
     * result in the message with its request number, and only the latest request is handled.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            Bundle data = msg.getData();
            switch (msg.what) {
                case 0:
                    ecuInfoResolve.setCommContext(getContext());
                    Map<String, Object> ecuResult = ecuInfoResolve.dealWithCode(true);
                    // A "false" result with code "5" ends handling here. No onTimeout call is made
                    // on this path.
                    if("false".equals(String.valueOf(ecuResult.get("result"))) &&  "5".equals(String.valueOf(ecuResult.get("code")))) {
                        return false;
                    } else if ("true".equals(String.valueOf(ecuResult.get("result")))) {
                        // On success, the flow continues through the view model and the chartData
                        // observer, which then requests meter data.
                        viewModel.collectChartData(getActivity(), ecuInfoResolve.getReplyData());
                    } else {
                        onTimeout();
                    }
                    break;
                case 1:
                    // Any tab, date or ECU change sends a new request and raises the counter. A
                    // reply that passes this check therefore belongs to the current queryMethod.
                    if (msg.arg1 != meterRequestSeq) return false;
                    meterPowerResolve = (StorageCommunicationResolve) msg.obj;
                    meterPowerResolve.setCommContext(getContext());
                    Map<String, Object> result = meterPowerResolve.dealWithCode(true);
                    if("false".equals(String.valueOf(result.get("result"))) &&  "5".equals(String.valueOf(result.get("code")))) {
                        return false;
                    } else if ("true".equals(String.valueOf(result.get("result")))) {
                        viewModel.buildDataView(getActivity(), queryMethod, meterPowerResolve.getReplyData());
                        onTimeout();
                    } else {
                        resetView();
                        onTimeout();
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * Stores the argument in the fragment's Bundle so it survives re-creation. onCreate reads it
     * back into paramValue.
     */
    public static MeterChartFragmentByStorage newInstance(String param) {
        MeterChartFragmentByStorage fragment = new MeterChartFragmentByStorage();
        Bundle args = new Bundle();
        args.putString("param", param);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            paramValue = getArguments().getString("param");
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // An entering animation loads the ECU list when the flag is clear and then sets it. An
        // exit animation clears the flag, so the next entry loads again.
        if (enter && !animationShown) {
            animationShown = true;
            refreshEcuInfo();
        } else {
            animationShown = false;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * Shared finish step for every load path: it stops an active pull-to-refresh and dismisses the
     * loading dialog.
     */
    @Override
    public void onTimeout() {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        dismissDialog();
    }

    // 重置畫面
    private void resetView() {
        // chartView stays null until the first renderChart, so before then only the text and cards
        // are reset.
        noDataText.setVisibility(View.VISIBLE);
        if (chartView != null) {
            chartView.setVisibility(View.GONE);
            // Clears the chart inside the page as well as hiding the WebView, so old series aren't
            // shown when it becomes visible again.
            chartView.evaluateJavascript("javascript:echartsClean()", null);
        }
        cardLeft.setValue("--");
        cardMiddle.setValue("--");
        cardRight.setValue("--");

        cardLeft.setUnit("kWh");
        cardMiddle.setUnit("kWh");
        cardRight.setUnit("kWh");
    }

    private void showDatePicker() {
        final Calendar startDate = Calendar.getInstance(); // 起始日期
        // The lower bound is 1 January 1970.
        startDate.set(1970, Calendar.JANUARY, 1);
        final Calendar endDate = Calendar.getInstance(); // 終止日期
        // In this picker library the six flags are year, month, day, hour, minute and second. Day
        // mode shows year, month and day; daily mode year and month; monthly mode only the year.
        boolean[] type = new boolean[]{true, true, true, false, false, false};

        switch (queryMethod) {
            case modeCurrentDay:
                type = new boolean[]{true, true, true, false, false, false};
                break;
            case modeDailyEnergy:
                type = new boolean[]{true, true, false, false, false, false};
                break;
            case modeMonthlyEnergy:
                type = new boolean[]{true, false, false, false, false, false};
                break;
            case modeYearlyEnergy:

                break;
        }

        String nowDay = DateUtils.formatCalendar(calendar,"yyyy-MM-dd");
        String[] strings = nowDay.split("-");
        // The month is reduced by one because Calendar months start at 0, so the "05" part becomes
        // index 4. The latest date that can be picked is calendar's day.
        endDate.set(Integer.parseInt(strings[0]), Integer.parseInt(strings[1])-1, Integer.parseInt(strings[2]));

        TimePickerBuilder timePickerBuilder = new TimePickerBuilder(getActivity(), new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                // The picked date is stored in full form but shown in the current mode's format.
                String resultTime = DateUtils.formatDate(date, dateFormat);
                selectedDate = DateUtils.formatDate(date, "yyyy-MM-dd");
                calendarText.setText(resultTime);
                updateNextButton();
                requestMeterData(true, selectedDate, selectedEcuId);

            }
        });
        // The picker opens at calendar's date, not at the current selection.
        timePickerBuilder.setRangDate(startDate, endDate).setType(type)
                .setDate(calendar)//傳入 Calendar，將選擇器定位滾到至該日期
                .setSubmitText(CommUtils.getResStringOrDefault(R.string.ok, ""))
                .setCancelText(CommUtils.getResStringOrDefault(R.string.cancel, ""))
                .setCancelColor(SkinCompatResources.getColor(getContext(),R.color.dataTag))
                .setBgColor(SkinCompatResources.getColor(getContext(),R.color.card_bg))
                .setTitleBgColor(SkinCompatResources.getColor(getContext(),R.color.card_bg))
                .setTextColorCenter(SkinCompatResources.getColor(getContext(),R.color.dataText_ecu))
                .setTextColorOut(SkinCompatResources.getColor(getContext(),R.color.dataTag))
                .setLabel("","","","","","")
                .build().show();
    }

    /**
     * Turns the next button off once the selection has reached calendar's period at the mode's
     * granularity, and on otherwise. The year-first digit strings keep numeric order the same as
     * date order: a December (…12) is below the next year's January, whose year digits are one
     * higher.
     */
    private void updateNextButton() {
        switch (queryMethod) {
            case modeCurrentDay:
                // Current Day 模式的邏輯
                if (Double.parseDouble(DateUtils.formatCalendar(calendar,"yyyyMMdd")) <=
                        Double.parseDouble(DateUtils.convertDate(selectedDate, "yyyy-MM-dd", "yyyyMMdd"))) {
                    afterButton.setEnabled(false);
                    return;
                }
                break;

            case modeDailyEnergy:
                // Daily Energy 模式的邏輯
                if (Double.parseDouble(DateUtils.formatCalendar(calendar,"yyyyMM")) <=
                        Double.parseDouble(DateUtils.convertDate(selectedDate, "yyyy-MM-dd", "yyyyMM"))) {
                    afterButton.setEnabled(false);
                    return;
                }
                break;

            case modeMonthlyEnergy:
                // Monthly Energy 模式的邏輯
                if (Double.parseDouble(DateUtils.formatCalendar(calendar,"yyyy")) <=
                        Double.parseDouble(DateUtils.convertDate(selectedDate, "yyyy-MM-dd", "yyyy"))) {
                    afterButton.setEnabled(false);
                    return;
                }
                break;

            // The button keeps whatever state it had before.
            case modeYearlyEnergy:
                // Yearly Energy 模式不變更按鈕狀態
                return;
        }

        // 如果沒有禁用 next 按鈕的需求，則默認啟用它。
        afterButton.setEnabled(true);
    }

    /**
     * The picker shows ecuIdList, and the chosen index also sets selectedEcuIndex so the next
     * opening preselects it.
     */
    private void showEcuPicker() {
        OptionsPickerView pvOptions = new OptionsPickerBuilder(getContext(), new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                selectedEcuId = ecuIdList.get(options1);
                selectedEcuIndex = options1;
                ecuIdText.setText(selectedEcuId);
                BaseApplication.getApStorageInfo().setCurrentDeviceId(selectedEcuId);
                // 根据选中的 ecuId 找到对应的 systemId
                for (Map<String, Object> ecuData : ecuList) {
                    if (selectedEcuId.equals(String.valueOf(ecuData.get("ecuId")))) {
                        String systemId = String.valueOf(ecuData.get("systemId"));
                        BaseApplication.getApStorageInfo().setSystemId(systemId);
                        break;
                    }
                }
                requestMeterData(true, selectedDate, selectedEcuId);
            }
        }).setSubmitText(CommUtils.getResStringOrDefault(R.string.ok, ""))
                .setCancelText(CommUtils.getResStringOrDefault(R.string.cancel, ""))
                .setCancelColor(SkinCompatResources.getColor(getContext(),R.color.dataTag))
                .setBgColor(SkinCompatResources.getColor(getContext(),R.color.card_bg))
                .setTitleBgColor(SkinCompatResources.getColor(getContext(),R.color.card_bg))
                .setTextColorCenter(SkinCompatResources.getColor(getContext(),R.color.dataText_ecu))
                .setTextColorOut(SkinCompatResources.getColor(getContext(),R.color.dataTag))
                .build(); // 创建选项选择器

        pvOptions.setPicker(ecuIdList); // 设置选项数据
        pvOptions.show();
        // Called after show so the wheel starts at the ECU chosen last time.
        pvOptions.setSelectOptions(selectedEcuIndex);
    }

    @NonNull
    public void refreshEcuInfo() {
        requestEcuInfo(true);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view model is obtained before initViews because observeViewModel registers on it
        // there.
        viewModel = new ViewModelProvider(this).get(MeterChartFragmentByStorageViewModel.class);
        View v = inflater.inflate(R.layout.fragment_meter_chart_by_storage, container, false);
        rootView = v;
        initViews(v);
        return v;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves all four clickable views and picks its action by view ID.
            switch (v.getId()) {
                case R.id.ib_before:
                    // The dialog is shown here, so requestMeterData is called with false to avoid
                    // a second showDialog call.
                    showDialog(getActivity());
                    String getBeforeDate = "";
                    switch (queryMethod) {
                        // The step size follows the mode: one day, one month or one year. The
                        // label gets the mode's format, while selectedDate keeps the full format.
                        case modeCurrentDay:
                            getBeforeDate = DateUtils.addDays(selectedDate, -1, "yyyy-MM-dd", dateFormat);
                            selectedDate = DateUtils.addDays(selectedDate, -1, "yyyy-MM-dd", "yyyy-MM-dd");
                            break;
                        case modeDailyEnergy:
                            getBeforeDate = DateUtils.addMonths(selectedDate, -1, "yyyy-MM-dd", dateFormat);
                            selectedDate = DateUtils.addMonths(selectedDate, -1, "yyyy-MM-dd", "yyyy-MM-dd");
                            break;
                        case modeMonthlyEnergy:
                            getBeforeDate = DateUtils.addYears(selectedDate, -1, "yyyy-MM-dd", dateFormat);
                            selectedDate = DateUtils.addYears(selectedDate, -1, "yyyy-MM-dd", "yyyy-MM-dd");
                            break;
                        case modeYearlyEnergy:
                            break;
                    }
                    calendarText.setText(getBeforeDate);

                    // The button state is updated before the request, so stepping onto calendar's
                    // period disables next right away.
                    updateNextButton();

                    requestMeterData(false, selectedDate, selectedEcuId);
                    break;
                case R.id.ib_after:
                    showDialog(getActivity());
                    String getAfterDate = "";
                    switch (queryMethod) {
                        case modeCurrentDay:
                            getAfterDate = DateUtils.addDays(selectedDate, +1, "yyyy-MM-dd", dateFormat);
                            selectedDate = DateUtils.addDays(selectedDate, +1, "yyyy-MM-dd", "yyyy-MM-dd");
                            break;
                        case modeDailyEnergy:
                            getAfterDate = DateUtils.addMonths(selectedDate, +1, "yyyy-MM-dd", dateFormat);
                            selectedDate = DateUtils.addMonths(selectedDate, +1, "yyyy-MM-dd", "yyyy-MM-dd");
                            break;
                        case modeMonthlyEnergy:
                            getAfterDate = DateUtils.addYears(selectedDate, +1, "yyyy-MM-dd", dateFormat);
                            selectedDate = DateUtils.addYears(selectedDate, +1, "yyyy-MM-dd", "yyyy-MM-dd");
                            break;
                        case modeYearlyEnergy:
                            break;
                    }
                    calendarText.setText(getAfterDate);

                    updateNextButton();


                    requestMeterData(false, selectedDate, selectedEcuId);
                    break;
                case R.id.select_calendar:
                    showDatePicker();
                    break;
                case R.id.linearLayout_ecu_id:
                    // 显示选项选择器
                    showEcuPicker();
                    break;
            }
        }
    };
}

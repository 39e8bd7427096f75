/*
 * Shows meter readings for the current ECU as a chart: daily per-phase power as spline lines, and
 * weekly, monthly or yearly energy as columns. Tab clicks, the day arrows, the date picker,
 * pull-to-refresh and an entering animation change the mode fields or selectedDate and then call
 * requestData. requestData snapshots the request parameters and queries the meter API on a new
 * thread. The reply returns through messageHandler on the thread that created it, which drops
 * stale replies by sequence number and calls drawPowerChart or drawEnergyChart. Those methods fill
 * categories and chartSeries, rebuild the chart model, switch between chart and no-data text, and
 * close the refresh spinner and the loading dialog that requestData opened.
 */
package com.lorsator.emapp.ecuModel.data;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.ecuModel.AAChartCoreLib.AAChartCreator.AAChartView;
import com.lorsator.emapp.ecuModel.base.BaseFragmentByEcu;
import com.lorsator.emapp.ecuModel.myView.MySkinTabLayout;

import app.util.DensityUtils;
import app.util2.CommUtils;
import app.util2.DateUtils;
import app.util2.EcuApi;
import app.util2.ParseUtils;

import com.lorsator.emapp.ecuModel.AAChartCoreLib.AAChartCreator.AAChartModel;
import com.lorsator.emapp.ecuModel.AAChartCoreLib.AAChartCreator.AASeriesElement;

import com.bigkoo.pickerview.builder.TimePickerBuilder;

import com.lorsator.emapp.ecuModel.AAChartCoreLib.AATools.AAGradientColor;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import com.scwang.smart.refresh.header.ClassicsHeader;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import skin.support.content.res.SkinCompatResources;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * 表計圖表 Fragment（用於 ECU 模組）
 * <p>
 * 提供以下圖表檢視：
 * 1. 依天顯示功率圖（時間軸）
 * 2. 依週／月／年顯示電能圖（日期軸）
 * 支援日期選取、下拉刷新，並繼承 {@link BaseFragmentByEcu}。
 */
public class MeterChartFragmentByEcu extends BaseFragmentByEcu {

    /**
     * Argument passed through newInstance and read back in onCreate under the key "param".
     */
    private String param;

    // ---------- UI 元件 ----------
    private MySkinTabLayout mainTabLayout;
    private MySkinTabLayout subTabLayout;
    private LinearLayout subTabContainer;
    private LinearLayout calendarContainer;
    private ImageButton previousButton;
    private LinearLayout calendarSelector;
    private TextView calendarLabel;
    private ImageButton nextButton;
    private AAChartView chartView;
    private RefreshLayout refreshLayout;
    private TextView noDataView;

    // ---------- 狀態 ----------
    private Calendar selectedCalendar;
    /**
     * Day shown in the calendar label, in yyyy-MM-dd form; it is sent as date_time on every
     * request and moved by the arrow buttons or the picker.
     */
    private String selectedDate = "";
    /**
     * Period sent with energy requests: "weekly", "monthly" or "yearly"; it only reaches the
     * request when dataMode is not "0", and "yearly" also switches the axis labels to year-month.
     */
    private String period = "weekly";
    /**
     * Index of the selected sub-tab as "0", "1" or "2", set together with period by the sub-tab
     * listener.
     */
    private String rangeMode = "0";
    /**
     * Chart kind: "0" requests daily power (Command 1) and draws splines; any other value requests
     * period energy (Command 2) and draws columns.
     */
    private String dataMode = "0";

    // ---------- 圖表資料 ----------
    private String[] categories = new String[300];
    /**
     * Null until initViews builds the first model; after that buildChartModel rebuilds it whenever
     * categories or chartSeries are replaced.
     */
    private AAChartModel chartModel;
    /**
     * Replaced by each draw method with three series for energy or nine for power (three per
     * phase).
     */
    private AASeriesElement[] chartSeries = new AASeriesElement[6];

    // ---------- 資料與請求 ----------
    private List<Map<String, String>> dataList = new ArrayList<>();
    /**
     * Reused builder for the query; requestData copies it before handing it to the worker thread,
     * so later edits here never reach a query that is already running.
     */
    private Map<String, Object> requestParams = new HashMap<>();
    /**
     * Incremented by every requestData call; each worker tags its reply with the value it saw, and
     * the handler ignores replies whose tag no longer matches, so only the newest request draws.
     */
    private int requestSeq = 0;

    /**
     * Guards onCreateAnimation so that an entering animation starts one load and an exit animation
     * re-arms it.
     */
    private boolean loading = false;
    /**
     * Axis label colour passed to both chart models.
     */
    private String axisTextColor = "#000000";

    // ---------- 事件處理 ----------
    /**
     * 日期導航與選取事件監聽器。
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The arrows move the day by one and fall through to the shared update below; the
            // calendar area only opens the picker, whose own callback updates the date and
            // requests data, so it returns early, as does any other view.
            String newDate;
            if (view.getId() == R.id.ib_before) {
                newDate = shiftDate(selectedDate, -1);
            } else if (view.getId() == R.id.ib_after) {
                newDate = shiftDate(selectedDate, 1);
            } else {
                if (view.getId() == R.id.select_calendar) {
                    openDatePicker();
                }
                return;
            }
            // The label and selectedDate are set before updateNextButtonEnabled because that check
            // reads selectedDate; stepping back one day from today gives a smaller yyyyMMdd number
            // than today's and so enables the next arrow.
            calendarLabel.setText(newDate);
            selectedDate = newDate;
            updateNextButtonEnabled();
            requestData();
        }
    };

    /**
     * 背景資料請求完成後更新圖表或顯示 toast。
     */
    private final Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            msg.getData();
            if (msg.what == 0) {
                // arg1 carries the sequence number the request was sent with; if another request
                // was made meanwhile, requestSeq has moved on and this result is dropped without
                // drawing.
                if (msg.arg1 != requestSeq) {
                    return false;
                }
                // The worker's list replaces dataList, so the draw methods read the rows of this
                // reply.
                dataList = (List<Map<String, String>>) msg.obj;
                // A null or empty list counts as a failed query: the placeholder chart is drawn
                // and a fetch-failed toast is shown.
                if (dataList == null || dataList.isEmpty()) {
                    if ("0".equals(dataMode)) {
                        drawPowerChart(false);
                    } else {
                        drawEnergyChart(false);
                    }
                    showToastSafe(CommUtils.getResStringOrDefault(R.string.getting_fail, ""));
                } else if (dataList.get(0).get("emptyData") == null || "1".equals(dataList.get(0).get("emptyData"))) {
                    if ("0".equals(dataMode)) {
                        drawPowerChart(true);
                    } else {
                        drawEnergyChart(true);
                    }
                } else {
                    if ("0".equals(dataMode)) {
                        drawPowerChart(false);
                    } else {
                        drawEnergyChart(false);
                    }
                    // Error "2" shows the not-compared message and any other non-"0" code shows
                    // the generic failure; a missing or "0" error shows nothing.
                    if (dataList.get(0).get("error") != null && !"0".equals(dataList.get(0).get("error"))) {
                        if ("2".equals(dataList.get(0).get("error"))) {
                            showToastSafe(CommUtils.getResStringOrDefault(R.string.ecunotcomparedetail, ""));
                        } else {
                            showToastSafe(CommUtils.getResStringOrDefault(R.string.getting_fail, ""));
                        }
                    }
                }
            }
            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // for a plain Handler.
            return false;
        }
    });

    /**
     * 依目前模式組成請求參數，於背景執行緒向 API 請求並更新 'dataList'。
     */
    private void requestData() {
        // Empties the current list before the query; the draw methods read dataList only after the
        // handler has replaced it with the reply.
        dataList.clear();
        // Daily power uses Command "1" with no period, and period energy uses Command "2" plus the
        // period string. Both share the protocol header fields, and both then get date_time and
        // the current device's ECUID.
        if ("0".equals(dataMode)) {
            requestParams.clear();
            requestParams.put("APS", "ASK");
            requestParams.put("VERSION", "1.1");
            requestParams.put("Command_Id", "53");
            requestParams.put("Command", "1");
        } else {
            requestParams.clear();
            requestParams.put("APS", "ASK");
            requestParams.put("VERSION", "1.1");
            requestParams.put("Command_Id", "53");
            requestParams.put("Command", "2");
            requestParams.put("period", period);
        }
        requestParams.put("date_time", selectedDate);
        requestParams.put("ECUID", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        // Snapshot of the parameters for the worker thread, because a later call clears and
        // refills requestParams while this query may still be running.
        final Map<String, Object> params = new HashMap<>(requestParams);
        // The pre-increment makes this call's number the newest, and the handler compares replies
        // against it.
        final int seq = ++requestSeq;

        // The dialog opened here is closed by dismissDialog at the end of whichever draw method
        // the handler calls.
        showDialog(getActivity());

        // The API call blocks, so it runs off the UI thread, and only the Handler touches views.
        new Thread(new Runnable() {
            Message message = new Message();

            @Override
            public void run() {
                // 後台執行緒呼叫 API
                EcuApi ecuApi = new EcuApi();
                // The result travels in the message; handleMessage stores it in the field only for
                // the latest request.
                List<Map<String, String>> result = ecuApi.queryMeterData(params);

                // 通知結果
                message.what = 0;
                message.arg1 = seq;
                message.obj = result;
                // sendMessage queues the reply on the Handler's thread, where handleMessage does
                // the view work.
                messageHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * 建立並設定 Highcharts 顯示用的圖表模型。
     *
     * @param mode 目前顯示模式（功率或電能）
     */
    private void buildChartModel(String mode) {
        // The nine power colours line up in order with the nine power series: produced,
        // imported/exported and consumed for phase A, then for B, then for C. The energy colours
        // cover the three energy series.
        String[] powerColors = {"#32d15a", "#ff8200", "#63d2ff", "#0883ff", "#b46445", "#be5af2", "#c6c6cc", "#5e5ce6", "#ff375f"};
        String[] energyColors = {"#32d15a", "#0883ff", "#c6c6cc"};

        // Mode "0" gives a spline chart with values suffixed W; any other mode gives rounded
        // columns suffixed kWh with stacking set to null. Both read the current categories and
        // chartSeries fields, so callers must fill those first.
        if ("0".equals(mode)) {
            chartModel = new AAChartModel().title("").subtitle("").yAxisGridLineWidth(0f).xAxisGridLineWidth(0f)
                    .yAxisTitle("").tooltipValueSuffix("W").axesTextColor(axisTextColor)
                    .chartType("spline").categories(categories).dataLabelsEnabled(false)
                    .legendEnabled(true).markerRadius(0f).markerSymbol("circle")
                    .colorsTheme(powerColors).gradientColorEnable(true)
                    .backgroundColor(R.color.card_bg).series(chartSeries);
        } else {
            AAGradientColor.linearGradient("#22A9CB", "#17CD52");
            chartModel = new AAChartModel().title("").subtitle("").yAxisGridLineWidth(0f).xAxisGridLineWidth(0f)
                    .yAxisTitle("").tooltipValueSuffix("kWh").axesTextColor(axisTextColor)
                    .chartType("column").borderRadius(10f).categories(categories).dataLabelsEnabled(false)
                    .legendEnabled(true).markerRadius(0f).markerSymbol("circle")
                    .colorsTheme(energyColors).gradientColorEnable(true)
                    .backgroundColor(R.color.card_bg).series(chartSeries).stacking(null);
        }
    }

    /**
     * 在有／無資料時繪製按週期的電能圖表。
     * 無資料時會填入佔位項目。
     *
     * @param hasData 是否有資料可繪製
     */
    private void drawEnergyChart(boolean hasData) {
        // With data the arrays are sized to the row count; without data six placeholder slots are
        // used.
        int size = hasData ? dataList.size() : 6;
        Double[] energy1 = new Double[size];
        Double[] energy2 = new Double[size];
        Double[] total = new Double[size];

        categories = new String[size];
        chartSeries = new AASeriesElement[2];

        if (hasData) {
            // Rows are ordered by their date key read as a long, so the columns run left to right
            // in time.
            ParseUtils.sortByLongKey(dataList, "date");

            for (int i = 0; i < dataList.size(); i++) {
                // Date keys are read as yyyyMMdd digits. Yearly labels take characters 0-6 as
                // yyyy-MM and the other periods take 4-8 as MM-dd, so a key shorter than that
                // throws StringIndexOutOfBoundsException.
                if ("yearly".equalsIgnoreCase(period)) {
                    categories[i] = dataList.get(i).get("date").substring(0, 4) + "-" + dataList.get(i).get("date").substring(4, 6);
                } else {
                    categories[i] = dataList.get(i).get("date").substring(4, 6) + "-" + dataList.get(i).get("date").substring(6, 8);
                }
                // Each row needs energy1 and energy2 as decimal strings, and the consumed value is
                // their sum: energy1 2.5 and energy2 1.0 give 3.5.
                energy1[i] = Double.parseDouble(dataList.get(i).get("energy1"));
                energy2[i] = Double.parseDouble(dataList.get(i).get("energy2"));
                total[i] = Double.parseDouble(dataList.get(i).get("energy1")) + Double.parseDouble(dataList.get(i).get("energy2"));
            }

            // The series run produced, consumed (the sum), then imported/exported, matching the
            // three energy colours.
            chartSeries = new AASeriesElement[]{
                    new AASeriesElement().name(CommUtils.getResStringOrDefault(R.string.meter_power_produced, "")).data(energy1),
                    new AASeriesElement().name(CommUtils.getResStringOrDefault(R.string.meter_power_comsumed, "")).data(total),
                    new AASeriesElement().name(CommUtils.getResStringOrDefault(R.string.meter_energy_imported_exported, "")).data(energy2),
            };
            buildChartModel(dataMode);
            chartView.aa_refreshChartWithChartModel(chartModel);
            noDataView.setVisibility(View.GONE);
            chartView.setVisibility(View.VISIBLE);

        } else {
            // Placeholder labels end at today. For yearly, i from 0 to 5 steps back 150, 120, 90,
            // 60, 30 and 0 days and formats yyyy-MM; otherwise it steps from five days ago to
            // today as MM-dd.
            for (int i = 0; i < 6; i++) {
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat dateFormat;
                if ("yearly".equalsIgnoreCase(period)) {
                    dateFormat = new SimpleDateFormat("yyyy-MM", Locale.CHINA);
                    calendar.add(Calendar.DATE, 30 * (i - 5));
                    categories[i] = dateFormat.format(calendar.getTime());
                } else {
                    dateFormat = new SimpleDateFormat("MM-dd", Locale.CHINA);
                    calendar.add(Calendar.DATE, i - 5);
                    categories[i] = dateFormat.format(calendar.getTime());
                }
                energy1[i] = 0d;
                energy2[i] = 0d;
                total[i] = 0d;
            }

            // Without data only the no-data text is shown, and the chart view is hidden without
            // being refreshed.
            noDataView.setVisibility(View.VISIBLE);
            chartView.setVisibility(View.GONE);
        }

        // Ends a pull-to-refresh gesture started through setupRefresh, if one is running, before
        // the dialog from requestData is closed.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        dismissDialog();
    }

    /**
     * 在有／無資料時繪製按天三相功率圖表。
     * 無資料時會填入佔位項目。
     *
     * @param hasData 是否有資料可繪製
     */
    private void drawPowerChart(boolean hasData) {
        // Nine value arrays hold the produced, imported/exported and total power of phases A, B
        // and C.
        int size = hasData ? dataList.size() : 6;
        Double[] power1A = new Double[size];
        Double[] power1B = new Double[size];
        Double[] power1C = new Double[size];

        Double[] power2A = new Double[size];
        Double[] power2B = new Double[size];
        Double[] power2C = new Double[size];

        Double[] totalA = new Double[size];
        Double[] totalB = new Double[size];
        Double[] totalC = new Double[size];

        categories = new String[size];
        chartSeries = new AASeriesElement[9];

        if (hasData) {
            // Sort by timestamp
            ParseUtils.sortByLongKey(dataList, "time");

            for (int i = 0; i < dataList.size(); i++) {
                // Time keys need at least twelve digits, with the hour at 8-10 and the minute at
                // 10-12, so a yyyyMMddHHmm key yields an HH:mm label.
                categories[i] = dataList.get(i).get("time").substring(8, 10) + ":" + dataList.get(i).get("time").substring(10, 12);
                // All six power fields must parse as decimals, and each phase total is produced
                // plus imported/exported: 300 and 120 give 420.
                power1A[i] = Double.parseDouble(dataList.get(i).get("power1A"));
                power1B[i] = Double.parseDouble(dataList.get(i).get("power1B"));
                power1C[i] = Double.parseDouble(dataList.get(i).get("power1C"));
                power2A[i] = Double.parseDouble(dataList.get(i).get("power2A"));
                power2B[i] = Double.parseDouble(dataList.get(i).get("power2B"));
                power2C[i] = Double.parseDouble(dataList.get(i).get("power2C"));
                totalA[i] = Double.parseDouble(dataList.get(i).get("power1A")) + Double.parseDouble(dataList.get(i).get("power2A"));
                totalB[i] = Double.parseDouble(dataList.get(i).get("power1B")) + Double.parseDouble(dataList.get(i).get("power2B"));
                totalC[i] = Double.parseDouble(dataList.get(i).get("power1C")) + Double.parseDouble(dataList.get(i).get("power2C"));
            }

            // The series are grouped by phase, three per phase, so their order matches the nine
            // power colours.
            chartSeries = new AASeriesElement[]{
                    new AASeriesElement().name(CommUtils.getResStringOrDefault(R.string.meter_power_produced, "") + " A").data(power1A),
                    new AASeriesElement().name(CommUtils.getResStringOrDefault(R.string.meter_power_imported_exported, "") + " A").data(power2A),
                    new AASeriesElement().name(CommUtils.getResStringOrDefault(R.string.meter_power_comsumed, "") + " A").data(totalA),

                    new AASeriesElement().name(CommUtils.getResStringOrDefault(R.string.meter_power_produced, "") + " B").data(power1B),
                    new AASeriesElement().name(CommUtils.getResStringOrDefault(R.string.meter_power_imported_exported, "") + " B").data(power2B),
                    new AASeriesElement().name(CommUtils.getResStringOrDefault(R.string.meter_power_comsumed, "") + " B").data(totalB),

                    new AASeriesElement().name(CommUtils.getResStringOrDefault(R.string.meter_power_produced, "") + " C").data(power1C),
                    new AASeriesElement().name(CommUtils.getResStringOrDefault(R.string.meter_power_imported_exported, "") + " C").data(power2C),
                    new AASeriesElement().name(CommUtils.getResStringOrDefault(R.string.meter_power_comsumed, "") + " C").data(totalC),
            };

            buildChartModel(dataMode);
            chartView.aa_refreshChartWithChartModel(chartModel);
            noDataView.setVisibility(View.GONE);
            chartView.setVisibility(View.VISIBLE);

        } else {
            for (int i = 0; i < 6; i++) {
                // (i - 9) * 300 000 ms puts slot 0 at 45 minutes before now and slot 5 at 20
                // minutes before now, formatted in the default time zone.
                Date date = new Date();
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
                dateFormat.setTimeZone(TimeZone.getDefault());
                // 以 5 分鐘為間隔的佔位時間點
                categories[i] = dateFormat.format(date.getTime() + (i - 9) * 300 * 1000);

                power1A[i] = 0d;
                power1B[i] = 0d;
                power1C[i] = 0d;
                power2A[i] = 0d;
                power2B[i] = 0d;
                power2C[i] = 0d;
                totalA[i] = 0d;
                totalB[i] = 0d;
                totalC[i] = 0d;
            }

            noDataView.setVisibility(View.VISIBLE);
            chartView.setVisibility(View.GONE);
        }
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }

        dismissDialog();
    }

    /**
     * Pulling down reruns requestData for the current mode and date, and loading more is disabled;
     * the draw methods stop the spinner once the reply is drawn.
     */
    private void setupRefresh() {
        refreshLayout.setRefreshHeader(new ClassicsHeader(getContext()));
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                requestData();
            }
        });
    }

    /**
     * 設定頂層與次層 Tab。
     * 點擊時將模式切換至按天或按週期並重新整理。
     */
    private void setupTabs() {
        List<String> items = new ArrayList<>();
        items.add(CommUtils.getResStringOrDefault(R.string.ecu_daily, ""));
        items.add(CommUtils.getResStringOrDefault(R.string.ecu_weekly, ""));
        items.add(CommUtils.getResStringOrDefault(R.string.ecu_monthly, ""));
        items.add(CommUtils.getResStringOrDefault(R.string.ecu_yearly, ""));

        List<String> dialys = new ArrayList<>();
        dialys.add(CommUtils.getResStringOrDefault(R.string.ecu_weekly, ""));
        dialys.add(CommUtils.getResStringOrDefault(R.string.ecu_monthly, ""));
        dialys.add(CommUtils.getResStringOrDefault(R.string.ecu_yearly, ""));

        // The main tabs share the screen width minus 20 dp on each side.
        mainTabLayout.setTabs(items, getResources().getDisplayMetrics().widthPixels - (2 * DensityUtils.dp2px(getContext(), 20.0F)), R.color.colorLoginBt, R.color.dataText_ecu);
        mainTabLayout.setTabOnClickListener(new MySkinTabLayout.OnTabClickListener() {
            @Override
            public void onTabClick(int position, View view) {
                // Position 0 switches to daily power and keeps the previous period; positions 1-3
                // switch to energy with weekly, monthly or yearly.
                switch (position) {
                    case 0:
                        dataMode = "0";
                        break;
                    case 1:
                        dataMode = "1";
                        period = "weekly";
                        break;
                    case 2:
                        dataMode = "1";
                        period = "monthly";
                        break;
                    case 3:
                        dataMode = "1";
                        period = "yearly";
                        break;
                }

                requestData();
            }
        });

        // Sub-tabs set only rangeMode and period and leave dataMode as it was, so on the daily tab
        // the new period does not change the request.
        subTabLayout.setTabIndicatorColors(new int[]{R.color.card_bg, R.color.card_bg, R.color.dataBackground_ecu}, "FULL");
        // The sub-tabs share the screen width minus 6 dp on each side.
        subTabLayout.setTabs(dialys, getResources().getDisplayMetrics().widthPixels - (2 * DensityUtils.dp2px(getContext(), 6.0F)), R.color.colorLoginBt, R.color.dataText_ecu);
        subTabLayout.setTabOnClickListener(new MySkinTabLayout.OnTabClickListener() {
            @Override
            public void onTabClick(int position, View view) {
                switch (position) {
                    case 0:
                        rangeMode = "0";
                        period = "weekly";
                        break;
                    case 1:
                        rangeMode = "1";
                        period = "monthly";
                        break;
                    case 2:
                        rangeMode = "2";
                        period = "yearly";
                        break;
                }
                requestData();
            }
        });
    }

    private void initViews(View view) {
        mainTabLayout = view.findViewById(R.id.tablayout_two);
        subTabLayout = view.findViewById(R.id.tablayout_three);
        subTabContainer = view.findViewById(R.id.linearLayout_tablayout_three);

        calendarContainer = view.findViewById(R.id.data_calendar_div);
        previousButton = view.findViewById(R.id.ib_before);
        calendarSelector = view.findViewById(R.id.select_calendar);
        calendarLabel = view.findViewById(R.id.tv_calendar);
        nextButton = view.findViewById(R.id.ib_after);
        chartView = view.findViewById(R.id.aaChartView);
        refreshLayout = (RefreshLayout) view.findViewById(R.id.smart_refresh_layout);
        noDataView = view.findViewById(R.id.tv_chart_no_data);

        // selectedCalendar holds today and is the upper limit for the next arrow and the picker;
        // selectedDate starts equal to it, which is why the next arrow starts disabled.
        selectedCalendar = Calendar.getInstance();
        selectedDate = DateUtils.formatCalendar(selectedCalendar, "yyyy-MM-dd");
        calendarLabel.setText(selectedDate);
        nextButton.setEnabled(false);

        previousButton.setOnClickListener(clickListener);
        calendarSelector.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);

        // 初始化控制項
        setupTabs();
        setupRefresh();

        // 初始繪製圖表
        redrawChart();
        // The first model is drawn with aa_drawChartWithChartModel, and later draws use
        // aa_refreshChartWithChartModel with the model rebuilt from new data.
        buildChartModel(dataMode);
        chartView.setIsClearBackgroundColor(true);
        chartView.aa_drawChartWithChartModel(chartModel);


    }

    /**
     * 建立帶參數的新實例。
     *
     * @param param 字串參數
     * @return 新的 MeterChartFragmentByEcu 實例
     */
    public static MeterChartFragmentByEcu newInstance(String param) {
        // The argument travels in the fragment's Bundle, so onCreate can read it back, including
        // after the system recreates the fragment.
        MeterChartFragmentByEcu fragment = new MeterChartFragmentByEcu();
        Bundle args = new Bundle();
        args.putString("param", param);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            param = getArguments().getString("param");
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // An entering animation starts a load only when loading is clear, then sets it; any other
        // call, including an exit, clears it so the next entry loads again. A second enter with no
        // exit in between does not reload.
        if (enter && !loading) {
            loading = true;
            // 觸發資料載入
            requestData();
        } else {
            loading = false;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews binds the views and sets the listeners before the view is returned.
        View view = inflater.inflate(R.layout.fragment_meter_chart, container, false);
        initViews(view);
        return view;
    }

    /**
     * 開啟日期選擇 Dialog，並於選定後更新日期標籤與圖表。
     */
    private void openDatePicker() {
        // The picker's upper bound is built from selectedCalendar's year, month and day, so no
        // later day can be chosen; the month is decremented because Calendar months start at zero.
        String[] currentDateParts = DateUtils.formatCalendar(selectedCalendar, "yyyy-MM-dd").split("-");

        Calendar minDate = Calendar.getInstance();
        minDate.set(1970, Calendar.JANUARY, 1);

        final Calendar maxDate = Calendar.getInstance();
        maxDate.set(Integer.parseInt(currentDateParts[0]), Integer.parseInt(currentDateParts[1]) - 1, Integer.parseInt(currentDateParts[2]));

        TimePickerBuilder timePicker = new TimePickerBuilder(getActivity(), new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                // The chosen day replaces selectedDate, followed by the next-arrow check and a new
                // request, in the same order as for the arrow buttons.
                selectedDate = DateUtils.formatDate(date, "yyyy-MM-dd");
                calendarLabel.setText(selectedDate);
                updateNextButtonEnabled();
                requestData();
            }
        });
        // Only the year, month and day wheels are shown, with blank labels, and the wheels open at
        // selectedCalendar's day rather than at selectedDate.
        timePicker.setRangDate(minDate, maxDate)
                .setType(new boolean[]{true, true, true, false, false, false})
                .setDate(selectedCalendar)
                .setSubmitText(CommUtils.getResStringOrDefault(R.string.ok, "")).setCancelText(CommUtils.getResStringOrDefault(R.string.cancel, ""))
                .setCancelColor(SkinCompatResources.getColor(getContext(), R.color.dataTag))
                .setBgColor(SkinCompatResources.getColor(getContext(), R.color.card_bg))
                .setTitleBgColor(SkinCompatResources.getColor(getContext(), R.color.card_bg))
                .setTextColorCenter(SkinCompatResources.getColor(getContext(), R.color.dataText_ecu))
                .setTextColorOut(SkinCompatResources.getColor(getContext(), R.color.dataTag))
                .setLabel("", "", "", "", "", "")
                .build()
                .show();
    }

    /**
     * 依選取日期啟用或停用「下一天」按鈕。
     */
    private void updateNextButtonEnabled() {
        // Both dates become yyyyMMdd numbers, so a numeric comparison orders them by day; the next
        // arrow is enabled only while the selected day is earlier than selectedCalendar's day.
        if (Double.parseDouble(DateUtils.formatCalendar(selectedCalendar, "yyyyMMdd")) <= Double.parseDouble(selectedDate.replace("-", ""))) {
            nextButton.setEnabled(false);
        } else {
            nextButton.setEnabled(true);
        }
    }

    /**
     * 依指定天數位移日期
     *
     * @param selectedDay 日期字串
     * @param offset      偏移天數
     * @return 新日期字串
     */
    public String shiftDate(String selectedDay, int offset) {
        // Calendar.add rolls across month and year ends, so adding one to the last day of a month
        // gives the first day of the next; an unparsable input is printed and yields an empty
        // string.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            calendar.setTime(dateFormat.parse(selectedDay));
            calendar.add(Calendar.DATE, offset);
            return dateFormat.format(calendar.getTime());
        } catch (Exception e) {
            System.out.println(e.toString());
            return "";
        }
    }

    @NonNull
    public void redrawChart() {
        // Does nothing until a model exists; after that it rebuilds the model from the current
        // categories and series for dataMode and refreshes the view.
        if (chartModel != null) {
            buildChartModel(dataMode);
            chartView.aa_refreshChartWithChartModel(chartModel);
        }
    }

    /** Requests the data of the selected date and mode again. */
    public void reloadData() {
        // Goes through requestData, so any reply still pending from an earlier request is dropped.
        requestData();
    }

    public void refreshToday() {
        // Moves selectedCalendar to the current day, which raises the limit for the next arrow and
        // the picker; selectedDate and the chart stay as they are.
        selectedCalendar = Calendar.getInstance();
        updateNextButtonEnabled();
    }

}

/*
 * Shows one ECU's power or energy history as a chart, with daily, weekly, monthly and yearly tabs.
 * Tabs, pull-to-refresh and the entering animation go through loadPeriodData. The day arrows and
 * the date picker call requestData directly. requestData fetches a list on a new thread and posts
 * it to resultHandler. The handler pads week, month and year results with zero entries via
 * fillMissingData, then bindChart turns the list into the categories and series fields that
 * buildChartModel reads. calendar holds today and limits the picker and the next-day button, while
 * selectedDate and compactDate hold the chosen day in display and request form.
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
 * 頁面名稱 : EcuChartFragment <br>
 * 功能說明 : Ecu 折線圖頁面 <br>
 */
public class EcuChartFragmentByEcu extends BaseFragmentByEcu {

    // 頁面參數
    private String param;        // Fragment 傳入參數

    // UI 元件
    private MySkinTabLayout tabLayout;             // 週期切換（天/週/月/年）
    /**
     * Shown on the daily tab only; the other tabs hide it because they request fixed period codes
     * rather than a chosen day.
     */
    private LinearLayout dataCalendarDiv;         // 日期選擇區塊（僅每日顯示）
    private ImageButton ibBefore;                  // 上一天按鈕
    private LinearLayout selectCalendar;           // 日期選擇點擊區域
    private TextView tvCalendar;                   // 顯示目前選擇日期
    private ImageButton ibAfter;                   // 下一天按鈕
    private AAChartView chartView;                 // AAChartCore 圖表元件
    private RefreshLayout refreshLayout;          // 下拉刷新元件

    // 資料與圖表
    private AAChartModel chartModel;                    // 圖表資料模型
    /**
     * Replaced by each handled response. fillMissingData rewrites it in place and bindChart sorts
     * and reads it, both on the handler's thread.
     */
    private List<Map<String, Object>> dataList = new ArrayList<>();  // API 回傳資料
    /**
     * The 300-slot starting array holds only nulls. bindChart replaces it with one sized to the
     * data, or with six placeholder labels.
     */
    private String[] categories = new String[300];     // 圖表 X 軸類別資料
    /**
     * Starts empty so the first model built in initViews draws an empty chart; bindChart replaces
     * it with a one-element array.
     */
    private AASeriesElement[] series = new AASeriesElement[0];       // 圖表資料序列

    // 狀態控制
    private String dateType = "0";        // 週期類型：0=每日/1=每週/2=每月/3=每年
    /**
     * Must stay in yyyy-MM-dd form because shiftDate parses it with that pattern and
     * refreshNextButtonState strips its dashes to get a number.
     */
    private String selectedDate = "";     // 目前選擇日期（顯示用）
    /**
     * Same day as selectedDate in yyyyMMdd form, derived by stripping dashes or set by the picker.
     * It is the daily request argument.
     */
    private String compactDate = "";      // 目前選擇日期（API 用）
    private TextView tvChartNoData;      // 無資料之文字顯示
    /**
     * Built without a Looper argument, so it runs on the looper of the thread that creates the
     * fragment. The worker thread in requestData posts here so that view updates happen on that
     * thread.
     */
    private Handler resultHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            Bundle bundle = msg.getData();
            if (msg.what == 0) {
                // msg.obj is null when the API returned null. Only that case adds a toast on top
                // of the empty chart.
                dataList = (List<Map<String, Object>>) msg.obj;
                if (dataList != null) {
                    if (!dataList.isEmpty()) {
                        // Padding runs before bindChart so the zero-filled days or months become
                        // chart points; for the daily code it leaves the list unchanged.
                        fillMissingData(String.valueOf(bundle.get("graphPosition")));
                        bindChart(true, String.valueOf(bundle.get("graphPosition")));
                    } else {
                        bindChart(false, String.valueOf(bundle.get("graphPosition")));
                    }
                } else {
                    bindChart(false, String.valueOf(bundle.get("graphPosition")));
                    showToastRes(R.string.ecunotcomparedetail);
                }
            }
            return false;
        }
    });
    /**
     * Set to the current moment in initViews and resetToToday. The arrows and the picker never
     * move it, so it marks the day it was last set and caps forward navigation.
     */
    private Calendar calendar;                      // 今天日期（用於限制最大日期）
    private boolean animationPlayed = false; // 避免多次播放動畫
    /**
     * Passed to both chart models as the axis text color.
     */
    private String axesColor = "#000000";

    /**
     * 強制重新繪製圖表（圖表模型已建立時）
     */
    @NonNull
    public void redrawChart() {
        // Does nothing until a model exists. After that it rebuilds the model from the current
        // categories and series and refreshes the existing view.
        if (chartModel != null) {
            buildChartModel(dateType);
            chartView.aa_refreshChartWithChartModel(chartModel);
        }
    }

    /**
     * 重設為「當天」
     */
    public void resetToToday() {
        // Only the "today" reference moves; selectedDate is left as is, and the next-day button is
        // re-evaluated against the new today.
        calendar = Calendar.getInstance();
        refreshNextButtonState();
    }

    /**
     * Fragment 建立時取得傳入參數
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            param = getArguments().getString("param");
        }
    }

    /**
     * 進場動畫時載入資料（連續進場只載入一次）
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // An entering animation loads the current tab once. Any other call, such as the exit,
        // clears the flag, so the next entry loads again.
        if (enter && !animationPlayed) {
            animationPlayed = true;
            loadPeriodData(true, Integer.parseInt(dateType));
        } else {
            animationPlayed = false;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * 建立 Fragment 畫面（inflate 並初始化元件）
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ecu_chart, container, false);
        initViews(view);
        return view;
    }

    /**
     * 初始化 UI 元件與事件
     */
    private void initViews(View view) {
        tabLayout = view.findViewById(R.id.tablayout);
        dataCalendarDiv = view.findViewById(R.id.data_calendar_div);
        ibBefore = view.findViewById(R.id.ib_before);
        selectCalendar = view.findViewById(R.id.select_calendar);
        tvCalendar = view.findViewById(R.id.tv_calendar);
        ibAfter = view.findViewById(R.id.ib_after);
        chartView = view.findViewById(R.id.aaChartView);
        refreshLayout = view.findViewById(R.id.smart_refresh_layout);
        tvChartNoData = view.findViewById(R.id.tv_chart_no_data);

        // 初始化為今天日期
        calendar = Calendar.getInstance();
        // Both strings come from the same Calendar, so the shown date and the request date start
        // out equal.
        compactDate = DateUtils.formatCalendar(calendar, "yyyyMMdd");
        selectedDate = DateUtils.formatCalendar(calendar, "yyyy-MM-dd");

        tvCalendar.setText(selectedDate);
        // Matches refreshNextButtonState for selected == today, where today > selected is false.
        ibAfter.setEnabled(false); // 預設顯示今天時禁用「下一天」

        ibBefore.setOnClickListener(clickListener);
        selectCalendar.setOnClickListener(clickListener);
        ibAfter.setOnClickListener(clickListener);

        initTabs();
        initRefresh();

        // 初次繪製圖表
        redrawChart();

        // 建立圖表模型（預設為天）
        buildChartModel(dateType);
        // The first model uses the empty series and the null placeholder categories and is drawn
        // with aa_draw. Later updates go through aa_refresh on the same view.
        chartView.setIsClearBackgroundColor(true);
        chartView.aa_drawChartWithChartModel(chartModel);
    }

    /**
     * 建立 Fragment 實例（附帶參數）
     */
    public static EcuChartFragmentByEcu newInstance(String param) {
        EcuChartFragmentByEcu fragment = new EcuChartFragmentByEcu();
        Bundle args = new Bundle();
        // Read back under the same key in onCreate.
        args.putString("param", param);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 開啟日期選擇器（限制不可選未來日期）
     */
    private void openDatePicker() {
        String currentDate = DateUtils.formatCalendar(calendar, "yyyy-MM-dd");
        String[] splitDate = currentDate.split("-");

        Calendar minDate = Calendar.getInstance();
        minDate.set(1970, Calendar.JANUARY, 1);

        Calendar maxDate = Calendar.getInstance();
        // The latest pickable day is taken from calendar. The month is reduced by one because
        // Calendar months count from zero, so "2024-03-15" gives (2024, 2, 15).
        maxDate.set(Integer.parseInt(splitDate[0]), Integer.parseInt(splitDate[1]) - 1, Integer.parseInt(splitDate[2]));

        // Shows year, month and day wheels only, opening on calendar's date. A choice always
        // requests the daily code "0", matching the date row being shown on the daily tab.
        new TimePickerBuilder(getActivity(), new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                selectedDate = DateUtils.formatDate(date, "yyyy-MM-dd");
                tvCalendar.setText(selectedDate);
                compactDate = DateUtils.formatDate(date, "yyyyMMdd");
                refreshNextButtonState();
                requestData(true, compactDate, "0");
            }
        })
                .setRangDate(minDate, maxDate)
                .setType(new boolean[]{true, true, true, false, false, false})
                .setDate(calendar)
                .setSubmitText(CommUtils.getResStringOrDefault(R.string.ok, ""))
                .setCancelText(CommUtils.getResStringOrDefault(R.string.cancel, ""))
                .setCancelColor(SkinCompatResources.getColor(getContext(), R.color.dataTag_ecu))
                .setBgColor(SkinCompatResources.getColor(getContext(), R.color.card_bg))
                .setTitleBgColor(SkinCompatResources.getColor(getContext(), R.color.card_bg))
                .setTextColorCenter(SkinCompatResources.getColor(getContext(), R.color.dataText_ecu))
                .setTextColorOut(SkinCompatResources.getColor(getContext(), R.color.dataTag))
                .setLabel("", "", "", "", "", "")
                .build()
                .show();
    }

    /**
     * 點擊事件：日期前後切換與開啟日期選單
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.ib_before) {
                // Calendar handles month and year rollover, so 2024-03-01 minus one day gives
                // 2024-02-29. The request form is then derived by removing the dashes.
                selectedDate = shiftDate(selectedDate, -1);
                tvCalendar.setText(selectedDate);
                compactDate = selectedDate.replace("-", "");
                refreshNextButtonState();
                requestData(true, compactDate, "0");
            } else if (v.getId() == R.id.ib_after) {
                // This button is disabled once the selected day reaches today, so pressing it
                // cannot move the selection past today.
                selectedDate = shiftDate(selectedDate, 1);
                tvCalendar.setText(selectedDate);
                compactDate = selectedDate.replace("-", "");
                refreshNextButtonState();
                requestData(true, compactDate, "0");
            } else if (v.getId() == R.id.select_calendar) {
                openDatePicker();
            }
        }
    };

    /**
     * 更新頁面資料、套版與關閉 loading/下拉刷新
     */
    private void bindChart(boolean isHasData, String position) {
        // Six placeholder slots are used when there is no data; otherwise there is one slot per
        // entry, so categories and values line up by index.
        Double[] valueArray = new Double[6];
        if (isHasData) {
            valueArray = new Double[dataList.size()];
        }
        categories = new String[valueArray.length];
        series = new AASeriesElement[1];

        if (isHasData) {
            // Sorting by the numeric time key puts points in chronological order before the labels
            // are built from it.
            ParseUtils.sortByNumericKeyAsc(dataList, "time");

            for (int i = 0; i < dataList.size(); i++) {
                String time = String.valueOf(dataList.get(i).get("time"));
                // Labels depend on the time key layout. Daily "1430" gives "14:30", yearly
                // "20240301" gives "2024/03", and weekly or monthly "20240315" gives "03/15".
                if ("0".equals(position)) {
                    categories[i] = time.substring(0, 2) + ":" + time.substring(2, 4);
                } else {
                    if ("3".equals(position)) {
                        categories[i] = time.substring(0, 4) + "/" + time.substring(4, 6);
                    } else {
                        categories[i] = time.substring(4, 6) + "/" + time.substring(6, 8);
                    }
                }
                // String.valueOf followed by parseDouble accepts both numeric and string values,
                // including the "0" padding entries.
                valueArray[i] = Double.parseDouble(String.valueOf(dataList.get(i).get("value")));
            }

            // The daily series is labelled as power and the period series as energy, matching the
            // W and kWh tooltip suffixes set in buildChartModel.
            if ("0".equals(position)) {
                series = new AASeriesElement[]{
                        new AASeriesElement()
                                .name(CommUtils.getResStringOrDefault(R.string.power, ""))
                                .data(valueArray)
                };
            } else {
                series = new AASeriesElement[]{
                        new AASeriesElement()
                                .name(CommUtils.getResStringOrDefault(R.string.energy, ""))
                                .data(valueArray)
                };
            }
            // The model must be rebuilt after categories and series are replaced, because
            // buildChartModel reads those fields rather than taking them as arguments.
            buildChartModel(position);
            chartView.aa_refreshChartWithChartModel(chartModel);
            tvChartNoData.setVisibility(View.GONE);
            chartView.setVisibility(View.VISIBLE);
        } else {
            // With no data the chart is hidden and the no-data text is shown. The six labels are
            // the current time offset by (i - 9) × 5 minutes, so i = 0 gives 45 minutes earlier.
            // The zeros are not placed into series.
            for (int i = 0; i < 6; i++) {
                Date currentTime = new Date();
                SimpleDateFormat simpleDateFormat;
                if ("0".equals(position)) {
                    simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                } else {
                    if ("3".equals(position)) {
                        simpleDateFormat = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
                    } else {
                        simpleDateFormat = new SimpleDateFormat("MM-dd", Locale.getDefault());
                    }
                }
                simpleDateFormat.setTimeZone(TimeZone.getDefault());
                categories[i] = simpleDateFormat.format(currentTime.getTime() + (i - 9) * 300 * 1000);
                valueArray[i] = 0.0;
            }
            tvChartNoData.setVisibility(View.VISIBLE);
            chartView.setVisibility(View.GONE);
        }

        // Ends a pull-to-refresh and the loading dialog on both paths, since requests with and
        // without the dialog both end here.
        if (refreshLayout.isRefreshing()) refreshLayout.finishRefresh();
        dismissDialog();
    }

    /**
     * 初始化 TabLayout（天/週/月/年）
     */
    private void initTabs() {
        // The tab order fixes positions 0 to 3, which onTabClick maps to dateType.
        List<String> tabs = new ArrayList<>();
        tabs.add(CommUtils.getResStringOrDefault(R.string.ecu_daily, ""));
        tabs.add(CommUtils.getResStringOrDefault(R.string.ecu_weekly, ""));
        tabs.add(CommUtils.getResStringOrDefault(R.string.ecu_monthly, ""));
        tabs.add(CommUtils.getResStringOrDefault(R.string.ecu_yearly, ""));

        // The tab row width is the screen width less 20 dp on each side.
        tabLayout.setTabs(tabs, getResources().getDisplayMetrics().widthPixels - DensityUtils.dp2px(getContext(), 20.0F) * 2, R.color.colorLoginBt, R.color.dataText_ecu);

        tabLayout.setTabOnClickListener(new MySkinTabLayout.OnTabClickListener() {
            @Override
            public void onTabClick(int position, View view) {
                // Each tab stores its code before loading, so pull-to-refresh and the next entry
                // animation reuse it. Only the daily tab shows the date row.
                switch (position) {
                    case 0:
                        dataCalendarDiv.setVisibility(View.VISIBLE);
                        dateType = "0";
                        loadPeriodData(true, 0);
                        break;
                    case 1:
                        dataCalendarDiv.setVisibility(View.GONE);
                        dateType = "1";
                        loadPeriodData(true, 1);
                        break;
                    case 2:
                        dataCalendarDiv.setVisibility(View.GONE);
                        dateType = "2";
                        loadPeriodData(true, 2);
                        break;
                    case 3:
                        dataCalendarDiv.setVisibility(View.GONE);
                        dateType = "3";
                        loadPeriodData(true, 3);
                        break;
                }
            }
        });
    }

    /**
     * 初始化下拉刷新元件與事件
     */
    private void initRefresh() {
        refreshLayout.setRefreshHeader(new ClassicsHeader(getContext()));
        // Only pull-down refresh is used; loading more is turned off.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Repeats the current tab's request without the loading dialog; bindChart later
                // ends the refresh animation.
                loadPeriodData(false, Integer.parseInt(dateType));
            }
        });
    }

    /**
     * 依週期建立圖表模型
     */
    private void buildChartModel(String position) {
        // Daily data draws as a single orange spline with a W suffix. The other codes draw as
        // rounded columns with a two-stop gradient and a kWh suffix.
        if ("0".equals(position)) {
            chartModel = new AAChartModel()
                    .title("")
                    .subtitle("")
                    .yAxisGridLineWidth(0f)
                    .xAxisGridLineWidth(0f)
                    .yAxisTitle("")
                    .tooltipValueSuffix("W")
                    .axesTextColor(axesColor)
                    .chartType("spline")
                    .categories(categories)
                    .dataLabelsEnabled(false)
                    .legendEnabled(true)
                    .markerRadius(0f)
                    .markerSymbol("circle")
                    .colorsTheme(new String[]{"#FF8701"}) // 只有一個顏色值
                    .gradientColorEnable(true)
                    .backgroundColor(R.color.card_bg)
                    .series(series);
        } else {
            HashMap[] gradientColorArrayNegative = {AAGradientColor.linearGradient(
                    "#22A9CB",
                    "#17CD52"
            )};
            chartModel = new AAChartModel()
                    .title("")
                    .subtitle("")
                    .yAxisGridLineWidth(0f)
                    .xAxisGridLineWidth(0f)
                    .yAxisTitle("")
                    .tooltipValueSuffix("kWh")
                    .axesTextColor(axesColor)
                    .chartType("column")
                    .borderRadius(10f)
                    .categories(categories)
                    .dataLabelsEnabled(false)
                    .legendEnabled(true)
                    .markerRadius(0f)
                    .markerSymbol("circle")
                    .colorsTheme(gradientColorArrayNegative) // 只有一個漸層色
                    .gradientColorEnable(true)
                    .backgroundColor(R.color.card_bg)
                    .series(series)
                    .stacking(null);
        }
    }

    /**
     * 向 API 取得資料
     */
    private void requestData(boolean showDialog, String date, String position) {
        if (showDialog) showDialog(getActivity());

        /**多執行緒*/
        new Thread(new Runnable() {
            // Created when the Runnable is built and sent once. Each call builds a new Runnable,
            // so a message is never reused.
            Message message = new Message();

            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putString("graphPosition", position);

                EcuApi ecuApi = new EcuApi();
                List<Map<String, Object>> result;

                // The daily code calls getDayPowerList with a yyyyMMdd date; every other code
                // passes its fixed period code to getPeriodEnergyList.
                if ("0".equals(position)) {
                    // The list is fetched on the worker thread and handed to resultHandler with the message.
                    // The period code goes into the bundle so the handler formats the result for
                    // the request that produced it.
                    result = ecuApi.getDayPowerList(date);
                } else {
                    result = ecuApi.getPeriodEnergyList(date);
                }

                // what = 0 is the only value handleMessage acts on.
                message.obj = result;
                message.what = 0;
                message.setData(bundle);
                resultHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * 依週期載入資料
     */
    private void loadPeriodData(boolean showDialog, int position) {
        String time = "";
        String value = "";
        // Daily requests carry the chosen compact date. Weekly, monthly and yearly send the fixed
        // codes "00", "01" and "02" as the date argument with positions "1" to "3". Any other
        // value returns without a request.
        switch (position) {
            case 0:
                time = compactDate;
                value = "0";
                break;
            case 1:
                time = "00";
                value = "1";
                break;
            case 2:
                time = "01";
                value = "2";
                break;
            case 3:
                time = "02";
                value = "3";
                break;
            default:
                return;
        }
        requestData(showDialog, time, value);
    }

    /**
     * 折線圖依照週期補上缺少的資料
     */
    private void fillMissingData(String period) {
        // Padding is anchored to calendar rather than the selected day. The week is the seven days
        // ending on that day, the month the thirty days ending on it, and the year the twelve
        // months ending with its month.
        String today = DateUtils.formatCalendar(calendar, "yyyyMMdd");
        String todayMonth = DateUtils.formatCalendar(calendar, "yyyyMM");
        List<String> createList = new ArrayList<>();
        List<Map<String, Object>> compareDataList = new ArrayList<>();

        // 填補空缺資料
        if ("1".equals(period)) {
            for (int i = -6; i <= 0; i++) {
                createList.add(DateUtils.addDays(today, i, "yyyyMMdd", "yyyyMMdd"));
            }
            for (String newDate : createList) {
                boolean result = false;
                for (Map<String, Object> data : dataList) {
                    // An entry is kept only when its time equals a generated day string. The first
                    // match wins, so later duplicates and days outside the range are dropped.
                    if (newDate.equals(data.get("time"))) {
                        Map<String, Object> compareData = new HashMap<>();
                        compareData.put("time", data.get("time"));
                        compareData.put("value", data.get("value"));
                        compareDataList.add(compareData);
                        result = true;
                        break;
                    }
                }
                if (!result) {
                    Map<String, Object> compareData = new HashMap<>();
                    compareData.put("time", newDate);
                    // Padding values are "0" strings, parsed in bindChart the same way as real
                    // values.
                    compareData.put("value", "0");
                    compareDataList.add(compareData);
                }
            }
        } else if ("2".equals(period)) {
            for (int i = -29; i <= 0; i++) {
                createList.add(DateUtils.addDays(today, i, "yyyyMMdd", "yyyyMMdd"));
            }
            for (String newDate : createList) {
                boolean result = false;
                for (Map<String, Object> data : dataList) {
                    if (newDate.equals(data.get("time"))) {
                        Map<String, Object> compareData = new HashMap<>();
                        compareData.put("time", data.get("time"));
                        compareData.put("value", data.get("value"));
                        compareDataList.add(compareData);
                        result = true;
                        break;
                    }
                }
                if (!result) {
                    Map<String, Object> compareData = new HashMap<>();
                    compareData.put("time", newDate);
                    compareData.put("value", "0");
                    compareDataList.add(compareData);
                }
            }
        } else if ("3".equals(period)) {
            for (int i = -11; i <= 0; i++) {
                createList.add(DateUtils.addMonths(todayMonth, i, "yyyyMM", "yyyyMM"));
            }
            for (String newDate : createList) {
                boolean result = false;
                for (Map<String, Object> data : dataList) {
                    // The monthly match uses the first six characters of the time, so any day in
                    // that month counts, and the entry keeps its full time.
                    if (newDate.equals(String.valueOf(data.get("time")).substring(0, 6))) {
                        Map<String, Object> compareData = new HashMap<>();
                        compareData.put("time", data.get("time"));
                        compareData.put("value", data.get("value"));
                        compareDataList.add(compareData);
                        result = true;
                        break;
                    }
                }
                if (!result) {
                    Map<String, Object> compareData = new HashMap<>();
                    // Appending "01" gives the eight-character key that bindChart's yyyy/MM
                    // substrings need, so "202403" becomes "20240301".
                    compareData.put("time", newDate + "01");
                    compareData.put("value", "0");
                    compareDataList.add(compareData);
                }
            }
        } else {
            // Daily and unknown codes leave dataList as received.
            return;
        }
        // The contents are replaced in place, so the field keeps the same list object that
        // bindChart then reads.
        dataList.clear();
        dataList.addAll(compareDataList);
    }

    /**
     * Enables next-day only when today's yyyyMMdd number exceeds the selected one. Fixed-width
     * digits compare in date order, so 20240315 > 20240314 enables it, while equal dates disable
     * it.
     */
    private void refreshNextButtonState() {
        double today = Double.parseDouble(DateUtils.formatCalendar(calendar, "yyyyMMdd"));
        double selected = Double.parseDouble(selectedDate.replace("-", ""));
        ibAfter.setEnabled(today > selected);
    }

    /**
     * Parses yyyy-MM-dd, adds the days through Calendar and formats the result back. On a parse
     * failure it prints the exception and returns an empty string.
     */
    public String shiftDate(String dateStr, int daysToShift) {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            c.setTime(dateFormat.parse(dateStr));
            c.add(Calendar.DATE, daysToShift);
            return dateFormat.format(c.getTime());
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        return "";
    }
}

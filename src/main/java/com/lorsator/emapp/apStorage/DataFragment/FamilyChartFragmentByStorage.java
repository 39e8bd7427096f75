/*
 * Shows energy-storage power and energy charts inside a WebView, with four top tabs: one day's
 * power, each day of a month, each month of a year, and all years. Tab clicks, the previous/next
 * buttons, the date picker and pull-to-refresh all end in loadData. loadData builds a request map
 * from the selected date and sends it by HTTP when the storage's AHS flag is 1, or otherwise on a
 * worker thread whose reply returns through the Handler. Both paths pass the rows to the
 * ViewModel, whose LiveData result is copied into chartDataMap and drawn by renderChart. Chart
 * heights are measured once after the first layout pass and reapplied on every tab change.
 */
package com.lorsator.emapp.apStorage.DataFragment;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.util.ApiUrls;
import app.util.DensityUtils;
import app.util.JsonUtils;
import app.locale.PrefsUtils;
import app.util2.CommUtils;
import app.util2.DateUtils;
import app.util2.ParseUtils;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationResolve;
import com.lorsator.emapp.ecuModel.base.BaseFragmentByEcu;
import com.lorsator.emapp.ecuModel.myView.MySkinTabLayout;
import com.lorsator.emapp.po.AhsChartInfo;
import com.lorsator.emapp.po.BaseData;
import com.lorsator.emapp.po.Skin;
import com.lorsator.emapp.view.OverWebView;
import com.google.android.material.tabs.TabLayout;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.orhanobut.logger.Logger;
import network.AbstractResultCallback;
import network.ApiRequesterHolder;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.google.gson.reflect.TypeToken;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import skin.support.content.res.SkinCompatResources;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Needs chartViewModel and rootView set in onCreateView before bindViews runs, because bindViews
 * registers the LiveData observer and posts the height measurement.
 */
public class FamilyChartFragmentByStorage extends BaseFragmentByEcu {

    /*畫面元件*/
    private View rootView;// 将 rootView 作为类的成员变量
    private MySkinTabLayout tabLayout; //顶部tab
    private OverWebView chartWebView; //显示图表的webview
    private LinearLayout dataCalendarDiv, selectCalendarButton, calendarContainer; //图表标题区域
    private ImageButton beforeButton, afterButton; //图表日期加减按钮
    private TextView calendarText, noDataText; //图表日期文字及无资料提示文字
    private RefreshLayout refreshLayout; //下拉刷新容器
    //图表元件
    private TabLayout tabLayoutDown; //图表下方功率/容量切换tab
    private LinearLayout chartLayout; //图表容器
    private FrameLayout chartFrame; //图像 fragment 佔位框
    private View bottomView; //畫面下方底部定位元件，用來判斷計算可以顯示的圖表高度，要從 bottomView 的 dp 高度往回扣，有塞入圖表容器就會變成 fragment 後面多出可以滑動的部分，不太美觀
    private FamilyChartFragmentByStorageViewModel chartViewModel;
    //颜色及样式相关变量
    private int selectedTextColor, unselectedTextColor; //字體顏色
    private Drawable selectedLeftDrawable, selectedRightDrawable, unselectedDrawable, frameDrawable; //畫框

    //圖表相關參數
    private StorageCommunicationResolve communicationResolve; //取Ecu通信資料返回解析成需要的格式，回傳供後續使用
    /**
     * Raised by one for each old-protocol load, so only the newest worker-thread reply gets past
     * the handler's check.
     */
    private int oldLoadSeq = 0; //旧协议最近一次载入的序号
    /**
     * Holds one of the four final API strings below, and every switch on it relies on that.
     */
    private String currentApi = "getStoragePowerOnCurrentDay"; //目前選擇的 tab 分類，對應圖表呼叫 api 分類
    private String paramValue;
    private Calendar calendar;
    /**
     * All values are pixels. chartHeight is the one last applied, and the others are candidates
     * chosen per tab by updateChartSize.
     */
    private int energyChartHeight, powerChartHeight, chartWidth, yearChartHeight, producedChartHeight, chartHeight; //圖表高度、寬度
    /**
     * Always kept as yyyy-MM-dd, even on month or year tabs; only the displayed text uses
     * dateFormat.
     */
    private String selectedDate = ""; //選擇日期
    private List<Map<String, Object>> chartDataList = new ArrayList<>(); //轉為dataTable的格式儲存從ecu使用請求取得的原始資料
    private boolean animationShown = false;// 用來記錄動畫是否已經展示過
    private List<Map<String, String>> chartDataStrings = new ArrayList<>();
    /**
     * These final String fields are set from literals, so Java treats them as constants, and that
     * lets them be used as case labels in the switches on currentApi.
     */
    private final String powerApi = "getStoragePowerOnCurrentDay"; //单日儲能功率查詢
    private final String dailyEnergyApi = "getStorageDailyEnergyInPeriod"; //区间日期儲能能量查詢
    private final String monthlyEnergyApi = "getStorageMonthlyEnergyInPeriod"; //区间月份儲能能量查詢
    private final String yearlyEnergyApi = "getStorageYearlyEnergyInAll"; //儲能所有年份能量查詢
    /**
     * The display pattern for calendarText only: yyyy-MM-dd for the day tab, yyyy-MM for the month
     * tab, yyyy for the year tab.
     */
    private String dateFormat = "yyyy-MM-dd";
    /**
     * The latest ViewModel output; renderChart reads its "strDataViewUp" and "strDataViewDown"
     * entries. displayMessage empties it.
     */
    private Map<String, String> chartDataMap = new HashMap<>();
    /**
     * Compared case-insensitively with defaultType; "power" picks the produced/consumed page and
     * "energy" picks the distribution page.
     */
    private String chartType = "power"; //當前選擇的圖表類型： power=功率，energy=能量
    private String energyType = "energy"; //表示能量的字串
    private String defaultType = "power"; //表示当日的功率图
    /**
     * The script renderChart stores before loading the page; onPageFinished runs it later, so it
     * must survive until the page has finished loading.
     */
    private String chartData = "";
    /**
     * Measured in dp and turned into pixels before use.
     */
    private final int minChartHeight = 500;
    private List<String> tabTitles = new ArrayList<>();
    /*选择日历点击事件*/
    // 单日日期选择切换控件，不存在手动输入日期，只存在加减日期及开启日期选择控件的操作
    private View.OnClickListener navClickListener = new View.OnClickListener() {
        // Each arrow moves selectedDate by one unit of the current tab: a year on the monthly tab,
        // a month on the daily tab, a day on the power tab. Each move is done twice, once for the
        // label in dateFormat and once for selectedDate in yyyy-MM-dd. For example, on the daily
        // tab, 2024-03-15 with "before" gives the label "2024-02" and selectedDate "2024-02-15".
        // On the yearly tab no case matches, so the label becomes empty while the date row stays
        // hidden.
        @Override
        public void onClick(View view) {
            String newDateString = "";
            if (view.getId() == R.id.ib_before) {
                // 处理前一个日期按钮点击
                showDialog(getActivity());
                switch (currentApi) {
                    case "getStorageMonthlyEnergyInPeriod":
                        newDateString = DateUtils.addYears(selectedDate, -1, "yyyy-MM-dd", dateFormat);
                        selectedDate = DateUtils.addYears(selectedDate, -1, "yyyy-MM-dd", "yyyy-MM-dd");
                        break;
                    case "getStorageDailyEnergyInPeriod":
                        newDateString = DateUtils.addMonths(selectedDate, -1, "yyyy-MM-dd", dateFormat);
                        selectedDate = DateUtils.addMonths(selectedDate, -1, "yyyy-MM-dd", "yyyy-MM-dd");
                        break;
                    case "getStoragePowerOnCurrentDay":
                        newDateString = DateUtils.addDays(selectedDate, -1, "yyyy-MM-dd", dateFormat);
                        selectedDate = DateUtils.addDays(selectedDate, -1, "yyyy-MM-dd", "yyyy-MM-dd");
                        break;
                }
            } else if (view.getId() == R.id.ib_after) {
                // 处理后一个日期按钮点击
                showDialog(getActivity());
                switch (currentApi) {
                    case "getStorageMonthlyEnergyInPeriod":
                        newDateString = DateUtils.addYears(selectedDate, 1, "yyyy-MM-dd", dateFormat);
                        selectedDate = DateUtils.addYears(selectedDate, 1, "yyyy-MM-dd", "yyyy-MM-dd");
                        break;
                    case "getStorageDailyEnergyInPeriod":
                        newDateString = DateUtils.addMonths(selectedDate, 1, "yyyy-MM-dd", dateFormat);
                        selectedDate = DateUtils.addMonths(selectedDate, 1, "yyyy-MM-dd", "yyyy-MM-dd");
                        break;
                    case "getStoragePowerOnCurrentDay":
                        newDateString = DateUtils.addDays(selectedDate, 1, "yyyy-MM-dd", dateFormat);
                        selectedDate = DateUtils.addDays(selectedDate, 1, "yyyy-MM-dd", "yyyy-MM-dd");
                        break;
                }
            } else {
                // The calendar button only opens the picker. The picker's own callback then
                // updates the label and loads data, so this path returns before the shared tail
                // below.
                if (view.getId() == R.id.select_calendar) {
                    showDatePicker();
                }
                return;
            }
            // The next button must be re-checked after every move, so it is disabled as soon as
            // the date reaches the current period.
            calendarText.setText(newDateString);
            updateNextButtonState();
            loadData(false, selectedDate);
        }
    };
    /**
     * Built when the fragment is constructed, so it runs on the looper of that thread. It receives
     * the StorageCommunicationResolve that the old-protocol worker thread sends with what 0 and
     * the load's sequence in arg1.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (msg.what == 0) {
                // Replies from superseded loads are dropped; the latest load handles the dialog.
                if (msg.arg1 != oldLoadSeq) {
                    return false;
                }
                communicationResolve = (StorageCommunicationResolve) msg.obj;
                Map result;
                // Stops the refresh spinner and closes the dialog before the reply is judged, so
                // every outcome below leaves the screen idle.
                onTimeout();
                //判断返回的ecu消息是否有误，有误返回对应错误信息
                communicationResolve.setCommContext(getContext());
                result = communicationResolve.dealWithCode(true);
                if ("false".equals(String.valueOf(result.get("result")))) {
                    // Code 5 means the ECU is not connected. dealWithCode was called with true
                    // just above, and the handler returns here without writing its own no-data
                    // text.
                    if ("5".equals(String.valueOf(result.get("code")))) { //ECU未连接
                        return false;
                    }
                }

                if ("true".equals(String.valueOf(result.get("result")))) {
                    /*把数据丢给viewModel处理*/
                    chartViewModel.buildDataView(getContext(), currentApi, communicationResolve.getReplyData());
                } else {
                    displayMessage(CommUtils.getResStringOrDefault(R.string.ecu_no_data, ""));
                }
            }
            return false;
        }
    });

    /**
     * Fragments are recreated by the framework through this no-argument constructor, so arguments
     * must travel through newInstance's Bundle.
     */
    public FamilyChartFragmentByStorage() {
        // Required empty public constructor
    }

    /**
     * Stores param under the "param" key; onCreate reads it back into paramValue.
     */
    public static FamilyChartFragmentByStorage newInstance(String param) {
        FamilyChartFragmentByStorage fragment = new FamilyChartFragmentByStorage();
        Bundle args = new Bundle();
        args.putString("param", param);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The six flags choose the wheels for year, month, day, hour, minute and second. The monthly
     * tab shows only year, the daily-energy tab shows year and month, and the power and yearly
     * tabs keep year, month and day.
     */
    private void showDatePicker() {
        boolean[] type = {true, true, true, false, false, false};
        switch (currentApi) {
            case monthlyEnergyApi:
                type = new boolean[]{true, false, false, false, false, false};
                break;
            case dailyEnergyApi:
                type = new boolean[]{true, true, false, false, false, false};
                break;
        }
        // The picker can't go later than the date held in calendar. The split gives [year, month,
        // day], and the month is reduced by one because Calendar months count from zero; for
        // example "2024-03-15" becomes 2024, 2, 15.
        String[] now = DateUtils.formatCalendar(calendar, "yyyy-MM-dd").split("-");
        Calendar startDate = Calendar.getInstance();
        startDate.set(1970, Calendar.JANUARY, 1); // 设置可选的最早日期

        Calendar endDate = Calendar.getInstance();
        endDate.set((Integer.parseInt(now[0])), (Integer.parseInt(now[1])) - 1, Integer.parseInt(now[2])); // 设置结束日期为今天
        // The chosen date is shown in the tab's dateFormat but kept in full form. This path loads
        // with the dialog shown, while the arrow buttons show the dialog themselves before
        // loading.
        TimePickerBuilder dateBack = new TimePickerBuilder(getActivity(), new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                String gettime = DateUtils.formatDate(date, dateFormat);
                selectedDate = DateUtils.formatDate(date, "yyyy-MM-dd");
                calendarText.setText(gettime);
                updateNextButtonState();
                loadData(true, selectedDate);
            }
        })
                .setRangDate(startDate, endDate)
                .setType(type)
                .setDate(calendar)
                .setSubmitText(CommUtils.getResStringOrDefault(R.string.ok, "")) // 确定按钮文字
                .setCancelText(CommUtils.getResStringOrDefault(R.string.cancel, ""))// 取消按钮文字
                .setSubmitColor(SkinCompatResources.getColor(getContext(), R.color.dataTag))// 确定按钮文字颜色
                .setCancelColor(SkinCompatResources.getColor(getContext(), R.color.card_bg))// 取消按钮文字颜色
                .setBgColor(SkinCompatResources.getColor(getContext(), R.color.card_bg))// 滚轮背景颜色
                .setTitleColor(SkinCompatResources.getColor(getContext(), R.color.dataText_ecu))// 标题文字颜色
                .setTextColorCenter(SkinCompatResources.getColor(getContext(), R.color.dataTag)) //设置选中项文字颜色
                .setLabel("", "", "", "", "", "");
        dateBack.build().show();
    }

    /**
     * Compares today and selectedDate as numbers at the tab's granularity and disables "next" when
     * the selection is not before today. For example, on the power tab, 20240315 <= 20240315
     * disables it, while 20240314 enables it. The yearly tab hits default and leaves the button
     * unchanged.
     */
    private void updateNextButtonState() {
        switch (currentApi) {
            case monthlyEnergyApi:
                // The month tab compares years only, so any date within the current year counts as
                // current.
                if (Double.parseDouble(DateUtils.formatCalendar(calendar, "yyyy")) <= Double.parseDouble(DateUtils.convertDate(selectedDate, "yyyy-MM-dd", "yyyy"))) {
                    afterButton.setEnabled(false);
                    return;
                }
                break;
            case dailyEnergyApi:
                // Whole yyyyMM values keep year order ahead of month: 202312 < 202401.
                if (Double.parseDouble(DateUtils.formatCalendar(calendar, "yyyyMM")) <= Double.parseDouble(DateUtils.convertDate(selectedDate, "yyyy-MM-dd", "yyyyMM"))) {
                    afterButton.setEnabled(false);
                    return;
                }
                break;
            case powerApi:
                Integer.parseInt(DateUtils.formatCalendar(calendar, "yyyyMMdd"));
                Integer.parseInt(DateUtils.convertCompactDate(selectedDate, "yyyyMMdd"));
                if (Double.parseDouble(DateUtils.formatCalendar(calendar, "yyyyMMdd")) <= Double.parseDouble(DateUtils.convertDate(selectedDate, "yyyy-MM-dd", "yyyyMMdd"))) {
                    afterButton.setEnabled(false);
                    return;
                }
                break;
            default:
                return;
        }
        afterButton.setEnabled(true);
    }

    /**
     * Position 0 gets the left-rounded selected background and position 1 the right one. Any other
     * position would get a null background.
     */
    private void updateTabIcon(TabLayout.Tab tab, boolean isSelected) {
        Drawable tabDrawable = null;
        switch (tab.getPosition()) {
            case 0:
                tabDrawable = isSelected ? selectedLeftDrawable : unselectedDrawable;
                break;
            case 1:
                tabDrawable = isSelected ? selectedRightDrawable : unselectedDrawable;
                break;
        }
        ViewCompat.setBackground(tab.view, tabDrawable);
    }

    /**
     * Posted to rootView so it runs after layout and after the measurement posted in bindViews,
     * and it reads the heights that bindViews filled. The power tab uses producedChartHeight for
     * the power view and the taller powerChartHeight for the energy view.
     */
    private void updateChartSize() {
        rootView.post(new Runnable() {
            @Override
            public void run() {
                switch (currentApi) {
                    case monthlyEnergyApi:
                    case dailyEnergyApi:
                        chartHeight = energyChartHeight;
                        break;
                    case powerApi:
                        if (defaultType.equalsIgnoreCase(chartType)) {
                            chartHeight = producedChartHeight;
                        } else {
                            chartHeight = powerChartHeight;
                        }
                        break;
                    case yearlyEnergyApi:
                        chartHeight = yearChartHeight;
                        break;
                    default:
                        break;
                }
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) chartFrame.getLayoutParams();
                params.width = chartWidth;
                params.height = chartHeight;
                chartFrame.setLayoutParams(params);
            }
        });
    }

    /**
     * Load-more is turned off so only pull-down refresh exists. A refresh reloads the current tab
     * and date without the dialog, and onTimeout later ends the spinner.
     */
    private void setupRefreshLayout() {
        refreshLayout.setRefreshHeader(new ClassicsHeader(getContext()));
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                loadData(false, selectedDate);
            }
        });
    }

    /**
     * The inflated view has no parent; TabLayout attaches it through setCustomView. Position 0 is
     * labelled with the power unit and every other position with the energy unit.
     */
    private View createTabView(int position, boolean isSelected) {
        View tabView = LayoutInflater.from(getActivity()).inflate(R.layout.view_tablayout_indicator, null);
        TextView tabTextView = tabView.findViewById(R.id.tab_text);
        tabTextView.setText(CommUtils.getResString(position == 0 ? R.string.powerUnit : R.string.energyUnit));
        tabTextView.setTextColor(isSelected ? selectedTextColor : unselectedTextColor);
        return tabView;
    }

    /**
     * The four titles must stay in the order the click switch expects: 0 day power, 1 daily
     * energy, 2 monthly energy, 3 yearly energy. The strip width is the screen width less 20 dp on
     * each side.
     */
    private void setupTabs() {
        List<String> mTabTitles = new ArrayList<>();
        mTabTitles.add(CommUtils.getResStringOrDefault(R.string.ecu_daily, ""));
        mTabTitles.add(CommUtils.getResStringOrDefault(R.string.ema_daily, ""));
        mTabTitles.add(CommUtils.getResStringOrDefault(R.string.ema_monthly, ""));
        mTabTitles.add(CommUtils.getResStringOrDefault(R.string.ema_yearly, ""));
        tabLayout.setTabs(mTabTitles, getResources().getDisplayMetrics().widthPixels - DensityUtils.dpToPx(getContext(), 20) * 2, R.color.dataText_ecu, R.color.dataText_ecu);
        tabLayout.setTabOnClickListener(new MySkinTabLayout.OnTabClickListener() {
            //重繪tab與重載圖表
            @Override
            public void onTabClick(int position, View tabView) {
                // The daily, monthly and yearly tabs reset selectedDate to calendar's date, but
                // the power tab keeps whatever day was last chosen. The power/energy switch below
                // the chart is shown only on the power tab, and the date row is hidden only on the
                // yearly tab.
                switch (position) {
                    case 0:
                        currentApi = powerApi;
                        dataCalendarDiv.setVisibility(View.VISIBLE);
                        tabLayoutDown.setVisibility(View.VISIBLE);
                        dateFormat = "yyyy-MM-dd";
                        break;
                    case 1:
                        currentApi = dailyEnergyApi;
                        dataCalendarDiv.setVisibility(View.VISIBLE);
                        tabLayoutDown.setVisibility(View.GONE);
                        dateFormat = "yyyy-MM";
                        selectedDate = DateUtils.formatCalendar(calendar, "yyyy-MM-dd");
                        break;
                    case 2:
                        currentApi = monthlyEnergyApi;
                        dataCalendarDiv.setVisibility(View.VISIBLE);
                        tabLayoutDown.setVisibility(View.GONE);
                        dateFormat = "yyyy";
                        selectedDate = DateUtils.formatCalendar(calendar, "yyyy-MM-dd");
                        break;
                    case 3:
                        currentApi = yearlyEnergyApi;
                        dataCalendarDiv.setVisibility(View.GONE);
                        tabLayoutDown.setVisibility(View.GONE);
                        selectedDate = DateUtils.formatCalendar(calendar, "yyyy-MM-dd");
                        break;
                }
                // Order matters here: dateFormat and selectedDate are set above before the label
                // is reformatted. Adding zero days just converts selectedDate from yyyy-MM-dd into
                // dateFormat, for example "2024-03-15" into "2024-03".
                updateNextButtonState();
                updateChartSize();
                calendarText.setText(DateUtils.addDays(selectedDate, 0, "yyyy-MM-dd", dateFormat));
                loadData(true, selectedDate);
            }
        });
        // 绑定 TabLayout 下方切换点击事件
        tabLayoutDown.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            //重繪tab與重載圖表
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Switching between power and energy only redraws from the cached chartDataMap,
                // with no new request. updateChartSize then picks producedChartHeight or
                // powerChartHeight to match.
                switch (tab.getPosition()) {
                    case 0:// 处理第一个 Tab 的选中事件
                        // getCustomView is set by initTabs, so these handlers rely on initTabs
                        // having run first.
                        TextView tabText = tab.getCustomView().findViewById(R.id.tab_text);
                        tabText.setTextColor(selectedTextColor);
                        updateTabIcon(tab, true);
                        chartType = defaultType;
                        renderChart(chartDataMap);
                        break;
                    case 1:// 处理第二个 Tab 的选中事件
                        TextView tabText2 = tab.getCustomView().findViewById(R.id.tab_text);
                        tabText2.setTextColor(selectedTextColor);
                        updateTabIcon(tab, true);
                        chartType = energyType;
                        renderChart(chartDataMap);
                        break;
                }
                updateChartSize();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                TextView tabText = tab.getCustomView().findViewById(R.id.tab_text);
                tabText.setTextColor(unselectedTextColor);
                updateTabIcon(tab, false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Runs inside onCreateView. chartViewModel must already exist, because observeViewModel is
     * called here, and the tabs are wired before any load can start.
     */
    private void bindViews() {
        tabLayout = (MySkinTabLayout) rootView.findViewById(R.id.tablayout);
        dataCalendarDiv = rootView.findViewById(R.id.data_calendar_div);
        beforeButton = rootView.findViewById(R.id.ib_before);
        selectCalendarButton = rootView.findViewById(R.id.select_calendar);
        calendarText = rootView.findViewById(R.id.tv_calendar);
        afterButton = rootView.findViewById(R.id.ib_after);
        refreshLayout = rootView.findViewById(R.id.smart_refresh_layout);
        /*图表相关控件*/
        noDataText = rootView.findViewById(R.id.tv_chart_no_data_down);
        tabLayoutDown = rootView.findViewById(R.id.tablayout_down);
        chartFrame = rootView.findViewById(R.id.frameLayout_chart);
        calendarContainer = rootView.findViewById(R.id.data_calendar_div);
        chartLayout = rootView.findViewById(R.id.linearLayout_chart);
        bottomView = rootView.findViewById(R.id.view_bottom);
        //日历初始化
        calendar = Calendar.getInstance();
        // Starts on today, with "next" disabled because nothing later than today may be chosen.
        selectedDate = DateUtils.formatCalendar(calendar, "yyyy-MM-dd");
        calendarText.setText(selectedDate);
        afterButton.setEnabled(false);
        //设置相关点击事件
        beforeButton.setOnClickListener(navClickListener);
        selectCalendarButton.setOnClickListener(navClickListener);
        afterButton.setOnClickListener(navClickListener);
        observeViewModel();
        setupTabs();
        setupRefreshLayout();
        //下方图标容器总高度通过顶部tab容器y轴偏移高度，减去 bottom 的 view 位置到屏幕顶部容器y轴偏移高度计算来的
        rootView.post(new Runnable() {
            @Override
            public void run() {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int heightInPixels = displayMetrics.heightPixels;
                int heightInDp = pxToDip(getActivity(), heightInPixels);
                int[] bottomLocation = new int[2];
                int[] calendarLocation = new int[2];
                int[] chartBottomLocation = new int[2];
                int[] chartLocation = new int[2];
                bottomView.getLocationOnScreen(bottomLocation);
                calendarContainer.getLocationOnScreen(calendarLocation);
                chartLayout.getLocationOnScreen(chartBottomLocation);
                chartFrame.getLocationOnScreen(chartLocation);
                int bottomYDp = pxToDip(getActivity(), bottomLocation[1]);
                //可用图表容器宽度(单位px)
                chartWidth = chartFrame.getWidth();
                //算出总容器剩余高度 - 表头及底部剩余位置 int
                final int remainingHeight = bottomYDp - 15;
                chartHeight = dipToPx(getActivity(), remainingHeight - pxToDip(getActivity(), chartLocation[1]));
                producedChartHeight = dipToPx(getActivity(), remainingHeight - pxToDip(getActivity(), chartLocation[1]));
                // The energy tabs measure from the top of linearLayout_chart instead of the frame.
                energyChartHeight = dipToPx(getActivity(), remainingHeight - pxToDip(getActivity(), chartBottomLocation[1]));
                // The yearly tab hides the date row, so its height starts at the date row's top
                // and keeps 25 dp at the bottom.
                yearChartHeight = dipToPx(getActivity(), (bottomYDp - 25) - pxToDip(getActivity(), calendarLocation[1]));
                // Measured against the full display height instead of bottomView, so this height
                // can run past the visible area and scroll; anything below 500 dp is raised to
                // minChartHeight.
                powerChartHeight = dipToPx(getActivity(), heightInDp - 15 - pxToDip(getActivity(), chartLocation[1]));
                if (powerChartHeight < dipToPx(getActivity(), 500)) {
                    powerChartHeight = dipToPx(getActivity(), minChartHeight);
                }
                // Repeats updateChartSize's choice so the first layout uses the height of
                // whichever tab is already active.
                switch (currentApi) {
                    case monthlyEnergyApi:
                    case dailyEnergyApi:
                        chartHeight = energyChartHeight;
                        break;
                    case powerApi:
                        if (defaultType.equalsIgnoreCase(chartType)) {
                            chartHeight = producedChartHeight;
                        } else {
                            chartHeight = powerChartHeight;
                        }
                        break;
                    case yearlyEnergyApi:
                        chartHeight = yearChartHeight;
                        break;
                    default:
                        break;
                }
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) chartFrame.getLayoutParams();
                params.width = chartWidth;
                params.height = chartHeight;
                chartFrame.setLayoutParams(params);
            }
        });
    }

    private void observeViewModel() {
        // Tied to the view lifecycle owner, so updates stop when the view is destroyed. Each
        // non-empty result replaces chartDataMap completely before drawing. Every delivery, empty
        // or not, ends the dialog and refresh spinner.
        chartViewModel.getResult().observe(getViewLifecycleOwner(), new Observer<Map<String, String>>() {
            @Override
            public void onChanged(@Nullable Map<String, String> map) {
                if (map != null && !map.isEmpty()) {
                    chartDataMap.clear();
                    chartDataMap.putAll(map);
                    renderChart(chartDataMap);
                } else {
                    displayMessage(CommUtils.getResStringOrDefault(R.string.ecu_no_data, ""));
                }
                onTimeout();
            }
        });
    }

    /**
     * Restyles the bottom tabs for the current skin, then reloads the current tab and date with
     * the loading dialog.
     */
    @NonNull
    public void reloadData() {
        initTabs();//初始化tab
        loadData(true, selectedDate); //初始化載入資料
    }

    /**
     * 退回今天，用於切換日時點過去點選今天改變
     */
    public void resetToToday() {
        // Only moves the picker limit and the "next" check to the current date; selectedDate and
        // the chart stay as they were.
        calendar = Calendar.getInstance();
        updateNextButtonState();
    }

    /**
     * Called on every reply path as the common place to end a load: it finishes an active
     * pull-to-refresh and dismisses the loading dialog.
     */
    @Override
    public void onTimeout() {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        dismissDialog();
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
        // The flag makes only an enter after an exit reload. The first enter reloads, an exit
        // clears the flag, and the next enter reloads again.
        if (enter && !animationShown) {
            animationShown = true; // 动画进入，并且之前没有展示过，更新标记为 true
            reloadData();
        } else {
            animationShown = false; // 动画退出，或者之前已经展示过，更新标记为 false
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoped to this fragment, so the ViewModel and its last result outlive view recreation.
        // It is created before bindViews because bindViews observes it.
        chartViewModel = new ViewModelProvider(this).get(FamilyChartFragmentByStorageViewModel.class);
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_family_chart_by_storage, container, false);
        bindViews();
        return rootView;
    }

    /**
     * Colours and drawables are read again through the skin library on each call, so a skin change
     * takes effect on the next reload. Any old custom views are removed before new ones are set,
     * and the styling follows chartType. Any exception, such as a missing tab, is only logged.
     */
    public void initTabs() {
        selectedTextColor = SkinCompatResources.getColor(getContext(), R.color.white_storage);
        unselectedTextColor = SkinCompatResources.getColor(getContext(), R.color.dataText_ecu);
        selectedLeftDrawable = SkinCompatResources.getDrawable(getContext(), R.drawable.tablayout_indicator_selected_left);
        selectedRightDrawable = SkinCompatResources.getDrawable(getContext(), R.drawable.tablayout_indicator_selected_right);
        unselectedDrawable = SkinCompatResources.getDrawable(getContext(), R.drawable.tablayout_indicator_unselected);
        frameDrawable = SkinCompatResources.getDrawable(getContext(), R.drawable.my_frame_with_radian_background);
        try {
            tabLayoutDown.setBackground(frameDrawable);
            TabLayout.Tab tab1 = tabLayoutDown.getTabAt(0);
            if (tab1.getCustomView() != null) tab1.setCustomView(null);
            TabLayout.Tab tab2 = tabLayoutDown.getTabAt(1);
            if (tab2.getCustomView() != null) tab2.setCustomView(null);
            if (defaultType.equalsIgnoreCase(chartType)) {
                tab1.setCustomView(createTabView(0, true));
                tab2.setCustomView(createTabView(1, false));
                updateTabIcon(tab1, true);
                updateTabIcon(tab2, false);
            } else {
                tab1.setCustomView(createTabView(0, false));
                tab2.setCustomView(createTabView(1, true));
                updateTabIcon(tab1, false);
                updateTabIcon(tab2, true);
            }
        } catch (Exception e) {
            Logger.e(e, this.getClass().getName());
        }
    }

    //载入数据，依据当前tab及区域日期取得资料
    private void loadData(boolean showDialog, String date) {
        //清空
        displayMessage("");
        Map send = new HashMap<>();
        send.put("systemId", BaseApplication.getApStorageInfo().getSystemId());
        // When the AHS flag is 1, the storage is sent as "deviceId"; otherwise it is sent as
        // "storageId".
        if (1 == BaseApplication.getApStorageInfo().getAhsFlag()) { //新协议
            send.put("deviceId", BaseApplication.getApStorageInfo().getCurrentDeviceId()); //storage id
        } else {
            send.put("storageId", BaseApplication.getApStorageInfo().getCurrentDeviceId()); //storage id
        }

        // Today as yyyyMMdd; its first 4 or 6 characters give the current year or month, which cap
        // the end of the range.
        String today = DateUtils.formatCalendar(calendar, "yyyyMMdd");
        switch (currentApi) {
            case monthlyEnergyApi://获取一年每月 Energy
                // A year runs from January to either the current month or December. For example,
                // date 2024-03-15 with today in 2024 sends start "202401" and end "202403"; for
                // 2023 it sends end "202312".
                send.put("start", DateUtils.addMonths(date, 0, "yyyy-MM-dd", "yyyy") + "01");
                // Declared in this case but in scope for the whole switch block, so the daily case
                // below assigns it again before use.
                String future = "";
                if (today.substring(0, 4).equals(DateUtils.addDays(date, 0, "yyyy-MM-dd", "yyyy"))) {
                    future = DateUtils.addMonths(date, 0, "yyyy-MM-dd", "yyyyMM");
                } else {
                    future = DateUtils.addMonths(date, 0, "yyyy-MM-dd", "yyyy") + "12";
                }
                send.put("end", future);
                break;

            case dailyEnergyApi://获取一个月每日 Energy
                // A month runs from day 01 to either today or the month's last day. For example,
                // 2023-02-10 in a past month sends "20230201" to "20230228"; in the current month,
                // the end is today's yyyyMMdd.
                send.put("start", DateUtils.addDays(date, 0, "yyyy-MM-dd", "yyyyMM") + "01");
                if (today.substring(0, 6).equals(DateUtils.addDays(date, 0, "yyyy-MM-dd", "yyyyMM"))) {
                    //本月就是今天所在月份
                    future = today;
                } else {
                    int daysInMonth = DateUtils.getDaysInMonth(DateUtils.addDays(date, 0, "yyyy-MM-dd", "yyyy"), DateUtils.addDays(date, 0, "yyyy-MM-dd", "MM"));
                    future = DateUtils.addDays(date, 0, "yyyy-MM-dd", "yyyyMM") + daysInMonth;
                }
                send.put("end", future);
                break;

            // All-years energy needs only the system and device identifiers.
            case yearlyEnergyApi://获取所有年份 Energy
                break;

            case powerApi://获取一天的 Power
                send.put("date", DateUtils.addDays(date, 0, "yyyy-MM-dd", "yyyyMMdd"));
                break;

            default:
                break;
        }

        if (showDialog) {
            showDialog(getActivity());
        }
        // The shared result list is emptied before either protocol starts filling new results.
        chartDataList.clear();
        //根据新旧协议来查询数据
        if (1 == BaseApplication.getApStorageInfo().getAhsFlag()) { //新协议
            String queryUrl;
            switch (currentApi) {
                case monthlyEnergyApi://获取一年每月 Energy
                    queryUrl = ApiUrls.storageMonthlyEnergy;
                    break;

                case dailyEnergyApi://获取一个月每日 Energy
                    queryUrl = ApiUrls.storageDailyEnergy;
                    break;

                case yearlyEnergyApi://获取所有年份 Energy
                    queryUrl = ApiUrls.storageYearlyEnergy;
                    break;

                case powerApi://获取一天的 Power
                default:
                    queryUrl = ApiUrls.storagePowerOnDay;
                    break;
            }

            // The HTTP reply type is given to the callback through the TypeToken in getType, so
            // BaseData<AhsChartInfo> keeps its generic argument when parsed.
            ApiRequesterHolder.getRequester().request(getActivity(), queryUrl, send, new AbstractResultCallback<BaseData<AhsChartInfo>>() {
                @Override
                public void onFailure(String errorContent, int statusCode) {
                    super.onFailure(errorContent, statusCode);
                }

                @Override
                public Type getType() {
                    return new TypeToken<BaseData<AhsChartInfo>>() {
                    }.getType();
                }

                @Override
                public void onSuccess(BaseData<AhsChartInfo> response) {
                    // Ends the dialog before checking that the fragment is still attached, so the
                    // dialog closes even when no UI work follows.
                    onTimeout();
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A response code of 1 means success. The data is turned back into
                            // JSON and parsed into rows so both protocols reach the ViewModel in
                            // the same StorageCommunicationResolve form.
                            if (response.getCode() == 1) {
                                StorageCommunicationResolve communicationData = parseResponse(JsonUtils.toJson(response.getData()));
                                //判断返回的ecu消息是否有误，有误返回对应错误信息
                                communicationData.setCommContext(getContext());
                                communicationData.dealWithCode(false);

                                /*把数据丢给viewModel处理*/
                                chartViewModel.buildDataView(getContext(), currentApi, communicationData.getCommData());
                            } else {
                                displayMessage(CommUtils.getResStringOrDefault(R.string.ecu_no_data, ""));
                            }
                        }
                    });
                }
            });

        } else {
            //旧协议
            final int seq = ++oldLoadSeq;
            final String api = currentApi;
            // The blocking device exchange runs off the main thread, and its result returns
            // through the handler on the looper that built it.
            new Thread(new Runnable() {
                Message message = new Message();

                @Override
                public void run() {
                    Bundle bundle = new Bundle();
                    StorageCommunication commUtils = new StorageCommunication();
                    // Carried in the message and stored by handler after sendMessage delivers
                    // it.
                    StorageCommunicationResolve resolve = commUtils.getUserPowerEnergy(send, api);
                    message.what = 0;
                    message.arg1 = seq;
                    message.obj = resolve;
                    message.setData(bundle);
                    handler.sendMessage(message);
                }
            }).start();
        }

    }

    // 更新图表显示的消息
    private void displayMessage(String string) {
        // Clears the cached data, so a later power/energy switch has nothing to draw until a new
        // load finishes. The WebView is hidden, and cleared through the page's echartsClean
        // function, only after renderChart has created it.
        chartDataMap.clear();
        noDataText.setVisibility(View.VISIBLE); //顯示無資料文字容器
        noDataText.setText(string); //圖表對應文字容器顯示文字
        if (chartWebView != null) {
            chartWebView.setVisibility(View.INVISIBLE); //隱藏圖表
            chartWebView.evaluateJavascript("javascript:echartsClean()", null); //清空畫面
        }
    }

    /**
     * The WebView is looked up on first use. The power tab with the power view loads the
     * produced/consumed page with "strDataViewUp"; every other case loads the distribution page
     * with "strDataViewDown". chartData is stored in a field because the script runs only after
     * the page finishes loading.
     */
    private void renderChart(Map<String, String> dataMap) {
        chartData = "";
        if (chartWebView == null) {
            chartWebView = (OverWebView) this.rootView.findViewById(R.id.aaChartView_down);
        }
        WebSettings webSettings = chartWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        chartWebView.setBackgroundColor(2);
        chartWebView.setScrollContainer(false);
        chartWebView.setHorizontalScrollBarEnabled(false);
        chartWebView.setVerticalScrollBarEnabled(false);
        chartWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        String contentPath = "file:///android_asset/page/powerDistributionChart/powerDistributionChart.html";
        if (powerApi.equalsIgnoreCase(currentApi) && defaultType.equalsIgnoreCase(chartType)) { //切换到power图表且当前选择是功率类型
            chartData = dataMap.get("strDataViewUp");
            contentPath = "file:///android_asset/page/producedAndConsumedChart/producedAndConsumedChart.html";
        } else { //不是呼叫功率图表或当前是切换为 energy 类型
            chartData = dataMap.get("strDataViewDown");
        }

        // 加载网页
        chartWebView.loadUrl(contentPath);

        // The client is set right after loadUrl on the main thread, before the load can report
        // that it finished. initView must finish before the data script runs, so the second
        // evaluateJavascript is nested inside the first one's callback. The chart is made visible
        // only after both have run.
        chartWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // 选定颜色并翻译讯息
                String color = "white";
                String skin = PrefsUtils.getString("skin");
                if(skin != null) {
                    // The page is given "black" only when the saved skin equals Skin.Black's name;
                    // a missing or any other skin keeps "white".
                    if (!Skin.White.toString().equals(skin) && Skin.Black.toString().equals(skin)) {
                        color = "black";
                    }
                }
                String languageCode = BaseApplication.getLanguage();// 获取当前的语系代码
                // Builds a call like initView(null,'white','<language>',null), leaving the first
                // and last arguments as JavaScript null.
                String initFunction = "javascript:initView(" + null + ",'" + color + "','" + languageCode + "'," + null + ")";// 设置头部数据
                chartWebView.evaluateJavascript(initFunction, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        chartWebView.evaluateJavascript(chartData, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                noDataText.setVisibility(View.GONE);
                                chartWebView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                });
            }
        });
    }

    // 用来储存Ecu回复的数据并整理成需要的格式
    private StorageCommunicationResolve parseResponse(String response) {
        // Makes the new-protocol JSON look like an ECU reply. The first row supplies deviceTime
        // and the error code: "1" when its result is "0", otherwise its own code. An empty string
        // skips parsing, and an empty list makes get(0) throw, which is caught after commData is
        // set. Either way a resolve object is always returned.
        List<Map<String, Object>> entries = new ArrayList<>();
        StorageCommunicationResolve communicationResolve = new StorageCommunicationResolve();
        try {
            if (!response.isEmpty()) {
                entries = ParseUtils.parseObjectMapList(response);
                communicationResolve.setCommData(entries);
                communicationResolve.setDeviceTime(String.valueOf(entries.get(0).get("deviceTime")));
                String errorCode = "0".equals(String.valueOf(entries.get(0).get("result"))) ? String.valueOf(1) : String.valueOf(entries.get(0).get("code"));
                communicationResolve.setErrorCode(errorCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return communicationResolve;
    }

}

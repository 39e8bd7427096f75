/*
 * Shows energy charts for the ECUs of a storage system. There is one tab for each of four chart
 * kinds, plus controls to step or pick the date and to pick the ECU. The entering animation or a
 * pull-to-refresh loads the ECU list on a worker thread, and the handler passes it to the view
 * model. The list observer then chooses an ECU and calls fetchChart, whose worker reply goes back
 * through the handler to the view model and ends in the chart observer, which fills the WebView
 * and both cards. The fields chartType, date, ecuId and calendar are shared by every step, and the
 * system id is read back from the application's storage info.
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
import androidx.annotation.Nullable;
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

import app.util.AppUtils;
import app.util.DensityUtils;
import app.locale.PrefsUtils;

import app.util2.CommUtils;
import app.util2.DateUtils;
import app.util2.ParseUtils;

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

public class EcuChartFragmentByStorage extends BaseFragmentByEcu {

  private EcuChartFragmentByStorageViewModel viewModel;

  private View rootView;
  private LinearLayout ecuIdLayout;
  private TextView ecuIdText;
  private MySkinTabLayout tabLayout;
  private LinearLayout dataCalendarDiv;
  private ImageButton beforeButton;
  private LinearLayout selectCalendar;
  private TextView calendarText;
  private ImageButton afterButton;
  private RefreshLayout refreshLayout;

  private TextView noDataText;
  private OverWebView chartView;
  private CardIndexViewFromEMA leftCard;
  private CardIndexViewFromEMA rightCard;

  //chart type
  private final String powerOnDayType = "getPowerOnCurrentDay";
  /**
   * Each type string is sent as the request type to getEcuPowerEnergy and is also a switch case
   * label, which is legal only because these fields are final and hold constants. yearlyType has
   * no case in fetchChart, so that request carries only systemId and ecuId.
   */
  private final String dailyType = "getDailyEnergyInPeriod";
  private final String monthlyType = "getMonthlyEnergyInPeriod";
  private final String yearlyType = "getYearlyEnergyInAll";

  /**
   * Starts on the power-on day kind, which matches tab 0.
   */
  private String chartType = powerOnDayType;
  /**
   * Display pattern for calendarText: yyyy-MM-dd for tab 0, yyyy-MM for tab 1, yyyy for tab 2. Tab
   * 3 leaves whatever the previous tab set.
   */
  private String dateFormat = "yyyy-MM-dd";
  /**
   * Always stored as yyyy-MM-dd, whatever the tab shows. initViews sets it to today.
   */
  private String date = "";
  /**
   * Stays empty until the first ECU list arrives. The list observer picks the first ECU only while
   * this is empty, so a later refresh keeps the user's choice.
   */
  private String ecuId = "";

  /**
   * Holds "now" as of initViews or resetToToday, and navigation never moves it. It bounds the date
   * picker and the next button, and it tells fetchChart which month and year are current.
   */
  private Calendar calendar;

  private List<Map<String, Object>> dataList = new ArrayList<>();


  private StorageCommunicationResolve infoResolve;
  /**
   * Written by the chart worker thread. The handler reads the chart reply from the message
   * instead.
   */
  private StorageCommunicationResolve energyResolve;
  private Map<String, Object> infoMap = new HashMap<>();
  private String paramValue;
  /**
   * Raised by one on each fetchChart call on the main thread. A reply whose arg1 differs is
   * dropped. For example, if request 3 is still pending when a tab tap sends request 4, a late
   * reply for 3 is ignored.
   */
  private int chartRequestId = 0;

  /**
   * True while the fragment is shown after an entering animation, so repeated entering animations
   * do not reload twice.
   */
  private boolean loaded = false;

  private String chartColor = "#000000";
  private List<String> ecuIdList = new ArrayList<>();
  /**
   * Position of the chosen ECU in ecuIdList, used to preselect the picker. It stays 0 until the
   * user picks.
   */
  private int ecuIndex = 0;
  private List<Map<String, Object>> ecuInfoList = new ArrayList<>();
  private List<Map<String, String>> summaryList = new ArrayList<>();
  /**
   * Chart height in dp, worked out once by renderChart and reused after that.
   */
  private float chartHeight = 0f;

  /**
   * The string is kept in the fragment arguments so that onCreate can read it back into
   * paramValue.
   */
  public static EcuChartFragmentByStorage newInstance(String param) {
    EcuChartFragmentByStorage fragment = new EcuChartFragmentByStorage();
    Bundle args = new Bundle();
    args.putString("param", param);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      paramValue = getArguments().getString("param");
    }
  }

  @Nullable
  @Override
  public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
    // An entering animation reloads only when not already loaded. Any other animation clears the
    // flag, so the next entry reloads again.
    if (enter && !loaded) {
      loaded = true;
      reload();
    } else {
      loaded = false;
    }
    return super.onCreateAnimation(transit, enter, nextAnim);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Scoped to this fragment, and it must exist before initViews, because observeData subscribes
    // to it.
    viewModel = new ViewModelProvider(this).get(EcuChartFragmentByStorageViewModel.class);
    rootView = inflater.inflate(R.layout.fragment_ecu_chart_by_storage, container, false);
    initViews();
    return rootView;
  }

  private void initViews() {

    ecuIdLayout = rootView.findViewById(R.id.linearLayout_ecu_id);
    tabLayout = rootView.findViewById(R.id.tablayout);
    dataCalendarDiv = rootView.findViewById(R.id.data_calendar_div);
    beforeButton = rootView.findViewById(R.id.ib_before);
    selectCalendar = rootView.findViewById(R.id.select_calendar);
    calendarText = rootView.findViewById(R.id.tv_calendar);
    afterButton = rootView.findViewById(R.id.ib_after);
    refreshLayout = rootView.findViewById(R.id.smart_refresh_layout);
    noDataText = rootView.findViewById(R.id.tv_chart_no_data);
    leftCard = rootView.findViewById(R.id.cv_left);
    rightCard = rootView.findViewById(R.id.cv_right);
    ecuIdText = rootView.findViewById(R.id.tv_ecu_id);

    // calendar and date both start at today, so the next button starts disabled because nothing
    // later may be chosen.
    calendar = Calendar.getInstance();
    date = DateUtils.formatCalendar(calendar, "yyyy-MM-dd");
    calendarText.setText(date);
    afterButton.setEnabled(false);

    beforeButton.setOnClickListener(clickListener);
    selectCalendar.setOnClickListener(clickListener);
    afterButton.setOnClickListener(clickListener);
    ecuIdLayout.setOnClickListener(clickListener);

    // The observers are bound to the view lifecycle, so they are added again each time the view is
    // created.
    observeData();
    initTabs();
    initRefresh();
  }

  private void observeData() {
    viewModel.getListData().observe(getViewLifecycleOwner(), value -> {
      // A non-empty list replaces both caches in the same order, so picker positions line up with
      // ecuInfoList entries.
      if (value.size() > 0) {
        ecuInfoList.clear();
        ecuInfoList.addAll(value);
        ecuIdList.clear();
        for (Map<String, Object> data : value) {
          ecuIdList.add(String.valueOf(data.get("ecuId")));
        }
        // Only the first ECU is chosen, and only when none is set yet. The global device and
        // system ids are updated too, because fetchChart reads systemId from there.
        if (ecuId.isEmpty()) {
          ecuId = String.valueOf(value.get(0).get("ecuId"));
          ecuIdText.setText(ecuId);
          BaseApplication.getApStorageInfo().setCurrentDeviceId(String.valueOf(value.get(0).get("ecuId")));
          BaseApplication.getApStorageInfo().setSystemId(String.valueOf(value.get(0).get("systemId")));
        }
        // Sent without a dialog because the one shown by reload is still up: handler case 0
        // returns before onTimeout on success.
        fetchChart(false, date, ecuId);
      } else {
        // An empty list ends any loading state, shows the no-data text and blanks the ECU label.
        onTimeout();
        showMessage(CommUtils.getResStringOrDefault(R.string.ecu_no_data, ""));
        ecuIdText.setText("--");
      }
    });
    viewModel.getChartData().observe(getViewLifecycleOwner(), data -> {
      // Expects string values under total, max, average and strDataView. A null or empty map shows
      // the no-data text instead.
      if (data != null && !data.isEmpty()) {
        renderChart(data);
        // Entries 0 and 1 of each formatted list are used as value and unit.
        List<String> total = AppUtils.formatValueUnits(data.get("total"), 9);
        // On the power-on tab, max goes through divideFormatted with 1000 and 1 and is labelled
        // kW, while showMessage's placeholder unit for that tab is W.
        String max = ParseUtils.divideFormatted(data.get("max"), 1000, 1);
        List<String> avg = AppUtils.formatValueUnits(data.get("average"), 9);
        leftCard.setValue(total.get(0));
        leftCard.setUnit(total.get(1));
        if (powerOnDayType.equals(chartType)) {
          rightCard.setTitle(getResources().getString(R.string.power_generation_max));
          rightCard.setValue(max);
          rightCard.setUnit("kW");
        } else {
          rightCard.setTitle(getResources().getString(R.string.daily_energy));
          rightCard.setValue(avg.get(0));
          rightCard.setUnit(avg.get(1));
        }
      } else {
        showMessage(CommUtils.getResStringOrDefault(R.string.ecu_no_data, ""));
      }
      // Runs after every chart result, so the dialog and the pull-to-refresh both end here.
      onTimeout();
    });
  }

  /**
   * The date and ecuId parameters shadow the fields with the same names. All dates sent are digit
   * strings without separators.
   */
  private void fetchChart(boolean showDialog, final String date, final String ecuId) {
    // Clears the chart and resets the cards to placeholders before the request, so stale numbers
    // never stay next to a new selection.
    showMessage("");
    Map<String, String> params = new HashMap<>();
    params.put("systemId", BaseApplication.getApStorageInfo().getSystemId());
    params.put("ecuId", ecuId);
    String calendarDate = DateUtils.formatCalendar(calendar, "yyyyMMdd");
    switch (chartType) {
      case powerOnDayType:
        // The day tab sends just the selected day as yyyyMMdd.
        params.put("date", DateUtils.addDays(date, 0, "yyyy-MM-dd", "yyyyMMdd"));
        break;
      case dailyType:
        // The range starts on day 01 of the selected month. The end is today when that month is
        // the current one; otherwise it is the month's last day, for example 28 to 31 from
        // getDaysInMonth.
        params.put("start", DateUtils.addDays(date, 0, "yyyy-MM-dd", "yyyyMM") + "01");
        if (calendarDate.substring(0, 6).equals(DateUtils.addDays(date, 0, "yyyy-MM-dd", "yyyyMM"))) {
          params.put("end", calendarDate);
        } else {
          int lastDay = DateUtils.getDaysInMonth(DateUtils.addDays(date, 0, "yyyy-MM-dd", "yyyy"), DateUtils.addDays(date, 0, "yyyy-MM-dd", "MM"));
          params.put("end", DateUtils.addDays(date, 0, "yyyy-MM-dd", "yyyyMM") + lastDay);
        }
        break;
      // The range starts at month 01 of the selected year. It ends at the current month when that
      // year is the current year, otherwise at month 12.
      case monthlyType:
        params.put("start", DateUtils.addMonths(date, 0, "yyyy-MM-dd", "yyyy") + "01");
        if (calendarDate.substring(0, 4).equals(DateUtils.addDays(date, 0, "yyyy-MM-dd", "yyyy"))) {
          params.put("end", DateUtils.addMonths(date, 0, "yyyy-MM-dd", "yyyyMM"));
        } else {
          params.put("end", DateUtils.addMonths(date, 0, "yyyy-MM-dd", "yyyy") + "12");
        }
        break;
    }
    if (showDialog) {
      showDialog(getActivity());
    }
    // dataList is emptied at the start of each chart fetch.
    dataList.clear();
    // The id and type are captured now, so a tab change during the request cannot change what this
    // reply is tagged with.
    final int requestId = ++chartRequestId;
    final String type = chartType;
    new Thread(new Runnable() {
      // Each worker has its own Message: what 1, arg1 the request id, obj the reply.
      Message msg = new Message();

      @Override
      public void run() {
        Bundle b = new Bundle();
        StorageCommunication storageCom = new StorageCommunication();
        // The blocking request runs off the main thread, and only the handler touches views.
        StorageCommunicationResolve resolve = storageCom.getEcuPowerEnergy(params, type);
        energyResolve = resolve;
        msg.what = 1;
        msg.arg1 = requestId;
        msg.obj = resolve;
        msg.setData(b);
        handler.sendMessage(msg);

      }
    }).start();
  }

  /**
   * Loads the ECU list for the user. The reply is left in infoResolve and message 0 carries no
   * payload, so the handler reads that field.
   */
  private void fetchEcuInfo(boolean showDialog) {
    showMessage("");
    if (showDialog) {
      showDialog(getActivity());
    }
    Map<String, String> params = new HashMap<>();
    params.putAll(DeviceRequestParams.buildDeviceParams());
    new Thread(new Runnable() {
      Message msg = new Message();

      @Override
      public void run() {
        Bundle b = new Bundle();
        StorageCommunication storageCom = new StorageCommunication();
        infoResolve = storageCom.getEcuInfoBelowUser();
        msg.what = 0;
        msg.setData(b);
        handler.sendMessage(msg);
      }
    }).start();
  }

  /**
   * Each call reloads chart.html. Once the page finishes, initView gets the height, skin and
   * language, and only after that call returns is the data script run.
   */
  private void renderChart(final Map<String, String> data) {
    chartView = rootView.findViewById(R.id.aaChartView);
    chartView.getSettings().setJavaScriptEnabled(true);
    chartView.setBackgroundColor(WebView.LAYER_TYPE_HARDWARE);
    chartView.setScrollContainer(false);
    chartView.setHorizontalScrollBarEnabled(false);
    chartView.setVerticalScrollBarEnabled(false);
    chartView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    chartView.loadUrl("file:///android_asset/ecu/chart.html");
    float density = getResources().getDisplayMetrics().density;
    // Computed once from the root height in pixels less 10, converted to dp. For example, 1210 px
    // at density 2 gives 600.
    if (chartHeight == 0f) {
      chartHeight = (rootView.getHeight() - 10) / density;
    }
    chartView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        // The skin defaults to White and becomes Black only when the stored preference equals
        // Black.
        String skinValue = Skin.White.toString();
        String skin = PrefsUtils.getString("skin");
        if (skin != null) {
          if (Skin.White.toString().equals(skin)) {
            skinValue = Skin.White.toString();
          } else if (Skin.Black.toString().equals(skin)) {
            skinValue = Skin.Black.toString();
          }
        }
        // The height, skin and language are concatenated into the JavaScript call as a number and
        // two quoted strings.
        view.evaluateJavascript("javascript:initView(" + chartHeight + ",'" + skinValue + "','" + BaseApplication.getLanguage() + "')", new ValueCallback<String>() {
          @Override
          public void onReceiveValue(String value) {
            noDataText.setVisibility(View.GONE);
            chartView.setVisibility(View.VISIBLE);
            // The strDataView entry is itself JavaScript that feeds the data to the loaded page.
            chartView.evaluateJavascript(data.get("strDataView"), null);
          }
        });
      }
    });
  }

  /**
   * Shows the message text (empty while loading) and hides the chart. chartView stays null until
   * the first render, so the clean call is skipped before that.
   */
  private void showMessage(String message) {
    noDataText.setVisibility(View.VISIBLE);
    noDataText.setText(message);
    if (chartView != null) {
      chartView.setVisibility(View.GONE);
      chartView.evaluateJavascript("javascript:echartsClean()", null);
    }
    leftCard.setValue("--");
    rightCard.setValue("--");
    leftCard.setUnit("kWh");
    // Placeholder units follow the current tab: W for the power-on day, kWh otherwise.
    if (powerOnDayType.equals(chartType)) {
      rightCard.setTitle(getResources().getString(R.string.power_generation_max));
      rightCard.setUnit("W");
    } else {
      rightCard.setTitle(getResources().getString(R.string.daily_energy));
      rightCard.setUnit("kWh");
    }
  }

  private void openDatePicker() {
    // The six flags are year, month, day, hour, minute and second. The day tab shows year, month
    // and day, the daily tab year and month, and the monthly tab only the year.
    boolean[] showDayType = new boolean[]{true, true, true, false, false, false};
    switch (chartType) {
      case powerOnDayType:
        break;
      case dailyType:
        showDayType = new boolean[]{true, true, false, false, false, false};
        break;
      case monthlyType:
        showDayType = new boolean[]{true, false, false, false, false, false};
        break;
    }
    String todayData = DateUtils.formatCalendar(calendar, "yyyy-MM-dd");
    String[] todayDates = todayData.split("-");
    // The range runs from the start of 1970 to the day held in calendar. The month is reduced by
    // one because Calendar months count from zero.
    Calendar startDate = Calendar.getInstance();
    startDate.set(1970, Calendar.JANUARY, 1);
    Calendar endDate = Calendar.getInstance();
    endDate.set(Integer.parseInt(todayDates[0]), Integer.parseInt(todayDates[1]) - 1, Integer.parseInt(todayDates[2]));
    // The picker opens at calendar, not at the current date. A choice stores date as yyyy-MM-dd,
    // shows it in dateFormat, rechecks the next button and fetches with a dialog.
    new TimePickerBuilder(getActivity(), new OnTimeSelectListener() {
      @Override
      public void onTimeSelect(Date date, View v) {
        String getDate = DateUtils.formatDate(date, dateFormat);
        EcuChartFragmentByStorage.this.date = DateUtils.formatDate(date, "yyyy-MM-dd");
        calendarText.setText(getDate);
        checkNextEnabled();
        fetchChart(true, EcuChartFragmentByStorage.this.date, ecuId);
      }
    })
      .setRangDate(startDate, endDate)
      .setType(showDayType)
      .setDate(calendar)
      .setSubmitText(CommUtils.getResStringOrDefault(R.string.ok, ""))
      .setCancelText(CommUtils.getResStringOrDefault(R.string.cancel, ""))
      .setSubmitColor(SkinCompatResources.getColor(getContext(), R.color.dataTag))
      .setCancelColor(SkinCompatResources.getColor(getContext(), R.color.card_bg))
      .setTitleBgColor(SkinCompatResources.getColor(getContext(), R.color.card_bg))
      .setTitleColor(SkinCompatResources.getColor(getContext(), R.color.dataText_ecu))
      .setBgColor(SkinCompatResources.getColor(getContext(), R.color.dataTag))
      .setLabel("", "", "", "", "", "").build().show();
  }

  /**
   * Compares today with the selected date at the tab's level as fixed-width digit strings, which
   * order the same way as numbers. When today's period is not later, next is disabled. For
   * example, on the daily tab, equal yyyyMM values disable it and one month earlier enables it.
   * The yearly tab returns without changing the button.
   */
  private void checkNextEnabled() {
    double newDate;
    switch (chartType) {
      case powerOnDayType:
        newDate = Double.parseDouble(DateUtils.formatCalendar(calendar, "yyyyMMdd"));
        if (newDate <= Double.parseDouble(DateUtils.convertDate(date, "yyyy-MM-dd", "yyyyMMdd"))) {
          afterButton.setEnabled(false);
          return;
        }
        break;
      case dailyType:
        newDate = Double.parseDouble(DateUtils.formatCalendar(calendar, "yyyyMM"));
        if (newDate <= Double.parseDouble(DateUtils.convertDate(date, "yyyy-MM-dd", "yyyyMM"))) {
          afterButton.setEnabled(false);
          return;
        }
        break;
      case monthlyType:
        newDate = Double.parseDouble(DateUtils.formatCalendar(calendar, "yyyy"));
        if (newDate <= Double.parseDouble(DateUtils.convertDate(date, "yyyy-MM-dd", "yyyy"))) {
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
   * Lists ecuIdList in the picker. A choice updates ecuId, the index and the global device id,
   * takes systemId from the first matching entry in ecuInfoList, then fetches with a dialog.
   */
  private void buildEcuPicker() {
    OptionsPickerView optionsPickerView = new OptionsPickerBuilder(getContext(), new OnOptionsSelectListener() {
      @Override
      public void onOptionsSelect(int options1, int options2, int options3, View v) {
        ecuId = ecuIdList.get(options1);
        ecuIndex = options1;
        ecuIdText.setText(ecuId);
        BaseApplication.getApStorageInfo().setCurrentDeviceId(ecuId);
        for (Map<String, Object> ecuData : ecuInfoList) {
          if (ecuId.equals(String.valueOf(ecuData.get("ecuId")))) {
            BaseApplication.getApStorageInfo().setSystemId(String.valueOf(ecuData.get("systemId")));
            break;
          }
        }
        fetchChart(true, date, ecuId);
      }
    })
      .setSubmitText(CommUtils.getResStringOrDefault(R.string.ok, ""))
      .setCancelText(CommUtils.getResStringOrDefault(R.string.cancel, ""))
      .setSubmitColor(SkinCompatResources.getColor(getContext(), R.color.dataTag))
      .setCancelColor(SkinCompatResources.getColor(getContext(), R.color.card_bg))
      .setTitleBgColor(SkinCompatResources.getColor(getContext(), R.color.card_bg))
      .setBgColor(SkinCompatResources.getColor(getContext(), R.color.dataText_ecu))
      .setTitleColor(SkinCompatResources.getColor(getContext(), R.color.dataTag))
      .build();
    optionsPickerView.setPicker(ecuIdList);
    optionsPickerView.show();
    // Preselects the last chosen position after showing.
    optionsPickerView.setSelectOptions(ecuIndex);
  }

  /**
   * Tab order must match positions 0 to 3 in the click switch below. The tab strip width is the
   * screen width less 20 dp on each side.
   */
  private void initTabs() {
    List<String> tabs = new ArrayList<>();
    tabs.add(getResources().getString(R.string.ecu_daily));
    tabs.add(getResources().getString(R.string.ema_daily));
    tabs.add(getResources().getString(R.string.ema_monthly));
    tabs.add(getResources().getString(R.string.ema_yearly));
    int screenWidth = getResources().getDisplayMetrics().widthPixels;
    int tabWidth = screenWidth - DensityUtils.dpToPx(getContext(), 20.0F) * 2;
    tabLayout.setTabs(tabs, tabWidth, R.color.dataText_ecu,
                      R.color.dataText_ecu);
    tabLayout.setTabOnClickListener(new MySkinTabLayout.OnTabClickListener() {
      @Override
      public void onTabClick(int position, View v) {
        // Tab 0 keeps the current date, while tabs 1 to 3 reset it to the day in calendar. The
        // yearly tab hides the date bar and leaves dateFormat unchanged.
        switch (position) {
          case 0:
            chartType = powerOnDayType;
            dataCalendarDiv.setVisibility(View.VISIBLE);
            rightCard.setTitle(getResources().getString(R.string.power_generation_max));
            dateFormat = "yyyy-MM-dd";
            break;
          case 1:
            chartType = dailyType;
            dataCalendarDiv.setVisibility(View.VISIBLE);
            rightCard.setTitle(getResources().getString(R.string.daily_energy));
            dateFormat = "yyyy-MM";
            date = DateUtils.formatCalendar(calendar, "yyyy-MM-dd");
            break;
          case 2:
            chartType = monthlyType;
            dataCalendarDiv.setVisibility(View.VISIBLE);
            rightCard.setTitle(getResources().getString(R.string.daily_energy));
            dateFormat = "yyyy";
            date = DateUtils.formatCalendar(calendar, "yyyy-MM-dd");
            break;
          case 3:
            chartType = yearlyType;
            dataCalendarDiv.setVisibility(View.GONE);
            rightCard.setTitle(getResources().getString(R.string.daily_energy));
            date = DateUtils.formatCalendar(calendar, "yyyy-MM-dd");
            break;
        }
        // Formats date with the new tab's pattern. For the yearly tab this uses the previous
        // pattern while the bar is hidden.
        calendarText.setText(DateUtils.addDays(date, 0, "yyyy-MM-dd", dateFormat));
        checkNextEnabled();
        fetchChart(true, date, ecuId);
      }
    });
  }

  /**
   * Pull-to-refresh reloads the ECU list without a dialog, and onTimeout later ends the refresh
   * animation.
   */
  private void initRefresh() {
    refreshLayout.setRefreshHeader(new ClassicsHeader(getContext()));
    refreshLayout.setEnableLoadMore(false);
    refreshLayout.setOnRefreshListener(new OnRefreshListener() {
      @Override
      public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        fetchEcuInfo(false);
      }
    });
  }

  /**
   * Ends pull-to-refresh if it is active and dismisses the dialog. It is called on every path that
   * finishes loading.
   */
  @Override
  public void onTimeout() {
    if (refreshLayout.isRefreshing()) {
      refreshLayout.finishRefresh();
    }
    dismissDialog();
  }

  @NonNull
  public void reload() {
    fetchEcuInfo(true);
  }

  /**
   * Built without an explicit Looper, so it runs on the thread that creates the fragment. what 0
   * carries the ECU list result and what 1 carries the chart result. The list payload is read from
   * infoResolve; the chart payload travels in the message, and only the latest chart request is used.
   */
  private Handler handler = new Handler(new Handler.Callback() {
    @Override
    public boolean handleMessage(@NonNull Message msg) {
      msg.getData();
      switch (msg.what) {
        // dealWithCode returns a map with result and code. A false result with code 5 returns
        // without onTimeout.
        case 0:
          infoResolve.setCommContext(getContext());
          Map<String, Object> error = infoResolve.dealWithCode(true);
          if ("false".equals(String.valueOf(error.get("result"))) && "5".equals(String.valueOf(error.get("code")))) {
            return false;
          }
          // On success the list goes to the view model and the method returns before onTimeout, so
          // the dialog stays up until the chart arrives. Other failures fall through to onTimeout.
          if ("true".equals(String.valueOf(error.get("result")))) {
            viewModel.postListData(getActivity(), infoResolve.getReplyData());
            return false;
          }
          break;
        case 1:
          // A stale reply returns without onTimeout, because the newer request will end the
          // loading.
          if (msg.arg1 != chartRequestId) {
            return false;
          }
          StorageCommunicationResolve resolve = (StorageCommunicationResolve) msg.obj;
          resolve.setCommContext(getContext());
          Map<String, Object> resultError = resolve.dealWithCode(true);
          if ("false".equals(String.valueOf(resultError.get("result"))) && "5".equals(String.valueOf(resultError.get("code")))) {
            return false;
          }
          if ("true".equals(String.valueOf(resultError.get("result")))) {
            // The live chartType is safe here: it changes only together with fetchChart, which
            // raises the id, so a matching id implies the same type.
            viewModel.buildChartData(getActivity(), chartType, resolve.getReplyData());
          } else if (isAdded()) {
            // Skipped once the user has left the screen; onTimeout below still ends the loading.
            showMessage(CommUtils.getResStringOrDefault(R.string.ecu_no_data, ""));
          }
          break;
        default:
          return false;
      }
      onTimeout();
      return false;
    }
  });

  /**
   * Previous and next move date one day, month or year by tab, and show the result in dateFormat.
   * The yearly default clears the text.
   */
  private View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (v.getId() == R.id.ib_before) {
        // The dialog is shown here, so the fetch at the end passes false and does not open a
        // second one.
        showDialog(getActivity());
        switch (chartType) {
          case powerOnDayType:
            calendarText.setText(DateUtils.addDays(date, -1, "yyyy-MM-dd", dateFormat));
            date = DateUtils.addDays(date, -1, "yyyy-MM-dd", "yyyy-MM-dd");
            break;
          case dailyType:
            calendarText.setText(DateUtils.addMonths(date, -1, "yyyy-MM-dd", dateFormat));
            date = DateUtils.addMonths(date, -1, "yyyy-MM-dd", "yyyy-MM-dd");
            break;
          case monthlyType:
            calendarText.setText(DateUtils.addYears(date, -1, "yyyy-MM-dd", dateFormat));
            date = DateUtils.addYears(date, -1, "yyyy-MM-dd", "yyyy-MM-dd");
            break;
          default:
            calendarText.setText("");
            break;
        }
      } else if (v.getId() == R.id.ib_after) {
        showDialog(getActivity());
        switch (chartType) {
          case powerOnDayType:
            calendarText.setText(DateUtils.addDays(date, +1, "yyyy-MM-dd", dateFormat));
            date = DateUtils.addDays(date, +1, "yyyy-MM-dd", "yyyy-MM-dd");
            break;
          case dailyType:
            calendarText.setText(DateUtils.addMonths(date, 1, "yyyy-MM-dd", dateFormat));
            date = DateUtils.addMonths(date, 1, "yyyy-MM-dd", "yyyy-MM-dd");
            break;
          case monthlyType:
            calendarText.setText(DateUtils.addYears(date, 1, "yyyy-MM-dd", dateFormat));
            date = DateUtils.addYears(date, 1, "yyyy-MM-dd", "yyyy-MM-dd");
            break;
          default:
            calendarText.setText("");
            break;
        }
      } else if (v.getId() == R.id.select_calendar) {
        openDatePicker();
        return;
      } else {
        if (v.getId() == R.id.linearLayout_ecu_id) {
          buildEcuPicker();
        }
        return;
      }
      // Only the navigation buttons reach this point, with date already moved.
      checkNextEnabled();
      fetchChart(false, date, ecuId);
    }
  };

  /**
   * Moves calendar to now and rechecks the next button. It does not change date or fetch again.
   */
  public void resetToToday() {
    calendar = Calendar.getInstance();
    checkNextEnabled();
  }
}

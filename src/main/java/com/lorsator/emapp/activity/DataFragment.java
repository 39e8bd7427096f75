/*
 * Shows daily energy data for a chosen device or meter as one WebView chart per tab inside a
 * sliding tab view, with statistic panels under the charts. A presenter held in chartLoader
 * fetches the data, and messageHandler runs every step as a numbered message. Date moves (1, 2, 6)
 * and device changes (4) call requestChartRender once per tab, with the current tab first. Each of
 * those posts message 8, which loads chart.html into that tab's OverWebView and then starts the
 * data load when the page finishes. The presenter and the tab view both receive messageHandler,
 * and the two option dialogs either post message 13 or call scheduleUpdate. The handler and
 * dialogs share currentPosition, functionId, chartHeight and the initialLoad and skip flags, so
 * those fields must change only as the handler cases expect.
 */
package com.lorsator.emapp.activity;

import app.click.DebouncedClickListener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorsator.android_resource.view.BridgePageClient;
import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.po.DataMoreFunctionInfo;
import com.lorsator.emapp.po.FullMeter;
import com.lorsator.emapp.po.Skin;
import com.lorsator.emapp.view.DataFourUnitView;
import com.lorsator.emapp.view.DataOneUnitView;
import com.lorsator.emapp.view.DataSlidingTabsView;
import com.lorsator.emapp.view.DataThreeUnitView;
import com.lorsator.emapp.view.DataUnitView;
import com.lorsator.emapp.view.OverWebView;

import app.bridge.DataBridge;
import app.ecu.data.DataViewFactory;
import app.ui.ErrorToastHandler;
import app.ui.widget.OptionListDialog;
import app.util.AppUtils;
import app.util.DensityUtils;
import app.util.JsCallback;
import app.util.JsonUtils;
import app.locale.PrefsUtils;

import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataFragment extends Fragment {
    /**
     * Key of the visible tab, stored as a string. Case 7 parses it with Integer.parseInt, and it
     * is compared with the keys of the chart view map. It starts at "0".
     */
    private String currentPosition = "0";
    /**
     * Starts as the presenter created for type -1 in onCreateView. Case 13 replaces it whenever
     * the chosen function id changes, so never cache this reference.
     */
    private DataBridge chartLoader;

    private ImageView listButton;
    private TextView listText;
    private TextView ecuAliasText;
    private TextView listTitleText;
    private TextView titleText;
    private DataSlidingTabsView slidingTabsView;
    private Context context;
    private LinearLayout titleDivLayout;
    private LinearLayout titleChangeLayout;
    private ImageButton titleButton;
    private DataUnitView energyUnitView;
    private LinearLayout statisticalLayout;
    private OptionListDialog titleOptionsDialog;
    private OptionListDialog ecuOptionsDialog;
    /**
     * Row that the title dialog shows as selected when it opens. The dialog listener sets it on
     * every pick, and initViews sets it to 1 for a meter with flag 1.
     */
    private int selectedIndex;
    /**
     * While true, the next title-dialog callback is swallowed instead of posting message 13.
     * reloadData clears it, so after the fragment is shown again every pick changes the view.
     */
    private boolean skipTitleSelection = true;
    private View rootView;
    private View chartOutView;
    private View listDivView;
    /**
     * Chart height in dp, passed to the page's initView. Zero means not yet computed:
     * onPageFinished then derives it from the WebView height, while adjustLayoutHeights overwrites
     * it whenever it runs.
     */
    private float chartHeight = 0;

    private DataOneUnitView oneUnitView;
    private DataFourUnitView fourUnitView;
    private DataThreeUnitView threeUnitView;
    private LinearLayout statica2Layout;
    private LinearLayout statica3Layout;
    private LinearLayout statica4Layout;

    /**
     * While true, the first chart page at position "0" to finish loading calls loadTabs instead of
     * requestData. That path clears the flag, and reloadData sets it again.
     */
    private boolean initialLoad = true;

    /**
     * Execute click event.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        protected void onDebouncedClick(View v) {
            // Both title controls open the function-type dialog at selectedIndex. The ECU text,
            // alias and arrow open the ECU dialog at the presenter's current view type. Case 10
            // wires the ECU controls and case 11 detaches them, so the ECU branch only fires in
            // edit mode.
            switch (v.getId()) {
                case R.id.data_title_btn:
                case R.id.data_title_change:
                    titleOptionsDialog.setSelection(selectedIndex);
                    titleOptionsDialog.show();
                    break;
                case R.id.data_list_btn:
                case R.id.data_list_text:
                case R.id.data_list_ecu_alias:
                    ecuOptionsDialog.setSelection(chartLoader.getViewType());
                    ecuOptionsDialog.show();
                    break;
            }
        }
    };
    /**
     * While true, the next ECU-dialog callback is ignored instead of calling scheduleUpdate. The
     * first pick clears it, and reloadData sets it again.
     */
    private boolean skipEcuSelection = true;
    /**
     * Skin name sent to each chart page through initView. An empty stored preference falls back to
     * White.
     */
    private String skinName = Skin.White.toString();
    /**
     * Filled together with showList by addFunctionItems. The title dialog's index is applied
     * directly to this list, so the two lists must stay in the same order and length.
     */
    private List<DataMoreFunctionInfo> functionInfos = new ArrayList<>();
    private List<String> showList = new ArrayList<>();
    /**
     * Layout id of the current presenter. Case 13 compares it with the id just picked, and
     * DataViewFactory.typeName maps it to the asset folder that holds chart.html.
     */
    private int functionId = 0;
    private String userId;
    /**
     * Set during inflation from hasMultipleTypes. When false, initViews never looks up the title
     * views, the title dialog, the extra unit views or the statica layouts, so they stay null.
     */
    private boolean multiUnitLayout = false;

    /**
     * Handler of message
     * message.what content :
     * -   -1 : stop loading
     * -    0 : stop loading and show the date
     * -    1 : page next
     * -    2 : page previous
     * -    3 : chart
     * -    4 : change ecu
     * -    5 : Set the raw data View value
     * -    6 : page calendar
     * -    7 : change position
     * -    8 : open chart page
     * -   10 : button : edit
     * -   11 : button : done
     * -   12 : chart init
     * -   13 : change data options
     * -   14 : update ECU option list
     */
    private Handler messageHandler = new ErrorToastHandler(new Handler.Callback() {

        @SuppressLint({"SetJavaScriptEnabled", "SetTextI18n"})
        @Override
        public boolean handleMessage(Message message) {
            int messageWhat;
            // The date is read before the switch for every message. Messages without a
            // "chooseDate" entry leave it null, and cases 4 and 7 reread the date from the tab
            // view instead.
            Bundle bundle = message.getData();
            String chooseDateTmp = (String) bundle.get("chooseDate");
            // Any exception inside a case is caught below and logged with message.what. This
            // includes the NullPointerExceptions thrown on purpose for missing keys and a
            // NumberFormatException from a bad position. The failing case simply stops part-way.
            try {
                messageWhat = message.what;
                switch (messageWhat) {
                    /*
                     * stop loading
                     */
                    case -1:
                        slidingTabsView.enableButtons();
                        break;
                    /*
                     * stop loading and show the date
                     */
                    case 0:
                        slidingTabsView.enableButtons();
                        setDateText(chooseDateTmp);
                        break;
                    /*
                     * previous page
                     */
                    case 1:
                        // Steps the date back one day (the view's previous button sends 1). The
                        // current position is queued for rendering before the others, so its chart
                        // is handled first.
                        chooseDateTmp = AppUtils.minusDate(chooseDateTmp, AppUtils.FORMAT_DATE);
                        slidingTabsView.enableButtons();
                        setDateText(chooseDateTmp);
                        slidingTabsView.setChooseDate(chooseDateTmp);
                        Map<String, OverWebView> chartViewMap = slidingTabsView.getChartViewMap();
                        // The dialog text keeps FORMAT_DATE, while the chart requests get the same
                        // day normalized to FORMAT_DAILY.
                        String newDate = AppUtils.normalizeDate(chooseDateTmp, AppUtils.FORMAT_DAILY);
                        requestChartRender(currentPosition, newDate);
                        // Each requestChartRender call only queues a message 8. Skipping
                        // currentPosition here keeps the visible chart first in the queue and
                        // avoids rendering it twice.
                        for (String key : chartViewMap.keySet()) {
                            if (!key.equals(currentPosition)) {
                                requestChartRender(key, newDate);
                            }
                        }
                        break;
                    /*
                     * next page
                     */
                    case 2:
                        // Same as message 1, but steps forward one day (the view's next button,
                        // which sends 2 only while the next day is not after today).
                        chooseDateTmp = AppUtils.plusDate(chooseDateTmp, AppUtils.FORMAT_DATE);
                        slidingTabsView.enableButtons();
                        setDateText(chooseDateTmp);
                        slidingTabsView.setChooseDate(chooseDateTmp);
                        Map<String, OverWebView> nextChartViewMap = slidingTabsView.getChartViewMap();
                        String nextDate = AppUtils.normalizeDate(chooseDateTmp, AppUtils.FORMAT_DAILY);
                        // The current tab is queued first, then every other tab, exactly as in the
                        // previous-day case.
                        requestChartRender(currentPosition, nextDate);
                        for (String key : nextChartViewMap.keySet()) {
                            if (!key.equals(currentPosition)) {
                                requestChartRender(key, nextDate);
                            }
                        }
                        break;
                    /*
                     * create chart
                     */
                    case 3:
                        // The chart is filled only when the message names a position and the tab
                        // view holds a WebView for it. Otherwise the message is dropped silently.
                        String positionKey = (String) bundle.get("position");
                        final OverWebView webView = slidingTabsView.getChartViewMap().get(positionKey);
                        if (webView != null && positionKey != null) {
                            Parcelable currentDayData = bundle.getParcelable("currentDay");
                            chartLoader.loadWebPage(currentDayData, positionKey, webView);

                            // Calls the page's getOptionToJava function after loadWebPage. The
                            // result is only logged.
                            webView.evaluateJavascript("javascript:getOptionToJava()", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {
                                    Logger.d("create chart: position: " + positionKey + ",value=" + value);
                                }
                            });
                        }
                        break;
                    /*
                     * change ecu info
                     */
                    case 4:
                        Parcelable currentEcuInfoBundle = bundle.getParcelable("currentECUInfo");
                        Map<String, String> currentInfo = chartLoader.getParams(currentEcuInfoBundle);
                        listText.setText(currentInfo.get("currentShowId"));
                        ecuAliasText.setText(currentInfo.get("ecuAlias"));
                        // A non-empty time zone name resets the tab view's date before it is
                        // reread. The redraw below then uses that zone's current day instead of
                        // the previously chosen one.
                        if (!AppUtils.isEmpty(currentInfo.get("timezoneName"))) {
                            slidingTabsView.resetDate();
                        }
                        chooseDateTmp = slidingTabsView.getChooseDate();
                        Map<String, OverWebView> ecuChartViewMap = slidingTabsView.getChartViewMap();
                        // Every tab is redrawn here, with no current-tab-first ordering, because
                        // the device change affects all charts.
                        for (String key : ecuChartViewMap.keySet()) {
                            requestChartRender(key, AppUtils.normalizeDate(chooseDateTmp, AppUtils.FORMAT_DAILY));
                        }
                        break;
                    /*
                     * Set the raw data View value
                     */
                    case 5:
                        Parcelable currentDay = bundle.getParcelable("currentDay");
                        if (currentDay != null) {
                            // Passes all the unit views and statistic layouts at once. In the
                            // single-unit layout several of them are null, and the factory
                            // receives them as null.
                            DataViewFactory.bindViews(
                                    functionId,
                                    chartLoader,
                                    currentDay, context,
                                    currentPosition,
                                    oneUnitView,
                                    energyUnitView,
                                    threeUnitView,
                                    fourUnitView,
                                    statica4Layout,
                                    statisticalLayout,
                                    statica2Layout,
                                    statica3Layout
                            );
                        }
                        break;
                    /*
                     * page calendar
                     */
                    case 6:
                        // Unlike messages 1 and 2, the date is not shifted and setChooseDate is
                        // not called. The date chosen in the calendar is shown and used to redraw
                        // every tab, current first.
                        slidingTabsView.enableButtons();
                        setDateText(chooseDateTmp);
                        Map<String, OverWebView> calendarChartViewMap = slidingTabsView.getChartViewMap();
                        String calendarDate = AppUtils.normalizeDate(chooseDateTmp, AppUtils.FORMAT_DAILY);
                        requestChartRender(currentPosition, calendarDate);
                        for (String key : calendarChartViewMap.keySet()) {
                            if (!key.equals(currentPosition)) {
                                requestChartRender(key, calendarDate);
                            }
                        }
                        break;
                    /*
                     * change position
                     */
                    case 7:
                        String selectedPosition = (String) bundle.get("position");
                        if (selectedPosition != null) {
                            int newPosition = Integer.parseInt(selectedPosition);
                            int oldPosition = Integer.parseInt(currentPosition);
                            boolean positionAdjustFlag = false;
                            // A redraw happens only when the new tab equals the old one or sits
                            // next to it. For example, old 2 and new 3 match the second test and
                            // redraw, while old 2 and new 5 only update currentPosition.
                            if (newPosition + 1 == oldPosition) {
                                positionAdjustFlag = true;
                            } else if (newPosition - 1 == oldPosition) {
                                positionAdjustFlag = true;
                            } else if (newPosition == oldPosition) {
                                positionAdjustFlag = true;
                            }
                            // The position is stored even when no redraw follows, so later date
                            // changes and page finishes treat this tab as current.
                            currentPosition = selectedPosition;
                            /* 如果是就才刷新 / 添加的判断标准对new的position,+-1的position进行刷新 */
                            if (positionAdjustFlag && slidingTabsView.getChartViewMap().keySet().contains(currentPosition)) {
                                requestChartRender(currentPosition,
                                        AppUtils.normalizeDate(slidingTabsView.getChooseDate(), AppUtils.FORMAT_DAILY));
                            }
                        }
                        break;
                    /*
                     * open chart page
                     */
                    case 8:
                        /* 如果当前position == 发送的消息 == 0 */
                        /* 否则就取得对应的Web视图进行加载数据 */
                        String graphPosition = (String) bundle.get("graphPosition");
                        // Both keys are always put by requestChartRender. If one is missing, the
                        // NullPointerException goes to the outer catch and nothing is rendered.
                        if (graphPosition == null) {
                            throw new NullPointerException();
                        }
                        String graphDate = (String) bundle.get("graphDate");
                        if (graphDate == null) {
                            throw new NullPointerException();
                        }
                        // Each load fully reconfigures the tab's WebView: JavaScript on, scroll
                        // bars off, hardware layer, and a JsCallback exposed to the page as
                        // dataChartFunction.
                        final OverWebView hwDayView = slidingTabsView.getChartViewMap().get(graphPosition);
                        if (hwDayView != null) {
                            hwDayView.getSettings().setJavaScriptEnabled(true);
                            hwDayView.setBackgroundColor(0x00000002);
                            hwDayView.setScrollContainer(false);
                            hwDayView.setHorizontalScrollBarEnabled(false);
                            hwDayView.setVerticalScrollBarEnabled(false);
                            hwDayView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                            hwDayView.addJavascriptInterface(
                                    new JsCallback(context),
                                    "dataChartFunction"
                            );
                            hwDayView.loadUrl(
                                    "file:///android_asset/"
                                            + DataViewFactory.typeName(functionId)
                                            + "/chart.html"
                            );
                            hwDayView.setWebViewClient(new BridgePageClient() {
                                @Override
                                public void onPageFinished(WebView view, String title) {
                                    super.onPageFinished(view, title);
                                    DisplayMetrics dm = context.getResources().getDisplayMetrics();
                                    float density = dm.density;
                                    // Computed only if neither an earlier page nor
                                    // adjustLayoutHeights has set it. For example, a WebView 610
                                    // px high at density 2 gives (610 - 10) / 2 = 300 dp.
                                    if (chartHeight == 0) {
                                        chartHeight = (view.getHeight() - 10) / density;
                                    }
                                    // Sends the chart height, the skin and the app language to the
                                    // page's initView. The skin and language are quoted as
                                    // JavaScript strings.
                                    view.loadUrl("javascript:initView("
                                            + chartHeight + ",'" + skinName + "','"
                                            + BaseApplication.getLanguage() + "')");
                                    // The first finish of position "0" after creation or
                                    // reloadData loads the tabs with the true flag and clears
                                    // initialLoad. After that, only the page of the current tab
                                    // requests its data. Other tabs get initView but no
                                    // requestData call from here.
                                    if (initialLoad && "0".equals(graphPosition)) {
                                        chartLoader.loadTabs(
                                                graphDate, "0", true, messageHandler,
                                                userId, slidingTabsView);
                                        initialLoad = false;
                                    } else if (currentPosition.equals(graphPosition)) {
                                        chartLoader.requestData(
                                                graphPosition, graphDate,
                                                currentPosition, messageHandler);
                                    }
                                }
                            });
                        }
                        break;
                    /*
                     * button : edit
                     */
                    case 10:
                        // Edit mode adds left padding beside the title and makes the ECU text,
                        // alias and arrow open the ECU dialog through clickListener.
                        listTitleText.setPadding(
                                DensityUtils.toPx(context, 40.0F),
                                DensityUtils.toPx(context, 12.0F),
                                DensityUtils.toPx(context, 15.0F),
                                DensityUtils.toPx(context, 30.0F)
                        );
                        listText.setOnClickListener(clickListener);
                        ecuAliasText.setOnClickListener(clickListener);
                        listButton.setVisibility(View.VISIBLE);
                        listButton.setOnClickListener(clickListener);
                        break;
                    /*
                     * button : done
                     */
                    case 11:
                        // Done mode removes the left padding and hides the arrow. It replaces the
                        // listeners with empty debounced ones, or with null for the alias, so taps
                        // no longer open the dialog.
                        listTitleText.setPadding(
                                0,
                                DensityUtils.toPx(context, 12.0F),
                                DensityUtils.toPx(context, 15.0F),
                                DensityUtils.toPx(context, 30.0F)
                        );
                        listText.setOnClickListener(new DebouncedClickListener() {
                            @Override
                            protected void onDebouncedClick(View v) {

                            }
                        });
                        ecuAliasText.setOnClickListener(null);
                        listButton.setVisibility(View.GONE);
                        listButton.setOnClickListener(new DebouncedClickListener() {
                            @Override
                            protected void onDebouncedClick(View v) {

                            }
                        });
                        break;
                    /*
                     * chart init
                     */
                    case 12:
                        // Sets up one chart, not all of them. It shows the device id and alias,
                        // then requests data for the named position.
                        Parcelable chartEcuInfoBundle = bundle.getParcelable("currentECUInfo");
                        Map<String, String> chartEcuInfo = chartLoader.getParams(chartEcuInfoBundle);
                        String position = (String) bundle.get("graphPosition");
                        if (position == null) {
                            throw new NullPointerException();
                        }
                        listText.setText(chartEcuInfo.get("currentShowId"));
                        ecuAliasText.setText(chartEcuInfo.get("ecuAlias"));
                        // The date comes from the message. It is replaced by the tab view's reset
                        // date, normalized to FORMAT_DAILY, only when a time zone name is present.
                        String chooseDate = bundle.getString("graphDate");
                        if (!AppUtils.isEmpty(chartEcuInfo.get("timezoneName"))) {
                            slidingTabsView.resetDate();
                            chooseDate = AppUtils.normalizeDate(slidingTabsView.getChooseDate(), AppUtils.FORMAT_DAILY);
                        }
                        chartLoader.requestData(position, chooseDate, currentPosition, messageHandler);
                        break;
                    /*
                     * change data options
                     * change view
                     */
                    case 13:
                        Parcelable currentTitleInfoBundle = bundle.getParcelable("currentTitle");
                        DataMoreFunctionInfo titleInfo = (DataMoreFunctionInfo) currentTitleInfoBundle;
                        // A null title leaves -1, which counts as a change unless functionId is
                        // already -1.
                        int tempFunctionId = -1;
                        if (titleInfo != null) {
                            tempFunctionId = titleInfo.getId();
                        }
                        // The presenter and its layouts are rebuilt only when the type changes.
                        // functionId is then taken from the new presenter's getLayoutId rather
                        // than from the picked id, so the stored value is whatever the factory
                        // resolved.
                        if (tempFunctionId != functionId) {
                            chartLoader = DataViewFactory.setupPresenter(
                                    getActivity(),
                                    tempFunctionId,
                                    statica4Layout,
                                    statisticalLayout,
                                    statica2Layout,
                                    statica3Layout);
                            functionId = chartLoader.getLayoutId();
                        }
                        // The meter type is labelled "ECU:". Every other type uses its own name
                        // followed by a colon. The page title shows the plain name either way.
                        if (titleInfo.getName().equals(getResources().getString(R.string.meter_type))) {
                            listTitleText.setText("ECU:");
                        } else {
                            listTitleText.setText(titleInfo.getName() + ":");
                        }
                        titleText.setText(titleInfo.getName());
                        String tempDate = slidingTabsView.getChooseDate();
                        tempDate = AppUtils.normalizeDate(tempDate, AppUtils.FORMAT_DAILY);
                        // Reloads the tabs for the current position and date with the false flag,
                        // unlike the true flag used by the initial and reload paths.
                        chartLoader.loadTabs(
                                tempDate, currentPosition, false, messageHandler, userId, slidingTabsView);
                        break;
                    /*
                     * update ECU option list
                     */
                    case 14:
                        // Replaces the ECU dialog rows with the list carried in the message.
                        ArrayList<String> stringArrayList = bundle.getStringArrayList("showList");
                        ecuOptionsDialog.setItems(stringArrayList);
                        break;
                }
            } catch (Exception e) {
                Logger.e("DataFragmentCopyhandler("
                        + message.what + ") [Exception: " + e.getMessage()
                        + "]");
            }
            // Returning false tells the wrapping Handler that this callback did not consume the
            // message, under Android's Handler callback contract.
            return false;
        }

        // Applies the saved app language to the context before writing the date into the tab
        // view's date text.
        private void setDateText(String date) {
            AppUtils.applyLanguage(BaseApplication.getLanguage(), context);
            slidingTabsView.getDataText().setText(date);
        }
    });

    /**
     * default constructor
     */
    public DataFragment() {

    }

    /**
     * Attaches an empty arguments bundle, so getArguments() returns a bundle rather than null.
     */
    static DataFragment newInstance() {
        DataFragment fragment = new DataFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A placeholder presenter of type -1 exists from the start, so clicks and dialog callbacks
        // have a target before message 13 swaps in a real one.
        chartLoader = new DataViewFactory().newPresenter(-1, getActivity());

        // The enabled-type table is reset on every view creation. For a stored meter with flag 1
        // or 2, it is then replaced by a two-entry array of ones, and this happens before
        // hasMultipleTypes chooses the layout.
        DataViewFactory.resetEnabledTypes();
        FullMeter meter = JsonUtils.fromJson(PrefsUtils.getString("meter"), FullMeter.class);
        if (meter != null && (meter.getFlag() == 1 || meter.getFlag() == 2)) {
            int[] temp = new int[2];
            temp[0] = 1;
            temp[1] = 1;
            DataViewFactory.enabledTypes = temp;
        }

        // The assignment inside the call stores the layout choice in multiUnitLayout, which
        // initViews reads right after.
        View view = DataViewFactory.inflateDataView(
                inflater, container, multiUnitLayout = DataViewFactory.hasMultipleTypes());

        // The context is captured before initViews, which passes it to both dialogs and to the tab
        // view.
        context = getContext();
        String skinTemp = PrefsUtils.getString("skin");
        skinName = "".equals(skinTemp) ? Skin.White.toString() : skinTemp;

        initViews(view);
        return view;
    }

    /**
     * initial controller variable
     *
     * @param rootView layout root view
     */
    private void initViews(View rootView) {
        // The user id is read again in reloadData, so a login change is picked up the next time
        // the fragment is shown.
        userId = BaseApplication.getLoginInfo().getId();

        /*
         * The data root layout
         */
        this.rootView = rootView.findViewById(R.id.fragment_data_root);

        listDivView = rootView.findViewById(R.id.data_list_div);

        /*
         * Chart's box
         */
        chartOutView = rootView.findViewById(R.id.fragment_data_chart_out);
        statisticalLayout = (LinearLayout) rootView.findViewById(R.id.fragment_data_statical);
        /*
         * ECU Id
         */
        listTitleText = (TextView) rootView.findViewById(R.id.data_list_title);
        listText = (TextView) rootView.findViewById(R.id.data_list_text);
        ecuAliasText = (TextView) rootView.findViewById(R.id.data_list_ecu_alias);
        listButton = (ImageView) rootView.findViewById(R.id.data_list_btn);

        energyUnitView = (DataUnitView) rootView.findViewById(R.id.data_energy);
        /*
         * statical data
         */
        statisticalLayout = (LinearLayout) rootView.findViewById(R.id.fragment_data_statical);

        // Everything in this block exists only in the multi-type layout. Code that uses these
        // fields after this point either null-checks them or runs only in that layout.
        if (multiUnitLayout) {
            /*
             * combine
             */
            statica2Layout = (LinearLayout) rootView.findViewById(R.id.fragment_data_statica2);
            threeUnitView = (DataThreeUnitView) rootView.findViewById(R.id.data_three);
            statica3Layout = (LinearLayout) rootView.findViewById(R.id.fragment_data_statica3);
            fourUnitView = (DataFourUnitView) rootView.findViewById(R.id.data_four);
            statica4Layout = (LinearLayout) rootView.findViewById(R.id.fragment_data_statica4);
            oneUnitView = (DataOneUnitView) rootView.findViewById(R.id.data_one);
            /*
             * title
             */
            titleDivLayout = (LinearLayout) rootView.findViewById(R.id.data_title_div);
            titleText = (TextView) rootView.findViewById(R.id.data_title);
            titleChangeLayout = (LinearLayout) rootView.findViewById(R.id.data_title_change);
            titleChangeLayout.setOnClickListener(clickListener);
            titleButton = (ImageButton) rootView.findViewById(R.id.data_title_btn);
            titleButton.setOnClickListener(clickListener);
            titleOptionsDialog = new OptionListDialog(context,
                    R.style.dialog_component_options);
            titleOptionsDialog
                    .setOnItemSelectListener(new OptionListDialog.OnItemSelectListener() {
                        @Override
                        public void onItemSelected(int index) {
                            // The dialog's first selection callback is swallowed, while later ones
                            // post message 13 with the matching functionInfos entry. selectedIndex
                            // is updated in both branches.
                            if (skipTitleSelection) {
                                skipTitleSelection = false;
                            } else {
                                Message message = Message.obtain();
                                message.what = 13;/* 标题更改对应参数 */
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("currentTitle", functionInfos.get(index));
                                message.setData(bundle);
                                messageHandler.sendMessage(message);
                            }
                            selectedIndex = index;
                        }
                    });

            /*
             * title options
             */
            DataViewFactory.addFunctionItems(context, functionInfos, showList);

            titleOptionsDialog.setItems(showList);
            try {
                String meterTempData = PrefsUtils.getString("meter");
                FullMeter meterTempDataInfo = JsonUtils.fromJson(meterTempData, FullMeter.class);

                // A flag-1 meter switches straight to the entry at index 1. The message is only
                // queued, so case 13 runs after initViews has also set slidingTabsView, which that
                // case reads. Errors such as a list shorter than two entries are printed and
                // ignored.
                if (meterTempDataInfo != null && meterTempDataInfo.getFlag() == 1) {
                    Message message = Message.obtain();
                    message.what = 13;/* 标题更改对应参数 */
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("currentTitle", functionInfos.get(1));
                    message.setData(bundle);
                    messageHandler.sendMessage(message);
                    selectedIndex = 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Built in both layouts. Its rows arrive later through message 14.
        ecuOptionsDialog = new OptionListDialog(context,
                R.style.dialog_component_options);
        ecuOptionsDialog
                .setOnItemSelectListener(new OptionListDialog.OnItemSelectListener() {
                    @Override
                    public void onItemSelected(int index) {
                        // The first callback is ignored. After that, the picked row index goes to
                        // the presenter together with the handler.
                        if (!skipEcuSelection) {
                            chartLoader.scheduleUpdate(index, messageHandler);
                        } else {
                            skipEcuSelection = false;
                        }
                    }
                });

        /*
         * Sliding tabs container
         */
        this.slidingTabsView = (DataSlidingTabsView) rootView.findViewById(R.id.sample_content_fragment);
        // Comes last because the tab view receives the handler and the skin, and can post messages
        // that read the fields set above.
        slidingTabsView.init(context, messageHandler, skinName);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Posting to the root view defers the sizing until after layout, when the measured heights
        // read in adjustLayoutHeights are available.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                adjustLayoutHeights();
            }
        });
    }

    /**
     * Runs only on displays at least 1920 px tall. It splits the root's height inside its padding
     * 80/20 between the chart box and the statistic rows. For example, 2000 px measured with 40 +
     * 60 px padding gives 1900, so the chart box gets 1520 and each statistic row 380.
     */
    private void adjustLayoutHeights() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        if (dm.heightPixels < 1920) return;

        int totalHeight = rootView.getMeasuredHeight();
        int rootViewPaddingBottom = rootView.getPaddingBottom();
        int rootViewPaddingTop = rootView.getPaddingTop();
        int needHeight = totalHeight - rootViewPaddingBottom - rootViewPaddingTop;
        if (needHeight < 0) {
            return;
        }
        int chartOutHeight = (int)(needHeight * 0.8);
        chartOutView.getLayoutParams().height = chartOutHeight;
        int statisticalLayoutheight = (int)(needHeight * 0.2);
        statisticalLayout.getLayoutParams().height = statisticalLayoutheight;
        if (statica2Layout != null) {
            statica2Layout.getLayoutParams().height = statisticalLayoutheight;
        }
        if (statica4Layout != null) {
            statica4Layout.getLayoutParams().height = statisticalLayoutheight;
        }

        // Sets the dp chart height from the chart box minus the ECU row, the title row when
        // present, the tab view's type selector and calendar, and 70 px. Because it becomes
        // non-zero, pages that finish later keep this value instead of measuring the WebView.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = metrics.density;
        int listDivHeight = listDivView.getMeasuredHeight();
        chartHeight = (chartOutHeight - listDivHeight - (titleDivLayout != null ? titleDivLayout.getMeasuredHeight() : 0 ) - slidingTabsView.getSelectTypeHeight() - slidingTabsView.getCalendarHeight() - 70) / density;
        int chartWidth = getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Becoming visible reloads everything. Becoming hidden only reapplies the saved app language
     * to the context.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            reloadData();
        } else {
            AppUtils.applyLanguage(BaseApplication.getLanguage(), context);
        }
    }

    /**
     * Refreshes the presenter, then resets the flags so that the next page finish at position "0"
     * goes through loadTabs, title picks act at once, and the first ECU callback is ignored again.
     */
    private void reloadData() {
        /*
         * Refresh chart data
         */
        chartLoader.refresh();

        initialLoad = true;
        skipTitleSelection = false;
        skipEcuSelection = true;

        SharedPreferences skinSet = context.getSharedPreferences("EmaApp",
                Context.MODE_PRIVATE);
        // The skin here is read from the EmaApp shared preferences file, while onCreateView uses
        // PrefsUtils. An empty value again falls back to White.
        String skinTemp = skinSet.getString("skin", "");
        skinName = "".equals(skinTemp) ? Skin.White.toString() : skinTemp;
        userId = BaseApplication.getLoginInfo().getId();

        String chooseDateTmp = AppUtils.normalizeDate(
                slidingTabsView.getChooseDate(), AppUtils.FORMAT_DAILY);
        // Reloads the tabs for the current position on the tab view's date, normalized to
        // FORMAT_DAILY, with the true flag.
        chartLoader.loadTabs(
                chooseDateTmp, currentPosition, true,
                messageHandler, userId, slidingTabsView);
    }

    /**
     * Queues message 8 instead of rendering directly. Several calls in a row therefore render in
     * call order, after the current message finishes.
     */
    private void requestChartRender(String pos, String date) {
        Message message = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("graphPosition", pos);
        bundle.putString("graphDate", date);
        message.what = 8;
        message.setData(bundle);
        messageHandler.sendMessage(message);
    }

}

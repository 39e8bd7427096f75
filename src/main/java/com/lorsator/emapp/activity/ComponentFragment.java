/*
 * Shows a selected view's components with per-time power or energy readings, a seek bar for
 * stepping through the time points, and a play loop that walks through them. Loading is a chain of
 * callbacks: panels, then the user's ECU list, then view outlines, which select the first ECU and
 * view and fetch that view's component layout. The layout callback then fetches, according to
 * mode, the chosen day's power series, a 30-day energy series or the current readings. Series
 * callbacks fill each component's time-keyed power map and timeArray, then message
 * ComponentHandler, which shows frames, runs playback and writes no-data text. An options dialog
 * stages method, ECU and view choices that take effect only on OK.
 */
package com.lorsator.emapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.po.BaseData;
import com.lorsator.emapp.po.ComponentDetail;
import com.lorsator.emapp.po.ComponentSummary;
import com.lorsator.emapp.po.ECUInfo;
import com.lorsator.emapp.po.Panel;
import com.lorsator.emapp.po.Skin;
import com.lorsator.emapp.po.ViewOutline;
import com.lorsator.emapp.po.ViewShell;
import com.lorsator.emapp.view.ComponentView;
import com.lorsator.emapp.view.ScaleView;

import app.click.DebouncedClickListener;
import app.ui.widget.ComponentOptionsDialog;
import app.ui.widget.OptionListDialog;
import com.bigkoo.pickerview.view.TimePickerView;
import network.AbstractResultCallback;
import network.ApiRequesterHolder;
import network.ResponseCodes;
import network.ResultCallback;
import app.locale.StringUtils;
import app.ui.ErrorToastHandler;
import app.util.ApiUrls;
import app.util.AppUtils;
import app.locale.PrefsUtils;
import app.util.SignUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import com.google.gson.reflect.TypeToken;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.listener.CustomListener;
import skin.support.content.res.SkinCompatResources;

/**
 * Fragment that displays the components of the selected view and their power data.
 */
public class ComponentFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {
    // region compile const;
    private static final long INTERVAL_5_S = 5000L;  //5 seconds;

    /**
     * Message codes the callbacks send to the handler for errors; the handler's switch leaves them
     * to its default branch, so only its base class acts on them.
     */
    private static final int CODE_NEED_RELOGIN = 201;
    private static final int CODE_SHOW_ERROR = 300;

    /**
     * Values of mode, which is copied from methodIndex when the options dialog is confirmed; the
     * method dialog lists two entries, at indices 0 and 1, and refreshView picks a loader per
     * value.
     */
    private static final int POWER_LIVE = 0; //power curve of the chosen day;
    private static final int POWER_DAY = 1;//daily energy of the last 30 days;
    private static final int POWER_MODULE_OUT = 2;//real-time power;

    //Class Constants;
    private static final int REFRESH = 0;  //play loop tick;
    /**
     * REFRESH_N jumps to the last index of timeArray, so a fresh series always opens on its newest
     * time point.
     */
    private static final int REFRESH_N = 1; //show the latest frame;
    /**
     * REFRESH_NO_DATA_ALL replaces the header text with the ECU id, date and a no-data string,
     * leaving the components as they are.
     */
    private static final int REFRESH_NO_DATA_ALL = 3;//show no data information;
    /**
     * REFRESH_NO_DATA triggers a real-time load and greys out calendar, play and seek bar, since a
     * single reading has no timeline.
     */
    private static final int REFRESH_NO_DATA = 4;//load real-time power and disable the play controls;

    /**
     * A max of 0 gives the seek bar one position; resetDisplay restores it whenever the series is
     * cleared.
     */
    private static final int DEFAULT_SEEKBAR_MAX = 0;
    /**
     * Sent by loadNowPower on success to switch the component view to its "now" key.
     */
    private static final int REFRESH_NOW_VALUE = 7;
    //endregion

    // region  Class Members;
    private int playIndex;

    /**
     * Registered in initialize and unregistered in onDestroy.
     */
    private ScreenStateReceiver screenReceiver;// Screen broadcast receiver.
    /**
     * Read by the REFRESH tick each time it runs; clearing it stops the loop at the next tick
     * rather than cancelling the queued message.
     */
    private boolean playing = false;

    /**
     * Keyed by view id; ecuViewIds holds the subset of these keys whose outline belongs to the
     * staged ECU.
     */
    private Map<String, ViewOutline> viewOutlines;
    /**
     * Built by dataCallback from the layout response; the series loaders look components up here
     * by inverter id and overwrite their power maps.
     */
    private List<ComponentDetail> componentDetails;

    /**
     * Committed display mode, compared with the POWER_* constants in refreshView and showFrame.
     */
    private int mode;

    /**
     * Created with the fragment and reached from network callbacks, the play loop and the screen
     * receiver, so UI updates go through its message queue.
     */
    private ComponentHandler handler = new ComponentHandler(this);
    private List<String> methodNames = new ArrayList<>();
    private List<String> ecuViewIds = new ArrayList<>();
    private List<String> ecuShowNames = new ArrayList<>();
    private List<ECUInfo> ecuInfos = new ArrayList<>(); //current user's ECUs;
    /**
     * methodIndex, ecuOptionIndex and stringIndex are choices staged in the options dialog;
     * ecuIndex and viewIndex are the committed ones, and opening the dialog copies the committed
     * values back into the staged ones.
     */
    private int methodIndex;
    private int ecuOptionIndex;
    private int ecuIndex;
    private int viewIndex;
    private int stringIndex;

    /**
     * dayFormat and timeFormat get the current ECU's time zone in applyEcuTimeZone, and dayFormat
     * both parses and formats the date string; localDayFormat uses the zone AppUtils returns for
     * null and formats picker selections.
     */
    private SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private SimpleDateFormat localDayFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Fixed to GMT+08:00 in initialize; showFrame uses them to label time stamps.
     */
    private SimpleDateFormat dayFormatGmt = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat timeFormatGmt = new SimpleDateFormat("HH:mm");
    private DecimalFormat decimalFormat = new DecimalFormat("0.00");
    private String skinName = Skin.White.toString();
    private OptionListDialog methodDialog;
    private OptionListDialog ecuDialog;
    private OptionListDialog stringDialog;
    private ComponentOptionsDialog ecuOptionsDialog;
    private ViewOutline currentView;
    private ECUInfo currentEcu;
    /**
     * Replaced wholesale by each successful panels load; dataCallback attaches entries to
     * components by panel id.
     */
    private HashMap<String, Panel> panelMap = new HashMap<>();

    /**
     * While true, applyEcuTimeZone opens the picker on today instead of the stored date; it is
     * cleared on first use.
     */
    private boolean firstLoad = true;//data should change to today when first init this page;
    /**
     * Set to the current time after a successful series load and to 0 on any failure.
     */
    private long lastRefreshTime = System.currentTimeMillis();

    /**
     * Same key order as timeArray, holding the total energy or power string for each time stamp.
     */
    private LinkedHashMap<String, String> energyMap;      //"key"time----"value"energy or power;
    private TimePickerView datePicker;
    /**
     * Selected day as yyyy-MM-dd; loaders send it with the dashes stripped, as yyyyMMdd.
     */
    private String date; // the date User selected;
    /**
     * Epoch-millisecond strings; seek bar positions and the keys of each component's power map
     * both index into this array, and null means no series is loaded.
     */
    private String[] timeArray; //time stamps returned by dayPower/EnergyRange;

    // Class Widgets;
    private ScaleView scaleView;
    private SeekBar seekBar;
    private ImageView optionsButton;
    private ImageView calendarButton;
    private ImageView playButton;
    private TextView totalText;
    private TextView totalTitleText;
    private ComponentView componentView;
    // endregion

    public static ComponentFragment newInstance() {
        // Arguments are an empty bundle; every setting is loaded from the network after the view
        // is created.
        ComponentFragment fragment = new ComponentFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shared by loadViewInfo and loadTypeViewData, so both view types feed the same
     * parse-and-refresh path.
     */
    private ResultCallback dataCallback = new ResultCallback<BaseData<ViewShell>>() {
        @Override
        public void onFailure(String err, int code) {
            // Network failures on the layout request are reported as needing a new login; onError
            // forwards the server's code unchanged as the message code.
            lastRefreshTime = 0;
            handler.sendEmptyMessage(CODE_NEED_RELOGIN);
        }

        @Override
        public void onError(String err, int code) {
            lastRefreshTime = 0;
            handler.sendEmptyMessage(code);
        }

        @Override
        public Type getType() {
            return new TypeToken<BaseData<ViewShell>>() {}.getType();
        }

        @Override
        public void onFinish(String msg) {
        }

        @Override
        public void onSuccess(BaseData<ViewShell> result) {
            if (ResponseCodes.isSuccess(result.getCode())) {
                // The component list is rebuilt from the detail string and then expanded with the
                // appended modules, replacing any list from an earlier view.
                componentDetails = SignUtils.parseComponents(result.getData().getDetail());
                //为组件添加附加模块
                SignUtils.expandComponents(componentDetails, result.getData().getAppendModule());
                // 为每个组件加上panel
                for (ComponentDetail componentDetail : componentDetails) {
                    // A linear scan over panel ids that matches the component's panel id exactly;
                    // a component whose id is missing from panelMap keeps no panel.
                    for (String id : panelMap.keySet()) {
                        if (id.equals(componentDetail.getPanelinfoId())) {
                            componentDetail.setPanelInfo(panelMap.get(id));
                            break;
                        }
                    }
                    if (componentDetail.getPanelInfo() == null) {
                        componentDetail.setPanelInfo(null);
                    }
                }
                // The view must hold the new components before refreshView, because the series
                // loaders later write readings into these same objects.
                componentView.setChildViews(componentDetails);//notify the View to refresh;
                refreshView();
            } else if (ResponseCodes.isLoginRequired(result.getCode())) {
                // A non-success code is split into a login prompt or a general error message.
                handler.sendEmptyMessage(CODE_NEED_RELOGIN);
            } else {
                handler.sendEmptyMessage(CODE_SHOW_ERROR);
            }
        }
    };

    // region some actions when button clicked;
    private final DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        protected void onDebouncedClick(View v) {
            switch (v.getId()) {
                // Opening options stops playback and resets the staged method, ECU and view to the
                // committed ones, so a dialog closed without OK leaves nothing staged.
                case R.id.component_options:
                    playing = false;
                    methodIndex = mode;
                    ecuOptionsDialog.setMethodText(methodNames.get(methodIndex));
                    chooseEcuOption(ecuIndex);
                    selectString(viewIndex);
                    ecuOptionsDialog.show();
                    break;

                case R.id.component_calendar:
                    try {
                        // The picker is rebuilt for the current date each time; if date is null
                        // the picker stays null and the posted show does nothing.
                        datePicker = null;
                        if (date != null) {
                            openDatePicker(dayFormat.parse(date));
                        }
                        playing = false;
                        // openDatePicker builds the picker in a runnable posted to the same
                        // handler, so this runnable, posted after it, runs once the picker exists.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (datePicker != null) {
                                    datePicker.show();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.component_play:
                    togglePlay();
                    break;
            }
        }
    };
    // endregion

    private void startPlay() {
        // Sets the flag before sending REFRESH so the first tick sees playback as on.
        playing = true;
        handler.sendEmptyMessage(REFRESH);
    }

    /**
     * Without a view there is nothing to load; the posted runnable clears the previous series,
     * re-enables the controls and then starts the loader for the current mode.
     */
    private void refreshView() {
        if (currentView == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                resetDisplay();
                enableControls();
                // Series are loaded only for views whose type is 0; other types keep the reset
                // display with no data.
                if (currentView.getType() == 0) {
                    switch (mode) {
                        case POWER_LIVE:
                            loadDayPower();
                            break;//power curve
                        case POWER_DAY:
                            loadEnergyRange();
                            break;//day curve;
                        case POWER_MODULE_OUT:
                            // The real-time mode has no time series, so the handler loads current
                            // readings and disables the timeline controls.
                            handler.sendEmptyMessage(REFRESH_NO_DATA);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * Requests the layout of a type-1 view by system, info id and view type; the result goes to
     * dataCallback.
     */
    private void loadTypeViewData() {
        Map<String, String> params = new HashMap<>();
        params.put("systemId", currentView.getSystemId());
        params.put("infoId", currentView.getInfoId());
        params.put("type", "" + currentView.getType());
        params.put("column", "10");
        ApiRequesterHolder.getRequester().request(getActivity(), ApiUrls.TYPE_VIEW_DATA, params, dataCallback);
    }

    // Loads the daily energy of the 30 days up to the selected date;
    private void loadEnergyRange() {
        Map<String, String> params = new HashMap<>();
        params.put("systemId", currentView.getSystemId());
        // A view type of 0 asks with type "2" and the view's viewInfoId; a view type of 1 sends
        // the view's own type and infoId; any other view type sends neither.
        switch (currentView.getViewType()) {
            case 0:
                params.put("type", "2");
                params.put("infoId", currentView.getViewInfoId() + "");
                break;
            case 1:
                params.put("type", "" + currentView.getType());
                params.put("infoId", currentView.getInfoId() + "");
                break;
        }
        try {
            // The start is 29 days of milliseconds (2,505,600,000) before the selected day, so
            // start and end together span 30 days; the result is formatted back to yyyyMMdd.
            params.put("start", dayFormat.format(new Date(dayFormat.parse(date).getTime() - 29L * 24 * 3600 * 1000)).replaceAll("-", ""));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The end is the selected day itself, with its dashes removed.
        params.put("end", date.replaceAll("-", ""));
        ApiRequesterHolder.getRequester().request(getActivity(), ApiUrls.ENERGY_RANGE, params, new ResultCallback<BaseData<ComponentSummary>>() {
            @Override
            public void onFailure(String err, int code) {
                lastRefreshTime = 0;
                handler.sendEmptyMessage(REFRESH_NO_DATA_ALL);
            }

            @Override
            public void onError(String err, int code) {
                lastRefreshTime = 0;
                handler.sendEmptyMessage(code);
            }

            @Override
            public Type getType() {
                return new TypeToken<BaseData<ComponentSummary>>() {}.getType();
            }

            @Override
            public void onFinish(String msg) {
            }

            @Override
            public void onSuccess(BaseData<ComponentSummary> result) {

                if (ResponseCodes.isSuccess(result.getCode())) {
                    // The response holds comma-separated time stamps, and its detail string has
                    // "&"-separated segments, each with an id, a slash and values aligned with
                    // those stamps.
                    timeArray = result.getData().getTime().split(",");
                    for (String s : result.getData().getDetail().split("&")) {
                        for (ComponentDetail componentDetail : componentDetails) {
                            // Matching is by substring, so a segment updates every component whose
                            // inverter id appears anywhere in it; with stamps "t1,t2" and segment
                            // "id/5,7" the component's power map becomes t1 to formatted 5 and t2
                            // to formatted 7.
                            if (s.contains(componentDetail.getInverterInfoId())) {
                                componentDetail.getPowerInfo().clear();
                                String[] values = s.split("/")[1].split(",");
                                for (int i = 0; i < timeArray.length; i++) {
                                    String key = timeArray[i];
                                    // The formatter returns a value and a unit, which are stored
                                    // joined as one display string.
                                    List<String> formattedList = AppUtils.formatUnitList(values[i], 1);
                                    componentDetail.getPowerInfo().put(key, formattedList.get(0) + formattedList.get(1));
                                }
                            }
                        }
                    }
                    // The totals map is rebuilt from the comma-separated energy list, using the
                    // same index alignment with timeArray.
                    energyMap = new LinkedHashMap<>();
                    String[] energy = result.getData().getEnergy().split(",");
                    for (int i = 0; i < timeArray.length; i++) {
                        energyMap.put(timeArray[i], energy[i]);
                    }
                    // With n time stamps the seek bar runs from 0 to n-1, one position per stamp.
                    seekBar.setMax(timeArray.length - 1);
                    handler.sendEmptyMessage(REFRESH_N);
                    lastRefreshTime = System.currentTimeMillis();
                } else if (ResponseCodes.isLoginRequired(result.getCode())) {
                    // Here a login-required code only shows the no-data text rather than prompting
                    // for a login.
                    handler.sendEmptyMessage(REFRESH_NO_DATA_ALL);
                } else {
                    handler.sendEmptyMessage(CODE_SHOW_ERROR);
                }
            }
        });
    }

    // Loads the power curve of the selected day.
    private void loadDayPower() {

        // Same request shape as loadEnergyRange, but for the single selected day's power curve.
        Map<String, String> params = new HashMap<>();
        params.put("systemId", currentView.getSystemId());
        switch (currentView.getViewType()) {
            case 0:
                params.put("type", "2");
                params.put("infoId", currentView.getViewInfoId() + "");
                break;
            case 1:
                params.put("type", currentView.getType() + "");
                params.put("infoId", currentView.getInfoId() + "");
                break;
        }
        // The day is sent as yyyyMMdd.
        params.put("date", date.replaceAll("-", ""));
        ApiRequesterHolder.getRequester().request(getActivity(), ApiUrls.DAY_POWER, params, new ResultCallback<BaseData<ComponentSummary>>() {
            @Override
            public void onFailure(String err, int code) {
                lastRefreshTime = 0;
                handler.sendEmptyMessage(CODE_SHOW_ERROR);
            }

            @Override
            public void onError(String err, int code) {
                lastRefreshTime = 0;
                handler.sendEmptyMessage(code);
            }

            @Override
            public Type getType() {
                return new TypeToken<BaseData<ComponentSummary>>() {}.getType();
            }

            @Override
            public void onFinish(String msg) { }

            @Override
            public void onSuccess(BaseData<ComponentSummary> result) {
                if (ResponseCodes.isSuccess(result.getCode())) {
                    timeArray = result.getData().getTime().split(",");
                    for (String s : result.getData().getDetail().split("&")) {
                        for (ComponentDetail componentDetail : componentDetails) {
                            if (s.contains(componentDetail.getInverterInfoId())) {
                                componentDetail.getPowerInfo().clear();
                                String[] values = s.split("/")[1].split(",");
                                for (int i = 0; i < timeArray.length; i++) {
                                    String key = timeArray[i];
                                    List<String> formattedList = AppUtils.formatUnitList(values[i], 3);
                                    componentDetail.getPowerInfo().put(key, formattedList.get(0) + formattedList.get(1));
                                }
                            }
                        }
                    }
                    energyMap = new LinkedHashMap<>();
                    // Totals come from the power list instead of the energy list; everything else
                    // follows the energy-range parse.
                    String[] energy = result.getData().getPower().split(",");
                    for (int i = 0; i < timeArray.length; i++) {
                        energyMap.put(timeArray[i], energy[i]);
                    }
                    seekBar.setMax(timeArray.length - 1);
                    handler.sendEmptyMessage(REFRESH_N);
                    lastRefreshTime = System.currentTimeMillis();
                } else if (ResponseCodes.isLoginRequired(result.getCode())) {
                    handler.sendEmptyMessage(REFRESH_NO_DATA_ALL);
                } else {
                    handler.sendEmptyMessage(CODE_SHOW_ERROR);
                }
            }
        });
    }

    /**
     * Fetches a type dictionary with no parameters and hands it to the component view; a
     * non-success code is ignored.
     */
    private void loadDcTypes() {
        Map<String, String> params = new HashMap<>();
        ApiRequesterHolder.getRequester().request(getActivity(), ApiUrls.DC_TYPES, params, new ResultCallback<BaseData<HashMap<String, String>>>() {
            @Override
            public void onFailure(String err, int code) {
                lastRefreshTime = 0;
                handler.sendEmptyMessage(CODE_SHOW_ERROR);
            }

            @Override
            public void onError(String err, int code) {
                lastRefreshTime = 0;
                handler.sendEmptyMessage(code);
            }

            @Override
            public Type getType() {
                return new TypeToken<BaseData<HashMap<String, String>>>() {}.getType();
            }

            @Override
            public void onFinish(String msg) {
            }

            @Override
            public void onSuccess(BaseData<HashMap<String, String>> result) {
                if (ResponseCodes.isSuccess(result.getCode())) {
                    componentView.setDCTypes(result.getData());
                }
            }
        });
    }

    // Show the real-time value
    private void loadNowPower() {

        // Requests the current reading per component for the selected view, with the same type and
        // id rules as the series loaders.
        Map<String, String> params = new HashMap<>();
        params.put("systemId", currentView.getSystemId());
        switch (currentView.getViewType()) {
            case 0:
                params.put("type", "2");
                params.put("infoId", currentView.getViewInfoId() + "");
                break;
            case 1:
                params.put("type", currentView.getType() + "");
                params.put("infoId", currentView.getInfoId() + "");
                break;
        }

        ApiRequesterHolder.getRequester().request(getActivity(), ApiUrls.NOW_POWER, params, new ResultCallback<BaseData<ComponentSummary>>() {
            @Override
            public void onFailure(String err, int code) {
                lastRefreshTime = 0;
                handler.sendEmptyMessage(REFRESH_NO_DATA_ALL);
            }

            @Override
            public void onError(String err, int code) {
                lastRefreshTime = 0;
                handler.sendEmptyMessage(code);
            }

            @Override
            public Type getType() {
                return new TypeToken<BaseData<ComponentSummary>>() {}.getType();
            }

            @Override
            public void onFinish(String msg) {
            }

            @Override
            public void onSuccess(BaseData<ComponentSummary> result) {
                if (ResponseCodes.isSuccess(result.getCode())) {

                    // Tracks the largest single reading across segments, which becomes the view's
                    // total; readings 120 and 300 give a total of 300.
                    double max = 0;
                    for (String s : result.getData().getDetail().split("&")) {
                        for (ComponentDetail componentDetail : componentDetails) {
                            if (s.contains(componentDetail.getInverterInfoId())) {
                                componentDetail.getPowerInfo().clear();
                                String reading = s.split("/")[1];
                                // Each reading must parse as a double, or the exception escapes
                                // the callback.
                                max = max > Double.parseDouble(reading) ? max : Double.parseDouble(reading);

                                List<String> formattedList = AppUtils.formatUnitList(reading, 10);
                                // The reading is stored under the fixed key "now", which
                                // showNowValue selects.
                                componentDetail.getPowerInfo().put("now", formattedList.get(0) + formattedList.get(1));
                                // Unlike the series loaders, each segment updates only the first
                                // component it matches.
                                break;
                            }
                        }
                    }
                    // Sends REFRESH_NOW_VALUE only after every component holds its "now" entry.
                    componentView.setTotal(max);
                    handler.sendEmptyMessage(REFRESH_NOW_VALUE);
                    lastRefreshTime = System.currentTimeMillis();
                } else if (ResponseCodes.isLoginRequired(result.getCode())) {
                    handler.sendEmptyMessage(REFRESH_NO_DATA_ALL);
                } else {
                    handler.sendEmptyMessage(CODE_SHOW_ERROR);
                }
            }
        });
    }

    /**
     * Sub-type names for the system are read from the "dcSubName" entry of the response.
     */
    private void loadDcSubTypes(String systemId) {
        Map<String, String> params = new HashMap<>();
        params.put("systemId", systemId);
        ApiRequesterHolder.getRequester().request(getActivity(), ApiUrls.DC_SUB_TYPES, params, new AbstractResultCallback<BaseData<HashMap<String, List<HashMap<String, String>>>>>() {
            @Override
            public Type getType() {
                return new TypeToken<BaseData<HashMap<String, List<HashMap<String, String>>>>>() {}.getType();
            }

            @Override
            public void onSuccess(BaseData<HashMap<String, List<HashMap<String, String>>>> result) {
                if (ResponseCodes.isSuccess(result.getCode())) {
                    // The list is passed on as returned, even if the entry is absent.
                    List<HashMap<String, String>> dcSubNames = result.getData().get("dcSubName");
                    componentView.setDCSubTypes(dcSubNames);
                } else {
                    handler.sendEmptyMessage(CODE_SHOW_ERROR);
                }
            }
        });
    }

    /**
     * Needs currentEcu set, because the request sends the ECU's display id; selectEcu therefore
     * has to run before selectView.
     */
    private void loadDcMaxPower(String systemId) {
        Map<String, String> params = new HashMap<>();
        params.put("systemId", systemId);
        params.put("ecuDevId", currentEcu.getShowEcuId());
        ApiRequesterHolder.getRequester().request(getActivity(), ApiUrls.DC_MAX_POWER, params, new AbstractResultCallback<BaseData<HashMap<String, HashMap<String, String>>>>() {
            @Override
            public Type getType() {
                return new TypeToken<BaseData<HashMap<String, HashMap<String, String>>>>() {}.getType();
            }

            @Override
            public void onSuccess(BaseData<HashMap<String, HashMap<String, String>>> result) {
                if (ResponseCodes.isSuccess(result.getCode())) {
                    HashMap<String, String> maxPower = result.getData().get("maxPower");
                    componentView.setDcTypeMax(maxPower);
                }
            }
        });
    }

    /**
     * Shows time point index of the loaded series; with no series it does nothing, and the index
     * must be within 0 to timeArray.length - 1.
     */
    private void showFrame(int index) {
        if (timeArray == null) return;
        playIndex = index;
        // When the value changes, setProgress calls onProgressChanged, which calls showFrame again
        // with the same index; that inner setProgress changes nothing, so the re-entry stops
        // there.
        seekBar.setProgress(index);
        componentView.setMode(mode);
        componentView.setKey(timeArray[index]);
        switch (mode) {
            case POWER_LIVE:
                // The header shows the ECU id, the selected day and the stamp's clock time in
                // GMT+08:00 for the day curve, and the stamp's date only for the 30-day series.
                totalText.setText(currentEcu.getShowEcuId() + " " + date + " " + timeFormatGmt.format(new Date(Long.parseLong(timeArray[index]))));
                break;//power curve
            case POWER_DAY:
                totalText.setText(currentEcu.getShowEcuId() + " " + dayFormatGmt.format(new Date(Long.parseLong(timeArray[index]))));
                break;//day curve;
            default:
                break;
        }
    }

    /**
     * Commits view index if the staged ECU has that many views and starts the two dictionary loads
     * for its system; otherwise currentView becomes null and loadForSelectedView shows a
     * no-inverter toast.
     */
    private void selectView(int index) {
        if (ecuViewIds.size() > index) {
            viewIndex = index;
            currentView = viewOutlines.get(ecuViewIds.get(index));
            // Both requests read currentView's system id, so currentView must be assigned first.
            loadDcSubTypes(currentView.getSystemId());
            loadDcMaxPower(currentView.getSystemId());

        } else {
            currentView = null;
        }
    }

    /**
     * Hides the view row when the staged ECU has no views, and ignores an out-of-range index
     * without changing stringIndex.
     */
    private void selectString(int index) {
        if (ecuViewIds == null || ecuViewIds.size() <= 0) {
            ecuOptionsDialog.setStringVisibility(View.GONE);
            return;
        }
        if (ecuViewIds.size() <= index) return;
        stringIndex = index;
        ecuOptionsDialog.setStringVisibility(View.VISIBLE);
        ecuOptionsDialog.setStringText(ecuViewIds.get(index));
    }

    /**
     * Commits an ECU: sets the date formats and the date in its zone, clears the component view
     * and schedules a display reset; an out-of-range index is logged and changes nothing.
     */
    private void selectEcu(int index) {
        if (index < 0 || index >= ecuInfos.size()) {
            Log.e(ComponentFragment.class.getSimpleName(), "Invalid ECU index: " + index);
            return;
        }
        ecuIndex = index;
        currentEcu = ecuInfos.get(index);
        // This also sets date through openDatePicker, which the loaders and resetDisplay read
        // later.
        applyEcuTimeZone(currentEcu);
        componentView.setTimezone(currentEcu.getTimezone_name());
        // Clearing children prevents the old ECU's components from staying on screen until the new
        // layout arrives.
        componentView.setChildViews(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                resetDisplay();
            }
        });
    }

    /**
     * 重置显示状态
     */
    private void resetDisplay() {
        // Nulling timeArray stops the play loop at its next tick and makes showFrame a no-op until
        // a series loads; currentEcu must already be set.
        timeArray = null;
        seekBar.setMax(DEFAULT_SEEKBAR_MAX);

        componentView.setKey(null);
        totalText.setText(currentEcu.getShowEcuId() + " " + date);
    }

    /**
     * Greys out the timeline controls for the real-time mode by disabling them and swapping in the
     * disabled icons and thumb.
     */
    private void disableControls() {
        calendarButton.setEnabled(false);
        playButton.setEnabled(false);
        seekBar.setEnabled(false);
        calendarButton.setImageResource(R.mipmap.calendar_disabled);
        playButton.setImageResource(R.mipmap.play_disabled);
        seekBar.setThumb(getResources().getDrawable(R.drawable.seekbar_thumb_disabled));
    }

    /**
     * Reverses disableControls; refreshView calls it before every load, so a new mode starts with
     * usable controls.
     */
    private void enableControls() {
        calendarButton.setEnabled(true);
        playButton.setEnabled(true);
        seekBar.setEnabled(true);
        calendarButton.setImageResource(R.mipmap.calendar);
        playButton.setImageResource(R.mipmap.play);
        seekBar.setThumb(getResources().getDrawable(R.drawable.seekbar_thumb));
    }

    /**
     * Rebuilds the ECU list and the ECU dialog items, then loads view outlines; view outlines are
     * filtered by these ECUs, so the order is required.
     */
    private void loadEcuList() {
        if (BaseApplication.getLoginInfo() == null) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("userId", BaseApplication.getLoginInfo().getUser().getId());
        ApiRequesterHolder.getRequester().request(getActivity(), ApiUrls.ECU_LIST, params, new ResultCallback<BaseData<LinkedHashMap<String, ECUInfo>>>() {
            @Override
            public void onFailure(String err, int code) {
                lastRefreshTime = 0;
                handler.sendEmptyMessage(CODE_NEED_RELOGIN);
            }

            @Override
            public void onError(String err, int code) {
                lastRefreshTime = 0;
                handler.sendEmptyMessage(code);
            }

            @Override
            public Type getType() {
                return new TypeToken<BaseData<LinkedHashMap<String, ECUInfo>>>() {}.getType();
            }

            @Override
            public void onFinish(String msg) {
            }

            @Override
            public void onSuccess(BaseData<LinkedHashMap<String, ECUInfo>> result) {
                if (ResponseCodes.isSuccess(result.getCode())) {
                    // Both lists are cleared together so index i in ecuInfos always matches entry
                    // i in the ECU dialog.
                    ecuInfos.clear();
                    ecuShowNames.clear();
                    for (Map.Entry<String, ECUInfo> entry : result.getData().entrySet()) {
                        ECUInfo ei = entry.getValue();
                        ecuInfos.add(ei);
                        ecuShowNames.add(StringUtils.joinWithSpace(ei.getShowEcuId(), ei.getEcuName()));
                    }

                    // Any other result code, as well as a network failure, is sent as a relogin
                    // message.
                    ecuDialog.setItems(ecuShowNames);
                    // At this time, the ecuId exists ;
                    loadViewOutlines();
                } else {
                    handler.sendEmptyMessage(CODE_NEED_RELOGIN);
                }
            }
        });
    }

    /**
     * Stores the formatted day in date and posts the picker build; the picker is limited from a
     * fixed earliest day to today in dayFormat's zone and opens on the given day, or on today if
     * that day is later.
     */
    private void openDatePicker(final Date date) throws ParseException {

        TimeZone tz = dayFormat.getTimeZone();
        final Calendar chosenDate = Calendar.getInstance(tz);
        chosenDate.setTime(date);
        // date is assigned here, before the picker exists, so callers that only need date set can
        // rely on this method.
        this.date = dayFormat.format(date);

        final Calendar startDate = Calendar.getInstance(tz);
        // Both range ends use dayFormat's zone, and today's end is truncated to midnight by
        // formatting and parsing it back.
        startDate.setTime(dayFormat.parse("2010-03-24"));

        final Calendar endDate = Calendar.getInstance(tz);
        endDate.setTime(dayFormat.parse(dayFormat.format(new Date())));
        final Date chosenTime = chosenDate.getTime();
        final Date endTime = endDate.getTime();


        // Built in a posted runnable, and skipped if the fragment has no context by then.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getContext() == null) {
                    return;
                }
                datePicker = new TimePickerBuilder(getContext(), new OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date, View v) {//选中事件回调
                        // The picked date is formatted with localDayFormat, not dayFormat, and the
                        // whole view reloads for it.
                        ComponentFragment.this.date = localDayFormat.format(date);
                        refreshView();
                    }
                }).setDate(chosenTime.before(endTime) ? chosenDate : endDate).setRangDate(startDate, endDate)
                        .setLayoutRes(R.layout.pickerview_custom_lunar, new CustomListener() {
                            @Override
                            public void customLayout(View v) {

                                TextView tvSubmit = (TextView) v.findViewById(R.id.tv_finish);
                                TextView ivCancel = (TextView) v.findViewById(R.id.iv_cancel);
                                tvSubmit.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // returnData delivers the current wheel value to
                                        // onTimeSelect before the picker closes; cancel only
                                        // dismisses it.
                                        datePicker.returnData();
                                        datePicker.dismiss();
                                    }
                                });
                                ivCancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        datePicker.dismiss();
                                    }
                                });
                            }
                        }).setType(new boolean[]{true, true, true, false, false, false}).isCenterLabel(false)
                        .setDividerColor(SkinCompatResources.getColor(getContext(), R.color.dialog_text))
                        .setTextColorCenter(SkinCompatResources.getColor(getContext(), R.color.dialog_text))
                        .setTextColorOut(SkinCompatResources.getColor(getContext(), R.color.dialog_text))
                        .setBgColor(SkinCompatResources.getColor(getContext(), R.color.dialog_bg))
                        .setLabel("", "", "", "", "", "").build();


            }
        });
    }

    /**
     * On success selects the first ECU and its first view, then loads that view, so the screen
     * always opens on index 0.
     */
    private void loadViewOutlines() {

        if (BaseApplication.getLoginInfo() == null) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("userId", BaseApplication.getLoginInfo().getUser().getId());
        ApiRequesterHolder.getRequester().request(getActivity(), ApiUrls.VIEW_OUTLINES, params, new ResultCallback<BaseData<LinkedHashMap<String, ViewOutline>>>() {
            @Override
            public void onFailure(String err, int code) {
                lastRefreshTime = 0;
                handler.sendEmptyMessage(CODE_NEED_RELOGIN);
            }

            @Override
            public void onError(String err, int code) {
                lastRefreshTime = 0;
                handler.sendEmptyMessage(code);
            }

            @Override
            public Type getType() {
                return new TypeToken<BaseData<LinkedHashMap<String, ViewOutline>>>() {}.getType();
            }

            @Override
            public void onFinish(String msg) {
            }

            @Override
            public void onSuccess(BaseData<LinkedHashMap<String, ViewOutline>> result) {
                if (ResponseCodes.isSuccess(result.getCode())) {
                    viewOutlines = result.getData();
                    // chooseEcuOption fills ecuViewIds before selectView reads them, and selectEcu
                    // sets currentEcu and date before the view's loads need them.
                    chooseEcuOption(0);
                    selectEcu(0);
                    selectString(0);
                    selectView(0);
                    loadForSelectedView();
                } else if (ResponseCodes.isLoginRequired(result.getCode())) {
                    handler.sendEmptyMessage(CODE_NEED_RELOGIN);
                } else {
                    handler.sendEmptyMessage(CODE_SHOW_ERROR);
                }
            }
        });
    }

    /**
     * Starts loading a view's components: a type-0 view goes through loadViewInfo and a type-1
     * view through loadTypeViewData, both ending in dataCallback.
     */
    private void loadForSelectedView() {
        if (currentView == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), getResources().getString(R.string.no_inverter), Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        // Only load DcType dict when first enter;
        if (componentView.getDCTypes() == null) {
            // The type dictionary is fetched only while the component view has none.
            loadDcTypes();
        }

        switch (currentView.getViewType()) {
            case 0:
                loadViewInfo();
                break;
            case 1:
                loadTypeViewData();
                break;
        }
    }

    /**
     * Stages ECU index and rebuilds ecuViewIds from the outlines whose ECU id matches it; it needs
     * outlines loaded and index within ecuInfos.
     */
    private void chooseEcuOption(int index) {
        if (viewOutlines == null) return;
        ecuOptionIndex = index;
        ecuViewIds.clear();
        for (Map.Entry<String, ViewOutline> entry : viewOutlines.entrySet()) {
            if (ecuInfos.get(ecuOptionIndex).getEcuId().equals(entry.getValue().getEcuId())) {
                ecuViewIds.add(entry.getKey());
            }
        }
        // With a name, the label is the display id followed by the name in grey font markup;
        // without one, only the id.
        ecuOptionsDialog.setEcuText(TextUtils.isEmpty(ecuInfos.get(ecuOptionIndex).getEcuName()) ? ecuInfos.get(ecuOptionIndex).getShowEcuId() : ecuInfos.get(ecuOptionIndex).getShowEcuId() + " <font color='" + "#B1B1B1'>" + ecuInfos.get(ecuOptionIndex).getEcuName() + "</font>");
        // The view picker lists the raw view ids of the staged ECU.
        stringDialog.setItems(ecuViewIds);
    }

    /**
     * 载入所有面板
     */
    private void loadPanels() {
        // First step of the load chain; it needs login info and sends the user's integrator id
        // under the userId parameter.
        if (BaseApplication.getLoginInfo() == null) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("userId", BaseApplication.getLoginInfo().getUser().getIntegratorId());
        ApiRequesterHolder.getRequester().request(getActivity(), ApiUrls.PANELS, params, new ResultCallback<BaseData<HashMap<String, Panel>>>() {
            @Override
            public void onFailure(String err, int code) {
                lastRefreshTime = 0;
                handler.sendEmptyMessage(CODE_SHOW_ERROR);
            }

            @Override
            public void onError(String err, int code) {
                lastRefreshTime = 0;
                handler.sendEmptyMessage(code);
            }

            @Override
            public Type getType() {
                return new TypeToken<BaseData<HashMap<String, Panel>>>() {	}.getType();
            }

            @Override
            public void onFinish(String msg) {
            }

            @Override
            public void onSuccess(BaseData<HashMap<String, Panel>> result) {
                if (ResponseCodes.isSuccess(result.getCode())) {
                    // A failed result keeps the previous panel map.
                    panelMap = result.getData();
                } else {
                    ResponseCodes.isLoginRequired(result.getCode());
                }
                // The ECU list loads after any response, successful or not; a network failure
                // stops the chain here.
                loadEcuList();
            }
        });
    }

    /**
     * Requests the layout of a type-0 view by system and view info id.
     */
    private void loadViewInfo() {
        Map<String, String> params = new HashMap<>();
        params.put("systemId", currentView.getSystemId());
        params.put("viewInfoId", currentView.getViewInfoId() + "");
        ApiRequesterHolder.getRequester().request(getActivity(), ApiUrls.VIEW_INFO, params, dataCallback);
    }

    /**
     * Flips playback and replaces any pending tick with an immediate one, so only one loop chain
     * runs; when paused, that tick just restores the play icon.
     */
    private void togglePlay() {
        playing = !playing;
        handler.removeMessages(REFRESH);
        handler.sendEmptyMessage(REFRESH);
    }

    /**
     * Called once per onActivityCreated; it needs the widget fields already found.
     */
    private void initialize() {
        screenReceiver = new ScreenStateReceiver(this); // Initialize screen broadcast.
        registerScreenReceiver();
        String savedSkin = PrefsUtils.getString("skin");
        // An empty stored skin falls back to White.
        skinName = "".equals(savedSkin) ? Skin.White.toString() : savedSkin;
        localDayFormat.setTimeZone(AppUtils.timeZoneOf(null));
        // Frame labels always use GMT+08:00, separate from the ECU zone used by dayFormat.
        dayFormatGmt.setTimeZone(AppUtils.timeZoneOf("GMT+08:00"));
        timeFormatGmt.setTimeZone(AppUtils.timeZoneOf("GMT+08:00"));
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setMax(DEFAULT_SEEKBAR_MAX);

        // Without a context the dialogs and click listeners are never created.
        if (getContext() == null) {
            return;
        }

        ecuOptionsDialog = new ComponentOptionsDialog(getContext(), R.style.dialog_component_options);
        ecuOptionsDialog.setOnOptionClickListener(new ComponentOptionsDialog.OnOptionClickListener() {
            @Override
            public void onOptionClick(int id) {
                switch (id) {
                    case R.id.component_options_ok:
                        // OK commits the staged method, ECU and view in this order and reloads;
                        // selectEcu must precede selectView because the view loads read
                        // currentEcu.
                        mode = methodIndex;
                        selectEcu(ecuOptionIndex);
                        selectView(stringIndex);
                        loadForSelectedView();
                        break;
                    case R.id.component_options_method_out:
                        methodDialog.setSelection(methodIndex);
                        methodDialog.show();
                        break;
                    case R.id.component_options_ecu_out:
                        ecuDialog.setSelection(ecuOptionIndex);
                        ecuDialog.show();
                        break;
                    case R.id.component_options_string_out:
                        stringDialog.setSelection(stringIndex);
                        stringDialog.show();
                        break;
                    default:
                        break;
                }
            }
        });

        methodDialog = new OptionListDialog(getContext(), R.style.dialog_component_options);
        ecuDialog = new OptionListDialog(getContext(), R.style.dialog_component_options);
        stringDialog = new OptionListDialog(getContext(), R.style.dialog_component_options);

        calendarButton.setOnClickListener(clickListener);
        optionsButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);

        methodDialog.setOnItemSelectListener(new OptionListDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(int which) {
                methodIndex = which;
                ecuOptionsDialog.setMethodText(methodNames.get(which));
            }
        });
        // List order must match the mode constants, since the picked index becomes mode.
        methodNames.add(getString(R.string.realtime_power));
        methodNames.add(getString(R.string.day_output_30));
        methodDialog.setItems(methodNames);

        stringDialog.setOnItemSelectListener(new OptionListDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(int which) {
                selectString(which);
            }
        });

        ecuDialog.setOnItemSelectListener(new OptionListDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(int which) {
                // Changing ECU rebuilds its view list, so the view choice is reset to its first
                // entry.
                chooseEcuOption(which);
                selectString(0);
            }
        });

        // Tells the component view which layout to use for its children.
        componentView.setLayout(R.layout.component);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the options dialog and unregisters the screen receiver registered in
        // initialize.
        if (ecuOptionsDialog != null) {
            ecuOptionsDialog.dismiss();
        }
        if (screenReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(screenReceiver);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Fires for user drags and for setProgress alike, so dragging the bar moves the displayed
        // frame.
        showFrame(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Touching the bar pauses playback; the loop stops at its next tick.
        playing = false;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_component, null);
        return view;
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The widgets are looked up through the activity, not the inflated fragment view, so they
        // must be in the activity's hierarchy by this point.
        componentView = (ComponentView) getActivity().findViewById(R.id.component_views);
        scaleView = (ScaleView) getActivity().findViewById(R.id.component_scale_view);
        seekBar = (SeekBar) getActivity().findViewById(R.id.component_seek_bar);
        optionsButton = (ImageView) getActivity().findViewById(R.id.component_options);
        calendarButton = (ImageView) getActivity().findViewById(R.id.component_calendar);
        playButton = (ImageView) getActivity().findViewById(R.id.component_play);
        totalText = (TextView) getActivity().findViewById(R.id.component_total);
        totalTitleText = (TextView) getActivity().findViewById(R.id.component_total_title);
        initialize();
        // Starts the panels, ECUs, outlines and view load chain.
        loadPanels();
    }
    /**
     * Showing the fragment again reloads from panels onward; hiding it pauses playback.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            loadPanels();
        } else {
            playing = false;
        }
    }

    //region inner class;
    static class ComponentHandler extends ErrorToastHandler {
        /**
         * A weak reference so queued messages do not keep the fragment alive.
         */
        private final WeakReference<ComponentFragment> fragmentRef;

        ComponentHandler(ComponentFragment fragment) {
            fragmentRef = new WeakReference<ComponentFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // The base class sees each message first; the cases below add this screen's own
            // handling.
            super.handleMessage(msg);
            switch (msg.what) {
                // Switch play and pause button.
                case REFRESH: {
                    //region loop if playing;
                    if (!isPlaying(fragmentRef.get())) {
                        // A tick after a pause only restores the play icon and ends the loop.
                        getPlayButton(fragmentRef.get()).setImageResource(R.mipmap.play);
                        return;
                    }
                    // With no series or a single time stamp there is nothing to step through, so
                    // the loop ends without rescheduling.
                    if (getTimeArray(fragmentRef.get()) == null || getTimeArray(fragmentRef.get()).length == 1) {
                        return;
                    }

                    ComponentFragment fragment = fragmentRef.get();
                    // Advances one frame per tick; with five stamps and the bar at index 4, the
                    // next index is 5, which is past the end, so it wraps to 0.
                    int nextIndex = getPlayIndex(fragment) + 1;
                    setPlayIndex(fragment, nextIndex);
                    // Reaching the last stamp shows it, clears playing and stops rescheduling;
                    // starting from 0, five stamps play 0, 1, 2, 3, 4 and stop there.
                    if (nextIndex == getTimeArray(fragmentRef.get()).length - 1) {
                        setPlaying(fragmentRef.get(), false);
                        getPlayButton(fragmentRef.get()).setImageResource(R.mipmap.play);
                        runShowFrame(fragmentRef.get(), getPlayIndex(fragmentRef.get()));
                    } else {
                        if (getPlayIndex(fragmentRef.get()) > getTimeArray(fragmentRef.get()).length - 1) { // Avoid array subscript crossing the boundary.
                            setPlayIndex(fragmentRef.get(), 0);
                        }
                        getPlayButton(fragmentRef.get()).setImageResource(R.mipmap.pause);
                        runShowFrame(fragmentRef.get(), getPlayIndex(fragmentRef.get()));
                        // The next tick comes after INTERVAL_5_S / 5, that is 1000 ms.
                        getHandler(fragmentRef.get()).sendEmptyMessageDelayed(REFRESH, INTERVAL_5_S / 5);
                    }
                    //endregion
                }
                break;
                case REFRESH_N: {
                    // Show the latest data.
                    if (getTimeArray(fragmentRef.get()) != null) {
                        // Shows the newest stamp, which also moves the seek bar to its end.
                        runShowFrame(fragmentRef.get(), getTimeArray(fragmentRef.get()).length - 1);
                    }
                    break;
                }
                case REFRESH_NO_DATA_ALL: {
                    // Needs currentEcu set; the parts are separated by three spaces.
                    getTotalText(fragmentRef.get()).setText(
                            getCurrentEcu(fragmentRef.get()).getShowEcuId() + "   " + getDate(fragmentRef.get()) + "   " + fragmentRef.get().getResources().getString(R.string.err_no_data));
                    break;
                }
                case REFRESH_NO_DATA: {
                    // Starts the real-time load, then disables the timeline controls.
                    runLoadNowPower(fragmentRef.get());
                    runDisableControls(fragmentRef.get());
                    break;
                }
                case REFRESH_NOW_VALUE: {
                    runShowNowValue(fragmentRef.get());
                    break;
                }
                default:
                    break;
            }
        }
    }
    // Class used for screen broadcast.
    static class ScreenStateReceiver extends BroadcastReceiver {
        private final ComponentFragment fragment;
        /**
         * Holds a strong reference to the fragment, which stays registered until onDestroy.
         */
        public ScreenStateReceiver(ComponentFragment fragment) {
            this.fragment = fragment;

        }
        /**
         * Remembers whether playback ran when the screen saver started, so it resumes only in that
         * case.
         */
        private boolean playingBeforeDream;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_DREAMING_STARTED.equals(action)) { // Screen saver mode.
                // Records the state and then stops playback; the loop ends at its next tick.
                playingBeforeDream = isPlaying(fragment);
                setPlaying(fragment, false);
            } else if (Intent.ACTION_USER_PRESENT.equals(action) && playingBeforeDream) {// Normal state.
                // On unlock, restarts playback by sending a fresh tick.
                runStartPlay(fragment);
            }
        }
    }
    //endregion

    //region Getters and Setters;
    static boolean isPlaying(ComponentFragment fragment) {
        // Static accessors let the nested static classes read and write the fragment's private
        // state through a passed instance.
        return fragment.playing;
    }

    static void setPlaying(ComponentFragment fragment, boolean playing) {
        fragment.playing = playing;
    }

    static ImageView getPlayButton(ComponentFragment fragment) {
        return fragment.playButton;
    }

    static ComponentHandler getHandler(ComponentFragment fragment) {
        return fragment.handler;
    }

    static ECUInfo getCurrentEcu(ComponentFragment fragment) {
        return fragment.currentEcu;
    }

    static String getDate(ComponentFragment fragment) {
        return fragment.date;
    }

    static String[] getTimeArray(ComponentFragment fragment) {
        return fragment.timeArray;
    }

    static int getPlayIndex(ComponentFragment fragment) {
        return fragment.playIndex;
    }

    static void setPlayIndex(ComponentFragment fragment, int playIndex) {
        fragment.playIndex = playIndex;
    }

    static TextView getTotalText(ComponentFragment fragment) {
        return fragment.totalText;
    }

    // endregion

    //region Run Methods
    void registerScreenReceiver() {
        // Listens for screen-saver start and user unlock, with the highest priority the filter
        // allows.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_DREAMING_STARTED);
        filter.setPriority(Integer.MAX_VALUE);
        if (getActivity() != null) {
            // On SDK levels from O upward the receiver is registered with the exported flag; older
            // levels use the two-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getActivity().registerReceiver(screenReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                getActivity().registerReceiver(screenReceiver, filter);
            }
        }
    }

    /**
     * Static bridges that let the handler and receiver call the fragment's private methods.
     */
    static void runShowFrame(ComponentFragment fragment, int index) {
        fragment.showFrame(index);
    }

    static void runDisableControls(ComponentFragment fragment) {
        fragment.disableControls();
    }

    static void runLoadNowPower(ComponentFragment fragment) {
        fragment.loadNowPower();
    }

    static void runShowNowValue(ComponentFragment fragment) {
        fragment.showNowValue();
    }

    static void runStartPlay(ComponentFragment fragment) {
        fragment.startPlay();
    }

    /**
     * Applies the ECU's zone to dayFormat and timeFormat, or the default zone when the ECU is
     * null, then rebuilds the picker so date is reinterpreted in that zone.
     */
    private void applyEcuTimeZone(ECUInfo ecu) {
        if (ecu == null) {
            timeFormat.setTimeZone(AppUtils.timeZoneOf(null));
            dayFormat.setTimeZone(AppUtils.timeZoneOf(null));
        } else {
            timeFormat.setTimeZone(AppUtils.timeZoneOf(ecu.getTimezone_name()));
            dayFormat.setTimeZone(AppUtils.timeZoneOf(ecu.getTimezone_name()));
        }
        // Rebuild the date picker for the selected date (today on first load);
        try {
            datePicker = null;
            Date selected;
            // On first load the picker opens on today in the ECU's zone, truncated to the day;
            // afterwards it opens on the stored date.
            if (firstLoad) {
                firstLoad = false;
                selected = dayFormat.parse(dayFormat.format(new Date()));
            } else {
                selected = dayFormat.parse(date);
            }
            // openDatePicker reformats date in the new zone, and the loaders read that value.
            openDatePicker(selected);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the ECU id and switches the component view to the "now" readings written by
     * loadNowPower.
     */
    private void showNowValue() {
        totalText.setText(currentEcu.getShowEcuId());
        componentView.setMode(mode);
        componentView.setKey("now");
    }
    //endregion
}

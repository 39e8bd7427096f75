/*
 * Drives the storage home screen: a chain of background requests fetches the device list, MQTT
 * credentials, online status, configuration and latest readings, and the results are drawn into
 * the battery, mode, energy and banner views. Each storage request runs on a new thread, parks its
 * resolve in a field and posts a what code to handler. Handler either acts on the resolve directly
 * or hands it to the view model, whose LiveData observers carry the chain on. Two scheduled tasks
 * feed handler with reload and redraw ticks, and pollingEnabled gates both. MqttStatusReceiver,
 * registered between onResume and onPause, starts the config fetch once MQTT connects and routes
 * pushed replies into the same view model and views. Redraws read deviceDataList and rebuild
 * displayDataList, which the two banner pages also show.
 */
package com.lorsator.emapp.apStorage.HomeFragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.MainActivityByStorage;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationResolve;
import com.lorsator.emapp.apStorage.bean.BannerViewBean;
import com.lorsator.emapp.apStorage.bean.StorageBaseInfo;
import com.lorsator.emapp.apStorage.bean.StorageDeviceInfo;
import com.lorsator.emapp.apStorage.mqtt.MqttServiceConnection;
import com.lorsator.emapp.apStorage.mqtt.MyMQTTService;
import com.lorsator.emapp.ecuModel.MainActivityByEcu;
import com.lorsator.emapp.ecuModel.base.BaseFragmentByEcu;
import com.lorsator.emapp.po.FullUser;
import com.youth.banner.Banner;
import com.youth.banner.indicator.CircleIndicator;
import com.youth.banner.listener.OnPageChangeListener;

import app.energyflow.EnergyFlowView;
import app.energyflow.PowerLineForStorageView;
import app.observer.ErrorObserver;
import app.observer.Observer2;
import app.util.ApiUrls;
import app.util.AppUtils;
import app.locale.PrefsUtils;
import app.util2.CommUtils;
import app.util2.DateUtils;
import app.util2.ParseUtils;

import api.DeviceRequestParams;
import api.EndpointSelector;

import network.ApiRequesterHolder;

import adapter.BannerViewAdapter;

import com.scwang.smart.refresh.header.ClassicsHeader;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import com.alibaba.fastjson.JSON;

/**
 * Home screen for a storage system. Two schedulers post ticks to handler every 5000 ms (reload)
 * and every 3000 ms (redraw and alarm check). In online mode a reload runs storage list, then MQTT
 * auth info or online status, then config, then last data. Otherwise it goes straight to config,
 * then last data.
 */
public class HomeFragmentByStorage extends BaseFragmentByEcu {


    /**
     * Obtained in onCreateView before bindViews runs, because bindViews registers observers on its
     * LiveData. Its setters are how handler results and timer ticks re-enter the main flow.
     */
    private HomeFragmentByStorageViewModel viewModel;

    private View rootView;

    // 这个参数用来判断 是否是切换语言引发的 重新创建homefragment 为了判断mqttFlag的值
    private String launchReason;

    /**
     * refreshLayout
     */
    private RefreshLayout refreshLayout;

    /**
     * system Mode View
     */
    private TextView systemModeView;

    /**
     * Shown only when operatingMode is "6"; each redraw hides it first and then decides again.
     */
    private ImageView aiImageView;

    /**
     * battery SOC
     */
    private TextView batterySocView;
    private TextView batteryStatusView;

    /**
     * battery Capacity
     */
    private TextView batteryCapacityView;

    /**
     * The today views always show the fixed unit "kWh". The total and CO2 views take their unit
     * from the second entry that AppUtils.formatValueUnits returns.
     */
    private TextView consumValueView;
    private TextView productValueView;
    private TextView consumUnitView;
    private TextView productUnitView;
    private TextView powerSavedValueView;
    private TextView totalConsumedValueView;
    private TextView co2ValueView;
    private TextView powerSavedUnitView;
    private TextView totalConsumedUnitView;
    private TextView co2UnitView;


    /**
     * battery image
     */
    private ImageView batteryIconView;

    /**
     * Banner
     */
    private PowerLineForStorageView infoBannerAdapter;
    /**
     * Page 1 of banner, while infoBannerAdapter is page 0. Both receive displayDataList on every
     * redraw and again when their page is selected.
     */
    private EnergyFlowView deviceBannerAdapter;


    /**
     * last update time view
     */
    private TextView lastUpdateTimeView;
    private Banner banner;

    /**
     * Each is written by a worker thread before its message is sent, and read by handler on the
     * main thread when that message is handled.
     */
    private StorageCommunicationResolve lastDataResolve;
    private StorageCommunicationResolve onlineStatusResolve;
    private StorageCommunicationResolve authInfoResolve;
    private StorageCommunicationResolve storageInfoResolve;
    private StorageCommunicationResolve configResolve;
    private StorageCommunicationResolve deviceListResolve;
    private StorageCommunicationResolve closeBuzzerResolve;
    /**
     * A new receiver object is created in every onResume and unregistered in onPause, so replies
     * and connect broadcasts are only seen while the fragment is resumed.
     */
    private MqttStatusReceiver mqttReceiver;

    /**
     * stopSchedulers shuts these executors down but leaves the fields set, so a later
     * startSchedulers call creates no new ones.
     */
    private ScheduledExecutorService refreshExecutor;
    private ScheduledExecutorService alarmExecutor;

    /**
     * 离线的View
     */
    private TextView offlineTextView;
    private LinearLayout onlineLayout;
    /**
     * Built by showOfflineDialog; the result list observer dismisses it as soon as a non-empty
     * result arrives again.
     */
    private Dialog offlineDialog;


    /**
     * battery animation
     */
    private AnimationDrawable batteryAnimation;

    /**
     * Non-null from the first bindMqttService call until onDestroy unbinds it. While it is set,
     * bindMqttService returns false and does not bind again.
     */
    private MqttServiceConnection mqttServiceConnection;

    /**
     * The what codes that handler dispatches on. They must stay distinct, because two equal
     * codes would send one result down the other's branch.
     */
    private final int buzzerCloseCode = 8;
    private final int configCode = 4;
    private final int storageInfoCode = 0;
    private final int authInfoCode = 1;
    private final int onlineStatusCode = 2;

    private final int lastDataCode = 3;
    private final int deviceListCode = 5;
    /**
     * timeRefreshCode and timeRefreshSecondCode come only from the two schedulers; every other
     * code is posted by a worker thread after it has written its resolve field.
     */
    private final int timeRefreshCode = 6;
    private final int timeRefreshSecondCode = 7;

    private String pageName;
    /**
     * Set by the receiver's deviceParams handler through onError. In online mode the redraw
     * converts it from yyyyMMddHHmmss to yyyy-MM-dd HH:mm:ss and shows it as the last update time.
     */
    private String lastCommTime;
    /**
     * Works with onCreateAnimation to decide pollingEnabled. onPause resets it to false so that
     * the next enter animation turns polling back on.
     */
    private boolean animationStarted = false;
    /**
     * Latest rows from the result list observer. requestDeviceLastData empties this list, and the
     * redraw observer skips while it is empty, so the screen keeps its previous values until new
     * rows land.
     */
    private List<Map<String, String>> deviceDataList = new ArrayList<>();
    /**
     * Holds at most one map. Each redraw fills it with a key-by-key copy of the first row of
     * deviceDataList, and showOfflineStatus empties it.
     */
    private List<Map<String, String>> displayDataList = new ArrayList<>();
    private List<Map<String, String>> pendingDataList = new ArrayList<>();
    /**
     * Filled in bindViews and passed unchanged to getDeviceLastData with every last-data request.
     */
    private List<String> expectedCommands = new ArrayList<>();
    /**
     * Each request gets a new id made from a UUID without dashes. The id is written into the
     * matching params map, and that map is what the receiver hands to CommUtils.handleReply.
     */
    private String deviceMessageId = "";
    private String configMessageId = "";
    /**
     * These maps are reused between requests and, unlike clearBuzzerParams, are not cleared. Each
     * put only overwrites its own key. The worker thread reads the map after this thread has
     * filled it.
     */
    private Map<String, Object> deviceParams = new HashMap<>();
    private Map<String, Object> configParams = new HashMap<>();
    /**
     * Read on the scheduler threads. When it is false the ticks still fire but post nothing, which
     * pauses both reloads and redraws.
     */
    private boolean pollingEnabled = true;
    /**
     * Set to false when the user closes the offline dialog and never set back, so this fragment
     * instance does not show that dialog again.
     */
    private boolean offlineDialogAllowed = true;
    /**
     * While true, reloads fetch config before last data, and a successful MQTT connect broadcast
     * also starts a config fetch. A successful config reply, through handler or the receiver, sets
     * it to false.
     */
    private boolean configFetchFirst = true;
    /**
     * Counts consecutive offline replies. Any online reply resets it, and the offline view appears
     * from the tenth offline reply on.
     */
    private int offlineCount = 0;
    private String clearBuzzerMessageId = "";
    private Map<String, Object> clearBuzzerParams = new HashMap<>();
    /**
     * Counts consecutive redraws that read BUZ as 1. Any other value resets it, and a successful
     * clear-buzzer reply sets it to zero.
     */
    private int buzzerCount = 0;
    /**
     * Package-private so that UpgradeNoticeCallback can set it after showing its dialog. Once it
     * is true, onResume and onHiddenChanged stop requesting the upgrade notice.
     */
    boolean upgradeShown;
    private MainActivityByEcu mainActivityByEcu;
    private MainActivityByStorage mainActivityByStorage;
    /**
     * Set in onResume to whichever of the two main activities hosts the fragment. It stays null
     * for any other host, and updateAlarmDialog then does nothing.
     */
    private Activity activeActivity = null;
    /**
     * Deep copy of the MQTT auth info list taken from the latest successful auth reply.
     */
    private List<Map<String, Object>> storageInfoList = new ArrayList<>();
    /**
     * Becomes true when the receiver sees a successful MQTT connect, or when it is restored from
     * the "mqtt" preference after a language change. While it is false, an online status reply
     * binds the MQTT service instead of fetching data.
     */
    private boolean mqttFlag = false;

    public HomeFragmentByStorage() {
    }

    /**
     * Pass "changeLanguage" as launchReason to make bindViews restore the saved MQTT state.
     */
    public static HomeFragmentByStorage newInstance(String launchReason, String pageName) {
        HomeFragmentByStorage fragment = new HomeFragmentByStorage();
        Bundle args = new Bundle();
        // onCreate reads these two values back under the same "param1" and "param2" keys.
        args.putString("param1", launchReason);
        args.putString("param2", pageName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 检查升级通知
     */
    private void fetchUserInfo() {
        // The reply goes to UpgradeNoticeCallback, which shows the notice dialog when the notice
        // list is non-empty and then sets upgradeShown.
        HashMap params = new HashMap<>();
        params.put("userId", BaseApplication.getLoginInfo().getUser().getId());
        ApiRequesterHolder.getRequester().request(getActivity(), ApiUrls.UPGRADE_NOTIFICATION, params, new UpgradeNoticeCallback(this));
    }

    /**
     * MQTT的在线状态
     */
    private void fetchMqttOnlineStatus() {
        // Follows the same pattern as the other storage fetches: a blocking call runs on a new
        // thread, its result goes into a field, and the what code tells handler which field to
        // read.
        new Thread(new Runnable() {
            // The field initializer runs when the runnable is constructed, so the message is
            // obtained on the calling thread and is only filled in and sent by the worker.
            Message message = handler.obtainMessage();

            @Override
            public void run() {
                StorageCommunication sc = new StorageCommunication();
                onlineStatusResolve = sc.getMqttClientOnlineStatus();
                message.what = onlineStatusCode;
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * First step of the online reload. Handler passes the result to the view model's primary
     * resolve, and that observer picks the current device and decides the next request.
     */
    private void fetchStorageInfoList() {
        new Thread(new Runnable() {
            Message message = handler.obtainMessage();

            @Override
            public void run() {
                StorageCommunication sc = new StorageCommunication();
                storageInfoResolve = sc.getStorageInfoList();
                message.what = storageInfoCode;
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * 获取快速链接的身份认证信息
     */
    private void fetchMqttAuthInfo() {
        if ("online".equalsIgnoreCase(BaseApplication.getApStorageInfo().
                getOnlineFlag())) {
            postDismiss(10000);
        }
        // The reply is handled in handler's authInfoCode branch, which stores the MQTT username
        // and password and then requests the online status.
        new Thread(new Runnable() {
            Message message = handler.obtainMessage();

            @Override
            public void run() {
                StorageCommunication sc = new StorageCommunication();
                authInfoResolve = sc.getMqttEndDeviceAuthInfo();
                message.what = authInfoCode;
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Returns bindService's result on the first call. Later calls return false without binding
     * because the connection field is already set. MqttStatusReceiver reacts to a "success"
     * connectStatus broadcast by fetching config.
     */
    private boolean bindMqttService() {
        if (null == mqttServiceConnection) {
            mqttServiceConnection = new MqttServiceConnection();
            Intent serviceIntent = new Intent(getActivity(), MyMQTTService.class);
            return getActivity().bindService(serviceIntent, mqttServiceConnection, Context.BIND_AUTO_CREATE);
        }
        return false;
    }

    /**
     * Builds a get request for the storage configuration in configParams with a new message id and
     * runs it on a worker thread. The reply can come through handler's configCode branch or
     * through the receiver's configParams handler, and both clear configFetchFirst and go on to
     * last data.
     */
    private void fetchStorageConfig() {
        if ("online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag())) {
            postDismiss(10000);
        }
        // A UUID's text form has 36 characters; dropping its four dashes leaves a 32-character id.
        configMessageId = String.valueOf(UUID.randomUUID()).replace("-", "");
        configParams.putAll(DeviceRequestParams.buildRequestHeader());
        configParams.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        configParams.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
        configParams.put("messagetype", "get");
        configParams.put("datatype", "storageConfigInfo");
        configParams.put("identifier", EndpointSelector.methodNameOf(EndpointSelector.Endpoint.GetStorageConfigurationInfo));
        configParams.put("messageid", configMessageId);
        new Thread(new Runnable() {
            Message message = handler.obtainMessage();

            @Override
            public void run() {
                StorageCommunication sc = new StorageCommunication();
                configResolve = sc.getStorageConfigInfo(configParams);
                message.what = configCode;
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Called from onCreateView once viewModel is set. Besides finding the views, it starts the
     * schedulers and registers every observer.
     */
    private void bindViews(View view) {
        refreshLayout = (RefreshLayout) view.findViewById(R.id.smart_refresh_layout);
        systemModeView = (TextView) view.findViewById(R.id.tv_system_mode);
        batterySocView = (TextView) view.findViewById(R.id.tv_battery_soc);
        batteryStatusView = (TextView) view.findViewById(R.id.tv_battery_status);
        productValueView = (TextView) view.findViewById(R.id.tv_product_value);
        consumValueView = (TextView) view.findViewById(R.id.tv_consum_value);
        powerSavedValueView = (TextView) view.findViewById(R.id.tv_power_saved_value);
        co2ValueView = (TextView) view.findViewById(R.id.tv_co2_value);
        powerSavedUnitView = (TextView) view.findViewById(R.id.tv_power_saved_unit);
        co2UnitView = (TextView) view.findViewById(R.id.tv_co2_unit);
        lastUpdateTimeView = (TextView) view.findViewById(R.id.tv_last_update_time);
        banner = (Banner) view.findViewById(R.id.banner);
        batteryIconView = ((ImageView) view.findViewById(R.id.iv_battery_icon));
        offlineTextView = ((TextView) view.findViewById(R.id.tv_offline));
        onlineLayout = ((LinearLayout) view.findViewById(R.id.layout_online));
        consumUnitView = (TextView) view.findViewById(R.id.tv_consum_unit);
        productUnitView = (TextView) view.findViewById(R.id.tv_product_unit);
        totalConsumedUnitView = ((TextView) view.findViewById(R.id.tv_total_consumed_unit));
        totalConsumedValueView = ((TextView) view.findViewById(R.id.tv_total_consumed_value));
        batteryCapacityView = ((TextView) view.findViewById(R.id.tv_battery_capacity));
        aiImageView = ((ImageView) view.findViewById(R.id.img_ai));
        // The comma list is split into its entries, with repeated names kept, and sent as is with
        // each last-data request.
        expectedCommands = Arrays.asList("MOD,STA,BS,SP0,SI0,SV0,SSOC0,CE0,RT0,DE0,SP0,SI0,SV0,SSOC0,CE0,RT0,DE0,SP1,SI1,SV1,SSOC1,CE1,RT1,DE1,SP2,SI2,SV2,SSOC2,CE2,RT2,DE2,SP3,SI3,SV3,SSOC3,CE3,RT3,DE3,SP4,SI4,SV4,SSOC4,CE4,RT4,DE4,SP5,SI5,SV5,SSOC5,CE5,RT5,DE5".split(","));
        // The last update view is visible only for the "emaApp" app type, although the offline
        // redraw path makes it visible again.
        if ("emaApp".equalsIgnoreCase(BaseApplication.getApStorageInfo().getAppType())) {
            lastUpdateTimeView.setVisibility(View.VISIBLE);
        } else {
            lastUpdateTimeView.setVisibility(View.GONE);
        }
        // A language change recreates the fragment, so the MQTT state saved under "mqtt" is
        // restored here rather than left at false, which would make the chain bind the service
        // again.
        if (launchReason.equals("changeLanguage")){
            mqttFlag = PrefsUtils.getBoolean("mqtt");
        }
        // These run on the main thread, and handler also runs there. So no scheduler tick is
        // handled before the observers below are registered.
        showDialog(getActivity());
        startSchedulers();
        observeViewModel();
        setupBanners();
        setupRefreshLayout();
        // deviceDataList is only assigned at its declaration, so this empties rows left from an
        // earlier view of the same fragment instance.
        if (null != deviceDataList) {
            deviceDataList.clear();
        }
    }

    /**
     * Page 0 shows the power line view and page 1 shows the energy flow view. Auto loop is off, so
     * pages change only by swiping.
     */
    private void setupBanners() {
        infoBannerAdapter = new PowerLineForStorageView(getContext());
        deviceBannerAdapter = new EnergyFlowView(getContext());
        List<BannerViewBean> adList = new ArrayList<>();
        BannerViewBean viewObject1 = new BannerViewBean(infoBannerAdapter, "", 1);
        adList.add(viewObject1);
        BannerViewBean viewObject2 = new BannerViewBean(deviceBannerAdapter, "", 1);
        adList.add(viewObject2);
        BannerViewAdapter bannerViewAdapter = new BannerViewAdapter(adList);
        banner.setAdapter(bannerViewAdapter, false);
        banner.addBannerLifecycleObserver(this);
        banner.setIndicator(new CircleIndicator(getContext()));
        banner.isAutoLoop(false);
        banner.setIndicatorSelectedWidth(20);
        banner.setIndicatorNormalWidth(20);
        banner.setIndicatorNormalColor(getColor2(R.color.gray));
        banner.setIndicatorSelectedColor(getColor2(R.color.orange_storage));
        banner.addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Pushes the current display row to the page just selected, so a swipe shows fresh
                // data without waiting for the next redraw tick.
                if (1 == i) {
                    deviceBannerAdapter.setValue(displayDataList);
                } else {
                    infoBannerAdapter.setValue(displayDataList);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    /**
     * All callbacks run on the main thread and stop with the view lifecycle. The primary,
     * secondary and status observers continue the reload chain, while the result list and alert
     * observers fill and draw the screen.
     */
    private void observeViewModel() {
        viewModel.getResultList().observe(getViewLifecycleOwner(), new Observer<List<Map<String, String>>>() {
            @Override
            public void onChanged(@Nullable List<Map<String, String>> list) {
                // A null or empty result only ends the loading state; the old rows and views stay
                // as they are.
                if (null == list || list.isEmpty()) {
                    onTimeout();
                    return;
                }
                // This replaces the rows and restores the online layout, but draws no values;
                // drawing waits for the next 3000 ms alert tick.
                deviceDataList.clear();
                deviceDataList.addAll(list);
                offlineTextView.setVisibility(View.GONE);
                offlineTextView.setText("");
                if (null != offlineDialog && offlineDialog.isShowing()) {
                    offlineDialog.dismiss();
                }
                onlineLayout.setVisibility(View.VISIBLE);
            }
        });
        viewModel.getAlertMessage().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {
                // A redraw tick arriving before any rows exist, or right after
                // requestDeviceLastData emptied them, draws nothing.
                if (null == s || s.isEmpty() || deviceDataList.isEmpty()) {
                    return;
                }
                // Only the keys that the views and banners read are copied. A key missing from the
                // source row becomes a null value here.
                displayDataList.clear();
                Map<String, String> cmd = new HashMap<>();
                cmd.put("ecuId", deviceDataList.get(0).get("ecuId"));
                cmd.put("lastTime", deviceDataList.get(0).get("lastTime"));
                cmd.put("totalCo2", deviceDataList.get(0).get("totalCo2"));
                cmd.put("operatingMode", deviceDataList.get(0).get("operatingMode"));
                cmd.put("soc", deviceDataList.get(0).get("soc"));
                cmd.put("inverterPower", deviceDataList.get(0).get("inverterPower"));
                cmd.put("operatingLoad", deviceDataList.get(0).get("operatingLoad"));
                cmd.put("pvPower", deviceDataList.get(0).get("pvPower"));
                cmd.put("apStoragePower", deviceDataList.get(0).get("apStoragePower"));
                cmd.put("toGridPower", deviceDataList.get(0).get("toGridPower"));
                cmd.put("fromGridPower", deviceDataList.get(0).get("fromGridPower"));
                cmd.put("lines0", deviceDataList.get(0).get("lines0"));
                cmd.put("lines1", deviceDataList.get(0).get("lines1"));
                cmd.put("lines2", deviceDataList.get(0).get("lines2"));
                cmd.put("lines3", deviceDataList.get(0).get("lines3"));
                cmd.put("lines4", deviceDataList.get(0).get("lines4"));
                cmd.put("lines5", deviceDataList.get(0).get("lines5"));
                cmd.put("lines6", deviceDataList.get(0).get("lines6"));
                cmd.put("todayDischargeEnergy", deviceDataList.get(0).get("todayDischargeEnergy"));
                cmd.put("todayChargeEnergy", deviceDataList.get(0).get("todayChargeEnergy"));
                cmd.put("todayProducedEnergy", deviceDataList.get(0).get("todayProducedEnergy"));
                cmd.put("todayConsumedEnergy", deviceDataList.get(0).get("todayConsumedEnergy"));
                cmd.put("todayExportedEnergy", deviceDataList.get(0).get("todayExportedEnergy"));
                cmd.put("todayImportedEnergy", deviceDataList.get(0).get("todayImportedEnergy"));
                cmd.put("totalProducedEnergy", deviceDataList.get(0).get("totalProducedEnergy"));
                cmd.put("totalConsumedEnergy", deviceDataList.get(0).get("totalConsumedEnergy"));
                cmd.put("STA", deviceDataList.get(0).get("STA"));
                cmd.put("selfUsedPercent", deviceDataList.get(0).get("selfUsedPercent"));
                cmd.put("gridStatus", deviceDataList.get(0).get("gridStatus"));
                cmd.put("BUZ", deviceDataList.get(0).get("BUZ"));
                cmd.put("BUZAlarm1", deviceDataList.get(0).get("BUZAlarm1"));
                cmd.put("BUZAlarm2", deviceDataList.get(0).get("BUZAlarm2"));
                cmd.put("BUZAlarm3", deviceDataList.get(0).get("BUZAlarm3"));
                displayDataList.add(cmd);
                // Online mode shows lastCommTime from the MQTT replies, and the text becomes ":
                // --" if the conversion throws. Offline mode shows the row's lastTime exactly as
                // received.
                if ("online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag())) {
                    try {
                        if (!(null == lastCommTime) && !lastCommTime.isEmpty()) {
                            lastUpdateTimeView.setText(CommUtils.getResString(R.string.ess_last_communication) + DateUtils.convertDate(lastCommTime, "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"));
                        }
                    } catch (Exception e) {
                        lastUpdateTimeView.setText(": --");
                    }
                } else {
                    lastUpdateTimeView.setVisibility(View.VISIBLE);
                    lastUpdateTimeView.setText(CommUtils.getResString(R.string.ess_last_communication));
                    // Matches a missing or empty value, the literal text "null" and its case variants.
                    if (TextUtils.isEmpty(displayDataList.get(0).get("lastTime")) || "null".equalsIgnoreCase(displayDataList.get(0).get("lastTime"))) {
                        lastUpdateTimeView.append(": --");
                    } else {
                        lastUpdateTimeView.append(": " + displayDataList.get(0).get("lastTime"));
                    }
                }
                aiImageView.setVisibility(View.GONE);
                // The mode code selects the label. For example, "6" shows the intelligence label
                // and the AI icon, and any other value, including null, shows "--".
                if ("0".equals(displayDataList.get(0).get("operatingMode"))) {
                    systemModeView.setText(CommUtils.getResString(R.string.ess_peak_valley_time_mode));
                } else if ("1".equals(displayDataList.get(0).get("operatingMode"))) {
                    systemModeView.setText(CommUtils.getResString(R.string.redundant_energy_control_mode));
                } else if ("2".equals(displayDataList.get(0).get("operatingMode"))) {
                    systemModeView.setText(CommUtils.getResString(R.string.manual_control_mode));
                } else if ("3".equals(displayDataList.get(0).get("operatingMode"))) {
                    systemModeView.setText(CommUtils.getResString(R.string.mixed_mode));
                } else if ("4".equals(displayDataList.get(0).get("operatingMode"))) {
                    systemModeView.setText(CommUtils.getResString(R.string.backup_battery_mode));
                } else if ("5".equals(displayDataList.get(0).get("operatingMode"))) {
                    systemModeView.setText(CommUtils.getResString(R.string.ess_peak_shaving_mode));
                } else if ("6".equals(displayDataList.get(0).get("operatingMode"))) {
                    systemModeView.setText(CommUtils.getResString(R.string.intelligence));
                    aiImageView.setVisibility(View.VISIBLE);
                } else {
                    systemModeView.setText("--");
                }

                // Stores "1" only when the label equals the intelligence text, which means mode
                // "6", and "0" for every other mode.
                PrefsUtils.putString("operatingMode", systemModeView.getText().equals(CommUtils.getResString(R.string.intelligence)) ? "1" : "0");


                // String.valueOf turns a missing soc into the text "null", which the check below
                // shows as "--" and treats as 0.
                String soc = String.valueOf(displayDataList.get(0).get("soc"));
                batterySocView.setText(soc);
                batterySocView.append("%");

                if ("null".equalsIgnoreCase(soc) || "--".equals(soc)) {
                    batterySocView.setText("--");
                    soc = "0";
                }

                // Example: soc "55" shows "55%". The value 55 passes the <= 0 and < 40 tests and
                // stops at < 60, so the battery_40 icon is chosen; 100 or more chooses
                // battery_100.
                double socValue = Double.parseDouble(soc);
                batteryStatusView.setVisibility(View.VISIBLE);

                // STA drives both the status text and the icon. "1" runs the looping charge
                // animation and starts it only when none is running. Every other case stops a
                // running animation before it sets a static icon or "--".
                if ("0".equals(displayDataList.get(0).get("STA"))) {
                    if (batteryAnimation != null && batteryAnimation.isRunning()) {
                        batteryAnimation.stop();
                    }
                    batteryStatusView.setText(CommUtils.getResString(R.string.battery_discharging));
                    if (socValue <= 0) {
                        batteryIconView.setBackgroundResource(R.mipmap.home_mode_battery_0);
                    } else if (socValue < 40) {
                        batteryIconView.setBackgroundResource(R.mipmap.home_mode_battery_20);
                    } else if (socValue < 60) {
                        batteryIconView.setBackgroundResource(R.mipmap.home_mode_battery_40);
                    } else if (socValue < 80) {
                        batteryIconView.setBackgroundResource(R.mipmap.home_mode_battery_60);
                    } else if (socValue < 100) {
                        batteryIconView.setBackgroundResource(R.mipmap.home_mode_battery_80);
                    } else {
                        batteryIconView.setBackgroundResource(R.mipmap.home_mode_battery_100);
                    }
                } else if ("1".equals(displayDataList.get(0).get("STA"))) {
                    batteryStatusView.setText(CommUtils.getResString(R.string.battery_charging));
                    if (batteryAnimation != null && batteryAnimation.isRunning()) {
                        //ignore
                    } else {
                        // The animation is read back from the view background, so the cast depends
                        // on this resource producing an AnimationDrawable.
                        batteryIconView.setBackgroundResource(R.drawable.my_home_battery_animation);
                        batteryAnimation = (AnimationDrawable) batteryIconView.getBackground();
                        batteryAnimation.setOneShot(false);
                        batteryAnimation.start();
                    }
                } else if ("2".equals(displayDataList.get(0).get("STA"))) {
                    if (batteryAnimation != null && batteryAnimation.isRunning()) {
                        batteryAnimation.stop();
                    }
                    batteryStatusView.setText(CommUtils.getResString(R.string.battery_standby));

                    if (socValue <= 0) {
                        batteryIconView.setBackgroundResource(R.mipmap.home_mode_battery_0);
                    } else if (socValue < 40) {
                        batteryIconView.setBackgroundResource(R.mipmap.home_mode_battery_20);
                    } else if (socValue < 60) {
                        batteryIconView.setBackgroundResource(R.mipmap.home_mode_battery_40);
                    } else if (socValue < 80) {
                        batteryIconView.setBackgroundResource(R.mipmap.home_mode_battery_60);
                    } else if (socValue < 100) {
                        batteryIconView.setBackgroundResource(R.mipmap.home_mode_battery_80);
                    } else {
                        batteryIconView.setBackgroundResource(R.mipmap.home_mode_battery_100);
                    }
                } else if ("3".equals(deviceDataList.get(0).get("STA"))) {
                    if (batteryAnimation != null && batteryAnimation.isRunning()) {
                        batteryAnimation.stop();
                    }
                    batteryStatusView.setText(CommUtils.getResString(R.string.battery_device_sleep));
                    batteryIconView.setBackgroundResource(R.mipmap.home_mode_battery_0);
                } else {
                    if (batteryAnimation != null && batteryAnimation.isRunning()) {
                        batteryAnimation.stop();
                    }
                    batteryStatusView.setText("--");
                }

                // formatValueUnits returns the value first and the unit second. The CO2 call below
                // passes 5 where the energy calls pass 0.
                List<String> todayConsumeList = AppUtils.formatValueUnits(String.valueOf(displayDataList.get(0).get("todayConsumedEnergy")), 0);
                consumValueView.setText(todayConsumeList.get(0));
                List<String> todayProductionList = AppUtils.formatValueUnits(String.valueOf(displayDataList.get(0).get("todayProducedEnergy")), 0);
                productValueView.setText(todayProductionList.get(0));
                consumUnitView.setText("kWh");
                productUnitView.setText("kWh");
                List<String> totalProductionList = AppUtils.formatValueUnits(String.valueOf(displayDataList.get(0).get("totalProducedEnergy")), 0);
                powerSavedValueView.setText(totalProductionList.get(0));
                powerSavedUnitView.setText(totalProductionList.get(1));
                List<String> totalConsumedList = AppUtils.formatValueUnits(String.valueOf(displayDataList.get(0).get("totalConsumedEnergy")), 0);
                totalConsumedValueView.setText(totalConsumedList.get(0));
                totalConsumedUnitView.setText(totalConsumedList.get(1));
                List<String> totalCoList = AppUtils.formatValueUnits(String.valueOf(displayDataList.get(0).get("totalCo2")), 5);
                co2ValueView.setText(totalCoList.get(0));
                co2UnitView.setText(totalCoList.get(1));
                // Both banner pages get the new row even if one is not visible. onTimeout then
                // clears any loading dialog or pull-to-refresh left open by the request.
                infoBannerAdapter.setValue(displayDataList);
                deviceBannerAdapter.setValue(displayDataList);
                onTimeout();
                // BUZ is counted per redraw. With a tick every 3000 ms, three readings of 1 in a
                // row bring buzzerCount to 3 on the third tick. From then on the hint is shown on
                // every tick until BUZ changes or the buzzer is cleared.
                if (1.0 == ParseUtils.parseDoubleSafe(displayDataList.get(0).get("BUZ"))) {
                    buzzerCount++;
                } else {
                    buzzerCount = 0;
                }
                if (buzzerCount >= 3) {
                    // Adds one line for each raised alarm flag, each ending in a newline. If no
                    // flag is raised, the hint is still shown, with empty text.
                    StringBuilder buf = new StringBuilder();
                    if (1.0 == ParseUtils.parseDoubleSafe(displayDataList.get(0).get("BUZAlarm1"))) {
                        buf.append(CommUtils.getResStringOrDefault(R.string.ess_alarm_24, ""));
                        buf.append("\n");
                    }
                    if (1.0 == ParseUtils.parseDoubleSafe(displayDataList.get(0).get("BUZAlarm2"))) {
                        buf.append(CommUtils.getResStringOrDefault(R.string.ess_alarm_33, ""));
                        buf.append("\n");
                    }
                    if (1.0 == ParseUtils.parseDoubleSafe(displayDataList.get(0).get("BUZAlarm3"))) {
                        buf.append(CommUtils.getResStringOrDefault(R.string.ess_alarm_48, ""));
                        buf.append("\n");
                    }
                    String alarmInfo = buf.toString();
                    updateAlarmDialog(true, alarmInfo);

                } else {
                    updateAlarmDialog(false, "");
                }
            }
        });
        // Handles the storage list result. A false result with code 5 returns silently and leaves
        // the loading dialog up; any other failure, or an empty list, calls onTimeout.
        viewModel.getPrimaryResolve().observe(getViewLifecycleOwner(), new Observer<StorageCommunicationResolve>() {
            @Override
            public void onChanged(@Nullable StorageCommunicationResolve positionResolve) {
                positionResolve.setCommContext(getContext());
                Map<String, Object> mapData = positionResolve.dealWithCode(false);
                if ("false".equals(String.valueOf(mapData.get("result"))) && "5".equals(String.valueOf(mapData.get("code")))) {
                    return;
                }
                if ("true".equals(String.valueOf(mapData.get("result")))) {
                    List<Object> dataList = new ArrayList<>();
                    List<StorageDeviceInfo> storageList = new ArrayList<>();
                    // Only the first reply entry's "list" is parsed. Every item becomes a
                    // StorageDeviceInfo, but the first one becomes the current device and system.
                    List<Map<String, Object>> listStorageInfo = ParseUtils.parseObjectMapList(String.valueOf(positionResolve.getReplyData().get(0).get("list")));
                    if (!listStorageInfo.isEmpty()) {
                        for (Map<String, Object> storageInfo : listStorageInfo) {
                            StorageDeviceInfo info = new StorageDeviceInfo(String.valueOf(storageInfo.get("ecuDevId")), String.valueOf(storageInfo.get("systemId")), String.valueOf(storageInfo.get("ecuCfgOrderId")), String.valueOf(storageInfo.get("timezone")), String.valueOf(storageInfo.get("timezoneId")), String.valueOf(storageInfo.get("id")), String.valueOf(storageInfo.get("ecuInfoId")));
                            storageList.add(info);
                        }
                        BaseApplication.getApStorageInfo().setListStorageDeviceInfo(storageList);

                        BaseApplication.getApStorageInfo().setCurrentDeviceId(String.valueOf(listStorageInfo.get(0).get("ecuDevId")));
                        BaseApplication.getApStorageInfo().setSystemId(String.valueOf(listStorageInfo.get(0).get("systemId")));

                        // A current device id that starts with "B" turns on both the MQTT and
                        // BluFi flags of the shared storage info. Handler's auth branch also reads
                        // this flag to choose how it parses credentials.
                        boolean mqtt = BaseApplication.getApStorageInfo().getCurrentDeviceId().startsWith("B") ? true : false;
                        BaseApplication.getApStorageInfo().setMqttFlag(mqtt);
                        BaseApplication.getApStorageInfo().setBluFiFlag(mqtt);
                        // Saves the fragment's own mqttFlag, which only the receiver's connect
                        // handling or the language-change restore ever set to true.
                        PrefsUtils.putBoolean("mqtt", mqttFlag);
                        // Before MQTT has connected, credentials are fetched first. Once it is
                        // connected, the chain goes straight to the online status.
                        if (!mqttFlag) {
                            fetchMqttAuthInfo();
                        } else {
                            fetchMqttOnlineStatus();
                        }
                        return;
                    }
                }
                onTimeout();
            }
        });
        // Handles the online status result, which decides whether the chain continues toward data.
        viewModel.getSecondaryResolve().observe(getViewLifecycleOwner(), new Observer<StorageCommunicationResolve>() {
            @Override
            public void onChanged(@Nullable StorageCommunicationResolve positionResolve) {
                positionResolve.setCommContext(getContext());
                Map<String, Object> mapData = positionResolve.dealWithCode(false);
                if ("false".equals(String.valueOf(mapData.get("result"))) && "5".equals(String.valueOf(mapData.get("code")))) {
                    return;
                }
                if ("true".equals(String.valueOf(mapData.get("result")))) {
                    List<Object> dataList = new ArrayList<>();
                    // When the device is online and MQTT is not connected yet, the chain stops
                    // after binding the service and resumes from the receiver's connect broadcast.
                    // Otherwise config is fetched until one config reply succeeds, and last data
                    // after that.
                    if ("true".equalsIgnoreCase(String.valueOf(positionResolve.getReplyData().get(0).get("isOnline")))) {
                        offlineCount = 0;
                        if (!mqttFlag) {
                            boolean getServiceConnection = bindMqttService();
                            Log.d("getServiceConnection", "getServiceConnection" + getServiceConnection);
                            return;
                        }
                        if (configFetchFirst) {
                            fetchStorageConfig();
                            return;
                        }
                        requestDeviceLastData();
                        return;
                    }
                    // Fewer than ten consecutive offline replies return without calling onTimeout.
                    // From the tenth on, each offline reply blanks the values and shows the
                    // offline text. The dialog also appears if the user has not closed it before
                    // and it is not already showing.
                    offlineCount++;
                    if (offlineCount < 10) {
                        return;
                    }
                    if (offlineDialogAllowed && (null == offlineDialog || !offlineDialog.isShowing())) {
                        showOfflineDialog();
                    }
                    showOfflineStatus(CommUtils.getResStringOrDefault(R.string.ess_system_connect_status, "") +
                            CommUtils.getResStringOrDefault(R.string.ess_system_connect_offline, ""));
                }
                onTimeout();
            }
        });
        // Reload tick: every non-empty status text restarts the chain through refreshData.
        viewModel.getStatusMessage().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {
                if (null == s || s.isEmpty()) {
                    return;
                }
                refreshData();
            }
        });
    }

    /**
     * Swaps the online layout for the offline text, blanks the energy values and the update time,
     * and pushes an empty list to both banners. The next non-empty result list brings the layout
     * back.
     */
    private void showOfflineStatus(String message) {
        offlineTextView.setVisibility(View.VISIBLE);
        offlineTextView.setText(message);
        onlineLayout.setVisibility(View.GONE);
        consumValueView.setText("");
        productValueView.setText("");
        consumUnitView.setText("");
        productUnitView.setText("");
        powerSavedValueView.setText("");
        powerSavedUnitView.setText("");
        co2ValueView.setText("");
        co2UnitView.setText("");
        lastUpdateTimeView.setText("");
        displayDataList.clear();
        infoBannerAdapter.setValue(displayDataList);
        deviceBannerAdapter.setValue(displayDataList);
    }

    /**
     * Shared entry point for the timed reload, pull-to-refresh and the config fallbacks. Online
     * mode starts from the storage list. Offline mode skips the list, auth and status steps and
     * fetches config until it has succeeded once.
     */
    private void refreshData() {
        if ("online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag())) {
            fetchStorageInfoList();
        } else {
            if (configFetchFirst) {
                fetchStorageConfig();
            } else {
                requestDeviceLastData();
            }
        }
    }

    /**
     * Forwards to the host activity's showCloseBuzzerHint. A reference comparison with the
     * instances saved in onResume decides which activity receives it.
     */
    private void updateAlarmDialog(boolean showAlarmDialog, String alarmInfo) {
        if (null == activeActivity) {
            return;
        }
        if (activeActivity == mainActivityByStorage) {
            mainActivityByStorage.showCloseBuzzerHint(showAlarmDialog, alarmInfo);
        } else if (activeActivity == mainActivityByEcu) {
            mainActivityByEcu.showCloseBuzzerHint(showAlarmDialog, alarmInfo);
        }
    }

    private void setupRefreshLayout() {

        // Pull-to-refresh runs the same reload as the timer, and onTimeout stops the spinner. Load
        // more is switched off.
        refreshLayout.setRefreshHeader(new ClassicsHeader(getActivity()));
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                refreshData();
            }
        });
    }

    /**
     * Each executor is created only while its field is null, so repeated calls add no extra
     * timers. The ticks run off the main thread and only post messages to handler.
     */
    private void startSchedulers() {

        if (null == refreshExecutor) {
            refreshExecutor = Executors.newScheduledThreadPool(1);
            // 100 - 定义初始刷新延时
            // 5000 - 定义两次刷新的间隔
            refreshExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // Checked on every tick, so toggling pollingEnabled pauses and resumes the
                    // ticks without touching the executor.
                    if (pollingEnabled) {
                        Message message = handler.obtainMessage();
                        message.what = timeRefreshCode;
                        handler.sendMessage(message);
                    }

                }
            }, 100L, 5000L, TimeUnit.MILLISECONDS);
        }
        if (null == alarmExecutor) {
            alarmExecutor = Executors.newScheduledThreadPool(1);
            // 3000 - 定义初始刷新延时
            // 3000 - 定义两次刷新的间隔
            alarmExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // The first redraw tick comes at 3000 ms, well after the first reload tick at
                    // 100 ms, so a request has had time to start.
                    if (pollingEnabled) {
                        Message message = handler.obtainMessage();
                        message.what = timeRefreshSecondCode;
                        handler.sendMessage(message);
                    }

                }
            }, 3000L, 3000L, TimeUnit.MILLISECONDS);
        }

    }


    /**
     * Shows a dialog that cannot be cancelled and is stretched to the screen width. Only the close
     * icon dismisses it, and that also keeps it from coming back.
     */
    private void showOfflineDialog() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.my_device_offline, null);
        offlineDialog = new Dialog(getContext(), R.style.dialog_soft_input);
        offlineDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        offlineDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        offlineDialog.show();
        offlineDialog.setCancelable(false);
        WindowManager.LayoutParams params = offlineDialog.getWindow().getAttributes();//获取dialog的布局属性
        DisplayMetrics dm = new DisplayMetrics();   //获取屏幕宽高
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        params.width = dm.widthPixels;  //窗口占屏幕宽
        offlineDialog.getWindow().setAttributes(params);
        offlineDialog.getWindow().setContentView(view);
        TextView title = (TextView) view.findViewById(R.id.tv_title);
        TextView tv_hint = (TextView) view.findViewById(R.id.tv_hint);
        ImageView img = (ImageView) view.findViewById(R.id.iv_dialogclose);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                offlineDialogAllowed = false;
                offlineDialog.dismiss();
            }
        });
    }

    /**
     * WARNING & CLEAR
     */
    public void requestClearBuzzer() {
        // Sends a clear-buzzer command. The reply comes either through handler or through the
        // receiver's clearBuzzerParams handler.
        showDialog(getActivity());
        // Cleared first, so no keys from an earlier clear request remain in the map that the
        // receiver passes to handleReply.
        clearBuzzerParams.clear();
        if ("online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag())) {
            postTimeout(10000);
        }
        clearBuzzerMessageId = String.valueOf(UUID.randomUUID()).replace("-", "");
        clearBuzzerParams.putAll(DeviceRequestParams.buildRequestHeader());
        clearBuzzerParams.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        clearBuzzerParams.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
        clearBuzzerParams.put("messageid", clearBuzzerMessageId);
        clearBuzzerParams.put("messagetype", "set");
        clearBuzzerParams.put("datatype", "clearBuzzer");
        clearBuzzerParams.put("identifier", EndpointSelector.methodNameOf(EndpointSelector.Endpoint.SetClearBuzzer));
        new Thread(new Runnable() {
            Message message = handler.obtainMessage();

            @Override
            public void run() {
                StorageCommunication sc = new StorageCommunication();
                // Handler's buzzerCloseCode branch reads this result and shows the success or
                // failure toast.
                closeBuzzerResolve = sc.closeBuzzer(clearBuzzerParams);
                message.what = buzzerCloseCode;
                handler.sendMessage(message);
            }
        }).start();

    }

    /**
     * Retrieve device all data
     */
    public void requestDeviceLastData() {
        // Emptying the rows here pauses redraws until the result list observer delivers new rows.
        deviceDataList.clear();
        if ("online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag())) {
            postDismiss(10000);
        }
        deviceMessageId = String.valueOf(UUID.randomUUID()).replace("-", "");
        deviceParams.putAll(DeviceRequestParams.buildRequestHeader());
        deviceParams.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        deviceParams.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
        deviceParams.put("messagetype", "get");
        deviceParams.put("datatype", "deviceLastData");
        deviceParams.put("identifier", EndpointSelector.methodNameOf(EndpointSelector.Endpoint.GetDeviceLastData));
        deviceParams.put("messageid", deviceMessageId);
        new Thread(new Runnable() {
            Message message = handler.obtainMessage();

            @Override
            public void run() {
                StorageCommunication sc = new StorageCommunication();
                // The system id and device id are read from the shared storage info when the
                // worker runs. In online mode the storage list step sets them.
                lastDataResolve = sc.getDeviceLastData(deviceParams, BaseApplication.getApStorageInfo().getSystemId(),
                        BaseApplication.getApStorageInfo().getCurrentDeviceId(), expectedCommands);
                message.what = lastDataCode;
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Passing true makes the next reload and the next MQTT connect broadcast fetch config again.
     */
    public void setConfigFetchFirst(boolean configFetchFirst) {
        this.configFetchFirst = configFetchFirst;
    }

    /**
     * stop threads
     */
    public void stopSchedulers() {
        // shutdownNow stops future ticks, but messages already posted to handler are still
        // handled.
        if (refreshExecutor != null && !refreshExecutor.isTerminated() && !refreshExecutor.isShutdown()) {
            refreshExecutor.shutdownNow();
        }
        if (alarmExecutor != null && !alarmExecutor.isTerminated() && !alarmExecutor.isShutdown()) {
            alarmExecutor.shutdownNow();
        }
    }

    /**
     * Timeout callback
     */
    @Override
    public void onTimeout() {
        // Ends the visible loading state. Failure paths call it, and so does every completed
        // redraw.
        dismissDialog();
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields stay null.
        if (getArguments() != null) {
            launchReason = getArguments().getString("param1");
            pageName = getArguments().getString("param2");
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Polling runs only during the first enter animation since the last pause. Entering sets
        // both flags to true, a second enter without onPause sets both to false, and an exit
        // animation also sets both to false.
        boolean animationPlaying = enter && !animationStarted;
        animationStarted = animationPlaying;
        pollingEnabled = animationPlaying;
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view model is scoped to this fragment, so it outlives a recreated view. Its LiveData
        // observers are tied to the view lifecycle.
        viewModel = new ViewModelProvider(this).get(HomeFragmentByStorageViewModel.class);
        rootView = inflater.inflate(R.layout.fragment_home_by_storage, container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // When the fragment becomes visible again it re-checks for upgrade notices, but only in
        // online mode, only for non-demo users, and only until one has been shown.
        super.onHiddenChanged(hidden);
        boolean online = "online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag());
        FullUser fullUser = BaseApplication.getLoginInfo();
        if (null != fullUser && (fullUser.getUser().getDemo_flag() != null) && fullUser.getUser().getDemo_flag()) {
            Log.i("twt", "isDemo");
        } else {
            if (!hidden && !upgradeShown && online) {
                fetchUserInfo();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (null != mqttServiceConnection) {
            // Releases the binding made by bindMqttService and clears the field, so a new instance
            // starts with a new connection.
            getActivity().unbindService(mqttServiceConnection);
            mqttServiceConnection = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        animationStarted = false;
        // Pairs with the registration in onResume; every resume registers a new receiver object.
        getActivity().unregisterReceiver(mqttReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        mqttReceiver = new MqttStatusReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("mqtt_service");
        // From API 26 on, the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getActivity().registerReceiver(mqttReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mqttReceiver, intentFilter);
        }
        // The references are reset and then matched by exact class, so a subclass of either host
        // activity sets none of them.
        mainActivityByEcu = null;
        mainActivityByStorage = null;
        activeActivity = null;
        if (MainActivityByStorage.class == getActivity().getClass()) {
            mainActivityByStorage = ((MainActivityByStorage) getActivity());
            activeActivity = mainActivityByStorage;
        } else if (MainActivityByEcu.class == getActivity().getClass()) {
            mainActivityByEcu = ((MainActivityByEcu) getActivity());
            activeActivity = mainActivityByEcu;
        }
        boolean online = "online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag());
        FullUser fullUser = BaseApplication.getLoginInfo();
        if (null != fullUser && (fullUser.getUser().getDemo_flag() != null) && fullUser.getUser().getDemo_flag()) {
            Log.i("twt", "isDemo");
        } else {
            if (!upgradeShown && online) {
                fetchUserInfo();
            }
        }
    }

    /**
     * Created together with the fragment on the thread that constructs it. Every worker thread and
     * scheduler uses it to bring results back, and each branch reads the resolve field that its
     * code names. Returning false lets Handler also call its own empty handleMessage.
     */
    final private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message message) {

            switch (message.what) {
                case storageInfoCode:
                    // The storage list and online status results go to the view model, whose
                    // observers continue the chain.
                    viewModel.setPrimaryResolve(storageInfoResolve);
                    break;
                case authInfoCode:
                    // With the MQTT flag on, the credentials come from the auth list entry whose
                    // deviceId equals the current device id, ignoring case. With the flag off they
                    // come from the first reply entry. An empty list stops silently, and any other
                    // failure calls onTimeout.
                    authInfoResolve.setCommContext(getContext());
                    Map<String, Object> mapDataAuth = authInfoResolve.dealWithCode(false);
                    if ("false".equals(String.valueOf(mapDataAuth.get("result"))) && "5".equals(String.valueOf(mapDataAuth.get("code")))) {
                        return false;
                    }
                    if ("true".equals(String.valueOf(mapDataAuth.get("result")))) {
                        List<Map<String, Object>> returnData = new ArrayList<>();

                        returnData = authInfoResolve.getReplyData();
                        if (BaseApplication.getApStorageInfo().getMqttFlag()) {
                            List<Map<String, Object>> authInfoList = ParseUtils.parseObjectMapList(String.valueOf(returnData.get(0).get("authInfoList")));
                            if (null == authInfoList || authInfoList.isEmpty()) {
                                return false;
                            }
                            storageInfoList.clear();
                            storageInfoList = CommUtils.deepCopyList(authInfoList);
                            // If no entry matches, the stored credentials stay as they were, but
                            // the online status is still requested below.
                            for (Map<String, Object> data : authInfoList) {
                                if (BaseApplication.getApStorageInfo().getCurrentDeviceId().equalsIgnoreCase(String.valueOf(data.get("deviceId")))) {
                                    BaseApplication.getApStorageInfo().setMqttUsername(String.valueOf(data.get("mqttUsername")));
                                    BaseApplication.getApStorageInfo().setMqttPassword(String.valueOf(data.get("mqttPassword")));
                                    break;
                                }
                            }
                        } else {
                            BaseApplication.getApStorageInfo().setMqttUsername(String.valueOf(returnData.get(0).get("mqttUsername")));
                            BaseApplication.getApStorageInfo().setMqttPassword(String.valueOf(returnData.get(0).get("mqttPassword")));
                        }

                        fetchMqttOnlineStatus();
                        return false;
                    }
                    onTimeout();
                    break;
                case onlineStatusCode:
                    viewModel.setSecondaryResolve(onlineStatusResolve);
                    break;
                case lastDataCode:
                    lastDataResolve.setCommContext(getContext());
                    Map<String, Object> replyMap = lastDataResolve.dealWithCode(false);
                    // A result of "mqttApiTrue", or false with code 5, returns without calling
                    // onTimeout, so the loading dialog stays up. The receiver's deviceParams
                    // handler also feeds last-data replies to the view model.
                    if ("mqttApiTrue".equals(String.valueOf(replyMap.get("result"))) || ("false".equals(String.valueOf(replyMap.get("result"))) && "5".equals(String.valueOf(replyMap.get("code"))))) {
                        return false;
                    }
                    if ("true".equals(String.valueOf(replyMap.get("result")))) {
                        // Offline mode hands the reply to the view model as status data, and
                        // online mode as summary data.
                        if ("offline".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag())) {
                            viewModel.onStorageStatusData(lastDataResolve.getReplyData());
                        } else {
                            viewModel.onStorageSummaryData(lastDataResolve.getReplyData());
                        }
                        return false;
                    }
                    onTimeout();
                    break;
                case configCode:
                    configResolve.setCommContext(getContext());
                    Map<String, Object> mapData = configResolve.dealWithCode(false);
                    if ("mqttApiTrue".equals(String.valueOf(mapData.get("result"))) || ("false".equals(String.valueOf(mapData.get("result"))) && "5".equals(String.valueOf(mapData.get("code"))))) {
                        return false;
                    }
                    if ("true".equals(String.valueOf(mapData.get("result")))) {
                        try {
                            // Config is marked as fetched and last data is requested before
                            // parsing. If parsing then throws, the catch falls through to
                            // refreshData, so a reload starts as well.
                            setConfigFetchFirst(false);
                            requestDeviceLastData();
                            StorageBaseInfo storageBaseInfo = new StorageBaseInfo();
                            // data is parsed three times to read function, model and capacity from
                            // its first entry. function is itself a JSON array, which is parsed
                            // into FunctionDTO objects.
                            List<Map<String, String>> listData = ParseUtils.parseStringMapList(String.valueOf(configResolve.getMessageData().get(0).get("data")));
                            List<StorageBaseInfo.FunctionDTO> function = JSON.parseArray(listData.get(0).get("function"), StorageBaseInfo.FunctionDTO.class);
                            storageBaseInfo.setFunction(function);
                            BaseApplication.getApStorageInfo().setStorageBaseInfo(storageBaseInfo);
                            List<Map<String, String>> modelData = ParseUtils.parseStringMapList(String.valueOf(configResolve.getMessageData().get(0).get("data")));
                            String model = modelData.get(0).get("model");
                            BaseApplication.getApStorageInfo().setModel(model);
                            List<Map<String, String>> capacityData = ParseUtils.parseStringMapList(String.valueOf(configResolve.getMessageData().get(0).get("data")));
                            String capacity = capacityData.get(0).get("capacity");
                            batteryCapacityView.setText(getString(R.string.capacity) + ":" + capacity + "kWh");
                            return false;
                        } catch (Exception e) {
                            //ignore
                        }
                    }
                    // A failed config reply restarts the reload chain right away instead of
                    // calling onTimeout.
                    refreshData();
                    break;
                case deviceListCode:
                    deviceListResolve.setCommContext(getContext());
                    Map<String, Object> deviceListMap = deviceListResolve.dealWithCode(false);
                    if ("false".equals(String.valueOf(deviceListMap.get("result"))) && "5".equals(String.valueOf(deviceListMap.get("code")))) {
                        return false;
                    }
                    if ("true".equals(String.valueOf(deviceListMap.get("result")))) {
                        viewModel.onStorageStatusData(deviceListResolve.getReplyData());
                        return false;
                    }
                    onTimeout();
                    break;
                case buzzerCloseCode:
                    // This branch passes true to dealWithCode, where the others pass false. On
                    // success the hint is hidden and buzzerCount is reset, so three new BUZ
                    // readings of 1 are needed before the hint returns.
                    closeBuzzerResolve.setCommContext(getContext());
                    Map<String, Object> mapClearData = closeBuzzerResolve.dealWithCode(true);
                    if ("mqttApiTrue".equals(String.valueOf(mapClearData.get("result"))) || ("false".equals(String.valueOf(mapClearData.get("result"))) && "5".equals(String.valueOf(mapClearData.get("code"))))) {
                        return false;
                    }
                    onTimeout();
                    if ("true".equals(String.valueOf(mapClearData.get("result")))) {
                        showToastRes(R.string.setting_success);
                        updateAlarmDialog(false, "");
                        buzzerCount = 0;
                    } else {
                        showToastRes(R.string.setting_fail);
                    }
                    break;
                case timeRefreshCode:
                    // Both tick branches post the current time as HHmmss. That is always a
                    // non-empty string, which is all the two observers check.
                    viewModel.setStatusMessage(DateUtils.getCurrentDate("HHmmss"));
                    break;
                case timeRefreshSecondCode:
                    viewModel.setAlertMessage(DateUtils.getCurrentDate("HHmmss"));
                    break;


                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Receives "mqtt_service" broadcasts. Each broadcast may carry a connect status and a message.
     * The message is offered to the reply handlers of all three requests, each with its own params
     * map.
     */
    public class MqttStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String message = bundle.getString("message");
            // Only a successful connect while config is still unfetched sets mqttFlag and starts a
            // config fetch. Connects after a config success go on to reply handling only.
            if ("success".equalsIgnoreCase(bundle.getString("connectStatus")) && configFetchFirst) {
                mqttFlag = true;
                PrefsUtils.putBoolean("mqtt", mqttFlag);
                fetchStorageConfig();
            }
            CommUtils.handleReply(deviceParams, message, false, getContext(), new ErrorObserver() {
                @Override
                public void onAdd(Object val) {
                    double code = ParseUtils.toDoubleOrDefault(val, -1);
                }

                @Override
                public void onError(String val) {
                    // The value this handler passes to onError is kept as lastCommTime and used by
                    // the online update-time text.
                    lastCommTime = val;
                }

                @Override
                public void onRemove(Object val) {
                    if (null == val) return;
                    // Last-data replies go to the view model as status data when the MQTT flag is
                    // set, and as summary data otherwise.
                    if (BaseApplication.getApStorageInfo().getMqttFlag()) {
                        viewModel.onStorageStatusData(ParseUtils.parseObjectMapList(String.valueOf(val)));
                    } else {
                        viewModel.onStorageSummaryData(ParseUtils.parseObjectMapList(String.valueOf(val)));
                    }
                }

                @Override
                public void onUpdate(Object val) {

                }
            });
            CommUtils.handleReply(configParams, message, false, getContext(), new Observer2() {
                @Override
                public void onAdd(Object val) {

                }

                @Override
                public void onRemove(Object val) {
                    if (null == val) return;
                    try {
                        // Mirrors the configCode branch in handler. An exception logs and
                        // restarts the reload chain.
                        setConfigFetchFirst(false);
                        requestDeviceLastData();
                        StorageBaseInfo storageBaseInfo = new StorageBaseInfo();
                        List<StorageBaseInfo.FunctionDTO> function = JSON.parseArray(String.valueOf(ParseUtils.parseObjectMapList(String.valueOf(val)).get(0).get("function")), StorageBaseInfo.FunctionDTO.class);
                        storageBaseInfo.setFunction(function);

                        String model = String.valueOf(ParseUtils.parseObjectMapList(String.valueOf(val)).get(0).get("model"));
                        BaseApplication.getApStorageInfo().setModel(model);
                        BaseApplication.getApStorageInfo().setStorageBaseInfo(storageBaseInfo);
                        String capacity = String.valueOf(ParseUtils.parseObjectMapList(String.valueOf(val)).get(0).get("capacity"));
                        batteryCapacityView.setText(getString(R.string.capacity) + ":" + capacity + "kWh");
                    } catch (Exception e) {
                        Log.e("homeByStorage", e.toString());
                        refreshData();
                    }


                }

                @Override
                public void onUpdate(Object val) {

                }
            });
            CommUtils.handleReply(clearBuzzerParams, message, true, getContext(), new Observer2() {
                @Override
                public void onAdd(Object val) {
                    // A code other than 200, or a value that cannot be read and so becomes -1,
                    // ends the loading state without a toast.
                    double code = ParseUtils.toDoubleOrDefault(val, -1);
                    if (200.0 != code) {
                        onTimeout();
                    }
                }

                @Override
                public void onRemove(Object val) {

                }

                @Override
                public void onUpdate(Object val) {
                    // A 200 code ends the loading state, shows success, hides the alarm hint and
                    // resets buzzerCount. Any other code only ends the loading state.
                    if (null == val) return;
                    onTimeout();
                    double code = ParseUtils.toDoubleOrDefault(val, -1);
                    if (200.0 == code) {
                        showToastRes(R.string.setting_success);
                        updateAlarmDialog(false, "");
                        buzzerCount = 0;
                    }
                }
            });
        }
    }
}

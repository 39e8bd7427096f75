/*
 * Runs the main screen for ECU and storage devices: a bottom navigation whose tabs switch between
 * fragments, a title row with the current device id and connection state, and an overlay with a
 * button to stop the buzzer. Which fragments and which menu layout appear depends on the storage,
 * PV and BluFi flags in the shared application device info. setupFragments builds the fragment
 * list and the menu together, and the MenuPage codes are indices into that list. Bluetooth
 * callbacks, the UDP device search, the login request and the initialization request report back
 * through resultHandler by message code. That handler updates the shared info and rebuilds the
 * screen through reinitMainView.
 */
package com.lorsator.emapp.ecuModel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.activity.LoginActivity;
import com.lorsator.emapp.apStorage.DataFragment.DataFragmentByStorage;
import com.lorsator.emapp.apStorage.HomeFragment.HomeFragmentByStorage;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationResolve;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.SettingFragmentByStorage;
import com.lorsator.emapp.apStorage.bean.StorageDeviceInfo;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.component.ComponentFragmentByEcu;
import com.lorsator.emapp.ecuModel.data.DataFragmentByEcu;
import com.lorsator.emapp.ecuModel.home.HomeFragmentByEcu;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;
import com.lorsator.emapp.ecuModel.setting.About.AboutFragmentByEcu;
import com.lorsator.emapp.ecuModel.setting.settingButton.SettingFragmentByEcu;
import com.lorsator.emapp.view.BottomNavigationView;

import api.DeviceRequestParams;
import api.EndpointSelector;

import app.bluetooth.BluetoothClient;
import app.bluetooth.BlufiManager;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;

import app.click.DebouncedClickListener;

import skin.support.content.res.SkinCompatResources;

import app.util2.CommUtils;
import app.util2.DateUtils;
import app.util2.DialogBuilder;
import app.util2.ParseUtils;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.orhanobut.logger.Logger;

import com.bigkoo.pickerview.view.OptionsPickerView;

import app.util.AppUtils;
import app.locale.PrefsUtils;
import androidx.appcompat.app.SkinAppCompatDelegateImpl;
import androidx.appcompat.app.AppCompatDelegate;

public class MainActivityByEcu extends BaseActivityByEcu {
    /**
     * Log tag passed to Logger when setup or fragment transactions throw.
     */
    private final String tag = "MainActivity";

    private ActionBarByEcu actionBar;
    private FrameLayout menuContent;
    private BottomNavigationView bottomNavigation;
    private TextView deviceIdText, connectedText;
    private ImageView downArrow;
    private LinearLayout ecuIdLayout;

    /**
     * Fetched lazily from getSupportFragmentManager by whichever of showFragmentAt or
     * removeAllFragments runs first.
     */
    private FragmentManager fragmentManager;//Fragment管理对象
    /**
     * Null after removeAllFragments, so the next showFragmentAt has nothing to hide.
     */
    private Fragment currentFragment;//当前显示的Fragment
    /**
     * Index-aligned with the MenuPage codes of the menu variant that setupFragments inflated; a
     * tab's code picks its fragment from here.
     */
    private List<Fragment> fragments = new ArrayList<Fragment>();//Fragment集合

    private HomeFragmentByEcu ecuHomeFragment;
    private ComponentFragmentByEcu componentFragment;
    private DataFragmentByEcu ecuDataFragment;
    private SettingFragmentByEcu ecuSettingFragment;
    private AboutFragmentByEcu aboutFragment;

    private HomeFragmentByStorage storageHomeFragment;
    private DataFragmentByStorage storageDataFragment;
    private SettingFragmentByStorage storageSettingFragment;

    private StorageCommunicationResolve communicationResolve;

    private long pendingTime = 0, lastBackPressedTime = 0;

    //关闭蜂鸣器布局
    private TextView closeBuzzerHint;
    private Button stopButton;
    private LinearLayout closeBuzzerLayout;
    private View closeBuzzerBg;

    /**
     * Picker labels, rebuilt from storageDevices in the same order, so a picker index maps
     * straight to a device id.
     */
    private List<String> deviceIds = new ArrayList<>();
    private int selectedDevice = 0;

    /**
     * Only discovered devices whose storageFunction is 1, filled by resultHandler case 0.
     */
    private List<StorageDeviceInfo> storageDevices = new ArrayList<>();

    /**
     * Raw replies from receUDPMsg; the search thread replaces this list before posting message 0.
     */
    private List<Map<String, String>> ecuDeviceList = new ArrayList<>();
    private boolean loaded = false;

    /**
     * Codes restart at 0 in each group because each group describes a different fragment list. PV
     * menus hold five fragments (home, component, data, setting, about), storage over Wi-Fi holds
     * four, and storage over Bluetooth holds three, since it has no data page.
     */
    private enum MenuPage {
        PVHome(0),
        PVComponent(1),
        PVData(2),
        PVSetting(3),
        PVAbout(4),

        StorageWifiHome(0),
        StorageWifiData(1),
        StorageWifiSetting(2),
        StorageWifiAbout(3),

        StorageBltHome(0),
        StorageBltSetting(1),
        StorageBltAbout(2);

        private int code;

        MenuPage(int code) {
            this.code = code;
        }

        /**
         * Returns the position in the fragments list for the current menu variant. For example,
         * StorageBltSetting gives 1, which is the setting fragment when the list is [home,
         * setting, about].
         */
        static int getCode(MenuPage page) {
            return page.code;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved language is read from the "EmaApp" preferences. An empty value falls back to
        // the system locale, and the chosen locale is applied and written back through PrefsUtils.
        SharedPreferences shared = getSharedPreferences("EmaApp", Context.MODE_PRIVATE);
        String locale = shared.getString("language", "");
        Logger.i("Welcome Page—— language：" + locale + "；version：" + AppUtils.getVersionName(this));
        if ("".equals(locale)) {
            locale = AppUtils.getSystemLocaleCode(this);
        }
        // Bluetooth auto-retry is switched off before any connection state is shown; a Bluetooth
        // connection is only made when the user picks a Bluetooth device in the picker.
        BlufiManager.setRetryEnabled(false);
        AppUtils.setLocale(locale, this);
        PrefsUtils.put("language", locale);

        View decorView = getWindow().getDecorView();
        // 内容布局延伸到状态栏下方
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        setContentView(R.layout.activity_main_by_ecu);
        closeBuzzerHint = findViewById(R.id.tv_close_buzzer_hint);
        stopButton = findViewById(R.id.btn_stop);
        closeBuzzerLayout = findViewById(R.id.layout_close_buzzer);
        closeBuzzerBg = findViewById(R.id.view_close_buzzer_bg);
        // The debounced listener ignores rapid repeat taps; the clear-buzzer request is delegated
        // to the storage home fragment and skipped if that fragment was never created.
        stopButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                if (storageHomeFragment != null) storageHomeFragment.requestClearBuzzer();
            }
        });
        try {

            // The shared device info is marked offline on every start, before any connection state
            // is shown.
            BaseApplication.getApStorageInfo().setOnlineFlag("offline");
            actionBar = findViewById(R.id.action_bar);
            menuContent = findViewById(R.id.menu_content);
            deviceIdText = (TextView) findView(R.id.tv_title_id);
            connectedText = (TextView) findView(R.id.tv_title_connected);
            downArrow = (ImageView) findView(R.id.iv_down);
            ecuIdLayout = (LinearLayout) findView(R.id.layout_ecu_id);
            // The id row is clickable except on the device's own hotspot: it looks for devices.
            ecuIdLayout.setOnClickListener(v -> searchDevices());
            bottomNavigation = findViewById(R.id.navigation);
            bottomNavigation.setOnNavigationItemSelectedListener(navigationListener);
            ecuHomeFragment = HomeFragmentByEcu.newInstance();
            componentFragment = ComponentFragmentByEcu.newInstance();
            ecuDataFragment = DataFragmentByEcu.newInstance();
            ecuSettingFragment = SettingFragmentByEcu.newInstance();
            aboutFragment = AboutFragmentByEcu.newInstance();
            storageHomeFragment = HomeFragmentByStorage.newInstance("MainStorage", "Home");
            storageDataFragment = DataFragmentByStorage.newInstance();
            storageSettingFragment = SettingFragmentByStorage.newInstance("MainStorage", "Setting");

            // The main screen is a root page, so the action bar hides its back arrow and back
            // text.
            actionBar.setCanBack(false);
            actionBar.setBackTextVisible(false);
            // Must run before setSelectedItemId, because selecting a tab calls navigationListener,
            // which shows a fragment by index from the list built here.
            setupFragments();
            // An intent with changeLanguage set opens on the about tab, where the language is
            // chosen; any other start opens on home.
            if (getIntent().getBooleanExtra("changeLanguage", false)) {
                bottomNavigation.setSelectedItemId(R.id.navigation_about);
            } else {
                bottomNavigation.setSelectedItemId(R.id.navigation_home);
            }

            // The title shows the stored device id before the connection-state branch chooses the
            // status text.
            deviceIdText.setText(BaseApplication.getApStorageInfo().getCurrentDeviceId());
            // The stored connection type picks the title state. LAN, BltConnected or DONGLE, and
            // BltUnConnected each have their own state, and any other value, including null, falls
            // through to the AP hotspot state. The AP state also runs after the row's click
            // listener is set, so its setClickable(false) takes effect.
            if ("LAN".equalsIgnoreCase(BaseApplication.getApStorageInfo().getConnectToEcuType())) {
                //连上ECU，直接显示Home页面
                showLanConnectedState(null);
            } else if ("BltConnected".equalsIgnoreCase(BaseApplication.getApStorageInfo().getConnectToEcuType())
                    || "DONGLE".equalsIgnoreCase(BaseApplication.getApStorageInfo().getConnectToEcuType())) {
                //显示蓝牙已连接状态
                showBltConnectedState(null);
            } else if ("BltUnConnected".equalsIgnoreCase(BaseApplication.getApStorageInfo().getConnectToEcuType())) {
                //显示蓝牙已断开连接状态
                showBltDisconnectedState(null);
            } else {
                //显示连接AP模式
                showConnectApState(null);
            }
        } catch (Exception e) {
            // Any failure during view setup is only logged, and the Bluetooth listeners below are
            // still registered.
            Logger.e(e, tag);
        }

        //蓝牙连接状态监听器
        BlufiManager.setStatusListener(new BlufiManager.StatusListener() {
            @Override
            public void onStatus(Map<String, Object> statusMap) {
                // Only status code 9007 is handled, with "0" passed as the parse fallback. A
                // result of "success" counts as connected and anything else as disconnected; both
                // cases change views, so they are posted to the UI thread.
                if (9007 == Integer.parseInt(ParseUtils.toPlainNumberStringOr(statusMap.get("msgWhat"), "0"))) {
                    if ("success".equalsIgnoreCase(String.valueOf(statusMap.get("result")))) {
                        //蓝牙已连接
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showBltConnectedState(null);
                            }
                        });
                    } else {
                        //连接断开
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showBltDisconnectedState(null);
                            }
                        });
                    }
                }
            }
        });

        //接收数据监听器
        BlufiManager.setEventListener(new BlufiManager.EventListener() {
            @Override
            public void onEvent(Map<String, Object> event) {
                // Event 9000 reports the outcome of a BluFi connection. The BluFi flag and the
                // device id are stored before the result is checked, so both branches see them.
                if (9000 == Integer.parseInt(ParseUtils.toPlainNumberStringOr(event.get("msgWhat"), "0"))) {
                    BaseApplication.getApStorageInfo().setBluFiFlag(true);
                    String deviceId = String.valueOf(event.get("deviceId"));
                    // The ECU id is the second "_"-separated part: "A_B" gives "B", and an id with
                    // no underscore, including the text "null" for a missing value, gives an empty
                    // string.
                    String ecuId = deviceId.split("_").length > 1 ? deviceId.split("_")[1] : "";
                    BaseApplication.getApStorageInfo().setCurrentDeviceId(ecuId);
                    if ("success".equalsIgnoreCase(String.valueOf(event.get("result")))) {
                        //通过蓝牙连接上设备，开始登录到设备
                        new Thread(new Runnable() {
                            Message message = resultHandler.obtainMessage();

                            @Override
                            public void run() {
                                // This placeholder is replaced by the result of loginToLocal two
                                // lines later.
                                communicationResolve = new StorageCommunicationResolve();
                                StorageCommunication storageCommunication = new StorageCommunication();
                                communicationResolve = storageCommunication.loginToLocal();
                                message.what = 1004;
                                resultHandler.sendMessage(message);
                            }
                        }).start();
                    } else {
                        //连接断开
                        dismissDialog();
                        BaseApplication.getApStorageInfo().setConnectToEcuType("BltUnConnected");
                        showBltDisconnectedState(null);
                        reinitMainView();
                    }
                }
            }
        });
    }

    /**
     * 请求初始化信息(ECU)
     */
    private void requestInitializationInfo() {
        // A random UUID without dashes, 32 hex characters, serves as the message id.
        String messageId = String.valueOf(UUID.randomUUID()).replace("-", "");

        // 1. 构造请求头
        Map<String, Object> requestMap = new HashMap<>();
        // The shared request header comes first, then the per-message fields; sendtime is a
        // 14-digit local timestamp.
        requestMap.putAll(DeviceRequestParams.buildRequestHeader());
        requestMap.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        requestMap.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
        requestMap.put("messagetype", "get");
        requestMap.put("datatype", "initializationInfo");
        requestMap.put("messageid", messageId);

        // 2. 构造请求体
        Map<String, String> mapData = new HashMap<>();
        mapData.put("T", "APS");
        mapData.put("V", "1");
        mapData.put("EID", BaseApplication.getApStorageInfo().getCurrentDeviceId());

        requestMap.put("messagetype", "get");
        requestMap.put("datatype", "initializationInfo");
        requestMap.put("messagedata", mapData);

        // Sent on a worker thread; the reply comes back through resultHandler as 1007.
        new Thread(() -> sendCommand(mapData, requestMap)).start();
    }

    /**
     * 设置不同类型的Fragment
     */
    private void setupFragments() {
        // Clearing first guarantees the list starts empty and every old fragment has left the
        // manager, so positions and "f" tags match the new menu.
        removeAllFragments();//先全部清理

        // Position 0 is always home: the storage home for storage devices and the ECU home
        // otherwise.
        if (1 == BaseApplication.getApStorageInfo().getStorageFlag()) {
            fragments.add(storageHomeFragment);
        } else {
            fragments.add(ecuHomeFragment);
        }
        // The menu layout is chosen in step with the list: PV adds a fresh component fragment at
        // position 1. Otherwise the Bluetooth or Wi-Fi storage-only menu is chosen by the BluFi
        // flag.
        if (1 == BaseApplication.getApStorageInfo().getPvFlag()) {
            bottomNavigation.inflateItems(R.layout.menu_apstorage_pv_manager_offline);
            fragments.add(ComponentFragmentByEcu.newInstance());
        } else {
            if (BaseApplication.getApStorageInfo().isBluFiFlag()) {
                bottomNavigation.inflateItems(R.layout.menu_apstorage_only_manager_offline_blt);
            } else {
                bottomNavigation.inflateItems(R.layout.menu_apstorage_only_manager_offline);
            }
        }

        // Storage devices skip the data page only when PV is off and BluFi is on. For example,
        // storage with PV 0 over Bluetooth gives [home, setting, about], which matches the
        // StorageBlt codes 0 to 2.
        if (1 == BaseApplication.getApStorageInfo().getStorageFlag()) {
            // 蓝牙下不显示数据页面（PV菜单始终包含数据页面）
            if (1 == BaseApplication.getApStorageInfo().getPvFlag() || !BaseApplication.getApStorageInfo().isBluFiFlag()) {
                fragments.add(storageDataFragment);
            }
            fragments.add(storageSettingFragment);
        } else {
            fragments.add(ecuDataFragment);
            fragments.add(ecuSettingFragment);
        }
        // About is always last, so its index equals the list size minus one in every variant.
        fragments.add(aboutFragment);
    }

    /**
     * Created while the activity is constructed, so it runs on the main thread's looper, and
     * worker threads can post results here for view updates.
     */
    @SuppressLint("HandlerLeak")
    private Handler resultHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message message) {
            Bundle data = message.getData();
            switch (message.what) {
                // Search results: Devices whose storageFunction is 1 are kept and stored both in
                // the shared info and locally. The picker then opens even when nothing was found,
                // showing an empty list.
                case 0: {
                    dismissDialog();
                    storageDevices.clear();
                    if (null != ecuDeviceList && !ecuDeviceList.isEmpty()) {
                        List<StorageDeviceInfo> list = new ArrayList<>();
                        for (Map<String, String> map : ecuDeviceList) {
                            // A missing or non-numeric storageFunction is parsed with "0" as the
                            // fallback, so such a device is left out.
                            if (1 == Integer.parseInt(ParseUtils.toPlainNumberStringOr(map.get("storageFunction"), "0"))) {
                                list.add(new StorageDeviceInfo(
                                        map.get("deviceId"),
                                        map.get("ip"),
                                        map.get("softVersion"),
                                        map.get("model"),
                                        Integer.parseInt(ParseUtils.toPlainNumberStringOr(map.get("storageFunction"), "0")),
                                        Integer.parseInt(ParseUtils.toPlainNumberStringOr(map.get("pvFunction"), "0"))
                                ));
                            }
                        }
                        BaseApplication.getApStorageInfo().setListStorageDeviceInfo(list);
                        storageDevices.addAll(list);
                    }
                    showDeviceSelectDialog();
                }
                break;
                case 1: {
                    // Shows the ECU id carried in the message bundle under "ecuID".
                    deviceIdText.setText(data.getString("ecuID"));
                }
                break;
                // Bluetooth login reply. Return code 5 with result false is ignored. Success
                // switches the info to storage-only over Bluetooth, taking the IP and device id
                // from the first reply row, then rebuilds the screen. Any other reply shows a
                // failure toast, and the dialog is closed in every case.
                case 1004: {
                    //把显示的设置为蓝牙连接上后的ID
                    communicationResolve.setCommContext(BaseApplication.getAppContext());//必须先设置才能解析
                    Map<String, Object> result = communicationResolve.dealWithCode(false);

                    //处理是否能登录成功
                    if ("false".equals(String.valueOf(result.get("result")))
                            && "5".equals(String.valueOf(result.get("code")))) {
                        //返回码5时不做处理
                    } else if ("true".equals(String.valueOf(result.get("result")))) {
                        //--获取需要的数据,然后执行业务代码
                        List<Map<String, Object>> list = communicationResolve.getReplyData();
                        //蓝牙连接上ECU，把连接类型设置成BltConnected
                        BaseApplication.getApStorageInfo().setStorageFlag(1);
                        BaseApplication.getApStorageInfo().setPvFlag(0);
                        BaseApplication.getApStorageInfo().setConnectToEcuType("BltConnected");
                        // This reads element 0, so a successful reply is expected to hold at least
                        // one row.
                        BaseApplication.getApStorageInfo().setLocalIp(String.valueOf(list.get(0).get("dcmIP")));
                        BaseApplication.getApStorageInfo().setCurrentDeviceId(String.valueOf(list.get(0).get("deviceId")));
                        showBltConnectedState(null);
                        reinitMainView();
                    } else {
                        //请求登录失败消息.
                        showToastSafe(getText2(R.string.failed_to_request));
                    }
                    dismissDialog();
                }
                break;
                case 1007://处理初始化信息
                {
                    // Initialization reply. When the request succeeded and the status is non-empty
                    // and not "2", a dialog that can't be cancelled sends the user to
                    // LoginActivity and closes this screen. A status of "2", or an empty one,
                    // leaves the screen as it is.
                    Map<String, Object> replyMap = communicationResolve.dealWithCode(false);
                    if ("true".equals(String.valueOf(replyMap.get("result")))) {
                        String status = (String) communicationResolve.getReplyDataNew().get("status");
                        if (!TextUtils.isEmpty(status) && !status.equals("2")) {
                            new DialogBuilder(MainActivityByEcu.this).setTitle(R.string.note).setTitleColor(R.color.dataText_ecu, false)
                                    .setMessage(CommUtils.getResString(R.string.device_without_initializationInfo)).setMessageColor(R.color.dataTag_ecu, false)
                                    .setCancelable(false).setPositiveButton(CommUtils.getResString(R.string.ok), view -> {
                                        Intent intent = new Intent(MainActivityByEcu.this, LoginActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }).create().show();
                        }
                    }
                }
                break;
                default:
            }
            // Returning false lets Handler.handleMessage run as well; that method does nothing on
            // this plain Handler.
            return false;
        }
    });

    /**
     * 发送请求
     *
     * @param mapData  请求体
     * @param parmMain 请求参数
     */
    private void sendCommand(Map<String, String> mapData, Map<String, Object> parmMain) {
        // Runs on the caller's worker thread. The blocking send stores its reply in
        // communicationResolve before message 1007 is posted, so the handler reads the new reply.
        Message message = resultHandler.obtainMessage();
        communicationResolve = new StorageCommunication().sendNewCommand(mapData, parmMain, EndpointSelector.Endpoint.GetInitializationInfo);
        message.what = 1007;
        resultHandler.sendMessage(message);
    }

    /**
     * Looks for storage devices on the LAN (the UDP discovery of LocalConnectionActivityByEcu); the
     * answers come back to resultHandler as message 0, which offers them in the device picker.
     */
    private void searchDevices() {
        // The progress dialog opened here is closed by resultHandler case 0 once the search thread
        // posts its result.
        showDialog(this);
        new Thread(() -> {
            StorageCommunication storageCommunication = new StorageCommunication();
            storageCommunication.sendUDPMsg("{\"T\":\"APS\",\"V\":\"1\",\"C\":\"A0\"}", "255.255.255.255");
            ecuDeviceList = storageCommunication.receUDPMsg();
            resultHandler.sendEmptyMessage(0);
        }).start();
    }

    /**
     * 设置连接到AP热点状态【ECU模式】
     */
    private void showConnectApState(String deviceId) {
        // In AP hotspot mode the device can't be switched, so the arrow is hidden and the id row
        // stops responding to taps.
        deviceIdText.setText(deviceId == null ? BaseApplication.getApStorageInfo().getCurrentDeviceId() : deviceId);
        connectedText.setText(R.string.ess_connect_ap);
        downArrow.setVisibility(View.GONE);
        ecuIdLayout.setClickable(false);
    }

    /**
     * 设置蓝牙连接状态【蓝牙已连接、ECU模式】
     */
    private void showBltConnectedState(String deviceId) {
        // A null deviceId falls back to the stored current id. The arrow and the clickable row let
        // the user search for another device.
        deviceIdText.setText(deviceId == null ? BaseApplication.getApStorageInfo().getCurrentDeviceId() : deviceId);
        connectedText.setText(R.string.ess_bt_connected);
        downArrow.setVisibility(View.VISIBLE);
        ecuIdLayout.setClickable(true);
    }

    /**
     * 设置蓝牙断开状态【蓝牙已断开连接、ECU模式】
     */
    private void showBltDisconnectedState(String deviceId) {
        // Even when disconnected, the row stays clickable so another device can be searched for
        // and picked.
        deviceIdText.setText(deviceId == null ? BaseApplication.getApStorageInfo().getCurrentDeviceId() : deviceId);
        connectedText.setText(R.string.ess_bt_disconnected);
        downArrow.setVisibility(View.VISIBLE);
        ecuIdLayout.setClickable(true);
    }

    /**
     * 设置Lan连接状态（ECU模式）
     *
     * @param deviceId 设备ID，为null时使用当前设备ID
     */
    private void showLanConnectedState(String deviceId) {
        // The same device-switching affordance as the Bluetooth states, with the LAN status text.
        deviceIdText.setText(deviceId == null ? BaseApplication.getApStorageInfo().getCurrentDeviceId() : deviceId);
        connectedText.setText(R.string.ess_connect_lan);
        downArrow.setVisibility(View.VISIBLE);
        //连上ECU模式时，可以点击更换设备
        ecuIdLayout.setClickable(true);
    }

    /**
     * showDeviceSelectDialog【设备选择设备弹框】
     */
    private void showDeviceSelectDialog() {
        // Labels are rebuilt from storageDevices each time the picker opens, so options1 in the
        // callback is an index into the current search results.
        deviceIds.clear();
        for (StorageDeviceInfo device : storageDevices) {
            deviceIds.add(device.getEcuDevId());
        }

        OptionsPickerView pvCustomOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                // An empty picker can still be confirmed, so the callback returns early before
                // indexing the list.
                if (null == deviceIds || deviceIds.isEmpty()) {
                    return;//设备为空
                }
                String deviceId = deviceIds.get(options1);
                deviceIdText.setText(deviceId);
                BaseApplication.getApStorageInfo().setCurrentDeviceId(deviceId);
                // The first device with the chosen id wins, and break stops the loop there. A
                // device with Bluetooth connects through BlufiManager, and the outcome arrives
                // later as event 9000.
                for (StorageDeviceInfo storageDeviceInfo : storageDevices) {
                    if (deviceId.equals(String.valueOf(storageDeviceInfo.getEcuDevId()))) {
                        if (storageDeviceInfo.getBltFunction()) {
                            //去连蓝牙
                            showDialog(MainActivityByEcu.this);
                            connectBluetoothDevice(storageDeviceInfo);
                        } else {
                            // LAN path: the device's system id, flags and IP are copied into the
                            // shared info. The BluFi flag is cleared before reinitMainView so the
                            // Wi-Fi menu variant is built, and Bluetooth is then disconnected with
                            // retry off.
                            BaseApplication.getApStorageInfo().setSystemId(String.valueOf(storageDeviceInfo.getSystemId()));
                            BaseApplication.getApStorageInfo().setCurrentDeviceId(String.valueOf(storageDeviceInfo.getEcuDevId()));
                            BaseApplication.getApStorageInfo().setStorageFlag(storageDeviceInfo.getStorageFunction());
                            BaseApplication.getApStorageInfo().setPvFlag(storageDeviceInfo.getPvFunction());
                            BaseApplication.getApStorageInfo().setLocalIp(storageDeviceInfo.getIp());
                            BaseApplication.getApStorageInfo().setBluFiFlag(false);
                            showLanConnectedState(null);
                            reinitMainView();//重新初始化界面
                            BlufiManager.setRetryEnabled(false);
                            BlufiManager.disconnect(true);//断开
                        }
                        break;
                    }
                }
            }
        }).setSubmitText(getText2(R.string.ok)).setCancelText(getText2(R.string.cancel)).
                setSubmitColor(SkinCompatResources.getColor(this, R.color.dataTag)).setBgColor(SkinCompatResources.getColor(this, R.color.card_bg)).setTitleBgColor(SkinCompatResources.getColor(this, R.color.card_bg)).setTitleColor(SkinCompatResources.getColor(this, R.color.dataText_ecu)).setCancelColor(SkinCompatResources.getColor(this, R.color.dataTag)).build();
        pvCustomOptions.setPicker(deviceIds);
        pvCustomOptions.show();
    }

    /**
     * 使用Fragment的方法
     *
     * @param position Fragment下标
     */
    private synchronized void showFragmentAt(int position) {
        // Synchronized so overlapping tab selections can't interleave transactions. An index
        // outside the list throws, which is logged, and currentFragment stays unchanged.
        try {
            // Selecting the fragment already shown builds no transaction.
            if (currentFragment != fragments.get(position)) {
                if (fragmentManager == null) {
                    fragmentManager = getSupportFragmentManager();
                }
                FragmentTransaction transaction;
                // A fragment is only shown again when it is still added under its "f"+position
                // tag. Otherwise it is added with that tag, and the current fragment is hidden
                // either way, so earlier pages keep their state.
                if (fragments.get(position).isAdded() && fragmentManager.findFragmentByTag("f" + position) != null) {
                    if (currentFragment == null) {
                        transaction = fragmentManager.beginTransaction().show(fragments.get(position)); //显示第一个
                    } else {
                        transaction = fragmentManager.beginTransaction().hide(currentFragment).show(fragments.get(position));
                    }
                } else {
                    if (currentFragment == null) {
                        transaction = fragmentManager.beginTransaction().add(R.id.menu_content, fragments.get(position), "f" + position);
                    } else {
                        transaction = fragmentManager.beginTransaction().hide(currentFragment).add(R.id.menu_content, fragments.get(position), "f" + position);
                    }
                }
                // commit is asynchronous, so the change is applied on a later main-thread pass.
                transaction.commit();
            }
            // Updated even when nothing changed, so the next call hides the right fragment.
            currentFragment = fragments.get(position);
        } catch (Exception e) {
            Logger.e(e, tag);
        }
    }

    /**
     * 清理所有的Fragment
     */
    private void removeAllFragments() {
        // Every fragment the manager holds is removed, including ones added under old positions,
        // so tags from a previous menu variant can't be reused by mistake.
        try {
            if (fragmentManager == null) {
                fragmentManager = getSupportFragmentManager();
            }
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            for (int i = 0; i < fragmentManager.getFragments().size(); i++) {
                transaction.remove(fragmentManager.getFragments().get(i));
            }
            // commitNow applies the removal at once, so the fragments are no longer added when
            // setupFragments and the following showFragmentAt reuse them.
            transaction.commitNow();//remove掉后，重置fragmeng状态
            currentFragment = null;
            fragments.clear();
        } catch (Exception e) {
            Logger.e(e, tag);
        }
    }

    /**
     * Each tab maps to a MenuPage code for the current variant and sets the action bar title. Only
     * the home tab keeps the device id row visible. Unknown tab ids return false.
     */
    private final BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull View tab) {
            if (tab.getId() == R.id.navigation_home) {
                showFragmentAt(MenuPage.getCode(MenuPage.PVHome));
                actionBar.setTitle(getText2(R.string.nav_home));
                actionBar.setNextNeedImageView(false);
                ecuIdLayout.setVisibility(View.VISIBLE);
                return true;
            } else if (tab.getId() == R.id.navigation_component) {
                showFragmentAt(MenuPage.getCode(MenuPage.PVComponent));
                actionBar.setTitle(getText2(R.string.nav_component));
                actionBar.setNextNeedImageView(false);
                ecuIdLayout.setVisibility(View.GONE);
                return true;
            } else if (tab.getId() == R.id.navigation_data) {
                // Data exists only as PVData (index 2) with PV, or StorageWifiData (index 1)
                // otherwise; the Bluetooth storage menu has no data page to select.
                if (1 == BaseApplication.getApStorageInfo().getPvFlag()) {
                    showFragmentAt(MenuPage.getCode(MenuPage.PVData));
                } else {
                    showFragmentAt(MenuPage.getCode(MenuPage.StorageWifiData));
                }
                actionBar.setTitle(getText2(R.string.nav_data));
                actionBar.setNextNeedImageView(false);
                ecuIdLayout.setVisibility(View.GONE);
                return true;
            } else if (tab.getId() == R.id.navigation_setting) {
                // The setting index is 3 with PV, 1 on Bluetooth storage and 2 on Wi-Fi storage,
                // matching where setupFragments put the setting fragment.
                if (1 == BaseApplication.getApStorageInfo().getPvFlag()) {
                    showFragmentAt(MenuPage.getCode(MenuPage.PVSetting));
                } else {
                    if (BaseApplication.getApStorageInfo().isBluFiFlag()) {
                        showFragmentAt(MenuPage.getCode(MenuPage.StorageBltSetting));
                    } else {
                        showFragmentAt(MenuPage.getCode(MenuPage.StorageWifiSetting));
                    }
                }
                actionBar.setTitle(getText2(R.string.ecu_workspace));
                actionBar.setNextNeedImageView(false);
                ecuIdLayout.setVisibility(View.GONE);
                return true;
            } else if (tab.getId() == R.id.navigation_about) {
                // About is 4 with PV, 2 on Bluetooth storage and 3 on Wi-Fi storage, the last
                // position of each list.
                if (1 == BaseApplication.getApStorageInfo().getPvFlag()) {
                    showFragmentAt(MenuPage.getCode(MenuPage.PVAbout));
                } else {
                    if (BaseApplication.getApStorageInfo().isBluFiFlag()) {
                        showFragmentAt(MenuPage.getCode(MenuPage.StorageBltAbout));
                    } else {
                        showFragmentAt(MenuPage.getCode(MenuPage.StorageWifiAbout));
                    }
                }
                actionBar.setTitle(getText2(R.string.nav_setting));
                actionBar.setNextNeedImageView(false);
                ecuIdLayout.setVisibility(View.GONE);
                return true;
            }
            return false;
        }
    };

    /**
     * 按下物理键返回按钮执行该方法
     */
    @Override
    public void onBackPressed() {
        // The back action closes the main screen outright, without returning to any earlier
        // activity.
        finish();
    }

    /**
     * 监听Back键按下事件：两秒内连按两次退出
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed on key down. A first press shows a toast and records the time;
        // a second press within 2000 ms finishes. For example, presses at 0 and 1500 ms exit,
        // while a second press at 2500 ms only toasts again.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            // lastBackPressedTime starts at 0, so the very first press is always far more than
            // 2000 ms later and shows the toast.
            if ((System.currentTimeMillis() - lastBackPressedTime) > 2000) {
                showToastSafe(CommUtils.getResStringOrDefault(R.string.double_back_finish, ""));
                lastBackPressedTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 重新初始化主界面
     */
    private void reinitMainView() {
        // Items are cleared before setupFragments inflates the new menu, so the old variant's tabs
        // don't remain.
        bottomNavigation.clearItems(); //清理掉布局
        if (null != storageHomeFragment) {
            // The cached storage info is dropped and the storage home is told to fetch its config
            // first, so the new device's data is loaded fresh.
            BaseApplication.getApStorageInfo().setStorageBaseInfo(null);
            storageHomeFragment.setConfigFetchFirst(true);
        }
        setupFragments();
        // Home is selected after the list is rebuilt, so index 0 shows the new home fragment. The
        // initialization request is sent to the device that is now current.
        bottomNavigation.setSelectedItemId(R.id.navigation_home);
        requestInitializationInfo();
    }

    /**
     * 连接蓝牙设备
     */
    private void connectBluetoothDevice(StorageDeviceInfo storageDeviceInfo) {
        // The picked device's Bluetooth handle is given to BlufiManager before the reconnect; the
        // connection result arrives through the event listener as 9000.
        BlufiManager.setDevice(storageDeviceInfo.getBluetoothDevice());
        BlufiManager.reconnectWithContext(MainActivityByEcu.this);
    }

    @NonNull
    @Override
    public AppCompatDelegate getDelegate() {
        // Returns the skin library's delegate, which lets SkinCompatResources colors and skinned
        // views apply to this activity.
        return SkinAppCompatDelegateImpl.get(this, this);
    }


    /**
     * 显示/隐藏关闭蜂鸣器的悬浮提示
     *
     * @param show 是否显示
     * @param text 提示文案
     */
    public void showCloseBuzzerHint(boolean show, String text) {
        // The text is set even when hiding, and the background and layout are toggled together so
        // the overlay never shows half.
        closeBuzzerHint.setText(text);
        closeBuzzerBg.setVisibility(show ? View.VISIBLE : View.GONE);
        closeBuzzerLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroy() {
        // The storage home's schedulers are stopped before the activity is torn down. Bluetooth is
        // then disconnected with retry off, and the client is released.
        storageHomeFragment.stopSchedulers();
        super.onDestroy();
        BlufiManager.setRetryEnabled(false);
        BlufiManager.disconnect(true);
        BluetoothClient.release();
    }
}

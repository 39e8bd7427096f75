/*
 * Runs a WebView-based device connection flow, tying JavaScript pages to Bluetooth, Wi-Fi access
 * point and local device requests. Page calls arrive on EcuJsBridge and the other registered
 * bridges. Each device request runs on a background thread, stores its resolver in the shared
 * storageResolver field, then posts a message code to the main-thread handler, which reads that
 * resolver and picks the next screen. Results go back to the page through evaluateJavascript. Mode
 * flags, device ID and local IP are written to BaseApplication.getApStorageInfo() before each
 * navigation, and onCreate registers the Bluetooth, Wi-Fi and network listeners that onDestroy
 * releases.
 */
package com.lorsator.emapp.apStorage.Initialization;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import receiver.ApStateListener;
import receiver.BleStateListener;
import receiver.WifiStateReceiver;

import com.lorsator.android_resource.view.BridgePageClient;
import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.activity.AhsActivity;
import com.lorsator.emapp.activity.BaseActivity;
import com.lorsator.emapp.activity.ConnectEcuActivity;
import com.lorsator.emapp.activity.DirectEcuHomeActivity;
import com.lorsator.emapp.activity.InitNormalEcuActivity;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationResolve;
import com.lorsator.emapp.ecuModel.MainActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;
import com.lorsator.emapp.po.Skin;
import com.lorsator.emapp.view.WebView;

import app.util.ApiUrls;
import app.util.NetworkUtils;
import app.util.StatusBarHelper;

import app.ui.widget.ProgressDialog;

import app.locale.LocaleUtils;
import app.locale.PrefsUtils;

import app.util2.CommUtils;
import app.util2.DateUtils;
import app.util2.DialogBuilder;
import app.util2.EcuApi;
import app.util2.ParseUtils;

import app.bluetooth.BlufiManager;
import app.bluetooth.BluetoothClient;

import app.bluetooth2.ActivityBridge;
import app.bluetooth2.BleScanCallback;
import app.bluetooth2.BluetoothScanBridge;
import app.bluetooth2.EcuWebBridge;
import app.bluetooth2.WebJsBridge;

import app.ecu.EcuCommands;
import app.ecu.ResultCallback;

import api.DeviceRequestParams;
import api.EndpointSelector;

import device.protocol.FeatureName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import com.alibaba.fastjson.JSON;

/**
 * Implements both listener interfaces, so onBleStateChanged and onApStateChanged receive integer
 * state codes. The activity itself is handed to the WifiStateReceiver built in onCreate.
 */
public class EcuActivity extends BaseActivity implements BleStateListener, ApStateListener {
    public class EcuJsBridge {


        @JavascriptInterface
        public void back() {
            Log.w("back...", "");
            // upgrading is set only by the page through setIsUpgrading. While it is true, leaving
            // the page is refused from both this bridge and the hardware back key.
            if (upgrading) {
                Toast.makeText(EcuActivity.this, CommUtils.getResString(R.string.upgrading_not_allow_back), Toast.LENGTH_SHORT).show();
            } else {
                // canGoBack, goBack and finish must run on the UI thread, so the whole decision
                // moves there.
                runOnUiThread(() -> {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        // With no page history left, BluFi retry is turned off before
                        // disconnecting, then the client is released and the activity closes.
                        // onBackPressed uses the same order.
                        BlufiManager.setRetryEnabled(false);
                        BlufiManager.disconnect(true);
                        BluetoothClient.release();
                        finish();
                    }
                });
            }
        }
        @JavascriptInterface
        public void setTitleText(String text) {
            Log.w("setTitleText...", text);
            EcuActivity.this.runOnUiThread(() -> actionBar.setTitle(text));
        }

        @JavascriptInterface
        public void setBleCanReConnect(boolean bool) {
            // bleConnected is cleared whatever value is passed. Until onActivityResult sets it
            // again, the network callbacks in onCreate stop sending AP results to the page.
            bleConnected = false;
            BlufiManager.setRetryEnabled(bool);
        }
        @JavascriptInterface
        public void setCommunicationType(String communicationType) {
            // The string stored here is what startEcuActivity compares against "ECU", and what the
            // Wi-Fi result branch of onActivityResult checks.
            BaseApplication.setEcuSerial(communicationType);
        }
        /**
         * 进入storage
         */
        @JavascriptInterface
        public void startStorageActivity() {
            // Sets storage mode (storage 1, pv 0) before opening the main screen. NEW_TASK
            // together with CLEAR_TASK replaces the whole task, so this activity is removed
            // without calling finish.
            BaseApplication.getApStorageInfo().setStorageFlag(1);
            BaseApplication.getApStorageInfo().setPvFlag(0);
            Intent intent = new Intent();
            intent.setClass(EcuActivity.this, MainActivityByEcu.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        /**
         * 进入ahs
         */
        @JavascriptInterface
        public void startAHStorageActivity() {
            BaseApplication.getApStorageInfo().setStorageFlag(1);
            BaseApplication.getApStorageInfo().setPvFlag(0);
            Intent intent = new Intent();
            intent.setClass(EcuActivity.this, AhsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            // Uses the same flags as startStorageActivity, but also calls finish explicitly.
            finish();
        }

        /**
         *是否可以按返回键，默认可以
         */
        @JavascriptInterface
        public void setCanBack(boolean bool) {
            // canBack is read only by onBackPressed; the bridge method back() ignores it.
            canBack = bool;
        }
        /**
         *去连接ap
         */
        @JavascriptInterface
        public void connectAp() {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_WIFI_SETTINGS);
            // Request code 0 is handled in onActivityResult. waitingWifiResult is not set here, so
            // on return the page gets connectResult('success' or 'fail') instead of the
            // login-and-route path.
            startActivityForResult(intent, 0);
        }
        /**
         * 升级过程中禁止退出
         * */
        @JavascriptInterface
        public void setIsUpgrading(boolean bool) {
            upgrading = bool;
        }

        private void notifyBleConnectState() {
            if (webView != null && webView.getContext() != null) {
                boolean isConnected = BlufiManager.connected;
                // Concatenating the boolean gives the page the quoted text 'true' or 'false'.
                webView.evaluateJavascript("javascript:getBleConnectStateResult('" + isConnected + "')", null);
            }
        }

        private void notifyNeedInitState() {
            if (webView != null && webView.getContext() != null) {
                // The page is always told that no initialization is needed.
                webView.evaluateJavascript("javascript:getNeedInitializationInfoResult('false')", null);
            }
        }
        /**
         * 是否通过BluFi连接过设备
         * */
        @JavascriptInterface
        public boolean getBluFiFlag() {
            return BaseApplication.getApStorageInfo().isBluFiFlag();
        }
        // LocalDeviceId
        @JavascriptInterface
        public String getLocalDeviceId() {
            return BaseApplication.getApStorageInfo().getCurrentDeviceId();
        }
        @JavascriptInterface
        public void goToMain() {
            // goingToMain makes the MSG_LOGIN_TO_LOCAL branch go to the main screen even when the
            // reported function flags are not storage 0 / pv 1.
            goingToMain = true;
            if (CommUtils.getWifiIpAddress().contains("172.30.1.")) {
                BaseApplication.getApStorageInfo().setLocalIp("172.30.1.1");
                loginToLocal();
            } else if (CommUtils.getWifiIpAddress().contains("10.10.100.")) {
                BaseApplication.getApStorageInfo().setLocalIp("10.10.100.254");
                BaseApplication.getApStorageInfo().setStorageFlag(0);
                BaseApplication.getApStorageInfo().setPvFlag(1);
                BaseApplication.getApStorageInfo().setConnectToEcuType("AP");
                enterEcuHome();
            } else {
                Toast.makeText(BaseApplication.getAppContext(), CommUtils.getResString(R.string.failConnectAp), Toast.LENGTH_SHORT).show();
            }
        }
        /**
         * 根据ap或者ble 得到初始化信息
         */
        @JavascriptInterface
        public void getInitializationInfo() {
            // Runs the login request off the UI thread. The Message is obtained when the Runnable
            // is built, and the resolver is stored in storageResolver before MSG_GET_INIT_TAG is
            // posted, so the handler reads this request's result.
            new Thread(new Runnable() {
                Message msg = handler.obtainMessage();
                @Override
                public void run() {
                    storageResolver = new StorageCommunicationResolve();
                    StorageCommunication storageCom = new StorageCommunication();
                    storageResolver = storageCom.loginToLocal();
                    msg.what = MSG_GET_INIT_TAG;
                    handler.sendMessage(msg);
                }
            }).start();
        }

        /**
         *  'true'需要初始化，'false'不需要初始化
         */
        @JavascriptInterface
        public void getNeedInitializationInfo() {
            // evaluateJavascript must be called on the UI thread, so the reply is sent from there.
            EcuActivity.this.runOnUiThread(() -> notifyNeedInitState());
        }
        /**
         * 得到ble连接信息
         */
        @JavascriptInterface
        public void getBleConnectState() {
            EcuActivity.this.runOnUiThread(() -> notifyBleConnectState());
        }
        /**
         * 设置下一步文案
         * */
        @JavascriptInterface
        public void setNextText(boolean needNext) {
            Log.w("setNextText...", "setNextText");
            EcuActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shows or hides the action bar's next button. Tapping it runs the page's
                    // pass() function, as set up in setupActionBar.
                    if (needNext) {
                        actionBar.setNextNeed(true);
                        actionBar.setNextName(CommUtils.getResString(R.string.need_next));
                    } else {
                        actionBar.setNextNeed(false);
                        actionBar.setNextName("");
                    }
                }
            });
        }

        /** 进入ecu主页面（pv主页面） */
        @JavascriptInterface
        public void startEcuActivity() {
            if ("ECU".equals(BaseApplication.getEcuSerial())) {
                BaseApplication.getApStorageInfo().setStorageFlag(0);
                BaseApplication.getApStorageInfo().setPvFlag(1);
                BaseApplication.getApStorageInfo().setBluFiFlag(true);
                BaseApplication.getApStorageInfo().setConnectToEcuType("DONGLE");
                BaseApplication.getApStorageInfo().setLocalIp("0.0.0.0");
                Intent intent = new Intent(EcuActivity.this, DirectEcuHomeActivity.class);
                startActivity(intent);
                finish();
            } else {
                new DialogBuilder(EcuActivity .this, "CONNECTECU").setCancelable(false)
                        .setMessage(CommUtils.getResString(R.string.ess_not_connect_device))
                        .setAltButton(CommUtils.getResString(R.string.ess_connect_device),new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                waitingWifiResult = true;
                                Intent intent = new Intent("android.settings.WIFI_SETTINGS");
                                startActivityForResult(intent, 0);
                            }
                        }).setNeutralButton(CommUtils.getResString(R.string.ess_search_again), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        })
                        .setDismissListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }).build().show();
            }
        }

        @JavascriptInterface
        public void toScan(int queId) {
        }

        @JavascriptInterface
        public void toBatteryScan(String division) {
        }
    }

    /**
     * Message codes posted to the handler, each handled by one branch of handleMessage. The values
     * only need to be distinct from one another.
     */
    private static final int MSG_CONNECTED_NO_INIT = 1003;
    private static final int MSG_SOCKET_CONNECT_TAG = 1004;
    private static final int MSG_GET_INIT_TAG = 1006;
    private static final int MSG_GET_INVERTER_COUNT = 1007;
    private static final int MSG_CONNECTED_AND_INIT = 1005;
    private static final int MSG_LOGIN_TO_LOCAL = 1002;
    private ActionBarByEcu actionBar;
    private ProgressDialog loadingDialog;
    private WebView webView;
    private WifiStateReceiver wifiStateReceiver;
    /**
     * Taken from the registerEcuUid extra. Whether it is empty decides which initialization prompt
     * MSG_CONNECTED_NO_INIT shows, and handleEcuDataApi parses it as a JSON array of strings.
     */
    private String ecuUid;
    private String locale;
    private String skinName;
    private String skinColorName;
    private int backgroundColor;
    /**
     * Written by whichever worker thread ran the last device request, then read by the handler
     * branch for the message that thread posted.
     */
    private StorageCommunicationResolve storageResolver;
    /**
     * The isWorkSpace extra, defaulting to 0. It is appended to the page URL only when a path
     * extra is present.
     */
    private int workSpaceFlag = 0;
    private boolean goingToMain = false;
    /**
     * Gates the network callbacks registered in onCreate: AP results reach the page only while
     * this is true.
     */
    private boolean bleConnected = false;
    private BleScanCallback webJsHelper;
    /**
     * Built during field initialization on the main thread, so it is bound to the main looper.
     * Every posted message is therefore handled where dialogs and views can be touched.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @SuppressLint("HandlerLeak")
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            Map<String, Object> errorMap;
            String storageFunction="";
            String pvFunction="";
            String EID="";
            // Login result. A false result with code "5" does nothing. A true result reads the
            // function flags from the first reply row. Any other result falls back to loadEcuMap,
            // which ends in MSG_CONNECTED_AND_INIT.
            if (msg.what == MSG_LOGIN_TO_LOCAL) {//登录
                storageResolver.setCommContext(BaseApplication.getAppContext());
                errorMap = storageResolver.dealWithCode(false);
                if ("false".equals(String.valueOf(errorMap.get("result"))) && "5".equals(String.valueOf(errorMap.get("code")))) {

                } else {
                    if ("true".equals(String.valueOf(errorMap.get("result")))) {
                        List<Map<String,Object>> datas = storageResolver.getReplyData();
                        if (null != datas && datas.size() > 0) {
                            storageFunction = ParseUtils.toPlainNumberStringOr(datas.get(0).get("storageFunction"), "0");
                            pvFunction = ParseUtils.toPlainNumberStringOr(datas.get(0).get("pvFunction"), "0");
                            EID = ParseUtils.toPlainNumberStringOr(datas.get(0).get("EID"), "0");
                        } else {
                            // When there are no rows both flags become "0" and EID stays empty.
                            // The next check then passes only if goingToMain is true.
                            storageFunction = "0";
                            pvFunction = "0";
                        }
                        // Examples. storageFunction "0" with pvFunction "1" goes to enterEcuHome.
                        // Flags "1" and "1" with goingToMain false show the choose_device toast.
                        // The same flags with goingToMain true store them and call
                        // requestInitializationInfo, because storage is not "0".
                        if ((Integer.parseInt(storageFunction) == 0 && Integer.parseInt(pvFunction) == 1) || goingToMain) {//进入主页面pv
                            BaseApplication.getApStorageInfo().setStorageFlag(Integer.parseInt(storageFunction));
                            BaseApplication.getApStorageInfo().setPvFlag(Integer.parseInt(pvFunction));
                            BaseApplication.getApStorageInfo().setCurrentDeviceId(EID);
                            BaseApplication.getApStorageInfo().setConnectToEcuType("AP");
                            // 连接ecu的情况下，如果Storage=0,没有初始化过，就直接跳转pv主页面即可，不需要跳转初始化安装页面。
                            if (storageFunction.equals("0")) {
                                enterEcuHome();
                            } else {
                                requestInitializationInfo();
                            }
                        } else {
                            Toast.makeText(EcuActivity.this, CommUtils.getResString(R.string.choose_device), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        loadEcuMap();
                    }
                }
                // A Handler created with a Callback and no handleMessage override does nothing
                // more after the callback, so returning true or false here has the same effect.
                return true;
            } else if (msg.what == MSG_CONNECTED_NO_INIT) {//MSG_CONNECTED_NO_INIT
                // With no registerEcuUid extra the normal initialization prompt is shown.
                // Otherwise the prompt that first checks whether the device's ID is among the
                // registered ones.
                if (null == ecuUid || "".equals(ecuUid)) {
                    showInitNormalConfirm();
                } else {
                    showInitConfirm();
                }
            } else if (msg.what == MSG_SOCKET_CONNECT_TAG) {
                showConnectEcuPrompt();
            } else if (msg.what == MSG_GET_INIT_TAG) {//MSG_GET_INIT_TAG
                // The BluFi flag is cleared first and set back to true only after a successful
                // reply with at least one row. An empty row list shows a toast and leaves the flag
                // false.
                loadingDialog.dismiss();
                BaseApplication.getApStorageInfo().setBluFiFlag(false);
                storageResolver.setCommContext(BaseApplication.getAppContext());
                errorMap = storageResolver.dealWithCode(false);
                if ("false".equals(String.valueOf(errorMap.get("result"))) && "5".equals(String.valueOf(errorMap.get("code")))) {
                } else {
                    if ("true".equals(String.valueOf(errorMap.get("result")))) {
                        List<Map<String,Object>> list = storageResolver.getReplyData();
                        if (null == list || list.isEmpty()) {
                            Toast.makeText(EcuActivity.this, CommUtils.getResString(R.string.failed_to_request), Toast.LENGTH_SHORT).show();
                            return false;
                        }
                        BaseApplication.getApStorageInfo().setStorageFlag(1);
                        BaseApplication.getApStorageInfo().setPvFlag(0);
                        BaseApplication.getApStorageInfo().setBluFiFlag(true);
                        BaseApplication.getApStorageInfo().setConnectToEcuType("BltConnected");
                        // dcmIP and deviceId are read from the first row only.
                        BaseApplication.getApStorageInfo().setLocalIp(String.valueOf(list.get(0).get("dcmIP")));
                        BaseApplication.getApStorageInfo().setCurrentDeviceId(String.valueOf(list.get(0).get("deviceId")));
                        requestInitializationInfo();
                    } else {
                        Toast.makeText(EcuActivity.this, CommUtils.getResString(R.string.failed_to_request), Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (msg.what == MSG_GET_INVERTER_COUNT) {
                // Error code "1" or "200" counts as success. Anything else opens the main screen
                // right away.
                loadingDialog.dismiss();
                if (!("1".equals(storageResolver.getErrorCode()) || "200".equals(storageResolver.getErrorCode()))) {
                    Intent intent = new Intent(EcuActivity.this, MainActivityByEcu.class);
                    startActivity(intent);
                    finish();
                    return false;
                }
                // 如果返回数据为空
                if(storageResolver.getCommData().isEmpty()){
                    return false;
                }
                String status = null;
                try {
                    Map<String, Object> initData = storageResolver.getReplyDataNew();
                    // A status of "0" or "1" keeps the user here and shows the
                    // uninitialized-device note. Any other non-empty status, an empty one, or an
                    // exception (for example a non-String status failing the cast) opens the main
                    // screen and finishes.
                    status = (String)initData.get("status");
                    if (!TextUtils.isEmpty(status)) {
                        if (status.equals("0") || status.equals("1")) {
                            new DialogBuilder(EcuActivity.this).setTitle(CommUtils.getResString(R.string.note))
                                    .setTitleColor(R.color.dataText_ecu, false)
                                    .setMessage(CommUtils.getResString(R.string.device_without_initializationInfo))
                                    .setMessageColor(R.color.dataTag_ecu, false)
                                    .setCancelable(Boolean.FALSE)
                                    .setPositiveButton(CommUtils.getResString(R.string.ok), this::onConfirm)
                                    .build().show();
                        } else {
                            Intent intent = new Intent(EcuActivity.this, MainActivityByEcu.class);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        Intent intent = new Intent(EcuActivity.this, MainActivityByEcu.class);
                        startActivity(intent);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Intent intent = new Intent(EcuActivity.this, MainActivityByEcu.class);
                    startActivity(intent);
                    finish();
                }
            } else if (msg.what == MSG_CONNECTED_AND_INIT) { // ecu数据不为空时进入pv的首页
                // ecuMap is filled by the loadEcuMap worker thread. A non-empty map sets PV mode
                // over AP; an empty one only shows the not-on-WLAN message.
                if (!ecuMap.isEmpty()) {
                    BaseApplication.getApStorageInfo().setStorageFlag(0);
                    BaseApplication.getApStorageInfo().setPvFlag(1);
                    BaseApplication.getApStorageInfo().setConnectToEcuType("AP");
                    enterEcuHome();
                } else {
                    new DialogBuilder(EcuActivity.this).setMessage(CommUtils.getResString(R.string.ecu_connect_not_wlan))
                            .setCancelable(Boolean.FALSE)
                            .setPositiveButton(CommUtils.getResString(R.string.ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            }).build().show();
                }
            }
            return false;
        }

        private void onConfirm(View v) {
        }
    });
    // 是否为手机已连接设备
    private boolean connectedFromIntent = false;
    // 是否从系统wifi设置页面返回
    private boolean waitingWifiResult = false;
    // 跳转路径
    private String path = "";
    private boolean upgrading = false;
    private boolean canBack = true;
    private boolean apConnected = false;
    /**
     * Replaced as a whole by loadEcuMap's worker thread, so its reference can change between the
     * clear and the MSG_CONNECTED_AND_INIT check.
     */
    private Map<String, Object> ecuMap = new HashMap<>();

    private void checkEcuRegistered(String ecuUid) {
        // The AtomicBoolean lets the callback lambda record whether a match was found. The loading
        // dialog shown here is dismissed at the end of handleEcuDataApi.
        AtomicBoolean isInnerEcu = new AtomicBoolean(false);
        loadingDialog.show();
        EcuCommands.getEcuInfo((ResultCallback<String>) (String jsonStr) -> {
                handleEcuDataApi(ecuUid, isInnerEcu, jsonStr);
        });
    }

    private void showConnectEcuPrompt() {
        // 如果Activity已经销毁或即将销毁，则不显示弹窗
        if (isFinishing()) {
            return;
        }
        new DialogBuilder(this, "CONNECTECU")
                .setCancelable(Boolean.FALSE)
                .setMessage(CommUtils.getResString(R.string.ess_not_connect_device))
                .setAltButton(CommUtils.getResString(R.string.ess_connect_device), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        waitingWifiResult = true;
                        Intent intent = new Intent("android.settings.WIFI_SETTINGS");
                        startActivityForResult(intent, 0);
                    }
                }).setNeutralButton(CommUtils.getResString(R.string.ess_search_again), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }).setDismissListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }).build().show();

    }


    private void showInitConfirm() {
        // ecuUid is captured when the dialog is built, and the positive button passes that value
        // on.
        String currentPartnerNumber = ecuUid;
        new DialogBuilder(EcuActivity.this).setTitle(CommUtils.getResString(R.string.ecu_init)).setTitleColor(R.color.dataText_ecu, false)
                .setMessage(CommUtils.getResString(R.string.ecu_init_tips))
                .setMessageColor(R.color.dataTag_ecu, false)
                .setCancelable(Boolean.FALSE)
                .setNegativeButton(CommUtils.getResStringOrDefault(R.string.cancel, ""), null)
                .setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok, ""), v -> confirmInitEcu(currentPartnerNumber, v))
                .build().show();
    }

    private void confirmInitEcu(String currentPartnerNumber, View v) {
        // checkEcuRegistered shows a dialog, so it is posted to the UI thread.
        runOnUiThread(() -> checkEcuRegistered(currentPartnerNumber));
    }

    private void showInitNormalConfirm() {
        new DialogBuilder(EcuActivity.this).setTitle(CommUtils.getResString(R.string.ecu_init)).setTitleColor(R.color.dataText_ecu, false)
                .setMessage(CommUtils.getResString(R.string.ecu_init_tips))
                .setMessageColor(R.color.dataTag_ecu, false)
                .setCancelable(Boolean.FALSE)
                .setNegativeButton(CommUtils.getResStringOrDefault(R.string.cancel, ""), null)
                .setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok, ""), v -> openInitNormalEcu(v))
                .build().show();
    }

    private void openInitNormalEcu(View v) {
        // This activity is not finished, so returning from normal initialization comes back here.
        startActivity(new Intent(this, InitNormalEcuActivity.class));
    }

    /**
     * 仅pv时根据逆变器数量决定进入的页面，否则进入主页面
     */
    private void enterEcuHome() {
        // Only PV mode with storage not 1 queries the inverter count. For example, pv 1 with
        // storage 0 calls getEcuInfo, while storage 1 goes straight to the main screen and
        // finishes.
        if (1 == BaseApplication.getApStorageInfo().getPvFlag() && 1 != BaseApplication.getApStorageInfo().getStorageFlag()) {
            EcuCommands.getEcuInfo((ResultCallback<String>) jsonStr -> handleInverterCount(jsonStr));
        } else {
            startActivity(new Intent(this, MainActivityByEcu.class));
            finish();
        }
    }

    private void handleInverterCount(String jsonStr) {
        List<Map<String, Object>> list = ParseUtils.parseObjectMapList(jsonStr);
        Message message;
        int what;
        // The reply's first element must have code "1" (any case). Its data field is parsed again
        // as a list, and the first row's inverterTotalCount is read as a double. For example, data
        // holding one row with inverterTotalCount 3 gives 3.0, which opens the direct home screen.
        // A count of 0 posts MSG_CONNECTED_NO_INIT.
        if (list != null && !list.isEmpty() && "1".equalsIgnoreCase(String.valueOf(list.get(0).get("code")))) {
            if (ParseUtils.parseDoubleSafe(String.valueOf(ParseUtils.parseObjectMapList(String.valueOf(list.get(0).get("data"))).get(0)
                    .get("inverterTotalCount"))) > 0.0) {
                startActivity(new Intent(this, DirectEcuHomeActivity.class));
                finish();
                return;
            }
            message = handler.obtainMessage();
            what = MSG_CONNECTED_NO_INIT;
        } else {
            // Any failed or empty reply posts MSG_SOCKET_CONNECT_TAG, which asks the user to
            // connect to the device. The dialog decision is sent through the handler so it runs on
            // the main thread.
            message = handler.obtainMessage();
            what = MSG_SOCKET_CONNECT_TAG;
        }
        message.what = what;
        handler.sendMessage(message);
    }

    private void applySkin() {
        // Must run before setupWebView, which uses locale, skinColorName and backgroundColor in
        // the page URL and the WebView background.
        locale = LocaleUtils.getCurrentLanguage(this);
        skinName = PrefsUtils.getString2("skin");
        // Only the Black skin gives the dark color; any other value, including a missing
        // preference, gives white.
        if (Skin.Black.toString().equals(skinName)) {
            backgroundColor = Color.rgb(18, 18, 18);
            skinColorName = "black";
        } else {
            backgroundColor = Color.rgb(250, 250, 250);
            skinColorName = "white";
        }
        findViewById(R.id.main_linear_layout).setBackgroundColor(backgroundColor);
    }

    @SuppressLint("JavascriptInterface")
    private void setupWebView() {
        actionBar = findViewById(R.id.action_bar);
        webView = findViewById(R.id.webView);
        webJsHelper = new BleScanCallback(webView);
        // Hidden until 500 ms after each page finishes loading. The delayed Runnable goes through
        // the handler, so onDestroy's removeCallbacksAndMessages also cancels it.
        webView.setVisibility(View.INVISIBLE);
        webView.setWebViewClient(new BridgePageClient() {
            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                super.onPageFinished(view, url);
                handler.postDelayed(() -> {
                    runOnUiThread(() -> view.setVisibility(View.VISIBLE));
                }, 500);
            }
        });
        //允许js
        webView.getSettings().setJavaScriptEnabled(true);
        //允许dom
        webView.getSettings().setDomStorageEnabled(true);
        // No cache, so each load fetches the pages again.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebChromeClient(new WebChromeClient());
        //js交互
        webView.addJavascriptInterface(new EcuJsBridge(), "android");
        webView.addJavascriptInterface(new BluetoothScanBridge(this, webJsHelper, webView), "androidBle");
        webView.addJavascriptInterface(new ActivityBridge(this), "installertool");
        webView.addJavascriptInterface(new EcuWebBridge(this, webView), "androidSystem");
        webView.addJavascriptInterface(new WebJsBridge(handler, this, webView), "androidConnect");

        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.setBackgroundColor(backgroundColor);

        // Picks the start route. An isConnected extra opens initEntrance with isLocal=1. A
        // non-empty path opens that route with workspace, model and coexistence parameters.
        // Otherwise the root opens, for example with locale en and skin black:
        // connect-ecu.html#/?locale=en&skin=black.
        if (connectedFromIntent) {
            webView.loadUrl(ApiUrls.WEB_BASE_URL + "/connect-ecu.html#/initEntrance" + "?locale=" + locale + "&skin=" + skinColorName + "&isLocal=1");
        } else {
            if (!TextUtils.isEmpty(path)) {
                webView.loadUrl(ApiUrls.WEB_BASE_URL + "/connect-ecu.html#" + path + "?locale=" + locale + "&skin=" + skinColorName + "&isWorkSpace=" + workSpaceFlag + "&model="+BaseApplication.getApStorageInfo().getModel()+ "&exclusive="+BaseApplication.getApStorageInfo().getSupportFunction(FeatureName.Coexistence));
            } else {
                webView.loadUrl(ApiUrls.WEB_BASE_URL + "/connect-ecu.html#/" + "?locale=" + locale + "&skin=" + skinColorName);
            }
        }
    }

    /**
     * 请求设备初始化信息
     */
    private void requestInitializationInfo() {
        // Shown here and dismissed by the MSG_GET_INVERTER_COUNT branch once the request finishes.
        loadingDialog.show();
        // A random UUID without hyphens gives a 32-character hex message ID.
        String msgId = String.valueOf(UUID.randomUUID()).replace("-", "");

        Map<String,String> headerData;
        Map<String, Object> mRequestCodeMap = new HashMap<>();
        headerData = DeviceRequestParams.buildRequestHeader();
        mRequestCodeMap.putAll(headerData);
        // The top-level ecuid and the messagedata EID both come from the current device ID stored
        // in the app state.
        mRequestCodeMap.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        mRequestCodeMap.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
        mRequestCodeMap.put("messagetype", "get");
        mRequestCodeMap.put("datatype", "initializationInfo");
        mRequestCodeMap.put("messageid", msgId);

        Map<String, Object> mRequestCodeMapMessageData = new HashMap<>();
        mRequestCodeMapMessageData.put("T", "APS");
        mRequestCodeMapMessageData.put("V", "1");
        mRequestCodeMapMessageData.put("EID", BaseApplication.getApStorageInfo().getCurrentDeviceId());

        mRequestCodeMap.put("messagetype", "get");
        mRequestCodeMap.put("datatype", "initializationInfo");
        mRequestCodeMap.put("messagedata", mRequestCodeMapMessageData);

        // The device request runs on a new thread so the UI thread is not blocked.
        new Thread(()->{
                sendInitInfoCommand(mRequestCodeMapMessageData, mRequestCodeMap);
        }).start();
    }

    /**
     * 发送获取初始化信息的指令
     */
    private void sendInitInfoCommand(Map<String, Object> mRequestCodeMapMessageData, Map<String, Object> mRequestCodeMap) {
        // Runs on the worker thread. The resolver is stored before the message is posted, and
        // despite the name the handler branch it reaches checks the initialization status.
        Message message = handler.obtainMessage();
        StorageCommunication storageCom = new StorageCommunication();
        storageResolver = storageCom.sendNewCommand(mRequestCodeMapMessageData, mRequestCodeMap, EndpointSelector.Endpoint.GetInitializationInfo);
        message.what = MSG_GET_INVERTER_COUNT;
        handler.sendMessage(message);
    }

    /**
     * storage 登录接口
     */
    private void loginToLocal() {
        Map<String, Object> mRequestCodeMap = new HashMap<>();
        Map<String,String> headerData = DeviceRequestParams.buildRequestHeader();
        mRequestCodeMap.putAll(headerData);

        // Same pattern as getInitializationInfo, but posts MSG_LOGIN_TO_LOCAL, whose branch
        // applies the function-flag routing.
        new Thread(new Runnable() {
            Message message = handler.obtainMessage();
            @Override
            public void run() {
                StorageCommunication storageCom = new StorageCommunication();
                storageResolver = storageCom.loginToLocal();
                message.what = MSG_LOGIN_TO_LOCAL;
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * 获取ecu数据
     */
    private void loadEcuMap() {
        // Clears the old data on the calling thread. The worker then replaces the map with the
        // getEcuInfoMap result before posting MSG_CONNECTED_AND_INIT.
        if (ecuMap == null) {
            ecuMap = new HashMap<>();
        } else {
            ecuMap.clear();
        }
        new Thread(new Runnable() {
            Message msg = new Message();
            @Override
            public void run() {
                EcuApi ecuApi = new EcuApi();
                ecuMap = ecuApi.getEcuInfoMap();
                msg.what = MSG_CONNECTED_AND_INIT;
                handler.sendMessage(msg);
            }
        }).start();
    }

    private void setupActionBar() {
        // Both action bar buttons delegate to the page: back runs the page's back() and next runs
        // pass(). The page's own logic decides what happens next.
        actionBar.setBackOnclick(true);
        actionBar.setBackOnClickListener(this::onBackClick);

        actionBar.setNextOnClickListener(new ActionBarByEcu.OnNextClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null && webView.getContext() != null) {
                    webView.evaluateJavascript("javascript:pass()", result -> {
                        Log.w("NextResult...", result);
                    });
                }
            }
        });
    }

    private void onBackClick(View v) {
        if (webView != null && webView.getContext() != null) {
            webView.evaluateJavascript("javascript:back()", result -> {
                Log.w("backResult...", result);
            });
        }
    }

    private void handleEcuDataApi(String ecuUid, AtomicBoolean isInnerEcu, String jsonStr) {
        Log.w("getEcuDataApi", jsonStr);
        try {
            // Expects a JSON object whose data field is an object with a string ecuid. Any other
            // shape, or a parse error (which is swallowed), leaves isInnerEcu false and opens
            // normal initialization.
            Map<String, Object> rootObj = JSON.parseObject(jsonStr);
            if (null != rootObj && !rootObj.isEmpty()
                    && rootObj.get("data") instanceof Map) {
                Map<String, Object> dataMap = (Map<String, Object>) rootObj.get("data");
                if (null != dataMap && !dataMap.isEmpty()
                        && dataMap.get("ecuid") instanceof String) {
                    String ecuid = (String) dataMap.get("ecuid");
                    if (null != ecuid) {
                        // ecuUid is parsed as a JSON array of strings, and a match means an item
                        // starts with the reported ecuid. For example, ["ABC123","XYZ"] with ecuid
                        // "ABC" matches, so ConnectEcuActivity opens with registerEcuUid.
                        List<String> ecuUids = JSON.parseArray(ecuUid, String.class);
                        for (String ecuUidItem : ecuUids) {
                            if (ecuUidItem.startsWith(ecuid)) {
                                isInnerEcu.set(true);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {

        }

        if (isInnerEcu.get()) {
            Intent intent = new Intent(this, ConnectEcuActivity.class);
            intent.putExtra("registerEcuUid", ecuUid);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, InitNormalEcuActivity.class);
            startActivity(intent);
        }

        // Dismisses the dialog shown in checkEcuRegistered. Neither branch finishes this activity.
        loadingDialog.dismiss();
    }

    // 转义js字符串参数中的特殊字符
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the escapes added by the later replacements are not
        // doubled again. For example, it's becomes it\'s, which stays inside a single-quoted JS
        // argument. A null input returns null, and concatenation writes it as null.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    // 设置bleConnectState的结果
    @Override
    public void onBleStateChanged(int bleState) {
        // State 10 tells the page through bleClosed and bleClosedResult. State 12 reconnects only
        // when a current device ID is already stored.
        if (bleState == 10) {
            if (webView != null && webView.getContext() != null) {
                webView.evaluateJavascript("javascript:bleClosed()", null);
                webView.evaluateJavascript("javascript:bleClosedResult()", null);
            }
        } else if (bleState == 12) {
            // 蓝牙打开后，已有设备则重新连接
            String deviceID = BaseApplication.getApStorageInfo().getCurrentDeviceId();
            if (!TextUtils.isEmpty(deviceID)) {
                BlufiManager.reconnectWithContext(this);
            }
        }
    }

    @Override
    public void onApStateChanged(int apState) {
        Log.i("twt", "isApConnected" + apConnected);
        // Acts only when the AP was previously marked connected and the code is 1. It then
        // re-checks whether the Wi-Fi address still has one of the two device prefixes.
        if (apConnected) {
            if (apState == 1) {
                // 判断是否仍连接ap
                String ip = CommUtils.getWifiIpAddress();
                apConnected = ip.contains("172.30.1.") || ip.contains("10.10.100.");
                if (!apConnected) {
                    // The page URL decides whether a pending connection step also gets a fail
                    // result. ApConnected(false) is sent whatever page is showing.
                    if (null != webView.getUrl() && (webView.getUrl().contains("connectBlueOrAp") || webView.getUrl().contains("connectEcu"))) {
                        webView.evaluateJavascript("javascript:connectResult('fail')", null);
                    }
                    if (webView != null && webView.getContext() != null) {
                        webView.evaluateJavascript("javascript:ApConnected(false)", null);
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) { // 跳转到系统连接wifi页面返回
            // Set only by the connect buttons of the two connect-device prompts. The stored data
            // is cleared and set offline, then routing follows goToMain, except that goingToMain
            // is false, so login results follow the function-flag rule.
            if (waitingWifiResult) {
                goingToMain = false;
                waitingWifiResult = false;
                BaseApplication.getApStorageInfo().clearLocalStorage();
                BaseApplication.getApStorageInfo().setOnlineFlag("offline");
                if (CommUtils.getWifiIpAddress().contains("172.30.1.")) {
                    BaseApplication.getApStorageInfo().setLocalIp("172.30.1.1");
                    loginToLocal();
                } else if (CommUtils.getWifiIpAddress().contains("10.10.100.")) {
                    BaseApplication.getApStorageInfo().setLocalIp("10.10.100.254");
                    BaseApplication.getApStorageInfo().setStorageFlag(0);
                    BaseApplication.getApStorageInfo().setPvFlag(1);
                    BaseApplication.getApStorageInfo().setConnectToEcuType("AP");
                    enterEcuHome();
                } else {
                    Toast.makeText(BaseApplication.getAppContext(), CommUtils.getResString(R.string.failConnectAp), Toast.LENGTH_SHORT).show();
                }
            } else {
                // 防止关闭时webview还活着，但处于空的情况
                if (webView == null || webView.getContext() == null) {
                    return;
                }
                String ip = CommUtils.getWifiIpAddress();
                // For a connectAp return, 172.30.1. counts as success for any serial, while
                // 10.10.100. counts only when the communication type is ECU. Both connection flags
                // follow the outcome.
                if (ip.contains("172.30.1.") || ("ECU".equals(BaseApplication.getEcuSerial()) && ip.contains("10.10.100."))) {
                    apConnected = true;
                    bleConnected = true;
                    webView.evaluateJavascript("javascript:connectResult('success')", null);
                } else {
                    apConnected = false;
                    bleConnected = false;
                    webView.evaluateJavascript("javascript:connectResult('fail')", null);
                }
            }
        } else if (requestCode == 10) { // 从扫描页返回，连接一个设备
            // A device picked on the scan page. The part after the first underscore becomes the
            // current device ID, and the part before the last underscore becomes the app device
            // ID. For example, AB_12345 gives 12345 and AB, and A_B_C gives B and A_B. A name
            // without an underscore keeps the whole name as the ID, then substring(0, -1) throws,
            // and the catch skips setDeviceId.
            if (resultCode == 10) {
                if (data != null) {
                    BaseApplication.getApStorageInfo().setBluFiFlag(true);
                    bleConnected = false;
                    String result = data.getStringExtra("result");
                    String deviceName = data.getStringExtra("deviceId");
                    try {
                        if (!TextUtils.isEmpty(deviceName)) {
                            String[] arr = deviceName.split("_");
                            String currentDeviceId;
                            if (arr.length > 1) {
                                currentDeviceId = deviceName.split("_")[1];
                            } else {
                                currentDeviceId = deviceName;
                            }
                            BaseApplication.getApStorageInfo().setCurrentDeviceId(currentDeviceId);
                            BaseApplication.setDeviceId(deviceName.substring(0, deviceName.lastIndexOf("_")));
                            Log.i("twt", "type" + BaseApplication.getLocalDeviceId());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (webView == null || webView.getContext() == null) {
                        return;
                    }
                    // Both values are escaped so quotes or line breaks cannot end the
                    // single-quoted JS arguments early.
                    webView.evaluateJavascript("javascript:bleConnectResult('" + escapeJs(result) + "','" + escapeJs(deviceName) + "')", null);
                }
            }
        } else if (requestCode == 0xEB) { // 从扫描摄像头返回扫码的结果
            // Scan-camera result under request code 0xEB, forwarded to the page's onScanResult
            // only when RESULT_OK and data are present.
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String scanResult = data.getStringExtra("data");
                    Log.e("CommScanActivity", "scanResult:" + scanResult);
                    if (webView != null && webView.getContext() != null) {
                        webView.evaluateJavascript("javascript:onScanResult('" + escapeJs(scanResult) + "')", null);
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        Log.w("onBackPressed", "");
        // Back handling order: refused with a toast while upgrading, ignored while the page has
        // set canBack false, handed to the page's back() when there is history, and otherwise
        // disconnects Bluetooth and finishes.
        if (upgrading) {
            Toast.makeText(this, CommUtils.getResString(R.string.upgrading_not_allow_back), Toast.LENGTH_SHORT).show();
        } else if (!canBack) {

        } else {
            // 物理返回按键返回
            if (webView.canGoBack()) {
                if (webView == null || webView.getContext() == null) {
                    return;
                }
                webView.evaluateJavascript("javascript:back()", result -> {
                    Log.w("backResult...", result);
                });
            } else {
                BlufiManager.setRetryEnabled(false);
                BlufiManager.disconnect(true);
                BluetoothClient.release();
                finish();
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecu);

        // Extras are read before setupWebView because they decide the URL. A missing path key
        // leaves path null, which TextUtils.isEmpty treats as empty.
        connectedFromIntent = getIntent().getBooleanExtra("isConnected", false);
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            path = bundle.getString("path");
            workSpaceFlag = bundle.getInt("isWorkSpace", 0);
        }
        loadingDialog = new ProgressDialog(this, R.style.dialog_component_options_no_anim);
        Intent intent = getIntent();
        if (intent != null) {
            ecuUid = intent.getStringExtra("registerEcuUid");
        }

        // Order matters: setupWebView uses values set by applySkin and assigns actionBar, which
        // setupActionBar then needs.
        applySkin();
        setupWebView();
        setupActionBar();

        StatusBarHelper.setLightStatusBar(this, true);
        // 设置BLE连接参数监听
        BlufiManager.setRetryEnabled(true);
        BlufiManager.setStatusListener(new BlufiManager.StatusListener() {
            @Override
            public void onStatus(Map<String, Object> map) {
                // A missing or non-numeric msgWhat defaults to 0, and only code 9007 is handled.
                // Its result decides whether the page gets success or fail through both bleConnect
                // and bleConnected.
                int msgWhat = Integer.parseInt(ParseUtils.toPlainNumberStringOr(map.get("msgWhat"), "0"));
                if (9007 == msgWhat) {
                    if ("success".equalsIgnoreCase(String.valueOf(map.get("result")))) {
                        EcuActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("twt", "ble connect==");
                                // Status can arrive after the activity starts finishing, so the
                                // check runs on the UI thread just before the WebView is used.
                                if (isFinishing() || isDestroyed()) {
                                    return;
                                }
                                if (webView != null && webView.getContext() != null) {
                                    webView.evaluateJavascript("javascript:bleConnect('success')", null);
                                    webView.evaluateJavascript("javascript:bleConnected(true)", null);
                                }
                            }
                        });
                    } else {
                        EcuActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("twt", "ble disconnect");
                                if (isFinishing() || isDestroyed()) {
                                    return;
                                }
                                if (webView != null && webView.getContext() != null) {
                                    webView.evaluateJavascript("javascript:bleConnect('fail')", null);
                                    webView.evaluateJavascript("javascript:bleConnected(false)", null);
                                }
                            }
                        });
                    }
                }
            }
        });

        // Listens for Wi-Fi state broadcasts. The receiver is unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifiStateReceiver = new WifiStateReceiver(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(wifiStateReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(wifiStateReceiver, intentFilter); // 低于 Android 8，保持原方式
        }
        NetworkUtils.getInstance().registerNetworkCallback(this, new NetworkUtils.NetworkListener() {
            @Override
            public void onWifiConnected() {
                // Here the AP counts as connected only with a 172.30.1. address, and results reach
                // the page only while bleConnected is true. connectResult is sent only on the
                // connectBlueOrAp page, while ApConnected goes to any page.
                apConnected = CommUtils.getWifiIpAddress().contains("172.30.1.");
                if (webView != null && webView.getContext() != null && bleConnected) {
                    EcuActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (apConnected) {
                                if (null != webView.getUrl() && webView.getUrl().contains("connectBlueOrAp")) {
                                    webView.evaluateJavascript("javascript:connectResult('success')", null);
                                }
                                if (webView == null || webView.getContext() == null) {
                                    return;
                                }
                                webView.evaluateJavascript("javascript:ApConnected(true)", null);
                            } else {
                                if (null != webView.getUrl() && webView.getUrl().contains("connectBlueOrAp")) {
                                    webView.evaluateJavascript("javascript:connectResult('fail')", null);
                                }
                                if (webView == null || webView.getContext() == null) {
                                    return;
                                }
                                webView.evaluateJavascript("javascript:ApConnected(false)", null);
                            }
                        }
                    });
                }
            }

            @Override
            public void onCellularConnected() {
                // Same handling as onWifiConnected: the AP state is decided from the Wi-Fi
                // address, not from the cellular link.
                apConnected = CommUtils.getWifiIpAddress().contains("172.30.1.");
                if (webView != null && webView.getContext() != null && bleConnected) {
                    EcuActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (apConnected) {
                                if (null != webView.getUrl() && webView.getUrl().contains("connectBlueOrAp")) {
                                    webView.evaluateJavascript("javascript:connectResult('success')", null);
                                }
                                if (webView == null || webView.getContext() == null) {
                                    return;
                                }
                                webView.evaluateJavascript("javascript:ApConnected(true)", null);
                            } else {
                                if (null != webView.getUrl() && webView.getUrl().contains("connectBlueOrAp")) {
                                    webView.evaluateJavascript("javascript:connectResult('fail')", null);
                                }
                                if (webView == null || webView.getContext() == null) {
                                    return;
                                }
                                webView.evaluateJavascript("javascript:ApConnected(false)", null);
                            }
                        }
                    });
                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        // The WebView is detached and stopped, its clients are cleared, and then it is destroyed.
        // It must not be used after destroy, so the field is nulled, which the many null checks on
        // webView rely on.
        if (null != webView) {
            // 从父容器中移除 WebView
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (null != parent) {
                parent.removeView(webView);
            }

            // stopLoading是和loadUrl相对应的方法，表示停止当前页面的加载
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);

            // destroy后不能再调用webview的其他方法
            webView.destroy();
            webView = null;
        }
        // Cleared so BluFi status updates no longer reach this destroyed activity.
        BlufiManager.clearStatusListener();
        super.onDestroy();
        // 防止handler持有EcuActivity引用内存泄漏
        if (handler != null) {
            // Drops pending results from worker threads and the delayed visibility post, so none
            // of them runs against the destroyed activity.
            handler.removeCallbacksAndMessages(null); // 清空所有消息
        }
        if (null != wifiStateReceiver) {
            unregisterReceiver(wifiStateReceiver);
        }
    }


}

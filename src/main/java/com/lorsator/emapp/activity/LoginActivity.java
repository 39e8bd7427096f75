/*
 * Runs the login screen for two routes into the app: an account login over HTTP and a direct
 * connection to a device on the local network or over BluFi. The account route runs attemptLogin,
 * proceedAfterLogin, fetchMeter and enterHome, and the response flags choose the next screen. The
 * device route starts in connectEcu or the device picker. Worker threads store their reply in scr
 * or replyMap, then post a code from 1001 to 1007 to handler, whose switch carries the flow on in
 * the main thread. Both routes write into the shared BaseApplication.getApStorageInfo() object and
 * share loadingDialog, and the start intent's needToDo extra can trigger either route from
 * onCreate.
 */
package com.lorsator.emapp.activity;

import app.click.DebouncedClickListener;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.Initialization.EcuActivity;
import com.lorsator.emapp.apStorage.MainActivityByStorage;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationResolve;
import com.lorsator.emapp.apStorage.bean.StorageDeviceInfo;
import com.lorsator.emapp.ecuModel.MainActivityByEcu;
import com.lorsator.emapp.po.BaseData;
import com.lorsator.emapp.po.FullMeter;
import com.lorsator.emapp.po.FullUser;
import com.lorsator.emapp.po.Skin;

import app.ui.ErrorToastHandler;
import app.ui.widget.ProgressDialog;
import app.util.ApiUrls;
import app.util.AppUtils;
import app.util.JsonUtils;
import app.util.PermissionHelper;
import app.locale.PrefsUtils;
import app.util2.CommUtils;
import app.util2.DateUtils;
import app.util2.DialogBuilder;
import app.util2.EcuApi;
import app.util2.ParseUtils;
import app.util2.PreferenceUtil;
import skin.support.content.res.SkinCompatResources;
import app.config.Language;
import app.bluetooth.BlufiManager;
import app.ecu.EcuCommands;
import ecu.ResultCallback;
import api.DeviceRequestParams;
import api.EndpointSelector;
import network.AbstractResultCallback;
import network.ApiRequesterHolder;
import network.ResponseCodes;
import com.orhanobut.logger.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import com.google.gson.reflect.TypeToken;
import com.alibaba.fastjson.JSON;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

/**
 * The suppression covers the switch statements on R.id values in clickListener, which lint flags
 * when resource ids are not compile-time constants.
 */
@SuppressLint("NonConstantResourceId")
public class LoginActivity extends BaseActivity {
    // UI references.
    private EditText emailInput;
    private EditText passwordInput;
    private Button forgetPasswordButton;
    private Button signInButton;
    private LinearLayout loginForm;
    /**
     * setLanguageLabel and the picker's listener set this index, and showLanguagePicker uses it as
     * the starting selection. It only lines up when it equals the label's position in
     * languageLabels as setupLanguageList builds them.
     */
    private int languageIndex;// index of the current language in the picker list

    /**
     * Set from a successful login response and then read by proceedAfterLogin, fetchMeter and
     * enterHome, which all assume it is non-null by the time they run.
     */
    private FullUser fullUser;
    /**
     * One dialog instance serves both the account route and the device route; it is shown and
     * dismissed from many methods and callbacks.
     */
    private ProgressDialog loadingDialog;//登录中弹窗

    /**
     * languageCodes and languageLabels are parallel lists: the code at index i belongs to the
     * label at index i, and the picker's selected index reads both.
     */
    private ArrayList<String> languageCodes;//语言编码
    private ArrayList<String> languageLabels;//语言名称

    private Context context;

    /**
     * Each map is read in message 1001 by the keys deviceId, ip, softVersion, model,
     * storageFunction and pvFunction to build one StorageDeviceInfo.
     */
    private List<Map<String, String>> lanDeviceInfoList = new ArrayList<>();

    private boolean connectFalg = false;

    /**
     * Set only when the start intent's needToDo is "net"; onResume clears it the first time it
     * opens the Wi-Fi settings, so settings open once per launch.
     */
    private boolean NetFalg = false;//true = open the Wi-Fi settings on resume

    /**
     * Written by worker threads (loginLocalEcu, sendInitInfoRequest, the BluFi login) just before
     * they send 1002, 1007 or 1005, and read by the handler for that code, so each message relies
     * on the thread that sent it having assigned this first.
     */
    private StorageCommunicationResolve scr;

    /**
     * Message 1001 reads this to choose between connecting to the first found device at once
     * (false) and letting the user pick from showDeviceListPicker (true).
     */
    private boolean wifi_boolean = false;//Wifi select true = wifi, false = local network

    private TextView languageText;

    /**
     * Filled by the thread in fetchLocalInfo; message 1006 treats a non-empty map as a reachable
     * PV-only device.
     */
    private Map<String, Object> replyMap = new HashMap();

    /**
     * Count of recent failed logins; each one is removed again ten minutes later by recordFailure,
     * and attemptLogin refuses at 5 when useSystemLocale is off. The count lives in this instance
     * only, so a new instance starts from 0.
     */
    private int forbid = 0;

    @SuppressLint("HandlerLeak")
    private final Handler handler = new ErrorToastHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                // Converts the scanned LAN devices into StorageDeviceInfo entries and either
                // connects or offers a choice.
                case 1001://UDP_ECU_List
                    loadingDialog.dismiss();
                    if (lanDeviceInfoList != null && !lanDeviceInfoList.isEmpty()) {
                        List<StorageDeviceInfo> device = new ArrayList<StorageDeviceInfo>();
                        for (Map<String, String> item : lanDeviceInfoList) {
                            // storageFunction and pvFunction are given "0" as the fallback value,
                            // so a device whose map lacks them is parsed as having neither
                            // function.
                            device.add(new StorageDeviceInfo(item.get("deviceId"),
                                    item.get("ip"),
                                    item.get("softVersion"),
                                    item.get("model"),
                                    Integer.parseInt(ParseUtils.toPlainNumberStringOr(item.get("storageFunction"), "0")),
                                    Integer.parseInt(ParseUtils.toPlainNumberStringOr(item.get("pvFunction"), "0"))
                            ));
                        }
                        Log.d("Login", "Scan Device UDP: " + device);
                        // addAll appends to whatever earlier scans left in deviceList rather than
                        // replacing it, and the combined list is what gets stored in ApStorageInfo
                        // and shown in the picker.
                        deviceList.addAll(device);

                        BaseApplication.getApStorageInfo().setListStorageDeviceInfo(deviceList);
                        if (!wifi_boolean) {
                            // Index 0 exists here because this branch is only reached when
                            // lanDeviceInfoList was non-empty and each entry added one device.
                            connectLanEcu(deviceList.get(0));// select first wifi device
                        } else {
                            showDeviceListPicker();

                        }
                    } else {//UDP mode connect failed,have to connect wifi mode
                        if (!wifi_boolean) {
                            // No device answered the scan, so in local-network mode the user is
                            // offered the Wi-Fi settings or a new search.
                            connectEcuDialogShow();//have to connect wifi EMA
                        } else {
                            showDeviceListPicker();

                        }
                    }
                    return true;
                // Sent by loginLocalEcu once scr holds the local login reply.
                case 1002://local login finished
                    scr.setCommContext(BaseApplication.getAppContext());
                    // result and code are compared through String.valueOf, so a Boolean true and
                    // the string "true" both match.
                    Map<String, Object> ctlInfo = scr.dealWithCode(false);
                    // A false result with code "5" closes the loading dialog and ends here.
                    if ("false".equals(String.valueOf(ctlInfo.get("result"))) && "5".equals(String.valueOf(ctlInfo.get("code")))) {
                        //SDK Local Login Failed, nothing more to do
                        loadingDialog.dismiss();
                    } else if ("true".equals(String.valueOf(ctlInfo.get("result")))) {
                        //SDK Local Login Successful
                        // storage or PV or ALL
                        List<Map<String, Object>> replyData = scr.getReplyData();
                        // These defaults apply when the reply has no rows: storage "0" then sends
                        // the flow to connectLocalEcu, and the device id falls back to an empty
                        // string.
                        String storageFunction = "0";
                        String pVFunction = "0";
                        String deviceID = "";
                        if (replyData != null && replyData.size() > 0) {
                            storageFunction = ParseUtils.toPlainNumberStringOr(replyData.get(0).get("storageFunction"), "0");
                            pVFunction = ParseUtils.toPlainNumberStringOr(replyData.get(0).get("pvFunction"), "0");
                            // Unlike the two flags above, a missing EID here becomes "0" through
                            // the fallback argument, not an empty string.
                            deviceID = ParseUtils.toPlainNumberStringOr(replyData.get(0).get("EID"), "0");
                        }
                        BaseApplication.getApStorageInfo().setStorageFlag(Integer.parseInt(storageFunction));
                        BaseApplication.getApStorageInfo().setPvFlag(Integer.parseInt(pVFunction));
                        BaseApplication.getApStorageInfo().setCurrentDeviceId(deviceID);
                        BaseApplication.getApStorageInfo().setConnectToEcuType("AP");

                        // If there is a Storage System we check if needs Init or not
                        if (storageFunction.equals("0")) {// PV Only Function
                            connectLocalEcu();
                        } else { // Storage or Hybrid Function
                            requestInitInfo();
                        }
                    } else {
                        // Neither a clear failure nor success, so the code falls back to probing
                        // the device's status in fetchLocalInfo, which answers with message 1006.
                        fetchLocalInfo();
                    }
                    return true;
                // Sent by connectLocalEcu when the device reports zero inverters. A non-empty
                // registerEcuUid, which only comes from the start intent, selects the dialog that
                // checks the device id against it.
                case 1003:
                    if (null != registerEcuUid && !"".equals(registerEcuUid)) {
                        showInitDialog();
                    } else {
                        showInitNormalDialog();
                    }
                    break;
                // Sent by connectLocalEcu when the device info reply is missing or not code "1",
                // and 200 ms after onCreate when needToDo is "connect".
                case 1004:
                    // Connect Error Dialog
                    connectEcuDialogShow();
                    break;
                // Sent by the BluFi login thread in connectBleEcu. The BluFi flag is cleared first
                // and set again only on success, so a failed login leaves it false.
                case 1005://BluFi_Connect
                    loadingDialog.dismiss();
                    BaseApplication.getApStorageInfo().setBluFiFlag(false);
                    scr.setCommContext(BaseApplication.getAppContext());
                    ctlInfo = scr.dealWithCode(false);
                    if ("false".equals(String.valueOf(ctlInfo.get("result"))) && "5".equals(String.valueOf(ctlInfo.get("code")))) {
                        //SDK Local Login Failed, nothing more to do
                    } else if ("true".equals(String.valueOf(ctlInfo.get("result")))) {
                        //SDK Local Login Successful
                        List<Map<String, Object>> replyData = scr.getReplyData();
                        // A BluFi connection is always recorded as storage-only (storage 1, PV 0),
                        // whatever the device reported. The address and id are read from the first
                        // reply row, so success here expects at least one row.
                        BaseApplication.getApStorageInfo().setStorageFlag(1);
                        BaseApplication.getApStorageInfo().setPvFlag(0);
                        BaseApplication.getApStorageInfo().setBluFiFlag(true);
                        BaseApplication.getApStorageInfo().setConnectToEcuType("BltConnected");
                        BaseApplication.getApStorageInfo().setLocalIp(String.valueOf(replyData.get(0).get("dcmIP")));
                        BaseApplication.getApStorageInfo().setCurrentDeviceId(String.valueOf(replyData.get(0).get("deviceId")));
                        requestInitInfo();
                    } else {
                        Toast.makeText(LoginActivity.this, getResources().getString(R.string.failed_to_request), Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Sent by fetchLocalInfo after its status request; any non-empty reply is treated
                // as a PV-only device on the access point.
                case 1006://ECU connect
                    loadingDialog.dismiss();
                    if (!replyMap.isEmpty()) {
                        BaseApplication.getApStorageInfo().setStorageFlag(0);
                        BaseApplication.getApStorageInfo().setPvFlag(1);
                        BaseApplication.getApStorageInfo().setConnectToEcuType("AP");
                        connectLocalEcu();
                    } else {
                        // The OK button's listener does nothing more; the dialog is not
                        // cancelable, so the buttons are the only way out.
                        DialogBuilder builder = new DialogBuilder(LoginActivity.this).setMessage(CommUtils.getResString(R.string.ecu_connect_not_wlan)).setCancelable(false);
                        builder.setPositiveButton(CommUtils.getResString(R.string.ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        }).build().show();
                    }
                    break;
                // Sent by sendInitInfoRequest. A failed request opens the device home as well, so
                // only a successful reply with a status other than empty or "2" stops the user on
                // the note dialog.
                case 1007://Request InitInfo can skip Initialization
                    loadingDialog.dismiss();
                    Map ctlInfoMap = scr.dealWithCode(false);
                    if ("true".equals(String.valueOf(ctlInfoMap.get("result")))) {
                        Map messageData = scr.getReplyDataNew();
                        String result = (String) messageData.get("status");
                        if (TextUtils.isEmpty(result) || result.equals("2")) {
                            //执行ECU Home窗口
                            Intent ecuIntent = new Intent(LoginActivity.this, MainActivityByEcu.class);
                            startActivity(ecuIntent);
                            finish();
                        } else {
                            new DialogBuilder(LoginActivity.this).setTitleRes(R.string.note).setTitleColor(R.color.dataText_ecu, false)
                                    .setMessage(CommUtils.getResString(R.string.device_without_initializationInfo)).setMessageColor(R.color.dataTag_ecu, false).setCancelable(false).setPositiveButton(CommUtils.getResString(R.string.ok), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                        }
                                    }).build().show();
                        }
                    } else {
                        //执行ECU Home窗口
                        Intent ecuIntent = new Intent(LoginActivity.this, MainActivityByEcu.class);
                        startActivity(ecuIntent);
                        finish();
                    }
            }
            // Reached by every case that breaks (1003 to 1007) and by unknown codes.
            return false;
        }
    });

    /**
     * Filled only by message 1001 and read by showDeviceListPicker to build the pick list and map
     * the choice back to a device.
     */
    private List<StorageDeviceInfo> deviceList = new ArrayList<>();
    /**
     * Set just before the Wi-Fi settings screen is opened; onResume consumes it when the user
     * returns and retries connectEcu once.
     */
    private boolean isWiFi = false;

    /**
     * Empty by default; the "direct" and "net" start intents fill it. handleEcuDataApi parses it
     * as a JSON array of strings, so a non-empty value must be in that form.
     */
    private String registerEcuUid;

    /**
     * One debounced listener serves several views and dispatches on the view id. The device button
     * clears the BluFi flag so that connectEcu starts from a non-BluFi state.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        protected void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.email_sign_in_button:
                    attemptLogin();
                    break;
                case R.id.register:
                    openRegister();
                    break;
                case R.id.demo:
                    openDemo();
                    break;
                case R.id.login_clear_pwd:
                    passwordInput.setText(null);
                    Logger.i("Login clear-pwd");
                    break;
                case R.id.login_clear_user_name:
                    emailInput.setText(null);
                    Logger.i("Login clear-user");
                    break;
                case R.id.switchLanguage:
                    //显示语言选择
                    showLanguagePicker();
                    break;
                case R.id.iv_ecu_model:
                    BaseApplication.getApStorageInfo().setBluFiFlag(false);
                    connectEcu();
                    break;
            }
        }
    };

    /**
     * Set false when a BluFi attempt starts and true on any BluFi event; the ten-second timer in
     * dismissAfterDelay reads it from another thread to decide whether to close the dialog.
     */
    private boolean bleConnected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The area is written again in onResume, so it is restored each time the screen comes
        // back.
        if (ApiUrls.useSystemLocale) {
            //海外
            BaseApplication.getApStorageInfo().setAppArea("AWS");
        } else {
            //国内
            BaseApplication.getApStorageInfo().setAppArea("CN");
        }

        //国际化，首先通过app cache取语言，如果没有则取系统语言
        SharedPreferences read;
        // A language saved in the "EmaApp" preferences wins; an empty value means none was saved,
        // and the system locale code is used instead.
        read = getSharedPreferences("EmaApp", Context.MODE_PRIVATE);
        String selectLanguage = read.getString("language", "");

        if ("".equals(selectLanguage)) {
            selectLanguage = AppUtils.getSystemLocaleCode(this);
        }

        // Runs before setContentView, so any configuration it changes is in place when the layout
        // is inflated.
        AppUtils.setLocale(selectLanguage, this);
        // The chosen code is copied into PrefsUtils, which setLanguageLabel and languageSelect read
        // later.
        PrefsUtils.put("language", selectLanguage);

        // lay out behind the status bar
        int flag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(flag);

        setContentView(R.layout.activity_login);
        context = this;
        // Set up the login form.
        emailInput = (EditText) findViewById(R.id.email);
        if (ApiUrls.DEBUG) {
            TextView debug = findViewById(R.id.tv_debug);
            debug.setVisibility(View.VISIBLE);
        }
        passwordInput = (EditText) findViewById(R.id.password);
        forgetPasswordButton = (Button) findViewById(R.id.forget_password);
        signInButton = (Button) findViewById(R.id.email_sign_in_button);

        loginForm = (LinearLayout) findViewById(R.id.email_login_form);
        ImageView showPassword = (ImageView) findViewById(R.id.login_clear_pwd);

        // 清除输入
        View userName = findViewById(R.id.login_clear_user_name);
        userName.setOnClickListener(clickListener);
        // toggles the password between hidden and visible
        showPassword.setOnClickListener(v -> {
            // The comparison needs the exact hidden-password input type: the text class plus the
            // password variation. Anything else, including visible mode, is switched back to
            // hidden with the lock icon.
            if (passwordInput.getInputType() == (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT)) {
                passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                showPassword.setImageResource(R.mipmap.unlock);
            } else {
                passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                showPassword.setImageResource(R.mipmap.lock);
            }
        });
        //语言选择
        languageText = (TextView) findViewById(R.id.switchLanguage);
        languageText.setOnClickListener(clickListener);
        // A key event for Enter starts the login and returns false. A Done or null action that
        // arrives without a key event is only reported as handled (true) and does not start a
        // login.
        passwordInput.setOnEditorActionListener((textView, id, keyEvent) -> {
            if (keyEvent != null && KeyEvent.KEYCODE_ENTER == keyEvent.getKeyCode()) {
                attemptLogin();
                return false;
            }
            return id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL;
        });

        //体验、登录
        findViewById(R.id.demo).setOnClickListener(clickListener);
        signInButton.setOnClickListener(clickListener);
        // Request code 1 identifies this permission request to the helper.
        PermissionHelper.requestPermission(LoginActivity.this, 1, Manifest.permission.INTERNET);

        //初始化APP支持language的语言列表
        setupLanguageList();

        String savedLanguage = PrefsUtils.get("language");
        //设置APP language的名称标签
        setLanguageLabel(savedLanguage);

        // Created before the start-intent block below, because performClick there can reach
        // attemptLogin or connectEcu, which show this dialog at once.
        loadingDialog = new ProgressDialog(this, R.style.dialog_component_options_no_anim);

        //忘记密码
        forgetPasswordButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                ApiUrls.track(ApiUrls.BASE_URL);
                //跳转至重置密码Activity
                Intent ForgetPasswordActivity = new Intent(LoginActivity.this, com.lorsator.emapp.activity.ForgetPasswordActivity.class);
                startActivity(ForgetPasswordActivity);
            }
        });

        //注册
        if (ApiUrls.useSystemLocale) {
            findViewById(R.id.register).setOnClickListener(clickListener);
        }

        //设备直连
        View ecuLogInButton = findViewById(R.id.iv_ecu_model);
        ecuLogInButton.setOnClickListener(clickListener);

        //设置上次输入的用户名
        if (PreferenceUtil.getPreference("userName", "userLoginInfoByEcu") != null) {
            emailInput.setText(PreferenceUtil.getPreference("userName", "userLoginInfoByEcu"));
        }

        //记住上次皮肤
        if (Skin.Black.toString().equals(PrefsUtils.get("skin"))) {
            loginForm.getBackground().setAlpha(165);
            signInButton.getBackground().setAlpha(180);
        } else {
            loginForm.getBackground().setAlpha(255);
            signInButton.getBackground().setAlpha(255);
        }

        // Reset first so that registerEcuUid is empty unless the "direct" or "net" intent supplies
        // one; the init dialogs test it for emptiness.
        registerEcuUid = "";
        Intent intent = getIntent();
        if (null != intent) {
            String needToDo = intent.getStringExtra("needToDo");
            if ("login".equals(needToDo)) { // Login
                String username = intent.getStringExtra("username");
                String password = intent.getStringExtra("password");
                // Auto-login only runs when both extras are non-empty; performClick goes through
                // clickListener just like a tap.
                if (null != username && !"".equals(username) && null != password && !"".equals(password)) {
                    emailInput.setText(username);
                    passwordInput.setText(password);
                    signInButton.performClick();
                }
            } else if ("direct".equals(needToDo)) {
                String uuid = intent.getStringExtra("registerEcuUid");
                registerEcuUid = uuid != null ? uuid : "";
                // Goes through clickListener, which clears the BluFi flag and calls connectEcu
                // with the registerEcuUid just stored.
                ecuLogInButton.performClick();
            } else if ("net".equals(needToDo)) {
                // Nothing connects here; onResume sees this flag and opens the Wi-Fi settings, and
                // the resume after the user returns runs connectEcu.
                NetFalg = true;
                String uuid = intent.getStringExtra("registerEcuUid");
                registerEcuUid = uuid != null ? uuid : "";
            } else if ("connect".equals(needToDo)) {
                Message message = handler.obtainMessage();
                message.what = 1004;
                // The message is obtained now but sent 200 ms later, where case 1004 shows the
                // connect dialog.
                handler.postDelayed(() -> postToHandler(message), 200);
            }
        }

    }

    private void postToHandler(Message message) {
        handler.sendMessage(message);
    }

    @Override
    protected void onDestroy() {
        // Clears pending posts on this handler, including the delayed forbid decrements and a
        // still-waiting 1004 message.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // 根据Demo用户名跳转
    private void openDemo() {
        // Drops the stored meter record so the demo does not start with data from an earlier
        // login.
        PrefsUtils.remove("meter");
        Intent intent = new Intent(this, DemoChooseActivity.class);
        startActivity(intent);
    }

    // 跳转至注册界面
    private void openRegister() {
        Intent registerChooseActivity = new Intent(this, RegisterChooseActivity.class);
        startActivity(registerChooseActivity);
    }

    /**
     * 语言名称
     */
    private void setLanguageLabel(String selectLanguage) {
        // Each index must equal the code's position in setupLanguageList. Example: with
        // useSystemLocale on, the list is English 0, Simplified 1, Traditional 2, Spanish 3,
        // French 4, Portuguese 5, Polish 6, German 7, then Dutch to Norwegian at 8 to 11; with it
        // off, Simplified is 0 and Traditional 1.
        switch (selectLanguage) {
            case "zh_CN"://简体中文
                languageText.setText(getResources().getString(R.string.language_china));
                languageIndex = ApiUrls.useSystemLocale ? 1 : 0;
                break;
            case "zh_TW"://繁体中文
                languageText.setText(getResources().getString(R.string.language_traditional_Chinese));
                languageIndex = ApiUrls.useSystemLocale ? 2 : 1;
                break;
            case "es_ES"://es_ES 西班牙
                languageText.setText(getResources().getString(R.string.language_spanish));
                languageIndex = 3;
                break;
            case "pt_BR"://pt_BR 葡萄牙
                languageText.setText(getResources().getString(R.string.language_Portugal));
                languageIndex = 5;
                break;
            case "fr_FR"://法国
                languageText.setText(getResources().getString(R.string.language_french));
                languageIndex = 4;
                break;
            case "pl"://波兰
                languageText.setText(getResources().getString(R.string.language_polski));
                languageIndex = 6;
                break;
            case "de"://德语
                languageText.setText(getResources().getString(R.string.language_german));
                languageIndex = 7;
                break;
            case "nl_rNL"://Dutch
                languageText.setText(Language.DUTCH.label);
                languageIndex = 8;
                break;
            case "hr_HR"://Croatian
                languageText.setText(Language.CROATIAN.label);
                languageIndex = 9;
                break;
            case "th_TH"://Thai
                languageText.setText(Language.THAI.label);
                languageIndex = 10;
                break;
            case "no_NO"://Norwegian
                languageText.setText(Language.NORWEGIAN.label);
                languageIndex = 11;
                break;
            default:
                //如果已判断为需要海外版，即使当前手机系统语言为中文也显示english
                if (ApiUrls.useSystemLocale) {
                    languageText.setText(getResources().getString(R.string.language_english));
                } else {
                    languageText.setText(getResources().getString(R.string.language_china));
                }
                languageIndex = 0;
                break;
        }
    }

    /**
     * 切换语言
     */
    private void showLanguagePicker() {
        // options1 indexes both parallel lists. languageSelect restarts the screen, and the new
        // instance recomputes the label and index in onCreate from the stored code.
        OnOptionsSelectListener listener = (options1, option2, options3, v) -> {
            //返回的分别是三个级别的选中位置
            String label = languageLabels.get(options1);
            languageSelect(languageCodes.get(options1));//根据语言标签获取语言的缩写
            languageText.setText(label);
            languageIndex = options1;
        };
        // Colors come from SkinCompatResources, so the picker follows the current skin.
        OptionsPickerView build = new OptionsPickerBuilder(this, listener)
                .setSubmitText(CommUtils.getResStringOrDefault(R.string.ok, ""))
                .setCancelText(CommUtils.getResStringOrDefault(R.string.cancel, ""))
                .setCancelColor(SkinCompatResources.getColor(BaseApplication.getAppContext(), R.color.dataTag))//确定按钮文字颜色
                .setBgColor(SkinCompatResources.getColor(BaseApplication.getAppContext(), R.color.card_bg))
                .setTitleBgColor(SkinCompatResources.getColor(BaseApplication.getAppContext(), R.color.card_bg))
                .setTextColorCenter(SkinCompatResources.getColor(BaseApplication.getAppContext(), R.color.itemText))//设置选中项的颜色
                .setTextColorOut(SkinCompatResources.getColor(BaseApplication.getAppContext(), R.color.dataTag))//设置没有被选中项的颜色
                .setContentTextSize(18)
                .isCenterLabel(true)

                //显示当前的语言，防止误操作
                .setSelectOptions(languageIndex)
                .build();
        // Only one level of options is set, so option2 and options3 in the listener carry no
        // choice.
        build.setPicker(languageLabels);
        build.show();
    }

    /**
     * 选择语言
     */
    private void languageSelect(String local) {
        // Saving the code before the restart lets the new instance read it back in onCreate; this
        // instance then finishes.
        AppUtils.setLocale(local, context);//切换APP language设置
        //将手机的语言设置信息缓存
        PrefsUtils.put("language", local);
        restartWithFlags();
    }

    /**
     * 记录登录失败
     */
    void recordFailure() {
        // Each failure holds one unit for ten minutes. Example: five failures within that window
        // block attemptLogin until the first one's decrement runs.
        forbid += 1;
        handler.postDelayed(() -> forbid -= 1, 10 * 60 * 1000);//10分钟后数量减1
    }

    /**
     * Checks the input and sends the login request.
     */
    private void attemptLogin() {
        // The lockout applies only when useSystemLocale is off.
        if (!ApiUrls.useSystemLocale) {
            if (forbid >= 5) {
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.too_many_failures), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        String username = emailInput.getText().toString();
        String password = passwordInput.getText().toString();
        // Only an exactly empty string is rejected; whitespace is passed to the server as typed.
        if ("".equals(username)) {
            Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_toast_username), Toast.LENGTH_SHORT).show();
            return;
        }
        if ("".equals(password)) {
            Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_toast_pwd), Toast.LENGTH_SHORT).show();
            return;
        }

        // The button stays unclickable until hideLoading runs, so a second request cannot start
        // while one is pending.
        loadingDialog.show();
        signInButton.setClickable(false);

        ApiUrls.track(ApiUrls.BASE_URL);
        HashMap<String, String> map = new HashMap();
        map.put("username", emailInput.getText().toString());
        map.put("password", passwordInput.getText().toString());
        // The request body carries the field text as typed plus the fixed type "0".
        map.put("type", "0");
        ApiRequesterHolder.getRequester().request(LoginActivity.this, ApiUrls.LOGIN_URL, map, new AbstractResultCallback<BaseData<FullUser>>() {
            @Override
            public void onSuccess(BaseData<FullUser> response) {
                // A success code with flag 1 is a valid login; flags 5, 4 and 6 and any other
                // value are rejections, each shown differently, and all of them are counted by
                // recordFailure below.
                if (ResponseCodes.isSuccess(response.getCode())) {
                    int flag = response.getData().getFlag();
                    if (1 == flag) {
                        fullUser = response.getData();
                        // The typed password is kept on the user object before it is stored in
                        // BaseApplication.
                        fullUser.getUser().setPassword(passwordInput.getText().toString());
                        PreferenceUtil.putPreference("userName", emailInput.getText().toString(), "userLoginInfoByEcu");
                        // A user whose grade is not "0" gets the generic incorrect-login message;
                        // this returns before recordFailure, so such attempts do not count toward
                        // the lockout.
                        if (!"0".equals(fullUser.getUser().getUserGrade())) {
                            handler.post(() -> Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_incorrect), Toast.LENGTH_SHORT).show());
                            hideLoadingSafe();
                            return;
                        }
                        BaseApplication.setUser(fullUser);
                        // Returning here skips recordFailure, which only the rejection branches
                        // reach.
                        proceedAfterLogin();
                        return;
                    } else if (5 == flag) {//地区
                        //地区错误提示
                        hideLoadingSafe();
                        BaseApplication.setUser(null);
                        BaseApplication.getInstance().showConfirmDialog(LoginActivity.this, response.getData().getAreaErrorTips(),
                                () -> {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    String addresses = "";
                                    if ("com".equalsIgnoreCase(response.getData().getAreaCode())) {
                                        intent.setPackage("com.android.vending");
                                        addresses = "0".equalsIgnoreCase(response.getData().getApplication()) ? "market://details?id=com.meltato" : ("market://details?id=com.lorsator.installertool");
                                    } else {
                                        addresses = "0".equalsIgnoreCase(response.getData().getApplication()) ? "https://download.example/pages/appdownload/app.jsp" : ("https://download.example/pages/appdownload/manager.jsp");
                                    }
                                    intent.setData(Uri.parse(addresses));
                                    // startActivity throws when nothing can handle the view
                                    // intent, for example when that store package is missing, and
                                    // the user then gets the download-failed toast.
                                    try {
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        Toast.makeText(LoginActivity.this, getResources().getString(R.string.failed_to_download), Toast.LENGTH_SHORT).show();
                                    }
                                }
                                , null);
                    } else if (4 == flag) {//帐号被禁用
                        handler.post(() -> Toast.makeText(LoginActivity.this, getResources().getString(R.string.your_account_has_been_disabled_please_contact_your_administrator), Toast.LENGTH_SHORT).show());
                        hideLoadingSafe();
                    } else if (6 == flag) {
                        hideLoadingSafe();
                        // Flag 6 shows the server's own tip text instead of a fixed string.
                        handler.post(() -> Toast.makeText(LoginActivity.this, response.getData().getTips(), Toast.LENGTH_SHORT).show());
                    } else {
                        //登录失败
                        hideLoadingSafe();
                        handler.post(() -> Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_incorrect), Toast.LENGTH_SHORT).show());
                    }
                    recordFailure();
                } else {
                    hideLoadingSafe();
                }
            }

            @Override
            public void onFailure(String msg, int code) {
                // On the useSystemLocale build, onFailure shows no error message.
                if (!ApiUrls.useSystemLocale) {
                    handler.sendEmptyMessage(0x12C);
                }
                hideLoadingSafe();
            }

            @Override
            public void onError(String msg, int code) {
                // The error code is forwarded as-is as a message code for the handler.
                handler.sendEmptyMessage(code);
                hideLoadingSafe();
            }

            @Override
            public Type getType() {
                // The anonymous TypeToken subclass keeps the full generic type BaseData<FullUser>,
                // which type erasure would otherwise lose, so the requester can parse the nested
                // data.
                return new TypeToken<BaseData<FullUser>>() {
                }.getType();
            }
        });
    }

    void hideLoadingSafe() {
        // Posting to the button's queue makes hideLoading run on the main thread whatever thread
        // the callback comes from.
        signInButton.post(this::hideLoading);
    }

    /**
     * First login goes to the password reset page, otherwise the meter record is loaded.
     */
    private void proceedAfterLogin() {
        // A firstLogin of 0 or less sends the user to reset the password with the id and typed
        // password as extras; this screen stays open and no meter is fetched.
        if (fullUser.getFirstLogin() <= 0) {
            hideLoadingSafe();
            Intent intent = new Intent(this, ResetPasswordActivity.class);
            intent.putExtra("userId", fullUser.getUser().getId());
            intent.putExtra("password", passwordInput.getText().toString());
            startActivity(intent);
        } else {
            fullUser.getUser().setPassword(passwordInput.getText().toString());
            BaseApplication.setUser(fullUser);
            fetchMeter();
        }
    }

    /**
     * Device entry point: clears the previous local session and marks it offline, then branches on
     * which of two subnet prefixes the phone's Wi-Fi address contains. The first prefix logs in to
     * a storage gateway (message 1002), the second is treated as a PV-only ECU, and any other
     * network opens EcuActivity to set up a connection.
     */
    private void connectEcu() {
        loadingDialog.show();

        //清空Local Storage Info
        BaseApplication.getApStorageInfo().clearLocalStorage();
        BaseApplication.getApStorageInfo().setOnlineFlag("offline");

        String wifiIpAddress = CommUtils.getWifiIpAddress();
        // contains matches the prefix anywhere in the address string, not only at its start.
        if (wifiIpAddress.contains("172.30.1.")) {
            BaseApplication.getApStorageInfo().setLocalIp("172.30.1.1");
            //获取连接的本地Ecu/Ess的数据
            loginLocalEcu();
        } else if (wifiIpAddress.contains("10.10.100.")) {
            // 如果是ECU Server
            BaseApplication.getApStorageInfo().setLocalIp("10.10.100.254");
            // PV Only Function
            BaseApplication.getApStorageInfo().setStorageFlag(0);
            BaseApplication.getApStorageInfo().setPvFlag(1);
            BaseApplication.getApStorageInfo().setConnectToEcuType("AP");
            connectLocalEcu();
        } else {
            loadingDialog.dismiss();
            Intent ecuIntent = new Intent(LoginActivity.this, EcuActivity.class);
            ecuIntent.putExtra("registerEcuUid", registerEcuUid);
            startActivity(ecuIntent);
        }
    }

    private void loginLocalEcu() {

        // 设置请求头
        Map<String, String> reqPropertyMap = new HashMap<>();
        Map<String, String> headerParams = DeviceRequestParams.buildRequestHeader();
        reqPropertyMap.putAll(headerParams);

        new Thread(new Runnable() {
            // The message is obtained when the runnable is built and sent only after scr is
            // assigned, so the 1002 case always reads this thread's reply.
            Message message = handler.obtainMessage();

            @Override
            public void run() {
                StorageCommunication storageCommunication = new StorageCommunication();
                scr = storageCommunication.loginToLocal();
                message.what = 1002;
                handler.sendMessage(message);
            }
        }).start();
    }

    private void connectLocalEcu() {
        // Only a device with PV 1 and storage other than 1 queries the device info; every other
        // combination opens MainActivityByEcu at once.
        if (1 == BaseApplication.getApStorageInfo().getPvFlag() && 1 != BaseApplication.getApStorageInfo().getStorageFlag()) {
            EcuCommands.getEcuInfo((ResultCallback<String>) data -> {
                loadingDialog.dismiss();
                List<Map<String, Object>> result = ParseUtils.parseObjectMapList(data);
                // A missing result or a first entry whose code is not "1" becomes message 1004,
                // the connect-error dialog.
                if (result == null || result.isEmpty() || !"1".equalsIgnoreCase(String.valueOf(result.get(0).get("code")))) {
                    Message ecuNetData = handler.obtainMessage();
                    ecuNetData.what = 1004;
                    handler.sendMessage(ecuNetData);
                } else {
                    List<Map<String, Object>> ecuDataList = ParseUtils.parseObjectMapList(String.valueOf(result.get(0).get("data")));
                    // Example: inverterTotalCount "3" parses to 3.0 and opens
                    // DirectEcuHomeActivity; "0" sends 1003 so the user is offered initialization.
                    double count = ParseUtils.parseDoubleSafe(String.valueOf(ecuDataList.get(0).get("inverterTotalCount")));
                    if (count > 0) {
                        //执行ECU Home窗口
                        Intent ecuIntent = new Intent(LoginActivity.this, DirectEcuHomeActivity.class);
                        startActivity(ecuIntent);
                        finish();
                    } else {
                        Message ecuNetData = handler.obtainMessage();
                        ecuNetData.what = 1003;
                        handler.sendMessage(ecuNetData);
                    }
                }
            });
        } else {
            loadingDialog.dismiss();
            //执行ECU Home窗口
            Intent ecuIntent = new Intent(LoginActivity.this, MainActivityByEcu.class);
            startActivity(ecuIntent);
            finish();
        }
    }

    /**
     * Asks the device for its initialization info.
     */
    private void requestInitInfo() {
        // Check Init Info
        loadingDialog.show();
        // A random UUID with its hyphens removed gives a 32-character message id for this request.
        String messageid = String.valueOf(UUID.randomUUID()).replace("-", "");
        Map header = new HashMap();
        Map<String, String> initHeader = DeviceRequestParams.buildRequestHeader();
        header.putAll(initHeader);
        header.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        header.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
        header.put("messagetype", "get");
        header.put("datatype", "initializationInfo");
        header.put("messageid", messageid);

        Map initBody = new HashMap();
        initBody.put("T", "APS");
        initBody.put("V", "1");
        initBody.put("EID", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        header.put("messagetype", "get");
        header.put("datatype", "initializationInfo");
        // The body goes inside the header map under messagedata, and both maps are also passed
        // separately to sendNewCommand.
        header.put("messagedata", initBody);

        // The request runs off the main thread, and its answer comes back as message 1007.
        new Thread(() -> sendInitInfoRequest(initBody, header)).start();
    }

    private void sendInitInfoRequest(Map initBody, Map header) {
        // scr is assigned before the message is sent, so case 1007 reads this request's reply.
        Message message = handler.obtainMessage();
        StorageCommunication storageCommunication = new StorageCommunication();
        scr = storageCommunication.sendNewCommand(initBody, header, EndpointSelector.Endpoint.GetInitializationInfo);
        message.what = 1007;
        handler.sendMessage(message);
    }

    /**
     * Order matters: the positions produced here are the indexes hard-coded in setLanguageLabel,
     * and English is added first only in the useSystemLocale build.
     */
    private void setupLanguageList() {
        //初始化APP支持language的语言列表
        languageLabels = new ArrayList<>();
        //初始化APP支持language的语言缩写
        languageCodes = new ArrayList<>();

        if (ApiUrls.useSystemLocale) {
            //语言名称
            languageLabels.add(getResources().getString(R.string.language_english));
            //语言对应编码
            languageCodes.add("en_US");
        }
        languageLabels.add(getResources().getString(R.string.language_china));
        languageCodes.add("zh_CN");
        languageLabels.add(getResources().getString(R.string.language_traditional_Chinese));
        languageCodes.add("zh_TW");

        if (ApiUrls.useSystemLocale) {
            //语言名称
            languageLabels.add(getResources().getString(R.string.language_spanish));
            //语言对应编码
            languageCodes.add("es_ES");
            languageLabels.add(getResources().getString(R.string.language_french));
            languageCodes.add("fr_FR");
            languageLabels.add(getResources().getString(R.string.language_Portugal));
            languageCodes.add("pt_BR");
            languageLabels.add(getResources().getString(R.string.language_polski));
            languageCodes.add("pl");
            languageLabels.add(getResources().getString(R.string.language_german));
            languageCodes.add("de");
            languageLabels.add(Language.DUTCH.label);
            languageCodes.add(Language.DUTCH.code);
            languageLabels.add(Language.CROATIAN.label);
            languageCodes.add(Language.CROATIAN.code);
            languageLabels.add(Language.THAI.label);
            languageCodes.add(Language.THAI.code);
            languageLabels.add(Language.NORWEGIAN.label);
            languageCodes.add(Language.NORWEGIAN.code);
        }
    }

    /**
     * 重新启动当前界面，用于更新语言
     */
    private void restartWithFlags() {
        //restart
        Intent intent = new Intent(this, LoginActivity.class);
        // The no-animation flag and overridePendingTransition(0, 0) after finish make the relaunch
        // show no transition.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * 登录后取电表记录
     */
    private void fetchMeter() {
        HashMap map = new HashMap();
        // The request carries only the logged-in user's id, taken from fullUser.
        map.put("userId", fullUser.getUser().getId());
        ApiRequesterHolder.getRequester().request(LoginActivity.this, ApiUrls.METER_URL, map, new AbstractResultCallback<BaseData<FullMeter>>() {
            @Override
            public void onSuccess(BaseData<FullMeter> response) {
                if (ResponseCodes.isSuccess(response.getCode())) {
                    int flag = response.getData().getFlag();
                    // Flags 1 and 2 store the returned meter; any other flag stores an empty
                    // FullMeter, so the "meter" entry always holds valid JSON before the home
                    // screen opens.
                    PrefsUtils.put("meter", JsonUtils.toJson((flag == 1 || flag == 2) ? response.getData() : new FullMeter()));
                    enterHome();
                } else {
                    // A non-success code sends the same fixed code 0x12C used by the login's
                    // onFailure.
                    handler.sendEmptyMessage(0x12C);
                    hideLoadingSafe();
                }
            }

            @Override
            public void onError(String msg, int code) {
                handler.sendEmptyMessage(code);
                hideLoadingSafe();
            }

            @Override
            public Type getType() {
                return new TypeToken<BaseData<FullMeter>>() {
                }.getType();
            }
        });
    }

    /**
     * 登录成功后，进入主界面
     */
    private void enterHome() {
        // Runs before the home screen is chosen, so the dialog is closed on every path out.
        hideLoadingSafe();

        Intent intent;
        // storageFlag 1 wins over ahsFlag. Example: a user with both set to 1 goes to
        // MainActivityByStorage, and the AHS branch is only reached with storageFlag other than 1.
        if (1 == fullUser.getStorageFlag()) {
            // write to storage info
            BaseApplication.getApStorageInfo().setStorageFlag(fullUser.getStorageFlag());
            BaseApplication.getApStorageInfo().setPvFlag(fullUser.getPvFlag());
            BaseApplication.getApStorageInfo().setOnlineFlag("online");

            intent = new Intent(LoginActivity.this, MainActivityByStorage.class);
        } else if (fullUser.getAhsFlag() == 1) {
            // write to storage info
            BaseApplication.getApStorageInfo().setStorageFlag(0);
            BaseApplication.getApStorageInfo().setPvFlag(0);
            BaseApplication.getApStorageInfo().setAhsFlag(fullUser.getAhsFlag());
            BaseApplication.getApStorageInfo().setOnlineFlag("online");
            // The system id comes from fullUser.getSystem(), which is read only on this AHS path.
            BaseApplication.getApStorageInfo().setSystemId(String.valueOf(fullUser.getSystem().getSystem_id()));
            intent = new Intent(LoginActivity.this, RemoteAhsActivity.class);
        } else {
            intent = new Intent(LoginActivity.this, MainActivity.class);
        }

        startActivity(intent);
        finish();
    }

    private void hideLoading() {
        loadingDialog.dismiss();
        signInButton.setClickable(true);
    }

    @Override
    protected void onResume() {
        if (ApiUrls.useSystemLocale) {
            //海外
            BaseApplication.getApStorageInfo().setAppArea("AWS");
        } else {
            //国内
            BaseApplication.getApStorageInfo().setAppArea("CN");
        }

        // isWiFi is checked before the NetFalg block. Example: with needToDo "net", the first
        // resume skips this, then the block below sets isWiFi and opens settings, and the resume
        // after the user returns runs connectEcu.
        if (this.isWiFi) {
            this.isWiFi = false;
            connectEcu();
        }

        // Both the flag and the intent extra must agree, and the flag is cleared so settings open
        // only once.
        if (NetFalg && "net".equals(getIntent().getStringExtra("needToDo"))) {
            isWiFi = true;
            NetFalg = false;
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivityForResult(intent, 0);
        }

        super.onResume();
    }

    private void showInitNormalDialog() {
        // Cancel only closes the dialog; OK opens the standard initialization screen.
        DialogBuilder builder = new DialogBuilder(LoginActivity.this).setTitleRes(R.string.ecu_init).setTitleColor(R.color.dataText_ecu, false).setMessageRes(R.string.ecu_init_tips).setMessageColor(R.color.dataTag_ecu, false).setCancelable(false).setNegativeButton(CommUtils.getResStringOrDefault(R.string.cancel, ""), null);
        builder.setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok, ""), v -> openInitNormal(v)).build().show();
    }

    private void openInitNormal(View v) {
        Intent intent = new Intent(LoginActivity.this, InitNormalEcuActivity.class);
        startActivity(intent);
    }

    private void showInitDialog() {
        // Captures registerEcuUid when the dialog is built, so the OK handler checks that value.
        final String uid = registerEcuUid;
        DialogBuilder builder = new DialogBuilder(LoginActivity.this).setTitleRes(R.string.ecu_init).setTitleColor(R.color.dataText_ecu, false).setMessageRes(R.string.ecu_init_tips).setMessageColor(R.color.dataTag_ecu, false).setCancelable(false).setNegativeButton(CommUtils.getResStringOrDefault(R.string.cancel, ""), null);
        builder.setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok, ""), v -> confirmInitEcu(uid, v)).build().show();
    }

    private void confirmInitEcu(String uid, View v) {
        // Runs checkEcuUid on the main thread, since it shows loadingDialog.
        runOnUiThread(() -> checkEcuUid(uid));
    }

    private void checkEcuUid(String uid) {
        // An AtomicBoolean lets the callback record a match; a plain local would have to be
        // effectively final in the lambda.
        final AtomicBoolean flag = new AtomicBoolean(false);
        loadingDialog.show();
        EcuCommands.getEcuInfo((ResultCallback<String>) data -> handleEcuDataApi(uid, flag, data));
    }

    /**
     * Parses the device reply and looks for data.ecuid. If any id in the registered JSON array
     * starts with that value, the device needs initialization through ConnectEcuActivity;
     * otherwise InitNormalEcuActivity opens. Example: a registered "AB12CD" and ecuid "AB12"
     * match. Any parse error is swallowed, leaving the flag false.
     */
    private void handleEcuDataApi(String uid, AtomicBoolean flag, String data) {
        Log.w("getEcuDataApi", data);
        //解析ecuUid相关信息
        try {
            Map result = JSON.parseObject(data);
            if (null != result && !result.isEmpty()) {
                if (result.get("data") instanceof Map) {
                    Map eData = (Map) result.get("data");
                    if (null != eData && !eData.isEmpty()) {
                        if (eData.get("ecuid") instanceof String) {
                            String code = (String) eData.get("ecuid");
                            if (null != code) {
                                List<String> uidList = JSON.parseArray(uid, String.class);
                                for (String u : uidList) {
                                    if (u.startsWith(code)) {
                                        //判断Init情况
                                        flag.set(true);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        if (flag.get()) {
            //初始化
            Intent connectIntent = new Intent(LoginActivity.this, ConnectEcuActivity.class);
            connectIntent.putExtra("registerEcuUid", uid);
            startActivity(connectIntent);
        } else {
            //已经初始化的
            Intent initIntent = new Intent(LoginActivity.this, InitNormalEcuActivity.class);
            startActivity(initIntent);
        }
        loadingDialog.dismiss();
    }

    private void showDeviceListPicker() {
        // Only ids go into the picker; the choice is mapped back to a device by the first one with
        // an equal id.
        final List<String> deviceIds = new ArrayList<>();
        for (StorageDeviceInfo device : deviceList) {
            deviceIds.add(device.getEcuDevId());
        }
        OptionsPickerView devicePicker = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                if (deviceIds != null && !deviceIds.isEmpty()) {
                    String sDeviceId = deviceIds.get(options1);
                    for (StorageDeviceInfo ecu : deviceList) {
                        if (sDeviceId.equals(String.valueOf(ecu.getEcuDevId()))) {
                            // Devices with the BluFi function connect over Bluetooth; the others
                            // get their system id, device id, flags and IP stored, then start a
                            // LAN connection.
                            if (ecu.getBltFunction()) {
                                loadingDialog.show();
                                connectBleEcu(ecu);
                            } else {
                                BaseApplication.getApStorageInfo().setSystemId(String.valueOf(ecu.getSystemId()));
                                BaseApplication.getApStorageInfo().setCurrentDeviceId(String.valueOf(ecu.getEcuDevId()));
                                BaseApplication.getApStorageInfo().setStorageFlag(ecu.getStorageFunction());
                                BaseApplication.getApStorageInfo().setPvFlag(ecu.getPvFunction());
                                BaseApplication.getApStorageInfo().setLocalIp(ecu.getIp());
                                connectLanEcu(ecu);
                            }
                            break;
                        }
                    }
                }
            }
        }).setSubmitText(this.getResources().getString(R.string.ok))
                .setCancelText(this.getResources().getString(R.string.cancel))//取消按钮文字
                .setCancelColor(SkinCompatResources.getColor(this, R.color.dataTag))//确定按钮文字颜色
                .setBgColor(SkinCompatResources.getColor(this, R.color.card_bg))//背景颜色
                .setTitleBgColor(SkinCompatResources.getColor(this, R.color.card_bg))//背景颜色
                .setTextColorCenter(SkinCompatResources.getColor(this, R.color.dataText_ecu))//设置选中项的颜色
                .setTextColorOut(SkinCompatResources.getColor(this, R.color.dataTag))//设置没有被选中项的颜色
                .build();
        devicePicker.setPicker(deviceIds);
        devicePicker.show();
    }

    /**
     * Writes the chosen device into ApStorageInfo with type "LAN", then asks for its
     * initialization info, which answers through message 1007.
     */
    private void connectLanEcu(StorageDeviceInfo ecu) {
        // write to storage info
        BaseApplication.getApStorageInfo().setStorageFlag(ecu.getStorageFunction());
        BaseApplication.getApStorageInfo().setPvFlag(ecu.getPvFunction());
        BaseApplication.getApStorageInfo().setCurrentDeviceId(ecu.getEcuDevId());
        BaseApplication.getApStorageInfo().setConnectToEcuType("LAN");
        BaseApplication.getApStorageInfo().setLocalIp(ecu.getIp());

        requestInitInfo();
    }

    private void fetchLocalInfo() {
        // The old reply is emptied before the thread starts; the thread then replaces the field
        // with the new reply map before sending 1006.
        if (replyMap == null) {
            replyMap = new HashMap<>();
        } else {
            replyMap.clear();
        }

        new Thread(new Runnable() {
            // Built with new Message() rather than obtainMessage; sendMessage sets the handler as
            // target when it sends.
            Message message = new Message();

            @Override
            public void run() {
                EcuApi ecuApi = new EcuApi();
                replyMap = ecuApi.fetchEcuStatus();
                message.what = 1006;
                handler.sendMessage(message);
            }
        }).start();
    }

    private void connectEcuDialogShow() {
        // Skipped once the activity is finishing, since the dialog needs a live window; this
        // guards late 1004 messages.
        if (!isFinishing()) {
            DialogBuilder builder = new DialogBuilder(LoginActivity.this, "CONNECTECU").setCancelable(false).setMessage(CommUtils.getResStringOrDefault(R.string.ess_not_connect_device, ""));
            // The first button opens the Wi-Fi settings and arms the retry in onResume; the second
            // runs connectEcu again at once.
            builder.setFirstButton(CommUtils.getResStringOrDefault(R.string.ess_connect_device, ""), v -> openWifiSettings(v)).setSecondButton(CommUtils.getResStringOrDefault(R.string.ess_search_again, ""), v -> onSearchAgain(v)).setOnCancelListener(v -> {
            });
            builder.build().show();
        }
    }

    private void openWifiSettings(View v) {
        // Marks the trip to settings so that onResume calls connectEcu once the user comes back.
        isWiFi = true;
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        startActivityForResult(intent, 0);
    }

    private void onSearchAgain(View v) {
        connectEcu();
    }

    private void connectBleEcu(StorageDeviceInfo ecu) {
        // Reset so the ten-second timer only sees events from this attempt.
        bleConnected = false;
        // BluFiConnect
        BlufiManager.setEventListener(new BlufiManager.EventListener() {
            @Override
            public void onEvent(Map<String, Object> data) {
                // Any event counts as a reply, so the timer will not close the dialog, even when
                // the event reports failure.
                bleConnected = true;
                // Success needs both the msgWhat value 9000 and result "success"; anything else
                // closes the dialog and clears the BluFi flag.
                if (9000 == (Integer.parseInt(ParseUtils.toPlainNumberStringOr(data.get("msgWhat"), "0"))) && "success".equalsIgnoreCase(String.valueOf(data.get("result")))) {
                    BaseApplication.getApStorageInfo().setBluFiFlag(true);
                    BaseApplication.getApStorageInfo().setCurrentDeviceId(ecu.getEcuDevId());
                    new Thread(new Runnable() {
                        Message message = handler.obtainMessage();

                        @Override
                        public void run() {
                            scr = new StorageCommunicationResolve();
                            StorageCommunication storageCommunication = new StorageCommunication();
                            // The local login runs off the main thread, and its reply in scr is
                            // handled by case 1005.
                            scr = storageCommunication.loginToLocal();
                            message.what = 1005;
                            handler.sendMessage(message);
                        }
                    }).start();
                } else {
                    loadingDialog.dismiss();
                    BaseApplication.getApStorageInfo().setBluFiFlag(false);
                }
            }
        });
        BlufiManager.setDevice(ecu.getBluetoothDevice());
        BlufiManager.reconnectWithContext(this);
        // Starts the ten-second timer that closes the dialog if the device never answers.
        new Thread(() -> dismissAfterDelay()).start();
    }

    /**
     * 10s后关闭提示框
     */
    private void dismissAfterDelay() {
        // Runs on its own thread, so the 10000 ms sleep does not block the screen.
        try {
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Only closes the dialog when no BluFi event arrived during the wait.
        if (null != loadingDialog && !bleConnected) {
            loadingDialog.dismiss();
        }
    }

}

/*
 * Runs a login screen for the storage app, offering an online path, an offline check against saved
 * credentials, and a skip path. The online switch sets onlineFlag, and the login button branches
 * on it: online fills requestMap and calls onLoginDone, while offline compares the input with
 * values saved under "userlogininfo". The skip button marks the app offline and calls
 * requestLogin, whose worker thread posts message 1 to the main-thread handler. That handler
 * dismisses the progress dialog and reads resultList, either opening the main storage screen or
 * showing a message picked by result code. The handler, the fields and the back-key timer are only
 * touched from the UI thread.
 */
package com.lorsator.emapp.apStorage.Login;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.MainActivityByStorage;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationResolve;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util2.CommUtils;
import app.util2.DialogBuilder;
import app.util2.PreferenceUtil;

public class LoginActivityByStorage extends BaseActivityByEcu {

    private EditText userNameEdit, passwordEdit;
    private Button loginButton, skipLoginButton;
    private Switch onlineSwitch;
    /**
     * Read by message 1 of the handler; its first row's "code", "answer" and "eid" entries decide
     * whether login succeeds.
     */
    private List<Map<String, Object>> resultList = new ArrayList<>();
    private StorageCommunicationResolve sSC;
    /**
     * onlineFlag starts as "online" to match the switch, which initViews checks before its
     * listener is attached.
     */
    private String userName = "", password = "", userPermissions = "", server_time = "", onlineFlag = "online";
    private Handler handler;
    private PreferenceUtil loginStore;

    /**
     * Reused for every online attempt and cleared first, so keys from an earlier attempt never
     * remain.
     */
    private Map<String, Object> requestMap = new HashMap<>();
    /**
     * Time of the last back press that showed the exit hint; 0 means the first press always shows
     * the hint.
     */
    private long exitTime = 0;

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_by_storage);

        TextView mTextView = (TextView) findViewById(androidx.core.R.id.title);
        mTextView.setText(R.string.login_incorrect);

        setTransparentStatusBar(this);

        // The callback is created on the UI thread, so worker threads can post results here and
        // all view work stays on the main thread.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                switch (msg.what) {
                    case 0:
                        sSC.setCommContext(LoginActivityByStorage.this);
                        Map<String, Object> responseMap = sSC.dealWithCode(true);
                        // The dialog stays up when the result is "mqttApiTrue", or when it is
                        // "false" with code "5"; in every other case a "true" result first fetches
                        // the reply data, and then the dialog is closed.
                        if (!("mqttApiTrue".equals(String.valueOf(responseMap.get("result"))) || ("false".equals(String.valueOf(responseMap.get("result"))) && "5".equals(String.valueOf(responseMap.get("code")))))) {
                            if ("true".equals(String.valueOf(responseMap.get("result")))) {
                                sSC.getReplyData();
                            }
                            dismissDialog();
                        }
                        break;
                    case 1:
                        dismissDialog();
                        if (resultList != null) {
                            Field stringField;
                            String returnString = "";
                            // Success needs a non-empty list whose first row has code "1" and
                            // answer "0"; then "eid" becomes the current device and the main
                            // storage screen opens.
                            if (resultList.size() != 0 && resultList.get(0).get("code").equals("1")) {
                                if (resultList.get(0).get("answer").equals("0")) {
                                    BaseApplication.getApStorageInfo().setCurrentDeviceId(String.valueOf(resultList.get(0).get("eid")));
                                    openActivityNewTask(MainActivityByStorage.class);
                                } else {
                                    // With code "1" but a non-zero answer, the looked-up name is
                                    // "code_public_1".
                                    returnString = "code_public_" + resultList.get(0).get("code");
                                    try {
                                        // The message is found by reflection on the generated
                                        // R.string class: code "3" looks up field code_public_3. A
                                        // missing field or any other failure falls back to the
                                        // getting_fail text.
                                        stringField = com.lorsator.emapp.R.string.class.getDeclaredField(returnString);
                                        showToastSafe(getResources().getString(stringField.getInt(com.lorsator.emapp.R.string.class)));
                                    } catch (Exception e) {
                                        System.out.println(e.toString());
                                        showToastSafe(getResources().getString(R.string.getting_fail));
                                    }
                                }
                            } else {
                                // An empty result list gets a modal dialog instead of a toast, and
                                // its OK button has no action of its own.
                                if (resultList.isEmpty()) {
                                    new DialogBuilder(LoginActivityByStorage.this)//
                                            .setMessage(getResources().getString(R.string.getting_fail))//
                                            .setCancelable(false)//
                                            .setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok, ""), new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                }
                                            }).build().show();
                                } else {
                                    returnString = "code_public_" + resultList.get(0).get("code");
                                    try {
                                        stringField = com.lorsator.emapp.R.string.class.getDeclaredField(returnString);
                                        showToastSafe(getResources().getString(stringField.getInt(com.lorsator.emapp.R.string.class)));
                                    } catch (Exception e) {
                                        System.out.println(e.toString());
                                        showToastSafe(getResources().getString(R.string.getting_fail));
                                    }
                                }
                            }
                        }
                        break;
                }
                // Returning false lets the Handler also run its own handleMessage after this
                // callback.
                return false;
            }
        });

        initViews();
    }

    private void initViews() {
        userNameEdit = (EditText) findView(R.id.tv_user_name);
        passwordEdit = (EditText) findView(R.id.tv_user_password);
        loginButton = (Button) findView(R.id.btn_login);
        skipLoginButton = (Button) findView(R.id.btn_skip_login);
        onlineSwitch = (Switch) findView(R.id.login_online_switch);
        loginStore = new PreferenceUtil();
        // Checked before the listener below is set, so this initial state does not fire it and
        // onlineFlag keeps its default "online".
        onlineSwitch.setChecked(true);
        // Runs after the edit fields are found, because it writes saved credentials into them.
        loadSavedLogin();

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userName = userNameEdit.getText().toString();
                password = passwordEdit.getText().toString();

                // Both fields must be non-empty; otherwise an alert shows and neither path runs.
                if (userName.length() != 0 && password.length() != 0) {
                    if("online".equalsIgnoreCase(onlineFlag)){
                        BaseApplication.getApStorageInfo().setOnlineFlag(onlineFlag);
                        requestMap.clear();
                        requestMap.put("username", userName);
                        requestMap.put("password", password);
                        // The request also carries a fixed "type" of "3" next to the credentials.
                        requestMap.put("type","3");
                        onLoginDone();
                    }else{
                        // Offline mode checks the input against the name and password saved under
                        // "userlogininfo"; only a match updates the app-wide online flag.
                        if (userName.equals(PreferenceUtil.getPreference("name", "userlogininfo"))
                                && password.equals(PreferenceUtil.getPreference("password", "userlogininfo"))) {
                            PreferenceUtil.getPreference("userpermissions", "userlogininfo");

                            BaseApplication.getApStorageInfo().setOnlineFlag(onlineFlag);
                        }
                    }

                } else {
                    showAlert(LoginActivityByStorage.this, R.string.login_incorrect);
                }
            }
        });

        skipLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping always marks the app offline, whatever the switch shows.
                BaseApplication.getApStorageInfo().setOnlineFlag("offline");

                requestLogin();
            }
        });

        onlineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onlineFlag = (isChecked) ? "online" : "offline";
            }
        });
    }

    private void loadSavedLogin() {
        // Saved credentials are loaded only when a saved name exists; a null saved password
        // becomes "" so the field is never given null.
        if (!PreferenceUtil.getPreference("name", "userlogininfo").isEmpty()) {
            userName = PreferenceUtil.getPreference("name", "userlogininfo");
            password = PreferenceUtil.getPreference("password", "userlogininfo");
            password = (password == null) ? "" : password;
            userNameEdit.setText(userName);
            passwordEdit.setText(password);
        }
    }

    private void requestLogin() {
        // The dialog shown here is closed by message 1 in the handler.
        showDialog(LoginActivityByStorage.this);
        new Thread(new Runnable() { // 新執行緒（New Thread）
            // The message is obtained when the Runnable is built on the UI thread, before the
            // worker starts, and is sent exactly once.
            Message tempMsg = handler.obtainMessage();

            @Override
            public void run() {
                StorageCommunication storageCommunication = new StorageCommunication();
                tempMsg.what = 1;
                handler.sendMessage(tempMsg); // 訊息傳送
            }
        }).start(); //執行緒開始
    }

    private void onLoginDone() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // A back press more than 2000 ms after the last recorded one only shows a
                    // hint; a second press within that window finishes. For example, presses at
                    // 10000 and 11500 ms differ by 1500, so the second one finishes.
                    if ((System.currentTimeMillis() - exitTime) > 2000) {
                        showToastSafe(getResources().getString(R.string.double_back_finish));
                        exitTime = System.currentTimeMillis();
                    } else {
                        finish();
                    }

                    // The down event is consumed in both cases; other keys and actions fall
                    // through to the base class.
                    return true;
                }
                break;
        }

        return super.onKeyDown(keyCode, event);
    }
}

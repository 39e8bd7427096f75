/*
 * Connects the app to a nearby device over the local network and then opens the matching main
 * screen. On each resume, unless the user is returning from Wi-Fi settings in mode "2", it picks a
 * path from the phone's Wi-Fi IP address: fixed values for one subnet, a background login for
 * another, and a UDP broadcast with reply collection for any other address. Worker threads store
 * their results in fields and then post a message whose what code tells resultHandler which field
 * to read, so each field must be written before its message is sent. The handler runs on the main
 * thread, records flags, device id, IP and connection type in the application's storage info, and
 * starts the next screen.
 */
package com.lorsator.emapp.ecuModel;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.activity.LoginActivity;
import com.lorsator.emapp.apStorage.MainActivityByStorage;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationResolve;
import com.lorsator.emapp.apStorage.bean.StorageDeviceInfo;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import api.DeviceRequestParams;
import app.util2.CommUtils;
import app.util2.ParseUtils;

public class LocalConnectionActivityByEcu extends BaseActivityByEcu {

    /**
     * Set by the login thread in connectStorageLocal and read only by the 1002 case, after that
     * thread's message arrives.
     */
    private StorageCommunicationResolve storageResolve;
    private Map<String, Object> resultMap = new HashMap<>();
    /**
     * Read by the 2 case. When the list is not empty, row 0 must have "code" and "answer" keys,
     * because equals is called on their values.
     */
    private List<Map<String, String>> replyList = new ArrayList<>();
    /**
     * Set when the Wi-Fi settings button is tapped, so onResume can tell a return from settings
     * apart from an ordinary resume. onResume resets it before the check runs.
     */
    private boolean connectClicked = false;
    /**
     * Taken from the "toActivity" extra. "0" makes logout open the login screen and clear the
     * task, "1" makes it just finish, and "2" hides the logout icon and enables the check after
     * returning from settings. With any other value, logout does nothing.
     */
    private String targetActivity = "0";
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_connected) {
                    connectClicked = true;
                Intent connectIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                // The request code is 0, but no result is read back. The follow-up happens in
                // onResume instead.
                startActivityForResult(connectIntent, 0);
            } else if (v.getId() == R.id.iv_logout) {
                if ("0".equals(targetActivity)) {
                    openActivityNewTaskClearTop(LoginActivity.class);
                } else if ("1".equals(targetActivity)) {
                    finish();
                }
            } else if (v.getId() == R.id.btn_search) {
                connectToEcu();
            }
        }
    };
    /**
     * The receive thread replaces this list with its own result. clear() only empties the old list
     * before that thread starts.
     */
    private List<Map<String, String>> deviceList = new ArrayList<>();
    private boolean udpSucceeded = false;


    /* Handles the results posted by the connection threads */
    private Handler resultHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            Intent localConnection;
            Map<String, Object> tmpMap;
            StorageDeviceInfo storageDeviceInfo;
            List<StorageDeviceInfo> listStorageDeviceInfo;
            switch (msg.what) {
                case 1:
                    dismissDialog();
                    if (!resultMap.isEmpty()) {
                        openActivityNewTask(MainActivityByEcu.class);
                        BaseApplication.setUser(null);
                    } else {
                        showToastSafe("Connection failed! Try Again!");
                    }
                    break;
                case 2:
                    // Success requires code "1" and answer "0" in the first reply. That reply's
                    // eid then becomes the current device id.
                    if (replyList != null && replyList.size() != 0
                            && replyList.get(0).get("code").equals("1") && replyList.get(0).get("answer").equals("0")) {
                        BaseApplication.getApStorageInfo().setCurrentDeviceId(replyList.get(0).get("eid"));
                        openActivityNewTask(MainActivityByStorage.class);
                    } else {
                        dismissDialog();
                        showToastSafe("Connection failed! Try Again!");
                    }
                    break;

                case 1001:
                    dismissDialog();
                    // An empty or missing discovery result closes the dialog and stays on this
                    // screen without a message.
                    if (deviceList == null || deviceList.isEmpty()) {
                        break;
                    }
                    listStorageDeviceInfo = new ArrayList<>();
                    for (Map<String, String> eachDevice : deviceList) {
                        // Each function flag passes through ParseUtils with "0" as the fallback
                        // text before Integer.parseInt.
                        storageDeviceInfo = new StorageDeviceInfo(eachDevice.get("deviceId")
                                , eachDevice.get("ip")
                                , eachDevice.get("softVersion")
                                , eachDevice.get("model")
                                , Integer.parseInt(ParseUtils.toPlainNumberStringOr(eachDevice.get("storageFunction"), "0"))
                                , Integer.parseInt(ParseUtils.toPlainNumberStringOr(eachDevice.get("pvFunction"), "0"))
                        );
                        listStorageDeviceInfo.add(storageDeviceInfo);
                    }
                    BaseApplication.getApStorageInfo().setListStorageDeviceInfo(listStorageDeviceInfo);
                    // Only the first device that replied becomes the current one. Its flags, id
                    // and IP set up the session with connection type "LAN", while the whole list
                    // is stored alongside.
                    String storageFlag = ParseUtils.toPlainNumberStringOr(deviceList.get(0).get("storageFunction"), "0");
                    String pvFlag = ParseUtils.toPlainNumberStringOr(deviceList.get(0).get("pvFunction"), "0");
                    BaseApplication.getApStorageInfo().setStorageFlag(Integer.parseInt(storageFlag));
                    BaseApplication.getApStorageInfo().setPvFlag(Integer.parseInt(pvFlag));
                    BaseApplication.getApStorageInfo().setCurrentDeviceId(deviceList.get(0).get("deviceId"));
                    BaseApplication.getApStorageInfo().setConnectToEcuType("LAN");
                    BaseApplication.getApStorageInfo().setLocalIp(deviceList.get(0).get("ip"));
                    localConnection = new Intent(LocalConnectionActivityByEcu.this, MainActivityByEcu.class);
                    startActivity(localConnection);
                    // finish removes this screen, so going back from the main screen does not
                    // return here and start another connection through onResume.
                    finish();
                    break;

                case 1002:
                    dismissDialog();
                    String ecuStorageFlag = "0";
                    String ecuStoragePvFlag = "0";
                    String ecuDeviceId = "";

                    // The resolver is given this activity as its context before dealWithCode
                    // interprets the login reply.
                    storageResolve.setCommContext(LocalConnectionActivityByEcu.this);
                    tmpMap = storageResolve.dealWithCode(false);
                    // A result of false with code "5" stops here: the dialog is already closed and
                    // no screen opens. String.valueOf turns a missing key into "null", so absent
                    // values never match.
                    if ("false".equals(String.valueOf(tmpMap.get("result"))) && "5".equals(String.valueOf(tmpMap.get("code")))) {
                       break;
                    }
                    // On success, the flags and device id come from the first reply row. If there
                    // are no rows, they stay "0", "0" and "", and an existing row with no usable
                    // EID gives the fallback "0".
                    if ("true".equals(String.valueOf(tmpMap.get("result")))) {
                        List<Map<String, Object>> prepareData = storageResolve.getReplyData();
                        if (prepareData != null && prepareData.size() > 0) {
                            ecuStorageFlag = ParseUtils.toPlainNumberStringOr(prepareData.get(0).get("storageFunction"), "0");
                            ecuStoragePvFlag = ParseUtils.toPlainNumberStringOr(prepareData.get(0).get("pvFunction"), "0");
                            ecuDeviceId = ParseUtils.toPlainNumberStringOr(prepareData.get(0).get("EID"), "0");
                        }

                        BaseApplication.getApStorageInfo().setStorageFlag(Integer.parseInt(ecuStorageFlag));
                        BaseApplication.getApStorageInfo().setPvFlag(Integer.parseInt(ecuStoragePvFlag));
                        BaseApplication.getApStorageInfo().setCurrentDeviceId(ecuDeviceId);
                        BaseApplication.getApStorageInfo().setConnectToEcuType("AP");
                        localConnection = new Intent(LocalConnectionActivityByEcu.this, MainActivityByEcu.class);
                    } else {
                        BaseApplication.getApStorageInfo().setStorageFlag(0);
                        BaseApplication.getApStorageInfo().setPvFlag(1);
                        BaseApplication.getApStorageInfo().setConnectToEcuType("AP");
                        localConnection = new Intent(LocalConnectionActivityByEcu.this, MainActivityByEcu.class);
                    }

                    startActivity(localConnection);
                    finish();

                    break;
            }
            // Returning false lets Handler go on to its own handleMessage, which does nothing on a
            // plain Handler.
            return false;
        }
    });


    /* Logs in to the local device on a background thread */
    private void connectStorageLocal() {
        Map<String, String> httpHeader = new HashMap<>();
        httpHeader.putAll(DeviceRequestParams.buildRequestHeader());

        new Thread(new Runnable() {
            // The message is obtained when the Runnable is built, on the calling thread. Only its
            // what code is set before the worker sends it.
            Message message = resultHandler.obtainMessage();
            @Override
            public void run() {
                StorageCommunication storageCommunication = new StorageCommunication();
                // The shared field is assigned before the message is sent, which is what lets the
                // 1002 case read it on the main thread.
                storageResolve = storageCommunication.loginToLocal();
                message.what = 1002;
                resultHandler.sendMessage(message);
            }
        }).start();
    }

    /* Chooses the connection mode from the Wi-Fi IP address */
    private void connectToEcu() {
        showDialog(this);
        // Clears previously stored device data and marks the session offline before any path sets
        // new values.
        BaseApplication.getApStorageInfo().clearLocalStorage();
        BaseApplication.getApStorageInfo().setOnlineFlag("offline");
        if (CommUtils.getWifiIpAddress().contains("172.30.1.")) {
            BaseApplication.getApStorageInfo().setLocalIp("172.30.1.1");
            connectStorageLocal();
        } else if (CommUtils.getWifiIpAddress().contains("10.10.100.")) {
            BaseApplication.getApStorageInfo().setLocalIp("10.10.100.254");
            BaseApplication.getApStorageInfo().setStorageFlag(0);
            BaseApplication.getApStorageInfo().setPvFlag(1);
            BaseApplication.getApStorageInfo().setConnectToEcuType("AP");
            dismissDialog();
            startActivity(new Intent(LocalConnectionActivityByEcu.this, MainActivityByEcu.class));
            finish();
        }else {
            // Both threads start together, and only the receive thread posts a message to the
            // handler.
            sendUdpDiscovery();
            receiveUdpDevices();
        }
    }

    private void initViews() {
        Button btnSearch = (Button) findView(R.id.btn_search);
        Button btnConnected = (Button) findView(R.id.btn_connected);
        ImageView ivLogout = (ImageView) findView(R.id.iv_logout);
        btnSearch.setOnClickListener(clickListener);
        btnConnected.setOnClickListener(clickListener);
        ivLogout.setOnClickListener(clickListener);

        Bundle dataBundle = getIntent().getExtras();
        if (dataBundle != null && !dataBundle.isEmpty()) {
            // The default is "0" when the key is absent. With no extras at all, the field keeps
            // its initial "0".
            targetActivity = dataBundle.getString("toActivity", "0");
        }
        BaseApplication.setFlag(true);
        if ("2".equals(targetActivity)) {
            ivLogout.setVisibility(View.GONE);
        }
    }


    /* Checks the storage connection after returning from the Wi-Fi settings */
    private void checkStorageConnection() {
        showDialog(this);
        BaseApplication.getApStorageInfo().setOnlineFlag("offline");
        new Thread(new Runnable() {
            Message message = resultHandler.obtainMessage();

            @Override
            public void run() {
                StorageCommunication storageCommunication = new StorageCommunication();
                // Posts code 2, whose handler case decides success or failure from replyList.
                message.what = 2;
                resultHandler.sendMessage(message);
            }
        }).start();
    }

    /* Collects the replies to the UDP discovery broadcast */
    private void receiveUdpDevices() {
        deviceList.clear();
        new Thread(new Runnable() {
            Message message = resultHandler.obtainMessage();
            @Override
            public void run() {
                StorageCommunication storageCommunication = new StorageCommunication();
                // receUDPMsg runs on this worker thread, and its returned list replaces deviceList
                // before code 1001 is posted.
                deviceList = storageCommunication.receUDPMsg();
                message.what = 1001;
                resultHandler.sendMessage(message);
            }
        }).start();
    }

    /* Broadcasts the UDP discovery request */
    private void sendUdpDiscovery() {
        new Thread(new Runnable() {
            Message message = resultHandler.obtainMessage();

            @Override
            public void run() {
                StorageCommunication storageCommunication = new StorageCommunication();
                String udpDis="{\"T\":\"APS\",\"V\":\"1\",\"C\":\"A0\"}";
                // The payload goes to the limited broadcast address, so every host on the local
                // subnet can receive it. The send result is stored in udpSucceeded, and no message
                // is posted.
                udpSucceeded = storageCommunication.sendUDPMsg(udpDis, "255.255.255.255");
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This layout must contain btn_search, btn_connected and iv_logout, which initViews looks
        // up, casts and wires to clickListener.
        setContentView(R.layout.my_custom_connect_dialog_layout);
        initViews();
    }

    @Override
    protected void onResume() {
        // The first resume after onCreate always calls connectToEcu, because connectClicked starts
        // false. For example, if the screen is opened with toActivity "2" and the user taps the
        // connect button, then on return from Wi-Fi settings this branch runs
        // checkStorageConnection once. The flag is reset, so later resumes go back to
        // connectToEcu.
        if (connectClicked && "2".equals(targetActivity)) {
            connectClicked = false;
            checkStorageConnection();
        } else {
            connectToEcu();
        }
        super.onResume();

    }
}

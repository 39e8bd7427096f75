/*
 * Lists storage devices and connects to the one the user taps. initViews, which runs from onCreate
 * and again from every onResume, binds the list, reads the app-wide online flag and starts a
 * refresh. Offline, a refresh sends a UDP broadcast and collects replies on separate threads;
 * online, it calls refreshDeviceList. Both end with message 1, which stops the refresh animation
 * and rebinds deviceList. Tapping a device opens the main screen directly when online; offline, it
 * uses a password saved per device under "eculogininfo" or asks for one, and connectToDevice ends
 * with message 0, whose handler saves or clears that password. deviceId, password and ip are
 * stored by connectToDevice and read later by that handler.
 */
package com.lorsator.emapp.apStorage.Login;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.MainActivityByStorage;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunication;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.util2.CommUtils;
import app.util2.DialogBuilder;
import app.util2.PreferenceUtil;

import adapter.DeviceAdapter;

import com.scwang.smart.refresh.header.ClassicsHeader;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

public class SearchDevicesActivityByStorage extends BaseActivityByEcu implements AdapterView.OnItemClickListener {

    /**
     * responseList drives message 0, and deviceList is the data the adapter shows;
     * receiveUdpDevices replaces deviceList from a worker thread.
     */
    private List<Map<String, String>> responseList = new ArrayList<>(), pendingList = new ArrayList<>(), deviceList = new ArrayList<>();
    private DeviceAdapter deviceAdapter;
    private ListView devicesListView;
    private PreferenceUtil loginStore;
    private Handler handler;
    private RefreshLayout refreshLayout;
    private boolean buttonUseFlag = false;
    /**
     * deviceId and password are stored for the later message 0, and onlineFlag is re-read from the
     * app state in initViews.
     */
    private String deviceId = "", password = "", ip = "", model = "", onlineFlag = "online";
    private long exitTime = 0;

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_devices_by_storage);
        TextView mTextView = (TextView) findViewById(androidx.core.R.id.title);
        setTransparentStatusBar(this);

        // Created on the UI thread, so the Handler uses the main looper, and worker threads reach
        // the views only through it.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        dismissDialog();
                        // Only a non-empty response is acted on; an empty or null list just closes
                        // the dialog.
                        if (responseList != null && !responseList.isEmpty()) {
                            if (responseList.size() != 0 && responseList.get(0).get("answer").equals("0")) {
                                // Stores the password under the device id, so the next
                                // loginToDevice finds it and skips the prompt.
                                PreferenceUtil.putPreference(deviceId, password, "eculogininfo");

                                BaseApplication.getApStorageInfo().setCurrentDeviceId(deviceId);
                                openActivityNewTask(MainActivityByStorage.class);
                            } else {
                                // The message name is built from the error code, for example
                                // errCode "2" gives errCode_public_2; a missing resource falls
                                // back to getting_fail.
                                String returnString = "errCode_public_" + responseList.get(0).get("errCode");
                                try {
                                    Field stringField = com.lorsator.emapp.R.string.class.getDeclaredField(returnString);
                                    showToastSafe(getResources().getString(stringField.getInt(com.lorsator.emapp.R.string.class)));
                                } catch (Exception e) {
                                    System.out.println(e.toString());
                                    showToastSafe(getResources().getString(R.string.getting_fail));
                                }
                                // Clearing the stored password makes later taps prompt again, and
                                // the dialog is reopened right away for a new attempt.
                                PreferenceUtil.putPreference(deviceId, "", "eculogininfo");
                                showPasswordDialog(deviceId,ip);
                            }
                        }
                        break;
                    case 1:
                        // finishRefresh is called only while the pull-down animation is active, so
                        // a message 1 sent outside a refresh leaves the layout alone.
                        if (refreshLayout.isRefreshing()) { // 正在刷新狀態
                            refreshLayout.finishRefresh();
                        }
                        if (deviceList != null) {
                            // A new adapter is built because deviceList may now point at a
                            // different list, replaced by receiveUdpDevices.
                            deviceAdapter = new DeviceAdapter(SearchDevicesActivityByStorage.this, deviceList);
                            devicesListView.setAdapter(deviceAdapter);
                        }
                        break;
                }
            }
        };

        initViews();
    }

    private void loginToDevice(String deviceId, String ip) {
        String password = PreferenceUtil.getPreference(deviceId, "eculogininfo");
        // An empty saved password, including one cleared after a failed attempt, leads to the
        // password dialog instead of a connection.
        if (!password.isEmpty()) {
            connectToDevice(deviceId, password, ip);
        } else {
            showPasswordDialog(deviceId, ip);
        }
    }

    private void connectToDevice(String deviceId, String password, String ip) {
        showDialog(SearchDevicesActivityByStorage.this);
        // These fields hold the attempt so the handler can save or clear the right password when
        // message 0 arrives.
        this.deviceId = deviceId;
        this.password = password;
        this.ip = ip;

        new Thread(new Runnable() { // 新執行緒（New Thread）
            // Obtained on the calling UI thread when the Runnable is built; the worker only sets
            // what to 0 and sends it.
            Message tempMsg = handler.obtainMessage();

            @Override
            public void run() {
                StorageCommunication storageCommunication = new StorageCommunication();
                tempMsg.what = 0;
                handler.sendMessage(tempMsg); // 訊息傳送
            }
        }).start(); //執行緒開始
    }

    @SuppressLint("HandlerLeak")
    private void receiveUdpDevices() {
        new Thread(new Runnable() { // 新執行緒（New Thread）
            Message tempMsg = handler.obtainMessage();

            @Override
            public void run() {
                StorageCommunication storageCommunication = new StorageCommunication();
                // The list is swapped on the worker thread, and the adapter is rebuilt from it
                // only after message 1 reaches the main thread.
                deviceList =  storageCommunication.receUDPMsg();
                tempMsg.what = 1;
                handler.sendMessage(tempMsg); // 訊息傳送
            }
        }).start(); //執行緒開始
    }

    @SuppressLint("HandlerLeak")
    private void sendUdpDiscovery() {
        new Thread(new Runnable() { // 新執行緒（New Thread）
            Message tempMsg = handler.obtainMessage();

            @Override
            public void run() {
                StorageCommunication storageCommunication = new StorageCommunication();
                buttonUseFlag = storageCommunication.sendUDPMsg("{\"T\":\"APS\",\"V\":\"1\",\"C\":\"A0\"}","255.255.255.255");

            }
        }).start(); //執行緒開始
    }

    private void showPasswordDialog(String deviceId,String ip) {
        EditText editText = new EditText(this);
        editText.setBackgroundResource(R.drawable.edit_text_style_by_storage);
        // Combining the text class with the password variation masks the typed characters.
        editText.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.requestFocus();

        new DialogBuilder(this)
                .setTitle(deviceId)
                .setCancelable(false)
                .setView(editText)
                .setNegativeButton(CommUtils.getResStringOrDefault(R.string.cancel, ""), null)
                .setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok, ""),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The text is passed as typed, even if empty; a rejected password
                                // comes back through message 0, which clears it and shows this
                                // dialog again.
                                connectToDevice(deviceId, editText.getText().toString(),ip);
                            }
                        }).build().show();
    }

    private void refreshDeviceList(String systemId) {
        new Thread(new Runnable() {

            Message tempMsg = handler.obtainMessage();

            @Override

            public void run() {
                StorageCommunication storageCommunication = new StorageCommunication();

                // Message 1 makes the handler end the refresh and rebind whatever deviceList holds
                // at that time.
                tempMsg.what = 1;
                handler.sendMessage(tempMsg);
            }
        }).start();
    }

    /**
     * 初始化下拉刷新的元件
     */
    private void initRefreshLayout() {
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        // Only pull-down refresh is used; loading more at the bottom is turned off.
        refreshLayout.setEnableLoadMore(false);

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // The mode comes from onlineFlag as last read in initViews, so refreshes follow
                // the app-wide flag.
                if ("offline".equalsIgnoreCase(onlineFlag)) {
                    sendUdpDiscovery();
                    receiveUdpDevices();
                } else {
                    String systemId = BaseApplication.getApStorageInfo().getSystemId();
                    refreshDeviceList(systemId);
                }

            }

        });
    }

    private void initViews() {
        devicesListView = (ListView) findView(R.id.listview_devices);
        refreshLayout = (RefreshLayout) findView(R.id.refreshLayout_devices);

        loginStore = new PreferenceUtil();
        deviceAdapter = new DeviceAdapter(this, deviceList);
        devicesListView.setAdapter(deviceAdapter);
        devicesListView.setOnItemClickListener(this);

        Bundle bundle = this.getIntent().getExtras();
        // The toolbar back button appears only when the extras carry exActivity "mainActivity";
        // otherwise the toolbar stays as the layout defines it.
        if (bundle != null && !bundle.isEmpty() && "mainActivity".equals(bundle.getString("exActivity"))) {
            // 設置 ActionBar
            Toolbar toolbar = findViewById(R.id.activity_main_toolbar);
            toolbar.setTitle(""); // 設置 ActionBar 標題，此標題為主標題
            this.setSupportActionBar(toolbar); // 設置 "toolbar" 取代 "ActionBar"
            // 顯示返回鍵
            ActionBar activityBarInstance = this.getSupportActionBar();
            activityBarInstance.setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // Read before initRefreshLayout so the first automatic refresh already uses the current
        // mode.
        onlineFlag = BaseApplication.getApStorageInfo().getOnlineFlag();
        initRefreshLayout();
        // autoRefresh triggers the listener set just above, so this call must come after
        // initRefreshLayout.
        refreshLayout.autoRefresh();
    }

    /**
     * 該item為選取，開啟或其他應用功能
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        String deviceId = deviceList.get(position).get("deviceId");
        String ip = deviceList.get(position).get("ip");
        model = deviceList.get(position).get("model");

        // Offline taps need a device password; online taps pick the device and open the main
        // screen with no password step.
        if ("offline".equalsIgnoreCase(onlineFlag)) {
            // This one device id is connected with the fixed password "123456" instead of a saved
            // or typed one.
            if ("215520199999".equals(deviceId)) {
                connectToDevice(deviceId, "123456", ip);
            } else {
                loginToDevice(deviceId, ip);
            }

        } else {
            BaseApplication.getApStorageInfo().setCurrentDeviceId(deviceId);
            openActivityNewTask(MainActivityByStorage.class);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if ((System.currentTimeMillis() - exitTime) > 2000) {
                        showToastSafe(getResources().getString(R.string.double_back_finish));
                        exitTime = System.currentTimeMillis();
                    } else {
                        finish();
                    }

                    return true;
                }
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because onResume follows onCreate, initViews also runs on first start, rebinding the
        // list and starting another refresh each time the screen returns.
        initViews();
    }
}

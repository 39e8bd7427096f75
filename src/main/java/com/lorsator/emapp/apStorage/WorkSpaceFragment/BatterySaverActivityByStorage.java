/*
 * Shows a device's EPS (battery saver) setting as a switch and lets the user change it over
 * StorageCommunication. Opening the screen, pulling to refresh and every finished "set" run
 * requestEps, which sends a "get" request from a worker thread and posts message 0 to the handler;
 * case 0 then moves the switch. A user tap runs sendEpsSetting, which posts message 1; case 1
 * shows a toast and queries again. While the screen is resumed, "mqtt_service" broadcasts are
 * passed to CommUtils.handleReply together with the params map of the request built last.
 * onTimeout closes both the progress dialog and the refresh indicator; it runs on a handled reply
 * or, in online mode, after a 10-second timeout.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.annotation.NonNull;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationResolve;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import api.DeviceRequestParams;
import api.EndpointSelector;

import app.observer.Observer2;
import app.util2.CommUtils;
import app.util2.DateUtils;
import app.util2.ParseUtils;

import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BatterySaverActivityByStorage extends BaseActivityByEcu {

    private SmartRefreshLayout refreshLayout;
    private Switch batterySaverSwitch;
    /**
     * Each request gets a new id: a random UUID with its dashes removed, which leaves 32 hex
     * characters.
     */
    private String queryMessageId = "";
    private String setMessageId = "";
    /**
     * This map is replaced on every request and read by MqttReceiver, so broadcast replies are
     * handled against the newest request.
     */
    private Map<String, Object> params = new HashMap<>();
    /**
     * Both resolve fields are written on worker threads and read in the handler only after that
     * thread calls sendMessage.
     */
    private StorageCommunicationResolve queryResolve;
    private StorageCommunicationResolve settingResolve;
    /**
     * Holds "1" or "0" from the user's last tap, and is sent as the EPS device parameter.
     */
    private String EPSValue = "0";
    private MqttReceiver mqttReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the content lay out behind the status bar.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);

        setContentView(R.layout.activity_battery_saver_by_storage);
        initViews();
    }

    private void initViews() {
        refreshLayout = (SmartRefreshLayout) findView(R.id.smart_refresh_layout);
        batterySaverSwitch = (Switch) findView(R.id.battery_saver_switch);
        initRefresh();

        batterySaverSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //判断是不是用户手动改变
                if (!buttonView.isPressed()) {
                    return;
                }
                EPSValue=isChecked ? "1":"0";
                sendEpsSetting();
            }
        });
        // Resetting the switch from code does not send a "set" request, because isPressed is false
        // here. The same holds for the setChecked calls that show query results.
        batterySaverSwitch.setChecked(false);
        // The first query shows the progress dialog; refreshes and re-queries do not.
        requestEps(true);
    }

    private void initRefresh() {
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // onTimeout ends this refresh once a reply has been handled or the timeout fires.
                requestEps(false);
            }
        });
    }

    private void requestEps(boolean showProgress) {
        if (showProgress) {
            showDialog(BatterySaverActivityByStorage.this);
        }
        // A new map is made for each request, so a worker thread that is still running keeps the
        // map it captured.
        params = new HashMap<>();

        //如果是在线的方式发送则延迟10秒
        if ("online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag())) {
            // Offline, no timeout is posted, so the dialog closes only when the handler or
            // receiver calls onTimeout.
            postTimeout(10000);
        }

        //生成messageid
        queryMessageId = String.valueOf(UUID.randomUUID()).replace("-", "");
        params.putAll(DeviceRequestParams.buildRequestHeader());
        params.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        params.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
        params.put("messageid", queryMessageId);
        params.put("messagetype", "get");
        params.put("datatype", "EPS");
        params.put("identifier", EndpointSelector.methodNameOf(EndpointSelector.Endpoint.GetEPS));
        // The worker sends this reference. If a later request replaces params, the map already
        // being sent does not change.
        final Map<String, Object> queryParams = params;
        new Thread(new Runnable() {
            // The message is taken from the handler when the Runnable is built; what = 0 routes it
            // to the query branch.
            Message message = handler.obtainMessage();

            @Override
            public void run() {
                StorageCommunication storageCommunication = new StorageCommunication();
                queryResolve = storageCommunication.getStorageEPS(queryParams);
                message.what = 0;
                handler.sendMessage(message);
            }
        }).start();
    }

    private void sendEpsSetting() {
        showDialog(BatterySaverActivityByStorage.this);
        params = new HashMap<>();
        //如果是在线的方式发送则延迟10秒
        if ("online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag())) {
            postTimeout(10000);
        }

        //生成messageid
        setMessageId = String.valueOf(UUID.randomUUID()).replace("-", "");
        params.putAll(DeviceRequestParams.buildRequestHeader());
        params.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        params.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
        params.put("messageid", setMessageId);
        params.put("messagetype", "set");
        params.put("datatype", "EPS");
        params.put("identifier", EndpointSelector.methodNameOf(EndpointSelector.Endpoint.SetEPS));
        // Device defaults are copied first, so the EPS entry added after them wins over any EPS
        // key they contain.
        Map<String, String> deviceParams = new HashMap<>();
        deviceParams.putAll(DeviceRequestParams.buildDeviceParams());
        deviceParams.put("EPS", EPSValue);
        final Map<String, Object> setParams = params;
        new Thread(new Runnable() {
            // The empty Bundle attached below carries no data; only what = 1 matters to the
            // handler.
            Message message = new Message();

            @Override
            public void run() {
                Bundle bundle = new Bundle();
                StorageCommunication storageCommunication = new StorageCommunication();
                settingResolve = storageCommunication.setStorageEPS(setParams, deviceParams);
                message.what = 1;
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }).start();
    }

    //结束刷新并关闭加载框
    @Override
    public void onTimeout() {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        dismissDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        //注册广播
        mqttReceiver = new MqttReceiver();
        IntentFilter intentFilter = new IntentFilter();
        //监听接收数据的广播
        intentFilter.addAction("mqtt_service");

        //兼容Android 8.0接收广播
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // RECEIVER_NOT_EXPORTED keeps other apps from delivering broadcasts to this receiver.
            registerReceiver(mqttReceiver , intentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mqttReceiver , intentFilter);
        }
    }

    /**
     * The handler takes the looper of the thread that builds the activity, so switch and toast
     * updates run there and not on the worker threads.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 0:
                    queryResolve.setCommContext(BatterySaverActivityByStorage.this);
                    Map<String, Object> queryResult = queryResolve.dealWithCode(true);
                    // The reply is skipped when result is "mqttApiTrue", or when result is "false"
                    // with code "5"; the dialog then stays until a broadcast or the timeout.
                    // Example: result "false" with code "3" skips the switch update but still
                    // calls onTimeout.
                    if ((!"mqttApiTrue".equals(String.valueOf(queryResult.get("result")))) && (!("false".equals(String.valueOf(queryResult.get("result"))) && "5".equals(String.valueOf(queryResult.get("code")))))) {
                        if ("true".equals(String.valueOf(queryResult.get("result")))) {
                            // BluFi mode reads reply data, other modes read message data; only the
                            // first entry is used.
                            Map<?, ?> epsData = (Map<?, ?>) (BaseApplication.getApStorageInfo().isBluFiFlag()
                                    ? queryResolve.getReplyData() : queryResolve.getMessageData()).get(0);
                            // EPS is parsed as a number. "0" turns the switch off; any other
                            // value, such as "1", turns it on.
                            if (0 == ParseUtils.parseDoubleSafe(String.valueOf(epsData.get("EPS")))) {
                                batterySaverSwitch.setChecked(false);
                            } else {
                                batterySaverSwitch.setChecked(true);
                            }
                        }
                        onTimeout();
                    }
                    break;
                case 1:
                    settingResolve.setCommContext(BatterySaverActivityByStorage.this);
                    Map<String, Object> map = settingResolve.dealWithCode(true);
                    // The same filter as the query branch applies. After the toast, the value is
                    // queried again so the switch shows what the device reports.
                    if ((!"mqttApiTrue".equals(String.valueOf(map.get("result")))) && (!("false".equals(String.valueOf(map.get("result"))) && "5".equals(String.valueOf(map.get("code")))))) {
                        onTimeout();
                        if ("true".equals(String.valueOf(map.get("result")))) {
                            showToastRes(R.string.setting_success);
                        } else {
                            showToastRes(R.string.setting_fail);
                        }
                        requestEps(false);
                    }
                    break;
            }
            // Returning false also lets Handler.handleMessage run, which does nothing for a plain
            // Handler.
            return false;
        }
    });

    public class MqttReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }
            String message = bundle.getString("message");
            // The request map passed here is the one from the latest get or set, whichever was
            // built last.
            CommUtils.handleReply(params, message, true, BatterySaverActivityByStorage.this, new Observer2() {
                @Override
                public void onUpdate(Object arg) {
                    if (null != arg) {
                        onTimeout();
                        // Any non-null reply closes the dialog and queries again. Only a value
                        // numerically equal to 200 cancels the timeout and shows success.
                        if (200 == ParseUtils.toDoubleOrDefault(arg, -1)) {
                            cancelTimeout();
                            showToastRes(R.string.setting_success);
                        }
                        requestEps(false);
                    }
                }

                @Override
                public void onAdd(Object arg) {
                    // A non-numeric arg falls back to -1, so it also closes the dialog, the same
                    // as any code other than 200.
                    if (200 != ParseUtils.toDoubleOrDefault(arg, -1)) {
                        onTimeout();
                    }
                }

                @Override
                public void onRemove(Object arg) {
                    if (null != arg) {
                        cancelTimeout();
                        onTimeout();
                        // The reply text is parsed into a list of maps, and EPS is read from its
                        // first entry. A null or empty list leaves the switch as it was.
                        List<Map<String, Object>> mapList = ParseUtils.parseObjectMapList(String.valueOf(arg));
                        if (mapList != null && !mapList.isEmpty()) {
                            mapList.get(0).get("data");
                            if (0 == ParseUtils.parseDoubleSafe(String.valueOf(mapList.get(0).get("EPS")))) {
                                batterySaverSwitch.setChecked(false);
                            } else {
                                batterySaverSwitch.setChecked(true);
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        //解绑广播
        unregisterReceiver(mqttReceiver);
        super.onPause();
    }
}

/*
 * Shows and changes the on/off status of the device's Signalisland setting through one switch,
 * talking to the storage device either by direct requests on worker threads or over MQTT. A get
 * request fills the switch. A user tap sends a set request with the new status, and each set
 * answer is followed by a delayed get to read the real state again. Direct replies come back
 * through handler as message 0 (get) or 1 (set), while MQTT replies arrive as broadcasts to
 * MqttReceiver, which is registered only between onResume and onPause. The shared fields params,
 * status and the two message ids tie each reply to the request that caused it.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.GroundingMode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.annotation.NonNull;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationMqtt;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationResolve;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import api.DeviceRequestParams;
import app.util2.CommUtils;
import app.util2.DateUtils;
import app.util2.ParseUtils;

import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

public class GroundingModeActivityByStorage extends BaseActivityByEcu {
    private SmartRefreshLayout refreshLayout;
    private Switch functionSwitch;
    private MqttReceiver receiver;
    /**
     * Ids of the latest get and set requests; MQTT replies are matched against them, so an answer
     * to an older request is not treated as the current one.
     */
    private String getMessageId = "", setMessageId = "";
    private StorageCommunicationResolve getResolve, setResolve;
    /**
     * Reused by every request: cleared and refilled by sendGetRequest and sendSetRequest, and read
     * by MqttReceiver for the datatype of the latest request.
     */
    private Map<String, Object> params = new HashMap<>();
    /**
     * Switch state as text, "1" on and "0" off; set from each get reply or user tap, and sent as
     * the status of a set request.
     */
    private String status = "0";
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message message) {
            // what 0 carries a get result and what 1 a set result; both run on the main thread, so
            // the switch and toasts can be touched here.
            switch (message.what) {
                case 0:
                    getResolve.setCommContext(GroundingModeActivityByStorage.this);
                    Map<String, Object> get = getResolve.dealWithCode(true);
                    // An answer handled over MQTT, or a failure with code 5, stops here without
                    // updating the switch or closing the loading state.
                    if ("mqttApiTrue".equals(String.valueOf(get.get("result")))
                            || ("false".equals(String.valueOf(get.get("result"))) && "5".equals(String.valueOf(get.get("code")))))
                        return false;
                    if ("true".equals(String.valueOf(get.get("result")))) {
                        //获取SignalIsland的状态
                        if ("1".equalsIgnoreCase(ParseUtils.toPlainNumberString(getResolve.getReplyData().get(0).get("status")))) {
                            status = "1";
                            functionSwitch.setChecked(true);
                        } else {
                            status = "0";
                            functionSwitch.setChecked(false);
                        }
                    }
                    // Ends pull-to-refresh and the progress dialog whether or not the read worked.
                    onTimeout();
                    break;

                case 1:
                    setResolve.setCommContext(GroundingModeActivityByStorage.this);
                    Map<String, Object> set = setResolve.dealWithCode(true);
                    if ("mqttApiTrue".equals(String.valueOf(set.get("result")))
                            || ("false".equals(String.valueOf(set.get("result"))) && "5".equals(String.valueOf(set.get("code")))))
                        return false;
                    if ("true".equals(String.valueOf(set.get("result"))))
                        showToastRes(R.string.setting_success);
                    else
                        showToastRes(R.string.setting_fail);
                    // Whatever the set outcome, the status is read again with sleep true, so the
                    // device has time to apply the change before the switch is refreshed.
                    requestGetData(false, true);
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //全屏显示界面内容
        Window window = getWindow();
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_grounding_mode_by_storage);
        initViews();
    }

    @Override
    public void onTimeout() {
        // Also called directly when a reply arrives, so it must cope with no refresh in progress.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        dismissDialog();
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume; a new receiver is built on each resume, so
        // broadcasts sent while paused are not received.
        unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        receiver = new MqttReceiver();
        IntentFilter intentFilter = new IntentFilter();
        //接收Service的广播
        intentFilter.addAction("mqtt_service");
        // From API 26 the receiver is registered with RECEIVER_NOT_EXPORTED, limiting it to
        // broadcasts from this app; older versions use the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            registerReceiver(receiver, intentFilter, RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, intentFilter);
    }

    private void initViews() {
        refreshLayout = (SmartRefreshLayout) findView(R.id.smart_refresh_layout);
        functionSwitch = (Switch) findView(R.id.function_switch);
        //开关设置监听事件
        functionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {//设置复选框的事件
            @Override
            public void onCheckedChanged(CompoundButton switchButton, boolean isChecked) {
                // Programmatic setChecked calls from get replies and from initViews leave
                // isPressed false, so only a user tap sends a set request.
                if (!switchButton.isPressed()) {
                    return;
                }
                status = isChecked ? "1" : "0";
                requestSetData();
            }
        });
        // The switch starts off until the first read, which shows the dialog and runs without
        // delay.
        functionSwitch.setChecked(false);
        requestGetData(true, false);
        initRefreshLayout();
    }

    private void initRefreshLayout() {
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Pull-to-refresh reads without the dialog, since the refresh header already shows
                // progress.
                requestGetData(false, false);
            }
        });
    }

    private void requestGetData(boolean show, boolean sleep) {
        if (show)
            showDialog(GroundingModeActivityByStorage.this);
        sendGetRequest(sleep);
    }

    private void requestSetData() {
        sendSetRequest();
    }

    private void sendGetRequest(boolean delay) {
        params.clear();
        if ("online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag()))
            postTimeout(delay ? 20000 : 10000);
        // A random UUID without its four dashes gives a 32-character hex id, stored so the
        // matching reply can be found.
        getMessageId = String.valueOf(UUID.randomUUID()).replace("-", "");
        params.putAll(DeviceRequestParams.buildRequestHeader());
        params.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        params.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
        params.put("messageid", getMessageId);
        params.put("messagetype", "get");
        params.put("datatype", "Signalisland");
        // Without MQTT the request runs on a worker thread and the result comes back through
        // handler. With MQTT the reply arrives as a broadcast in MqttReceiver.
        Map<String, Object> getParams = new HashMap<>(params);
        if (!BaseApplication.getApStorageInfo().getMqttFlag()) {
            new Thread(new Runnable() {
                Message message = handler.obtainMessage();

                public void run() {
                    // Waits 10 s before reading; used after a set so the read sees the applied
                    // status.
                    if (delay) {
                        try {
                            Thread.sleep(10000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // Restores the interrupt flag after the sleep is cut short; the read
                            // still goes ahead.
                            Thread.currentThread().interrupt();
                        }
                    }
                    StorageCommunication communication = new StorageCommunication();
                    // getResolve is written on the worker thread and read in handler case 0 after
                    // the message is sent.
                    getResolve = communication.getSignalIsland(getParams);
                    message.what = 0;
                    handler.sendMessage(message);
                }
            }).start();
        } else
            StorageCommunicationMqtt.getSystemMode(params, BaseApplication.getApStorageInfo().getSystemId(), BaseApplication.getApStorageInfo().getCurrentDeviceId());
    }

    private void sendSetRequest() {
        showDialog(GroundingModeActivityByStorage.this);
        params.clear();
        if ("online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag()))
            postTimeout(6000);
        setMessageId = String.valueOf(UUID.randomUUID()).replace("-", "");
        params.putAll(DeviceRequestParams.buildRequestHeader());
        params.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        params.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
        params.put("messageid", setMessageId);
        params.put("messagetype", "set");
        params.put("datatype", "Signalisland");
        // Body of the set request: device parameters plus the status chosen by the tap.
        Map<String, Object> params_set = new HashMap<>();
        params_set.putAll(DeviceRequestParams.buildDeviceParams());
        params_set.put("status", status);// 0：关闭  1：打开
        // Sets always go through the direct request on a worker thread, even when the MQTT flag is
        // on; the result returns as handler message 1.
        new Thread(new Runnable() {
            Message message = new Message();

            public void run() {
                Bundle data = new Bundle();
                StorageCommunication communication = new StorageCommunication();
                setResolve = communication.setSignalIsland(params, params_set);
                message.what = 1;
                // The attached Bundle is empty; the result is passed through setResolve instead.
                message.setData(data);
                handler.sendMessage(message);
            }
        }).start();
    }

    public class MqttReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast holds the raw reply under the message extra, which is parsed into a
            // resolve object.
            StorageCommunicationResolve resolve = CommUtils.resolveCommResponse(intent.getExtras().getString("message"), GroundingModeActivityByStorage.this);
            Map<String, Object> result = resolve.dealWithCode(true);
            if ("mqttApiTrue".equals(String.valueOf(result.get("result")))
                    || ("false".equals(String.valueOf(result.get("result"))) && "5".equals(String.valueOf(result.get("code")))))
                return;
            if ("true".equals(String.valueOf(result.get("result")))) {
                // A get reply counts only if type, datatype and messageid all match the latest
                // get, so a reply to an older read cannot overwrite the switch.
                if ("get".equals(resolve.getCommData().get(0).get("messagetype"))
                        && params.get("datatype").equals(resolve.getCommData().get(0).get("datatype"))
                        && getMessageId.equals(resolve.getCommData().get(0).get("messageid"))) {
                    cancelTimeout();
                    //获取SignalIsland的状态
                    if ("1".equalsIgnoreCase(ParseUtils.toPlainNumberString(resolve.getReplyData().get(0).get("status")))) {
                        status = "1";
                        functionSwitch.setChecked(true);
                    } else {
                        status = "0";
                        functionSwitch.setChecked(false);
                    }
                    onTimeout();
                }
                // A set reply for the current datatype always triggers a delayed read, but only
                // the one carrying the latest setMessageId cancels the timeout and shows success.
                if ("set".equals(resolve.getCommData().get(0).get("messagetype")) && params.get("datatype").equals(resolve.getCommData().get(0).get("datatype"))) {
                    if (setMessageId.equals(resolve.getCommData().get(0).get("messageid"))) {
                        cancelTimeout();
                        showToastRes(R.string.setting_success);
                    }
                    requestGetData(false, true);
                }
            } else {
                // A failed reply ends the loading state; a failed set also cancels its timeout and
                // shows the failure toast.
                onTimeout();
                if ("set".equals(resolve.getCommData().get(0).get("messagetype"))) {
                    cancelTimeout();
                    showToastRes(R.string.setting_fail);
                }
            }
        }
    }
}

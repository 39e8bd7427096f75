/*
 * Shows and edits the ATS setting of the current storage device: an enable flag and a two-state
 * status, both kept as "1"/"0" strings. Queries go either through a worker thread that posts its
 * result to uiHandler, or through an MQTT publish whose reply arrives as an "mqtt_service"
 * broadcast handled by MqttReplyReceiver. Saving always runs on a worker thread, and a successful
 * save triggers a delayed re-query so the screen shows what the device now reports. Both reply
 * paths write the same status fields and views, and match MQTT replies against the last message
 * ids. The receiver is registered in onResume and unregistered in onPause.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.ATS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.annotation.NonNull;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationMqtt;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationResolve;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ClickInSettingUnitViewByEcu;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import api.DeviceRequestParams;
import com.scwang.smart.refresh.header.ClassicsHeader;
import app.util2.CommUtils;
import app.util2.DateUtils;
import app.util2.DialogBuilder;
import app.util2.ParseUtils;

/**
 * 設定-ATS 設定頁
 */
public class AtsActivityByStorage extends BaseActivityByEcu {

    /**
     * Callback dispatcher on the thread that constructs the activity: what 0 carries a finished
     * query (getResolve), what 1 a finished save (setResolve).
     */
    private Handler uiHandler;
    private MqttReplyReceiver mqttReceiver;
    /**
     * Id of the latest query; MQTT get replies are applied only when their messageid equals it, so
     * stale replies are ignored. Empty until the first query.
     */
    private String getMessageId = "";
    /**
     * Id of the latest save; a set reply shows the success toast only when its messageid matches.
     */
    private String setMessageId = "";
    /**
     * Shared header map, cleared and refilled by each query or save; its "datatype" is also read
     * by the receiver to filter replies.
     */
    private Map<String, Object> requestParams = new HashMap<>();

    // 邏輯資料字串
    private String enableStatus = "0";
    /**
     * Both values are sent as-is in a save request and are overwritten by every successful query
     * reply.
     */
    private String switchStatus = "0";

    // UI元件
    private SmartRefreshLayout refreshLayout;
    private Switch functionSwitch;
    private LinearLayout statusLayout;
    private ClickInSettingUnitViewByEcu settingUnitView;
    private Button saveButton;

    /**
     * Assigned on worker threads and read only after the matching handler message arrives.
     */
    private StorageCommunicationResolve getResolve;
    private StorageCommunicationResolve setResolve;

    /**
     * The Handler(Callback) form binds to the current thread's Looper, so the UI work below runs
     * on the thread creating the activity.
     */
    public AtsActivityByStorage() {
        uiHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                switch (msg.what) {
                    case 0:
                        getResolve.setCommContext(AtsActivityByStorage.this);
                        Map<String, Object> getDealData = getResolve.dealWithCode(true);
                        // With Java precedence this reads A || (B && C): a result of
                        // "mqttApiTrue", or "false" with code "5", means nothing to apply, and the
                        // method returns without closing the dialog.
                        if ("mqttApiTrue".equals(String.valueOf(getDealData.get("result"))) ||
                                "false".equals(String.valueOf(getDealData.get("result"))) &&
                                        "5".equals(String.valueOf(getDealData.get("code")))) {
                            // mqtt Api message return, do not handle it.
                            return false;
                        } else if ("true".equals(String.valueOf(getDealData.get("result")))) {
                            // Only the first reply row is read; any value other than "1" puts the
                            // switch in the "0" state, and the same holds for enableStatus below.
                            String switchStatusStr = ParseUtils.toPlainNumberString(getResolve.getReplyData().get(0).get("switchStatus"));
                            String enableStatusStr = ParseUtils.toPlainNumberString(getResolve.getReplyData().get(0).get("enableStatus"));

                            if ("1".equalsIgnoreCase(switchStatusStr)) {
                                switchStatus = "1";
                                settingUnitView.setUnitValue(getText2(R.string.protection60_CK_1));
                            } else {
                                switchStatus = "0";
                                settingUnitView.setUnitValue(getText2(R.string.protection60_CK_0));
                            }
                            if ("1".equalsIgnoreCase(enableStatusStr)) {
                                enableStatus = "1";
                                // setChecked here fires the switch listener, but that listener
                                // ignores changes not made by a press, so no save request is sent
                                // back.
                                functionSwitch.setChecked(true);
                                statusLayout.setVisibility(View.VISIBLE);
                            } else {
                                enableStatus = "0";
                                functionSwitch.setChecked(false);
                                statusLayout.setVisibility(View.GONE);
                            }
                        }

                        // Reached on success and on every other failure, closing the refresh
                        // spinner and loading dialog.
                        onTimeout();
                        return false;
                    case 1:
                        setResolve.setCommContext(AtsActivityByStorage.this);
                        Map<String, Object> setDealData = setResolve.dealWithCode(true);
                        if ("mqttApiTrue".equals(String.valueOf(setDealData.get("result"))) ||
                                "false".equals(String.valueOf(setDealData.get("result"))) &&
                                        "5".equals(String.valueOf(setDealData.get("code")))) {
                            // mqtt Api message return
                            return false;
                        } else if ("true".equals(String.valueOf(setDealData.get("result")))) {
                            // Returning here skips onTimeout, so the dialog stays up through the
                            // follow-up query, which is sent with a 10 s delay.
                            showToastRes(R.string.setting_success);
                            // 重新查詢時才關閉載入畫面
                            sendGetRequest(false, true);
                            return false;
                        } else {
                            // The failure toast is followed by onTimeout below to close the
                            // dialog.
                            showToastRes(R.string.setting_fail);
                        }

                        onTimeout();
                        return false;
                }
                return false;
            }
        });
    }

    /**
     * 查詢當前設備的 ATS 設定
     *
     * @param showLoading 是否顯示載入對話框
     * @param delay       是否需要延時等待結果
     */
    private void sendGetRequest(boolean showLoading, final boolean delay) {
        if (showLoading) {
            showDialog(this);
        }

        requestParams.clear();
        if ("online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag())) {
            // The timeout is posted only when the device is online: 10000 ms for a query here
            // (20000 ms when it first waits 10 s), 6000 ms for a set.
            postTimeout(delay ? 20000 : 10000);
        }
        // A random UUID with hyphens removed gives a 32-character hex id.
        getMessageId = String.valueOf(UUID.randomUUID()).replace("-", "");
        requestParams.putAll(DeviceRequestParams.buildRequestHeader());
        requestParams.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        requestParams.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
        requestParams.put("messageid", getMessageId);
        requestParams.put("messagetype", "get");
        requestParams.put("datatype", "Ats");

        if (!BaseApplication.getApStorageInfo().getMqttFlag()) {
            // A copy is handed to the thread so a later clear() or refill of requestParams by
            // another request cannot change the map being sent.
            final Map<String, Object> getParams = new HashMap<>(requestParams);
            new Thread(new Runnable() {
                // The Message is taken from the pool when the Runnable is built, before start(),
                // and sent once.
                Message msg = uiHandler.obtainMessage();

                @Override
                public void run() {
                    if (delay) {
                        try {
                            // With delay set, the query waits 10000 ms first; if interrupted, the
                            // flag is restored and the query still runs.
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Thread.currentThread().interrupt();
                        }
                    }
                    // Blocking network call, which is why it runs off the UI thread.
                    StorageCommunication communication = new StorageCommunication();
                    // 取得WEB端数据，并赋值给resolve
                    getResolve = communication.getAts(getParams);
                    // 查詢完成訊息
                    msg.what = 0;
                    // 推送到handler中执行
                    uiHandler.sendMessage(msg);
                }
            }).start();
        } else {
            // mqtt get request publish
            StorageCommunicationMqtt.getSystemMode(requestParams,
                    BaseApplication.getApStorageInfo().getSystemId(),
                    BaseApplication.getApStorageInfo().getCurrentDeviceId());
        }
    }

    /**
     * 設定下拉式頁面刷新
     */
    private void setupRefreshLayout() {
        // Pull-down only: load-more is disabled, and each pull re-queries with no dialog and no
        // delay.
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                sendGetRequest(false, false);
            }
        });
    }

    /**
     * 初始化 UI 元件及設定事件
     */
    private void initViews() {
        // findView results are cast to fixed types, so the layout must declare these ids with
        // these view classes.
        refreshLayout = (SmartRefreshLayout) findView(R.id.smart_refresh_layout);
        functionSwitch = (Switch) findView(R.id.function_switch);
        statusLayout = (LinearLayout) findView(R.id.layout_status);
        settingUnitView = (ClickInSettingUnitViewByEcu) findView(R.id.clickInSettingUnitViewByEcu);
        saveButton = (Button) findView(R.id.btn_save);

        // 功能開關
        functionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed filters out programmatic setChecked calls made when a reply is
                // applied, so only user taps reach the logic below.
                if (!buttonView.isPressed()) {
                    return;
                }
                // Turning on only reveals the status row and waits for Save; turning off sends a
                // save at once with enableStatus "0".
                if (isChecked) {
                    enableStatus = "1";
                    statusLayout.setVisibility(View.VISIBLE);
                } else {
                    enableStatus = "0";
                    statusLayout.setVisibility(View.GONE);
                    sendSetRequest();
                }
            }
        });

        // 設定項目狀態
        settingUnitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order matters: index 0 maps to switchStatus "1" and index 1 to "0" in the
                // handler below.
                String[] selections = {getText2(R.string.protection60_CK_1),
                        getText2(R.string.protection60_CK_0)};
                new DialogBuilder(AtsActivityByStorage.this, "BOTTOM")
                        .setTitle(getText2(R.string.ess_ats_status))
                        .setCancelable(Boolean.FALSE)
                        .setNegativeButton(getText2(R.string.cancel), null)
                        .setItems(selections, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                // Picking an item only changes the local value and label; nothing
                                // is sent until Save.
                                switch (i) {
                                    case 0:
                                        switchStatus = "1";
                                        settingUnitView.setUnitValue(getText2(R.string.protection60_CK_1));
                                        break;
                                    case 1:
                                        switchStatus = "0";
                                        settingUnitView.setUnitValue(getText2(R.string.protection60_CK_0));
                                        break;
                                }
                            }
                        }).create().show();
            }
        });

        // 存檔鈕
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSetRequest();
            }
        });

        // Starts from the disabled look until the first query reply arrives; that query shows the
        // loading dialog.
        functionSwitch.setChecked(false);
        statusLayout.setVisibility(View.GONE);

        sendGetRequest(true, false);

        setupRefreshLayout();
    }

    /**
     * 送出設定請求
     */
    private void sendSetRequest() {
        // The dialog is closed by onTimeout on failure, or after the follow-up query on success.
        showDialog(this);
        requestParams.clear();
        if ("online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag())) {
            postTimeout(6000);
        }
        // New id per save; the receiver compares it with the messageid of set replies.
        setMessageId = String.valueOf(UUID.randomUUID()).replace("-", "");
        requestParams.putAll(DeviceRequestParams.buildRequestHeader());
        requestParams.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        requestParams.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
        requestParams.put("messageid", setMessageId);
        requestParams.put("messagetype", "set");
        requestParams.put("datatype", "Ats");

        // Body fields for the save: device params plus the two current status strings.
        final Map setParams = new HashMap();
        setParams.putAll(DeviceRequestParams.buildDeviceParams());
        setParams.put("enableStatus", enableStatus);
        setParams.put("switchStatus", switchStatus);

        new Thread(new Runnable() {
            // Built inside the Runnable and filled with what 1 and an empty Bundle before being
            // posted.
            Message msg = new Message();

            @Override
            public void run() {
                Bundle bundle = new Bundle();
                StorageCommunication communication = new StorageCommunication();
                // 設定请求
                setResolve = communication.setAts(requestParams, setParams);
                // 設定完成訊息
                msg.what = 1;
                msg.setData(bundle);
                // 推送到handler中执行
                uiHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Used as the common completion step by both reply paths: ends an active pull-to-refresh, then
     * dismisses the loading dialog.
     */
    @Override
    public void onTimeout() {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        dismissDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the layout extend under the status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_ats_by_storage);

        // init views
        initViews();
    }

    @Override
    public void onPause() {
        // Unregisters the instance created in the matching onResume; MQTT replies that arrive
        // while paused are not delivered here.
        unregisterReceiver(mqttReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh receiver per resume, paired with the unregister in onPause.
        mqttReceiver = new MqttReplyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("mqtt_service");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and above the receiver is registered with RECEIVER_NOT_EXPORTED, so
            // broadcasts from other apps are not delivered to it.
            registerReceiver(mqttReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mqttReceiver, filter);
        }
    }

    public class MqttReplyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // Parses the raw "message" extra into a resolve object; the same result check as in
            // uiHandler follows.
            StorageCommunicationResolve TempResolve = CommUtils.resolveCommResponse(bundle.getString("message"), AtsActivityByStorage.this);
            Map<String, Object> getDealData = TempResolve.dealWithCode(true);
            if ("mqttApiTrue".equals(String.valueOf(getDealData.get("result"))) ||
                    "false".equals(String.valueOf(getDealData.get("result"))) &&
                            "5".equals(String.valueOf(getDealData.get("code")))) {
                // mqtt Api message return, do not handle it.
            } else if ("true".equals(String.valueOf(getDealData.get("result")))) {
                // A get reply is applied only if its type, datatype ("Ats") and messageid all
                // match the latest query; cancelTimeout stops the pending timeout before the UI is
                // updated.
                if ("get".equals(TempResolve.getCommData().get(0).get("messagetype"))
                        && requestParams.get("datatype").equals(TempResolve.getCommData().get(0).get("datatype"))
                        && getMessageId.equals(TempResolve.getCommData().get(0).get("messageid"))) {
                    cancelTimeout();
                    // show info
                    String switchStatusStr = ParseUtils.toPlainNumberString(TempResolve.getReplyData().get(0).get("switchStatus"));
                    String enableStatusStr = ParseUtils.toPlainNumberString(TempResolve.getReplyData().get(0).get("enableStatus"));
                    if ("1".equalsIgnoreCase(switchStatusStr)) {
                        switchStatus = "1";
                        settingUnitView.setUnitValue(getText2(R.string.protection60_CK_1));
                    } else {
                        switchStatus = "0";
                        settingUnitView.setUnitValue(getText2(R.string.protection60_CK_0));
                    }
                    if ("1".equalsIgnoreCase(enableStatusStr)) {
                        enableStatus = "1";
                        functionSwitch.setChecked(true);
                        statusLayout.setVisibility(View.VISIBLE);
                    } else {
                        enableStatus = "0";
                        functionSwitch.setChecked(false);
                        statusLayout.setVisibility(View.GONE);
                    }
                    // Closes the refresh spinner and dialog once the reply has been applied.
                    onTimeout();
                }

                // Any successful Ats set reply triggers a delayed re-query, even if its messageid
                // differs; only the toast and timeout cancel depend on the id match.
                if ("set".equals(TempResolve.getCommData().get(0).get("messagetype"))
                        && requestParams.get("datatype").equals(TempResolve.getCommData().get(0).get("datatype"))) {
                    if (setMessageId.equals(TempResolve.getCommData().get(0).get("messageid"))) {
                        cancelTimeout();
                        // 設定成功
                        showToastRes(R.string.setting_success);
                    }
                    // Re-queries without a dialog after a 10 s wait, replacing getMessageId so
                    // only the newer reply will match.
                    sendGetRequest(false, true);
                }
            } else {
                // Any failed reply closes the dialog first; set failures also cancel the timeout
                // and show the failure toast.
                onTimeout();
                if ("set".equals(TempResolve.getCommData().get(0).get("messagetype"))) {
                    cancelTimeout();
                    // 設定失敗
                    showToastRes(R.string.setting_fail);
                }
            }
        }
    }

}

/*
 * Shows and changes a storage device's wake-up setting: an immediate wake-up after a confirmation
 * dialog, plus a link to a timed wake-up screen. Each query or set builds a request map with a
 * fresh message id and runs the blocking StorageCommunication call on a new thread. The result
 * object then goes to the main-thread handler as message 0 (query) or 1 (set). While the screen is
 * resumed, replies can also arrive as "mqtt_service" broadcasts, which the receiver passes to
 * CommUtils.handleReply with queryParams or settingParams. Query results store awakenStatus,
 * pvTime and pvTimeInterval in settingParams, so a later set sends them back alongside the new
 * status.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.WakeUp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.annotation.NonNull;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationResolve;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ClickInSettingUnitViewByEcu;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import api.DeviceRequestParams;
import app.observer.Observer2;
import app.util2.CommUtils;
import app.util2.DateUtils;
import app.util2.DialogBuilder;
import app.util2.ParseUtils;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.scwang.smart.refresh.header.ClassicsHeader;

public class WakeUpActivityByStorage extends BaseActivityByEcu {
    /**
     * Each request gets a new 32-character id: a random UUID with its dashes removed.
     */
    private String queryMessageId = "";
    private String settingMessageId = "";
    /**
     * queryParams is cleared before every query, but settingParams is never cleared, so header
     * keys and the last queried values stay in it across sets.
     */
    private Map<String, Object> queryParams = new HashMap<>();
    private Map<String, Object> settingParams = new HashMap<>();
    /**
     * Assigned on worker threads and read by the handler once the matching message arrives.
     */
    private StorageCommunicationResolve queryResolve;
    private StorageCommunicationResolve settingResolve;

    private ClickInSettingUnitViewByEcu immediateView;
    private ClickInSettingUnitViewByEcu timedView;
    private SmartRefreshLayout refreshLayout;

    private WakeUpReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wake_up_by_storage);
        initViews();
    }

    @Override
    public void onPause() {
        // Registered in onResume and unregistered here, so broadcasts are handled only while the
        // screen is in the foreground.
        unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        receiver = new WakeUpReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("mqtt_service");
        // From Android O on, the overload with a flags argument is used to register the receiver
        // as not exported; older versions use the plain overload.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver,intentFilter);
        }

        // Every resume runs a query with the blocking dialog. A pull-to-refresh runs one without
        // it, since the refresh header already shows progress.
        queryAwaken(true);
    }

    private void initRefresh() {
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        // Only pull-down refresh is enabled; load-more is turned off.
        refreshLayout.setEnableLoadMore(false);

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                queryAwaken(false);
            }
        });
    }

    private void initViews() {
        immediateView = (ClickInSettingUnitViewByEcu) findView(R.id.cv_wake_up_immediately);
        timedView = (ClickInSettingUnitViewByEcu) findView(R.id.cv_wake_up_timed);

        refreshLayout = (SmartRefreshLayout) findView(R.id.smart_refresh_layout);
        initRefresh();

        //点击立即唤醒
        immediateView.setOnClickListener(v -> {
            new DialogBuilder(this)
                    .setMessage(getResources().getString(R.string.ess_wakeup_confirm)).setCancelable(false)
                    .setNegativeButton(CommUtils.getResStringOrDefault(R.string.cancel, ""), null)
                    .setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok, ""), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Only awakenStatus changes here; pvTime and pvTimeInterval keep
                            // whatever the last query stored.
                            settingParams.put("awakenStatus", "2");

                            setAwaken();
                        }
                    }).create().show();
        });

        //点击定时唤醒
        timedView.setOnClickListener(v -> {
            // Timed settings live on another activity. When the user returns, onResume queries
            // again, so this screen picks up any change.
            openActivityClearTop(WakeUpTimingActivityByStorage.class);
        });
    }

    //查询唤醒功能
    private void queryAwaken(boolean showDialog) {
        if (showDialog) {
            showDialog(this);
        }
        queryParams.clear();

        if ("online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag())) {
            // The timeout is armed only when the device's online flag equals "online", ignoring
            // case: 10 s for a query, 6 s for a set.
            postTimeout(10000);
        }

        queryMessageId = String.valueOf(UUID.randomUUID()).replace("-", "");
        queryParams.putAll(DeviceRequestParams.buildRequestHeader());
        queryParams.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        queryParams.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
        // The id is kept in queryParams, the same map the receiver passes to CommUtils.handleReply
        // with every broadcast reply.
        queryParams.put("messageid", queryMessageId);
        queryParams.put("messagetype", "get");
        queryParams.put("datatype", "awaken");
        queryParams.put("identifier", "getAwaken");

        new Thread(new Runnable() {
            // The message comes from handler before the thread starts, and is sent once the
            // blocking call returns.
            Message msg = handler.obtainMessage();
            @Override
            public void run() {
                // Blocking call kept off the main thread. Its result is stored in the field that
                // case 0 reads.
                queryResolve = new StorageCommunication().getAwaken(queryParams);
                msg.what = 0;
                handler.sendMessage(msg);
            }
        }).start();
    }

    //查询与设置唤醒回调处理
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            Map<String, Object> dealCode;
            switch (msg.what) {
                case 0:
                    queryResolve.setCommContext(WakeUpActivityByStorage.this);
                    dealCode = queryResolve.dealWithCode(true);

                    // A result of "mqttApiTrue", or "false" with code "5", breaks before onTimeout
                    // and leaves the dialog open, so a broadcast reply or the timeout closes it.
                    // && binds tighter than ||, so code is checked only for "false".
                    if ("mqttApiTrue".equals(String.valueOf(dealCode.get("result"))) || "false".equals(String.valueOf(dealCode.get("result"))) && "5".equals(String.valueOf(dealCode.get("code")))) {
                        break;
                    }

                    if ("true".equals(String.valueOf(dealCode.get("result")))) {
                        // Only the first reply row is read. An awakenStatus of 0 shows the
                        // protection60_CK_1 text, and any other number shows protection60_CK_0.
                        double refreshCk = ParseUtils.parseDoubleSafe(String.valueOf(queryResolve.getReplyData().get(0).get("awakenStatus")));

                        if (0 == refreshCk) {
                            timedView.setUnitValue(CommUtils.getResStringOrDefault(R.string.protection60_CK_1, ""));

                        } else {
                            timedView.setUnitValue(CommUtils.getResStringOrDefault(R.string.protection60_CK_0, ""));
                        }

                        // Stored as strings so a later setAwaken sends the current values back
                        // unchanged.
                        settingParams.put("awakenStatus", String.valueOf(queryResolve.getReplyData().get(0).get("awakenStatus")));
                        settingParams.put("pvTime", String.valueOf(queryResolve.getReplyData().get(0).get("pvTime")));
                        settingParams.put("pvTimeInterval", String.valueOf(queryResolve.getReplyData().get(0).get("pvTimeInterval")));
                    }

                    // Every other result, success or failure, closes the dialog and any running
                    // refresh.
                    onTimeout();
                    break;
                case 1:
                    settingResolve.setCommContext(WakeUpActivityByStorage.this);
                    dealCode = settingResolve.dealWithCode(true);

                    if ("mqttApiTrue".equals(String.valueOf(dealCode.get("result"))) || "false".equals(String.valueOf(dealCode.get("result"))) && "5".equals(String.valueOf(dealCode.get("code")))) {
                        break;
                    }

                    // The dialog is closed before the toast reports the outcome of the set.
                    onTimeout();
                    if ("true".equals(String.valueOf(dealCode.get("result")))) {
                        showToastRes(R.string.setting_success);
                    } else {
                        showToastRes(R.string.setting_fail);
                    }
                    break;
            }

            // Returning false lets Handler also run its own handleMessage after this callback.
            return false;
        }
    });

    private void setAwaken() {
        showDialog(this);
        if ("online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag())) {
            postTimeout(6000);
        }

        settingMessageId = String.valueOf(UUID.randomUUID()).replace("-", "");
        // Header fields are added on top of the values kept from earlier queries.
        settingParams.putAll(DeviceRequestParams.buildRequestHeader());
        settingParams.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        settingParams.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
        settingParams.put("messageid", settingMessageId);
        settingParams.put("messagetype", "set");
        settingParams.put("datatype", "awaken");
        settingParams.put("identifier", "setAwaken");

        Map<String, Object> params = new HashMap<>();
        params.putAll(DeviceRequestParams.buildDeviceParams());
        // Device params go in first, so any key also present in settingParams takes the
        // settingParams value.
        params.putAll(settingParams);

        new Thread(new Runnable() {
            Message msg = new Message();
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                // The call receives settingParams and the merged params separately. The empty
                // bundle is attached to the message, but the handler never reads it.
                settingResolve = new StorageCommunication().setAwaken(settingParams, params);
                msg.what = 1;
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }).start();
    }

    @Override
    public void onTimeout() {
        // Shared closing path for the timeout, the handler and both receiver observers.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        dismissDialog();
    }

    public class WakeUpReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // The reply text comes from the "message" extra.
            String reply = bundle.getString("message");

            // Every broadcast is offered to both handleReply calls, the query one with true and
            // the setting one with false.
            CommUtils.handleReply(queryParams, reply, true, WakeUpActivityByStorage.this, new Observer2() {
                @Override
                public void onAdd(Object value) {
                    // A non-numeric value becomes -1. A code of 200 returns without closing
                    // anything, so waiting continues. Any other code cancels the timer and closes
                    // the dialog.
                    double code = ParseUtils.toDoubleOrDefault(value, -1);
                    if (200 == code) {
                        return;
                    }
                    cancelTimeout();
                    onTimeout();
                }

                @Override
                public void onUpdate(Object value) {
                }

                @Override
                public void onRemove(Object value) {
                    if (value != null) {
                        cancelTimeout();
                        onTimeout();

                        // The reply data is applied like handler case 0: first row only, with the
                        // same label choice and stored values.
                        List<Map<String, Object>> replyList = ParseUtils.parseObjectMapList(String.valueOf(value));

                        double refreshCk = ParseUtils.parseDoubleSafe(String.valueOf(replyList.get(0).get("awakenStatus")));
                        if (0 == refreshCk) {
                            timedView.setUnitValue(CommUtils.getResStringOrDefault(R.string.protection60_CK_1, ""));

                        } else {
                            timedView.setUnitValue(CommUtils.getResStringOrDefault(R.string.protection60_CK_0, ""));
                        }

                        settingParams.put("awakenStatus", String.valueOf(replyList.get(0).get("awakenStatus")));
                        settingParams.put("pvTime", String.valueOf(replyList.get(0).get("pvTime")));
                        settingParams.put("pvTimeInterval", String.valueOf(replyList.get(0).get("pvTimeInterval")));
                    }
                }
            });

            CommUtils.handleReply(settingParams, reply, false, WakeUpActivityByStorage.this, new Observer2() {
                @Override
                public void onAdd(Object value) {
                    double code = ParseUtils.toDoubleOrDefault(value, -1);
                    if (200 == code) {
                        return;
                    }

                    cancelTimeout();
                    onTimeout();
                    showToastRes(R.string.setting_fail);
                }

                @Override
                public void onUpdate(Object value) {
                }

                @Override
                public void onRemove(Object value) {
                    if (value != null) {
                        cancelTimeout();
                        onTimeout();

                        // The parse result is discarded, and only the success toast follows.
                        ParseUtils.parseObjectMapList(String.valueOf(value));

                        showToastRes(R.string.setting_success);
                    }
                }
            });
        }
    }
}

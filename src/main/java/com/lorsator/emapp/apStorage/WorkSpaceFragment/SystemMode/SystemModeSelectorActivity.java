/*
 * Shows which system mode the storage device reports and opens the mode page for AI or common
 * mode. On every resume it registers a receiver for "mqtt_service" broadcasts and may look up
 * price areas over HTTP; the area list sets aiEnabled and the AI entry's visibility. It then
 * builds a "get sysmode" request in requestParams and sends it on a worker thread. A mode list
 * arrives either from that call's direct reply or later through ModeReceiver, and either way
 * reaches applyModes on the UI thread, which marks the current mode and sets the click listeners.
 * requestParams is shared by the sender, the worker thread and the receiver, which passes it to
 * CommUtils.handleReply with each reply.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.SystemMode;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationResolve;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.po.BaseData;
import com.lorsator.emapp.po.FullUser;
import com.lorsator.emapp.po.PriceAreaPo;

import app.util.ApiUrls;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.util2.CommUtils;
import app.util2.DateUtils;
import app.util2.DialogBuilder;
import app.util2.ParseUtils;

import api.DeviceRequestParams;
import api.EndpointSelector;
import app.observer.Observer2;
import device.protocol.FeatureName;
import network.OkHttpRequester;
import network.ResultCallback;
import com.google.gson.reflect.TypeToken;
import com.alibaba.fastjson.JSON;

/**
 * 系统模式选择页面
 */

public class SystemModeSelectorActivity extends BaseActivityByEcu {
    /**
     *  UI components
     */
    private View selectedIcon;
    /**
     * Settings entry for AI mode; hidden in bindViews when offline and again if the price-area
     * request fails.
     */
    private View aiSetView;
    private View aiView;
    private View aiSelectedView;
    private View commonSetView;
    private View commonView;
    private View commonSelectedView;

    // State
    private boolean online = false;
    /**
     * Read from the device's feature list in onCreate; when false, onResume hides the AI entry and
     * never queries price areas.
     */
    private boolean supportsPrice; // 该地区可以查询电价，则AI普通模式可用
    /**
     * Set only inside loadPriceArea, so when offline, in demo mode or without price support it
     * stays false and onAiClick ignores taps.
     */
    private boolean aiEnabled = false; // 是否可用AI普通模式
    private ModeReceiver modeReceiver;

    /**
     * Rebuilt by fetchSystemMode, read on the worker thread by sendModeRequest and handed to
     * CommUtils.handleReply by ModeReceiver for each broadcast reply.
     */
    private Map<String, Object> requestParams = new HashMap<>();

    // -------------------- Data loading --------------------

    private void loadPriceArea() {
        // The request body carries only the logged-in user's id; the endpoint answers with the
        // areas that have price data.
        Map params = new HashMap<>();
        params.put("userId", BaseApplication.getLoginInfo().getUser().getId());
        new OkHttpRequester().post(SystemModeSelectorActivity.this, ApiUrls.PRICE_AREA, params, new ResultCallback<BaseData<PriceAreaPo>>() {
            @Override
            public Type getType() {
                // TypeToken keeps the nested generic type so the reply can be parsed into
                // BaseData<PriceAreaPo>.
                return new TypeToken<BaseData<PriceAreaPo>>() {
                }.getType();
            }

            @Override
            @SuppressLint("SetTextI18n")
            public void onSuccess(BaseData<PriceAreaPo> result) {
                // updateArea changes view visibility, so it is posted to the UI thread rather than
                // run inside the callback.
                runOnUiThread(() -> updateArea(result));
            }

            // A code other than 1, or any exception while reading the data, leaves the list empty,
            // and the finally block always sets the AI view's visibility. Example: code 1 with two
            // areas makes aiEnabled true and shows the AI view; code 0 hides it.
            private void updateArea(BaseData<PriceAreaPo> result) {
                List<?> areaList = new ArrayList<>();
                try {
                    if (result.getCode() == 1) {
                        areaList = result.getData().getArea();
                    }
                } catch (Exception e) {
                    // 解析失败时按没有可用地区处理
                } finally {
                    if (areaList.size() > 0) {
                        aiEnabled = true;
                        aiView.setVisibility(View.VISIBLE);
                    } else {
                        aiEnabled = false;
                        aiView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFailure(String msg, int code) {
                // onTimeout only dismisses the progress dialog, so a failure also ends the loading
                // state.
                onTimeout();

                aiEnabled = false;
                aiSetView.setVisibility(View.GONE);
            }

            @Override
            public void onError(String msg, int code) {
            }

            @Override
            public void onFinish(String msg) {
            }
        });
    }

    /**
     * 从ECU中获取系统模式
     */
    private void fetchSystemMode() {
        // Cleared first so keys from an earlier request cannot carry over; the request is rebuilt
        // on every resume.
        requestParams.clear();
        // The 10000 ms timeout is armed only when online; offline requests run without it.
        if (online) postTimeout(10000);
        // A random UUID with its dashes stripped gives a 32-character message id for this request.
        String msgId = String.valueOf(UUID.randomUUID()).replace("-", "");
        requestParams.putAll(DeviceRequestParams.buildRequestHeader());
        requestParams.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        requestParams.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
        requestParams.put("messageid", msgId);
        requestParams.put("messagetype", "get");
        requestParams.put("datatype", "sysmode");
        requestParams.put("identifier", EndpointSelector.methodNameOf(EndpointSelector.Endpoint.GetSystemMode));

        // The device call blocks, so it runs off the main thread; sendModeRequest reads
        // requestParams, which must be fully built before this start.
        new Thread(this::sendModeRequest).start();
    }

    private void bindViews() {
        aiView = findViewById(R.id.viewAI);
        aiSetView = findViewById(R.id.viewAISet);
        aiSelectedView = findViewById(R.id.ivAISelected);
        // selectedIcon comes from the androidx.core resource id, not the app's own R class.
        selectedIcon = findViewById(androidx.core.R.id.icon);
        commonView = findViewById(R.id.viewCommon);
        commonSetView = findViewById(R.id.viewCommonSet);
        commonSelectedView = findViewById(R.id.ivCommonSelected);

        // Relies on online being set in onCreate before bindViews runs.
        if (!online) {
            aiSetView.setVisibility(View.GONE);
        }
    }

    private void onAiSetClick(View view) {
        // Opens the mode page with no data and type 1.
        openModeActivity(null, 1);
    }

    private void onCommonSetClick(View view) {
        openModeActivity(null, 1);
    }

    /**
     * 展示mode
     */
    private void renderModes(List<Map<String, Object>> data) {
        // Called from the worker thread and from the broadcast receiver, so the view work is
        // posted to the UI thread.
        runOnUiThread(() -> applyModes(data));
    }

    /**
     * 选中某个模式时，打开对应的ModeActivity
     */
    private void openModeActivity(List<Map<String, Object>> data, int type) {
        // The extras are nested: one Bundle under "data" that holds the list as a JSON string
        // (only when non-null) and an int "type", which is 0 on the AI paths and 1 on the common
        // paths.
        Intent intent = new Intent(SystemModeSelectorActivity.this, SystemModeActivityByStorage.class);
        Bundle bundle = new Bundle();
        if (data != null) bundle.putString("data", JSON.toJSONString(data));
        bundle.putInt("type", type);
        intent.putExtra("data", bundle);
        startActivity(intent);
    }

    // -------------------- ModeReceiver(BroadcastReceiver) --------------------

    /**
     * 从ECU接收数据
     */
    public class ModeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getExtras().getString("message");
            // requestParams is passed along so the reply is handled against the request this
            // screen last built.
            CommUtils.handleReply(requestParams, data, true, SystemModeSelectorActivity.this, new Observer2() {
                @Override
                public void onAdd(Object result) {
                    // The reply status is read as a number, and anything unreadable becomes -1.0.
                    // Any value other than 200 dismisses the dialog; 200 leaves it open for the
                    // data that follows.
                    if (200.0 != ParseUtils.toDoubleOrDefault(result, -1.0)) {
                        onTimeout();
                    }
                }

                @Override
                public void onRemove(Object result) {
                    // A non-null payload cancels the timeout, closes the dialog, and is parsed as
                    // a list of maps before rendering.
                    if (result != null) {
                        cancelTimeout();
                        onTimeout();
                        List<Map<String, Object>> data = ParseUtils.parseObjectMapList(String.valueOf(result));

                        renderModes(data);
                    }
                }

                @Override
                public void onUpdate(Object result) {
                }
            });
        }
    }

    /**
     * 确认切换到AI模式后打开模式页面
     */
    class ModeClickListener implements View.OnClickListener {
        /**
         * Keeps the list the dialog was shown for, so confirming opens the page with that exact
         * data.
         */
        final List<Map<String, Object>> data;

        ModeClickListener(List<Map<String, Object>> data) {
            this.data = data;
        }

        @Override
        public void onClick(View v) {
            openModeActivity(data, 0);
        }
    }

    /**
     * The values are compared as strings, so a Boolean true and the text "true" both match, and a
     * missing key becomes "null" and falls to the last branch. result false with code "5" routes
     * common taps to onAiSetClick; "true" renders the reply data.
     */
    private void handleModeResponse(Map<String, Object> result, StorageCommunicationResolve storageCommunicationResolve) {
        if ("false".equals(String.valueOf(result.get("result"))) && "5".equals(String.valueOf(result.get("code")))) {
            commonView.setOnClickListener(this::onAiSetClick);
        } else if ("true".equals(String.valueOf(result.get("result")))) {
            renderModes(storageCommunicationResolve.getReplyData());
        } else {
            commonView.setOnClickListener(this::onCommonSetClick);
        }
    }

    /**
     * Runs on the worker thread. When the result is "mqttApiTrue" nothing is done here, and the
     * reply is left to arrive through ModeReceiver.
     */
    private void sendModeRequest() {
        StorageCommunication storageCommunication = new StorageCommunication();
        StorageCommunicationResolve storageCommunicationResolve = storageCommunication.getSystemMode(requestParams);
        storageCommunicationResolve.setCommContext(this);
        Map<String, Object> result = storageCommunicationResolve.dealWithCode(false);
        if (!"mqttApiTrue".equals(String.valueOf(result.get("result")))) {
            runOnUiThread(() -> handleModeResponse(result, storageCommunicationResolve));
        }
    }

    // -------------------- UI helpers --------------------

    @Override
    public void onTimeout() {
        // Shared end step for timeouts, failures and received replies; it only closes the dialog.
        dismissDialog();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Compared case-insensitively, so "Online" and "ONLINE" also count as online.
        online = "online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag());
        supportsPrice = BaseApplication.getApStorageInfo().getSupportFunction(FeatureName.ElectricityPrice);
        // bindViews needs the layout inflated and online already set.
        setContentView(R.layout.activity_system_mode_selector);
        bindViews();
    }

    @Override
    public void onPause() {
        // Paired with registration in onResume, which makes a new receiver each time; broadcasts
        // that arrive while paused are not seen.
        unregisterReceiver(modeReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        modeReceiver = new ModeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("mqtt_service");
        // On API 26 and later the receiver is registered with RECEIVER_NOT_EXPORTED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(modeReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(modeReceiver, intentFilter);
        }

        if (supportsPrice) {
            FullUser user = BaseApplication.getLoginInfo();
            // Demo users skip the price lookup, so aiEnabled stays false for them.
            if (user != null && user.getUser().getDemo_flag() != null && user.getUser().getDemo_flag()) {
                // DEMO
                Log.i("twt", "isDemo");
            } else {
                if (online) loadPriceArea();
            }
        } else {
            aiView.setVisibility(View.GONE);
        }
        // Runs on every resume, whatever the price-support branch did.
        fetchSystemMode();
    }

    private void onAiClick(String mode, List<Map<String, Object>> data, View view) {
        // Mode "6" is already AI, so the page opens directly. Other modes first ask for
        // confirmation, and "yes" opens it through ModeClickListener with type 0.
        if (aiEnabled) {
            if (mode.equals("6")) {
                openModeActivity(data, 0);
            } else {
                new DialogBuilder(this).setTitle(R.string.system_ctl_mode).setMessage(R.string.intelligence_tip).setTitleSize(18)
                        .setTitleColor(R.color.dataText_ecu, false).setMessageColor(R.color.dataText_ecu, false).setCancelable(Boolean.FALSE)
                        .setNegativeButton(CommUtils.getResStringOrDefault(R.string.no, ""), null)
                        .setPositiveButton(CommUtils.getResStringOrDefault(R.string.yes, ""), new ModeClickListener(data)).build().show();
            }
        }
    }

    private void onCommonClick(List<Map<String, Object>> data, View view) {
        openModeActivity(data, 1);
    }

    /**
     * 根据当前模式更新对应views
     * 并设置AI与普通模式的点击事件
     */
    private void applyModes(List<Map<String, Object>> data) {
        // Only the first entry's mode is read. An empty list or a missing mode reads as
        // "-1".
        String mode = data.isEmpty() ? "-1" : ParseUtils.toPlainNumberStringOr(data.get(0).get("mode"), "-1");
        // Example: [{mode: 6}] takes the AI branch; [{mode: 3}] or an empty list ("-1") marks
        // common mode as selected.
        if (mode.equals("6")) {
            aiView.setVisibility(View.VISIBLE);
            aiView.setBackgroundResource(R.drawable.bg_system_mode_selector);
            aiSelectedView.setVisibility(View.VISIBLE);
            selectedIcon.setVisibility(View.VISIBLE);
            commonSelectedView.setVisibility(View.GONE);
        } else {
            aiSelectedView.setVisibility(View.GONE);
            selectedIcon.setVisibility(View.GONE);
            commonView.setBackgroundResource(R.drawable.bg_system_mode_selector);
            commonSelectedView.setVisibility(View.VISIBLE);
        }

        // Listeners are replaced on each render and capture this call's mode and list.
        aiView.setOnClickListener(view -> onAiClick(mode, data, view));
        commonView.setOnClickListener(view -> onCommonClick(data, view));
    }
}

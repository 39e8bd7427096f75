/*
 * Shows and changes how a storage device links to a PV ECU, reading and writing its
 * "storageFunction" settings and listing the ECUs it can join. A read starts from onCreate, from
 * pull-to-refresh or from the switch and OK button. It goes either over StorageCommunication on a
 * worker thread, with the reply coming back through the Handler, or over MQTT, with the reply
 * coming back as an "mqtt_service" broadcast to the inner receiver. Either path feeds
 * EcuConnectionByStorageViewModel, and its LiveData observers update the views. Each settings read
 * also triggers an ECU list read. The fields hold the state shared by these paths: the current
 * message ids, the last request header, the selected ECU id and the list shown by the adapter.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.EcuConnectionNetworkSetting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.EcuListAdapter;

import api.DeviceRequestParams;

import app.util2.CommUtils;
import app.util2.DateUtils;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationMqtt;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationResolve;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ClickInSettingUnitViewByEcu;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.scwang.smart.refresh.header.ClassicsHeader;

import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import skin.support.content.res.SkinCompatResources;

public class EcuConnectionActivityByStorage extends BaseActivityByEcu {
    /**
     * Id of the latest "get" request; the broadcast receiver accepts a read reply only when its
     * messageid equals this.
     */
    private String getMessageId = "";
    /**
     * Id of the latest "set" request, matched the same way for write replies.
     */
    private String setMessageId = "";
    /**
     * Written by a worker thread just before it posts what 0 to the handler, then read on the main
     * thread in handleMessage.
     */
    private StorageCommunicationResolve storageFunctionResolve;
    /**
     * Result of the PV ECU list read, handed from its worker thread to handler case 1.
     */
    private StorageCommunicationResolve pvEcuListResolve;
    /**
     * Result of the settings write, handed from its worker thread to handler case 2.
     */
    private StorageCommunicationResolve setFunctionResolve;
    private ClickInSettingUnitViewByEcu networkModeView, ecuIdView;
    private Button okButton;
    private SmartRefreshLayout refreshLayout;
    private EcuConnectionByStorageViewModel viewModel;
    private Switch networkSwitch;
    private TextView hint1View, hint2View;
    private LinearLayout ecuListLayout;
    private LinearLayout otherEcuLayout;
    /**
     * selectedEcuId is the ECU the device reports as connected (pvECUID), pendingEcuId is the
     * adapter choice sent in the next write, and connectComm is sent as pvConnectComm; it starts
     * at "1" and is overwritten by each read and each switch toggle.
     */
    private String selectedEcuId = "", connectComm = "1", connectStatus = "0", pendingEcuId = "";

    private EcuListAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * The same list object is handed to EcuListAdapter, so clearing or refilling it changes what
     * the adapter shows once it is notified.
     */
    private List<Map<String, Object>> deviceList = new ArrayList<>();
    /**
     * Header of the most recent request; the receiver compares reply datatypes against its
     * "datatype" entry, so it must be filled before any broadcast is checked.
     */
    private Map<String, Object> requestParams = new HashMap<>();
    private StorageMessageReceiver messageReceiver;

    // 0: storage function read, 1: PV ECU list, 2: storage function write
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            Map<String, Object> riseAge;
            // A "mqttApiTrue" result leaves the dialog alone, so the broadcast receiver finishes
            // that exchange; a false result with code "5" also returns without dismissing
            // anything.
            switch (msg.what) {
                case 0: {
                    storageFunctionResolve.setCommContext(EcuConnectionActivityByStorage.this);
                    riseAge = storageFunctionResolve.dealWithCode(true);
                    if ("mqttApiTrue".equals(String.valueOf(riseAge.get("result")))) {
                        // nothing to do for an MQTT reply
                    } else {
                        if ("false".equals(String.valueOf(riseAge.get("result"))) && "5".equals(String.valueOf(riseAge.get("code")))) {
                            break;
                        }
                        // On success the loading dialog stays open, because the list observer then
                        // starts the ECU list read and case 1 dismisses it.
                        if ("true".equals(String.valueOf(riseAge.get("result")))) {
                            viewModel.setListData(storageFunctionResolve.getMessageData());
                            break;
                        }
                        // Error code "7" still posts a null list, so the observer runs and starts
                        // the ECU list read even though this read failed.
                        if ("7".equals(storageFunctionResolve.getErrorCode()))
                            viewModel.setListData(null);
                        onTimeout();
                    }
                }
                break;

                case 1: {
                    pvEcuListResolve.setCommContext(EcuConnectionActivityByStorage.this);
                    riseAge = pvEcuListResolve.dealWithCode(true);
                    // Apart from the code "5" case, the dialog and refresh are always dismissed
                    // here, before the result is parsed.
                    if ("false".equals(String.valueOf(riseAge.get("result"))) && "5".equals(String.valueOf(riseAge.get("code")))) {
                        break;
                    } else {
                        onTimeout();
                    }
                    if ("true".equals(String.valueOf(riseAge.get("result")))) {
                        viewModel.parseEcuIds(true, pvEcuListResolve.getReplyData());
                        break;
                    }
                    // Error code "7" reports an empty outcome to the view model, while other
                    // failures only end the loading state.
                    if ("7".equals(pvEcuListResolve.getErrorCode()))
                        viewModel.parseEcuIds(false, null);
                }
                break;

                case 2: {
                    setFunctionResolve.setCommContext(EcuConnectionActivityByStorage.this);
                    riseAge = setFunctionResolve.dealWithCode(true);
                    if ("mqttApiTrue".equals(String.valueOf(riseAge.get("result")))) {
                        // nothing to do for an MQTT reply
                    } else {
                        // Apart from MQTT and code "5", the loading state ends first and then
                        // either the confirmation alert or the failure toast is shown.
                        if ("false".equals(String.valueOf(riseAge.get("result"))) && "5".equals(String.valueOf(riseAge.get("code")))) {
                            break;
                        }
                        onTimeout();
                        if ("true".equals(String.valueOf(riseAge.get("result")))) {
                            showAlertWithTitle(EcuConnectionActivityByStorage.this, R.string.note, R.string.ess_connect_ecu_start);
                        } else
                            showToastRes(R.string.setting_fail);

                    }
                }
                break;

            }

            // Returning false lets Handler's own handleMessage run as well; no other work depends
            // on it.
            return false;
        }
    });

    /**
     * Handles MQTT replies broadcast as "mqtt_service"; it is registered only between onResume and
     * onPause, so replies that arrive while the screen is paused are lost.
     */
    public class StorageMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            StorageCommunicationResolve storageCommResolve = CommUtils.resolveCommResponse(intent.getExtras().getString("message"), EcuConnectionActivityByStorage.this);
            Map<String, Object> returnInfo = storageCommResolve.dealWithCode(true);
            if ("mqttApiTrue".equals(String.valueOf(returnInfo.get("result")))) {
                // nothing to do for an MQTT reply
            } else {
                if ("false".equals(String.valueOf(returnInfo.get("result"))) && "5".equals(String.valueOf(returnInfo.get("code"))))
                    return;

                // Only the first comm entry is checked; its messagetype, datatype and messageid
                // decide which request the reply answers.
                Map<String, Object> commData = storageCommResolve.getCommData().get(0);
                if ("true".equals(String.valueOf(returnInfo.get("result")))) {
                    if ("get".equals(commData.get("messagetype"))) {
                        // A read reply must carry the current datatype and getMessageId, so stale
                        // or unrelated replies are ignored.
                        if (requestParams.get("datatype").equals(commData.get("datatype")) && getMessageId.equals(commData.get("messageid"))) {
                            cancelTimeout();
                            onTimeout();
                            viewModel.setListData(storageCommResolve.getMessageData());
                        }
                    }

                    // A "get" reply also reaches this check and returns here, because its
                    // messagetype is not "set"; only a matching "set" reply goes on to show the
                    // confirmation alert.
                    if (!"set".equals(commData.get("messagetype"))
                            || !requestParams.get("datatype").equals(commData.get("datatype"))
                            || !setMessageId.equals(commData.get("messageid")))
                        return;
                    cancelTimeout();
                    onTimeout();
                    showAlertWithTitle(EcuConnectionActivityByStorage.this, R.string.note, R.string.ess_connect_ecu_start);
                } else {
                    // A failed "set" reply cancels the timeout and shows the failure toast; any
                    // failed reply then falls through to the onTimeout below.
                    if ("set".equals(commData.get("messagetype"))) {
                        cancelTimeout();
                        showToastRes(R.string.setting_fail);
                    }
                }
                onTimeout();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layout-fullscreen is set before setContentView so the content is laid out behind the
        // status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_ecu_connection_by_storage);

        initViews();
    }

    @Override
    public void onPause() {
        // Unregistering here pairs with the new receiver created in each onResume, so only one
        // instance is registered at a time.
        unregisterReceiver(messageReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        messageReceiver = new StorageMessageReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("mqtt_service");

        // From API 26 the receiver is registered as not exported, so only this app's own
        // "mqtt_service" broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            registerReceiver(messageReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(messageReceiver, intentFilter);
    }

    /**
     * The button is made clickable or not and restyled from skin resources, so its look follows
     * the active skin; setEnabled is not used.
     */
    private void setOkButtonEnabled(boolean isEnabled) {
        if (isEnabled) {
            okButton.setClickable(true);
            okButton.setTextColor(SkinCompatResources.getColor(this, R.color.white_storage));
            okButton.setBackground(SkinCompatResources.getDrawable(this, R.drawable.my_orange_background));
        } else {
            okButton.setClickable(false);
            okButton.setTextColor(SkinCompatResources.getColor(this, R.color.button_gray_text_ecu));
            okButton.setBackground(SkinCompatResources.getDrawable(this, R.drawable.my_gray_background));
        }
    }

    private void requestStorageFunction(boolean isShowLoading) {
        // Old entries and the ECU name and value are cleared before the reply arrives, so stale
        // data does not show while the read is pending.
        resetDeviceList(true);
        if (isShowLoading)
            showDialog(EcuConnectionActivityByStorage.this);

        requestParams.clear();
        // The 10000 timeout is armed only when the online flag equals "online", ignoring case;
        // otherwise only the reply ends the loading state.
        if ("online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag()))
            postTimeout(10000);
        // A random UUID with its dashes removed, 32 hex characters, becomes the message id that
        // replies are matched against.
        getMessageId = String.valueOf(UUID.randomUUID()).replace("-", "");
        requestParams.putAll(DeviceRequestParams.buildRequestHeader());
        requestParams.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        requestParams.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
        requestParams.put("messageid", getMessageId);
        requestParams.put("messagetype", "get");
        requestParams.put("datatype", "storageFunction");

        // Without the MQTT flag, the read runs over StorageCommunication on a worker thread and
        // returns through handler as what 0. With the flag set, the reply instead arrives as an
        // "mqtt_service" broadcast to StorageMessageReceiver.
        if (!BaseApplication.getApStorageInfo().getMqttFlag()) {
            // The worker thread gets a copy of the header, because requestParams is cleared and
            // refilled by the next request while this one may still be running.
            final Map<String, Object> getParams = new HashMap<>(requestParams);
            Thread thread = new Thread(new Runnable() {
                // The Message is obtained when the Runnable is built on the calling thread, and
                // then sent from the worker thread.
                Message message = handler.obtainMessage();

                @Override
                public void run() {
                    StorageCommunication StorageCommunication = new StorageCommunication();
                    storageFunctionResolve = StorageCommunication.getStorageFunction(getParams);
                    message.what = 0;

                    handler.sendMessage(message); // send to your handler
                }
            });
            thread.start();
        } else {
            // On the MQTT path no thread is started; the reply is expected through
            // StorageMessageReceiver instead.
            StorageCommunicationMqtt.getSystemMode(requestParams, BaseApplication.getApStorageInfo().getSystemId(), BaseApplication.getApStorageInfo().getCurrentDeviceId());
        }
    }

    private void requestPvEcuList(boolean isShowLoading) {
        if (isShowLoading)
            showDialog(EcuConnectionActivityByStorage.this);

        // This read carries device params plus ecuDevId but no message id, so its reply only comes
        // back through handler case 1.
        Map<String, Object> params = new HashMap<>();
        params.putAll(DeviceRequestParams.buildDeviceParams());
        params.put("ecuDevId", BaseApplication.getApStorageInfo().getCurrentDeviceId());

        @SuppressWarnings("unchecked") Thread thread = new Thread(new Runnable() {
            Message message = new Message();

            @Override
            public void run() {
                Bundle bundle = new Bundle();
                StorageCommunication StorageCommunication = new StorageCommunication();
                pvEcuListResolve = StorageCommunication.getPvEcuListToConnectStorage(params);
                message.what = 1;
                message.setData(bundle);
                handler.sendMessage(message); // send to your handler
            }
        });
        thread.start();
    }

    private void initRecyclerView() {
        // A one-column grid, which lays the ECU entries out as a vertical list.
        GridLayoutManager layout = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(layout);
        adapter = new EcuListAdapter(this, deviceList);
        recyclerView.setAdapter(adapter);
    }

    private void initRefreshLayout() {
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setEnableLoadMore(false);
        // Pull-to-refresh reads the settings again without the dialog; onTimeout stops the refresh
        // animation once the exchange ends.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                requestStorageFunction(false);
            }
        });
    }

    private void initViews() {
        refreshLayout = (SmartRefreshLayout) findView(R.id.smart_refresh_layout);
        recyclerView = (RecyclerView) findView(R.id.recyclerView);
        networkSwitch = (Switch) findView(R.id.network_switch);
        networkModeView = (ClickInSettingUnitViewByEcu) findView(R.id.cs_network_mode);
        ecuIdView = (ClickInSettingUnitViewByEcu) findView(R.id.cs_network_ecu_id);
        okButton = (Button) findView(R.id.btn_ok);
        ecuListLayout = (LinearLayout) findView(R.id.linearLayout_ecu_list);
        hint1View = (TextView) findView(R.id.tv_hint_1);
        hint2View = (TextView) findView(R.id.tv_hint_2);
        otherEcuLayout = (LinearLayout) findView(R.id.linearlayout_other_ecu);

        initRefreshLayout();
        initRecyclerView();
        initViewModel();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no ECU picked in the adapter the click does nothing; otherwise the choice
                // becomes pendingEcuId for the write.
                if (adapter.getSelectedEcuId().isEmpty())
                    return;
                else
                    pendingEcuId = adapter.getSelectedEcuId();
                sendStorageFunctionSetting();
            }
        });

        networkSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only user touches pass this check, so setChecked calls from the observer and
                // from initViews never send a write.
                if (!buttonView.isPressed())
                    return;

                // Turning the switch on only shows the ECU list, and the user must confirm with
                // OK; turning it off sends "0" at once, together with whatever pendingEcuId holds.
                if (isChecked) {
                    ecuListLayout.setVisibility(View.VISIBLE);
                    hint2View.setVisibility(View.VISIBLE);
                    okButton.setVisibility(View.VISIBLE);
                    connectComm = "1";
                } else {
                    ecuListLayout.setVisibility(View.GONE);
                    hint2View.setVisibility(View.GONE);
                    okButton.setVisibility(View.GONE);
                    connectComm = "0";
                    sendStorageFunctionSetting();
                }
            }
        });

        // The listeners and observers are already in place before the first read starts, so its
        // reply is handled by them.
        networkSwitch.setChecked(false);
        requestStorageFunction(true);
    }

    private void initViewModel() {
        viewModel = new ViewModelProvider(this).get(EcuConnectionByStorageViewModel.class);

        viewModel.getEcuIdListData().observe(this, new Observer<List<Map<String, Object>>>() {
            @Override
            public void onChanged(@Nullable List<Map<String, Object>> list) {
                // An empty list disables OK, and hint2 tells the user either that no ECU is linked
                // or, when selectedEcuId is set, the hint4 text.
                if (list.isEmpty()) {
                    setOkButtonEnabled(false);
                    otherEcuLayout.setVisibility(View.GONE);
                    hint1View.setVisibility(View.GONE);
                    if (selectedEcuId.isEmpty())
                        hint2View.setText(R.string.ess_connect_ecu_hint2);
                    else
                        hint2View.setText(R.string.ess_connect_ecu_hint4);
                } else {
                    deviceList.clear();
                    otherEcuLayout.setVisibility(View.VISIBLE);
                    // Despite its name, this flag becomes true when the connected ECU id appears
                    // in the new list; for example, selectedEcuId "A1" with list ids B2 and C3
                    // leaves it false, shows hint1 and disables OK.
                    boolean isNotContain = false;
                    for (Map<String, Object> map : list) {
                        if (map.get("ecuId").equals(selectedEcuId))
                            isNotContain = true;
                        deviceList.add(map);
                    }
                    // OK is enabled when no ECU is linked yet or the linked one is among those
                    // listed.
                    if (selectedEcuId.isEmpty() || isNotContain) {
                        hint1View.setVisibility(View.GONE);
                        hint2View.setText(R.string.ess_connect_ecu_hint1);
                        setOkButtonEnabled(true);
                    } else {
                        hint1View.setVisibility(View.VISIBLE);
                        hint1View.setText(R.string.ess_connect_ecu_hint4);
                        hint2View.setText(R.string.ess_connect_ecu_hint1);
                        setOkButtonEnabled(false);
                    }
                    adapter.setData(deviceList, false);
                }
            }
        });

        viewModel.getListData().observe(this, new Observer<List<Map<String, Object>>>() {
            @Override
            public void onChanged(@Nullable List<Map<String, Object>> list) {
                if (list != null && !list.isEmpty()) {
                    // Only the first row is used; "1" shows the LAN mode label, "2" and "3" show
                    // "--", and any other value leaves the views as they are, though connectComm
                    // still takes it.
                    switch (String.valueOf(list.get(0).get("pvConnectComm"))) {
                        case "0":
                            networkSwitch.setChecked(false);
                            ecuListLayout.setVisibility(View.GONE);
                            hint2View.setVisibility(View.GONE);
                            okButton.setVisibility(View.GONE);
                            break;
                        case "1":
                            networkSwitch.setChecked(true);
                            ecuListLayout.setVisibility(View.VISIBLE);
                            hint2View.setVisibility(View.VISIBLE);
                            okButton.setVisibility(View.VISIBLE);
                            networkModeView.setUnitValue(getResources().getString(R.string.ess_connect_ecu_lan_mode));
                            break;
                        case "2":
                        case "3":
                            networkSwitch.setChecked(true);
                            ecuListLayout.setVisibility(View.VISIBLE);
                            hint2View.setVisibility(View.VISIBLE);
                            okButton.setVisibility(View.VISIBLE);
                            networkModeView.setUnitValue("--");
                            break;
                    }

                    connectComm = String.valueOf(list.get(0).get("pvConnectComm"));

                    // A null or empty status becomes "--", which falls to the "--" status text
                    // below.
                    if (list.get(0).get("connectStatus") == null || String.valueOf(list.get(0).get("connectStatus")).isEmpty())
                        connectStatus = "--";
                    else
                        connectStatus = String.valueOf(list.get(0).get("connectStatus"));

                    // For example, a row with pvECUID "A1" and connectStatus "1" shows ecuIdView
                    // named "A1" with the success text, and sets selectedEcuId that the ECU list
                    // observer compares against.
                    if (list.get(0).get("pvECUID") == null || String.valueOf(list.get(0).get("pvECUID")).isEmpty()) {
                        ecuIdView.setVisibility(View.GONE);
                        selectedEcuId = "";
                    } else {
                        ecuIdView.setVisibility(View.VISIBLE);
                        selectedEcuId = String.valueOf(list.get(0).get("pvECUID"));
                    }

                    ecuIdView.setName(selectedEcuId);

                    String status = "--";
                    if ("0".equals(connectStatus))
                        status = getResources().getString(R.string.ess_connect_ecu_failed);
                    else if ("1".equals(connectStatus))
                        status = getResources().getString(R.string.ess_connect_ecu_success);

                    ecuIdView.setUnitValue(status);
                }
                // This runs even for a null or empty list, so every settings read is followed by
                // an ECU list read.
                requestPvEcuList(false);
            }
        });
    }

    private void resetDeviceList(boolean isResetEcuId) {
        deviceList.clear();
        // Notifying is needed because the adapter holds this same list.
        adapter.notifyDataSetChanged();
        if (isResetEcuId) {
            ecuIdView.setName("--");
            ecuIdView.setUnitValue("--");
        }
    }

    private void sendStorageFunctionSetting() {
        showDialog(EcuConnectionActivityByStorage.this);
        requestParams.clear();
        // A write always arms a 6000 timeout, unlike a read, which arms one only when online.
        postTimeout(6000);
        //去除-
        setMessageId = String.valueOf(UUID.randomUUID()).replace("-", "");
        requestParams.putAll(DeviceRequestParams.buildRequestHeader());
        requestParams.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        requestParams.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
        requestParams.put("messageid", setMessageId);
        requestParams.put("messagetype", "set");
        requestParams.put("datatype", "storageFunction");

        // The header and body travel separately: requestParams identifies the message, and params
        // carries pvConnectComm and pvECUID for the device.
        Map<String, Object> params = new HashMap<>();
        params.putAll(DeviceRequestParams.buildDeviceParams());
        params.put("pvConnectComm", connectComm);
        params.put("pvECUID", pendingEcuId);
        final Map<String, Object> setParams = new HashMap<>(requestParams);

        // A write always goes over StorageCommunication on a worker thread; its result comes back
        // as handler case 2.
        @SuppressWarnings("unchecked") Thread thread = new Thread(new Runnable() {
            Message message = new Message();

            @Override
            public void run() {
                Bundle bundle = new Bundle();
                StorageCommunication StorageCommunication = new StorageCommunication();
                setFunctionResolve = StorageCommunication.setStorageFunction(setParams, params);
                message.what = 2;
                message.setData(bundle);
                handler.sendMessage(message); // send to your handler
            }
        });
        thread.start();
    }

    /**
     * Dismisses the dialog and stops the refresh animation.
     */
    @Override
    public void onTimeout() {
        dismissDialog();
        // finishRefresh is called only while a refresh is running, since onTimeout also runs for
        // dialog-only requests.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
    }
}

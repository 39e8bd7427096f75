/*
 * Lets the user view and change whether the storage device connects to an ECU, and which ECU ID it
 * uses. On start, and on pull-to-refresh, it requests the current "storageFunction" settings. The
 * request goes either through StorageCommunication on a worker thread, whose result comes back to
 * messageHandler as message 0, or through the MQTT helper. Results are pushed into
 * EcuConnectionByStorageViewModel, whose LiveData observers set the switch, hint text, OK button
 * and ECU ID row. Writes go out through sendStorageSettings on a worker thread and return as
 * message 2. Each request clears and rebuilds the shared requestParams map, and onTimeout closes
 * the progress dialog and the refresh animation.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.EcuConnectionNetworkSetting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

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

import api.DeviceRequestParams;

import app.util2.DateUtils;

import com.scwang.smart.refresh.header.ClassicsHeader;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

public class EcuConnectionActivityOfflineByStorage extends BaseActivityByEcu {
    private SmartRefreshLayout refreshLayout;
    private EditText inputEditText;
    private Switch networkSwitch;
    private ClickInSettingUnitViewByEcu networkModeView;
    private ClickInSettingUnitViewByEcu ecuIdView;
    private Button okButton;
    private LinearLayout ecuListLayout;
    private TextView hintText;
    private LinearLayout otherEcuLayout;
    private EcuConnectionByStorageViewModel viewModel;
    /**
     * Rows copied from the latest non-empty ECU ID list; resetEcuList empties it before each load.
     */
    private List<Map<String, Object>> ecuList = new ArrayList<>();

    // requestParams  each setting request  init before request send requestParams.clear.
    private Map<String, Object> requestParams = new HashMap<>();
    private StorageCommunicationResolve storageFunctionResolve;
    private StorageCommunicationResolve replyResolve;
    private StorageCommunicationResolve setFunctionResolve;
    /**
     * Each request gets a fresh ID: a random UUID with its dashes removed, so 32 hex characters.
     */
    private String getRequestId = "", setRequestId = "";
    /**
     * ECU ID the device reports in pvECUID, or "" when it reports none; it decides which hint is
     * shown and whether OK is clickable.
     */
    private String currentEcuId = "";
    /**
     * Value sent as pvConnectComm. The switch sets it to "1" or "0", and each read overwrites it
     * with whatever the device reports, so it can also hold "2" or "3".
     */
    private String connectComm = "1";
    /**
     * Device-reported link state: "0" shows failed, "1" shows success, and "--" is stored when the
     * field is missing or empty.
     */
    private String connectStatus = "0";
    /**
     * Set only after OK passes validation. It is sent as pvECUID on every write, including
     * switch-off, so the last accepted value (or "") goes along.
     */
    private String inputEcuId = "";

    /**
     * Created during activity construction, so callbacks run on the main thread. what 0 carries a
     * settings read, 1 a reply with ECU IDs, 2 a settings write.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            Map<String, Object> map;
            switch (msg.what) {
                case 0:
                    // Dismisses the dialog before looking at the result, so it closes whatever the
                    // outcome.
                    onTimeout();
                    storageFunctionResolve.setCommContext(EcuConnectionActivityOfflineByStorage.this);
                    map = storageFunctionResolve.dealWithCode(true);
                    // These two result shapes are deliberately left without any UI reaction.
                    if ("mqttApiTrue".equals(String.valueOf(map.get("result")))
                            || ("false".equals(String.valueOf(map.get("result")))
                            && "5".equals(String.valueOf(map.get("code"))))) {

                    } else if ("true".equals(String.valueOf(map.get("result")))) {
                        // Feeds the listData observer, which applies pvConnectComm, pvECUID and
                        // connectStatus to the views.
                        viewModel.setListData(storageFunctionResolve.getMessageData());
                    } else {
                        // Any other outcome only repeats the dismiss; no error is shown for a
                        // failed read.
                        onTimeout();
                    }
                    break;
                // Unlike case 0, the dialog stays open for the false/code-5 result and is
                // dismissed only for other outcomes.
                case 1:
                    replyResolve.setCommContext(EcuConnectionActivityOfflineByStorage.this);
                    map = replyResolve.dealWithCode(true);
                    if ("false".equals(String.valueOf(map.get("result")))
                            && "5".equals(String.valueOf(map.get("code")))) {
                    } else {
                        onTimeout();
                        if ("true".equals(String.valueOf(map.get("result")))) {
                            // Parsed IDs reach the ecuIdListData observer, which fills ecuList and
                            // sets the hint and OK state.
                            viewModel.parseEcuIds(true, replyResolve.getReplyData());
                        }
                    }
                    break;
                // Write result: success shows an informational alert, and any other outcome except
                // the ignored two shows a setting-failed toast.
                case 2:
                    setFunctionResolve.setCommContext(EcuConnectionActivityOfflineByStorage.this);
                    map = setFunctionResolve.dealWithCode(true);
                    if ("mqttApiTrue".equals(String.valueOf(map.get("result")))
                            || ("false".equals(String.valueOf(map.get("result")))
                            && "5".equals(String.valueOf(map.get("code"))))) {

                    } else {
                        onTimeout();
                        if ("true".equals(String.valueOf(map.get("result")))) {
                            showAlertWithTitle(EcuConnectionActivityOfflineByStorage.this, R.string.note, R.string.ess_connect_ecu_start);
                        } else {
                            showToastRes(R.string.setting_fail);
                        }
                    }

                    break;
            }
            // Returning false lets Handler also run its own handleMessage, which does nothing
            // here.
            return false;
        }
    });

    /**
     * Pull-to-refresh reloads without the modal dialog; the refresh animation is stopped by
     * onTimeout when the reply is handled.
     */
    private void initRefreshLayout() {
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                loadStorageSettings(false);
            }
        });
    }

    private void initViews() {
        refreshLayout = findView(R.id.smart_refresh_layout);
        inputEditText = findView(R.id.et_input);
        networkSwitch = findView(R.id.network_switch);
        networkModeView = findView(R.id.cs_network_mode);
        ecuIdView = findView(R.id.cs_network_ecu_id);
        okButton = findView(R.id.btn_ok);
        ecuListLayout = findView(R.id.linearLayout_ecu_list);
        hintText = findView(R.id.tv_hint);
        otherEcuLayout = findView(R.id.linearlayout_other_ecu);
        initRefreshLayout();

        observeViewModel();
        // initOnlineView has an empty body, so online mode adds nothing to the layout here.
        if ("online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag())) {
            initOnlineView();
        }
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputValue = inputEditText.getText().toString();
                // Accepts only 12-character input beginning with "2": "212345678901" is sent,
                // "112345678901" or "21234" brings up the not-allowed alert.
                if (12 == inputValue.length() && inputValue.startsWith("2")) {
                    inputEcuId = inputValue;
                    sendStorageSettings();
                } else {
                    showAlert(EcuConnectionActivityOfflineByStorage.this, R.string.ecu_input_not_allowed);
                }
            }
        });

        networkSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Ignores changes not made by touch, so the setChecked calls in initViews and the
                // listData observer never trigger a write.
                if (!compoundButton.isPressed()) {
                    return;
                }
                // Turning on only reveals the ECU controls, and nothing is sent until OK. Turning
                // off sends a write with connectComm "0" straight away.
                if (b) {
                    ecuListLayout.setVisibility(View.VISIBLE);
                    hintText.setVisibility(View.VISIBLE);
                    okButton.setVisibility(View.VISIBLE);
                    connectComm = "1";
                } else {
                    ecuListLayout.setVisibility(View.GONE);
                    hintText.setVisibility(View.GONE);
                    okButton.setVisibility(View.GONE);
                    connectComm = "0";
                    //自動送出一次
                    sendStorageSettings();
                }
            }
        });
        // The switch starts off until the device reply sets it; because it is not pressed, the
        // listener ignores this change.
        networkSwitch.setChecked(false);
        loadStorageSettings(true);
    }

    private void initOnlineView() {

    }


    private void observeViewModel() {
        // The provider is scoped to this activity, so observers registered with this lifecycle
        // stop receiving updates once it is destroyed.
        viewModel = new ViewModelProvider(this).get(EcuConnectionByStorageViewModel.class);
        //show selected ecu list
        viewModel.getEcuIdListData().observe(this, new Observer<List<Map<String, Object>>>() {
            @Override
            public void onChanged(@Nullable List<Map<String, Object>> ecuIdList) {
                // With no IDs, OK becomes unclickable and the hint tells apart "no current ECU"
                // (hint2) from "current ECU set" (hint4).
                if (ecuIdList.isEmpty()) {
                    okButton.setClickable(false);
                    otherEcuLayout.setVisibility(View.GONE);
                    if (currentEcuId.isEmpty()) {
                        hintText.setText(R.string.ess_connect_ecu_hint2);
                    } else {
                        hintText.setText(R.string.ess_connect_ecu_hint4);
                    }
                } else {
                    ecuList.clear();
                    otherEcuLayout.setVisibility(View.VISIBLE);
                    boolean isExist = false;
                    for (Map<String, Object> map : ecuIdList) {
                        if (map.get("ecuId").equals(currentEcuId)) {
                            isExist = true;
                        }
                        ecuList.add(map);
                    }
                    // Example: the device reports "200000000001", but the list holds only
                    // "200000000002"; hint4 is shown and OK is disabled.
                    if (!currentEcuId.isEmpty() && !isExist) {
                        hintText.setText(R.string.ess_connect_ecu_hint4);
                        okButton.setClickable(false);
                    } else {
                        hintText.setText(R.string.ess_connect_ecu_hint1);
                        okButton.setClickable(true);
                    }
                }
            }
        });
        //show list information
        viewModel.getListData().observe(this, new Observer<List<Map<String, Object>>>() {
            @Override
            public void onChanged(@Nullable List<Map<String, Object>> responseList) {
                if (responseList == null || responseList.isEmpty()) {
                    return;
                }
                // Only the first row is read. A value outside 0 to 3 leaves the views as they
                // were.
                switch (String.valueOf(responseList.get(0).get("pvConnectComm"))) {
                    case "0":// off
                        networkSwitch.setChecked(false);
                        ecuListLayout.setVisibility(View.GONE);
                        hintText.setVisibility(View.GONE);
                        okButton.setVisibility(View.GONE);
                        break;
                    case "2":
                    case "3":
                        networkSwitch.setChecked(true);
                        ecuListLayout.setVisibility(View.VISIBLE);
                        hintText.setVisibility(View.VISIBLE);
                        okButton.setVisibility(View.VISIBLE);
                        networkModeView.setUnitValue("--");
                        break;
                    case "1"://on
                        networkSwitch.setChecked(true);
                        ecuListLayout.setVisibility(View.VISIBLE);
                        hintText.setVisibility(View.VISIBLE);
                        okButton.setVisibility(View.VISIBLE);
                        networkModeView.setUnitValue(getResources().getString(R.string.ess_connect_ecu_lan_mode));
                        break;
                }
                // Stored even when unmatched. A device reporting "2" and then OK pressed sends
                // pvConnectComm "2", not "1".
                connectComm = String.valueOf(responseList.get(0).get("pvConnectComm"));


                if (responseList.get(0).get("connectStatus") != null && !String.valueOf(responseList.get(0).get("connectStatus")).isEmpty()) {
                    connectStatus = String.valueOf(responseList.get(0).get("connectStatus"));
                } else {
                    connectStatus = "--";
                }

                // A missing or empty pvECUID hides the ECU row and clears currentEcuId, which the
                // ecuIdListData observer then uses for its hint choice.
                if (responseList.get(0).get("pvECUID") != null && !String.valueOf(responseList.get(0).get("pvECUID")).isEmpty()) {
                    ecuIdView.setVisibility(View.VISIBLE);
                    currentEcuId = String.valueOf(responseList.get(0).get("pvECUID"));
                } else {
                    ecuIdView.setVisibility(View.GONE);
                    currentEcuId = "";
                }
                ecuIdView.setName(currentEcuId);
                // connectStatus is evaluated after it is normalised above, so "--" and any unknown
                // code both show "--".
                if ("0".equals(connectStatus)) {
                    ecuIdView.setUnitValue(getResources().getString(R.string.ess_connect_ecu_failed));
                } else if ("1".equals(connectStatus)) {
                    ecuIdView.setUnitValue(getResources().getString(R.string.ess_connect_ecu_success));
                } else {
                    ecuIdView.setUnitValue("--");
                }
            }
        });
    }

    private void loadStorageSettings(boolean isShowDialog) {
        // Clears the list and the ECU row to "--" so stale values are not shown while the reply is
        // pending.
        resetEcuList(true);
        if (isShowDialog) {
            showDialog(this);
        }
        requestParams.clear();
        // A timeout is posted only in online mode; offline reads rely on the handler's reply to
        // close the dialog.
        if ("online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag())) {
            postTimeout(10000);
        }
        getRequestId = String.valueOf(UUID.randomUUID()).replace("-", "");
        requestParams.putAll(DeviceRequestParams.buildRequestHeader());
        requestParams.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        requestParams.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
        requestParams.put("messageid", getRequestId);
        requestParams.put("messagetype", "get");
        requestParams.put("datatype", "storageFunction");


        // Without MQTT the read runs on a worker thread and reports back through message 0; with
        // MQTT, the helper is called directly and nothing is posted to the handler from here.
        if (!BaseApplication.getApStorageInfo().getMqttFlag()) {
            new Thread(new Runnable() {
                // Obtained when the Runnable is built on the calling thread, then filled and sent
                // from the worker.
                Message message = messageHandler.obtainMessage();

                @Override
                public void run() {
                    StorageCommunication communication = new StorageCommunication();
                    // Written on the worker and read by the handler after sendMessage, which
                    // orders the write before the handler's read.
                    storageFunctionResolve = communication.getStorageFunction(requestParams);
                    message.what = 0;
                    messageHandler.sendMessage(message);
                }
            }).start();
        } else {
            StorageCommunicationMqtt.getSystemMode(requestParams, BaseApplication.getApStorageInfo().getSystemId(), BaseApplication.getApStorageInfo().getCurrentDeviceId());
        }
    }

    /**
     * With isClearName false, only the list is cleared and the ECU row keeps its text.
     */
    private void resetEcuList(boolean isClearName) {
        ecuList.clear();
        if (isClearName) {
            ecuIdView.setName("--");
            ecuIdView.setUnitValue("--");
        }
    }

    /**
     * Always writes through StorageCommunication on a worker thread, whatever the MQTT flag says.
     */
    private void sendStorageSettings() {
        showDialog(this);
        requestParams.clear();
        if ("online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag())) {
            postTimeout(10000);
        }
        setRequestId = String.valueOf(UUID.randomUUID()).replace("-", "");
        requestParams.putAll(DeviceRequestParams.buildRequestHeader());
        requestParams.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        requestParams.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
        requestParams.put("messageid", setRequestId);
        requestParams.put("messagetype", "set");
        requestParams.put("datatype", "storageFunction");

        // Payload merges the device parameters with the two fields the device applies:
        // pvConnectComm and pvECUID.
        final Map<String, Object> settings = new HashMap<>();
        settings.putAll(DeviceRequestParams.buildDeviceParams());
        settings.put("pvConnectComm", connectComm);
        settings.put("pvECUID", inputEcuId);
        final Map<String, Object> params = new HashMap<>(requestParams);

        new Thread(new Runnable() {
            Message message = new Message();

            @Override
            public void run() {
                Bundle bundle = new Bundle();
                StorageCommunication communication = new StorageCommunication();
                // The worker reads its own copy of requestParams, so a later load or send that
                // clears and refills the field does not change this request.
                setFunctionResolve = communication.setStorageFunction(params, settings);
                message.what = 2;
                // The bundle is empty and the handler does not read it; the result travels in
                // setFunctionResolve.
                message.setData(bundle);
                messageHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Shared by the posted timeout and every handled reply: it closes the progress dialog and
     * stops an active pull-to-refresh.
     */
    @Override
    public void onTimeout() {
        dismissDialog();
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because every findView there looks up views in
        // it.
        setContentView(R.layout.activity_ecu_connection_offline_by_storage);
        initViews();
    }
}

/*
 * Screen for viewing and editing grid parameters. It loads a default table from a bundled JSON
 * asset, asks the device for current values, merges the reply into the table by each row's "code",
 * and sends edited values back as a "set" message. Requests are sent either by a
 * StorageCommunication call on a worker thread, whose result returns through messageHandler with
 * what 0 for get and 1 for set, or through StorageCommunicationMqtt, whose replies arrive as
 * broadcasts to MqttReceiver. Replies are matched against the message ids of the latest get and
 * set. commParams holds the header of the most recent request. onTimeout ends the pull-to-refresh
 * and dismisses the progress dialog, both on timeout and after a completed reply.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.GridParameter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationMqtt;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationResolve;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import app.grid.profile.ZalleRioAdapter;
import api.DeviceRequestParams;
import app.util2.CommUtils;
import app.util2.DateUtils;
import app.util2.DialogBuilder;
import app.util2.ParseUtils;

import org.json.JSONArray;

import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

public class GridParameterActivityByStorage extends BaseActivityByEcu {

    /**
     * allParams and loadedParams hold the same map objects, one per asset row, so a merge into
     * allParams also changes loadedParams. displayedParams is the list the adapter shows, refilled
     * from allParams.
     */
    private List<Map<String, Object>> allParams = new ArrayList<>();
    private List<Map<String, Object>> loadedParams = new ArrayList<>();
    private List<Map<String, Object>> displayedParams = new ArrayList<>();

    private ListView listView;
    private Button defaultButton;
    private Button updateButton;
    private ZalleRioAdapter adapter;
    /**
     * Reply rows from the latest get; mergeReplyValues reads only the first row.
     */
    private List<Map<String, Object>> replyList;
    /**
     * Values to send, replaced by the adapter's value map each time Update passes the range check.
     */
    private Map<String, Object> paramValues;

    /**
     * Ids of the latest get and set, each a fresh UUID with its dashes removed. MqttReceiver acts
     * on a get reply only when its id equals getMessageId, and shows the set success toast only
     * when the id equals setMessageId.
     */
    private String getMessageId = "";
    private String setMessageId = "";
    private SmartRefreshLayout refreshLayout;
    private StorageCommunicationResolve getResolve;
    private StorageCommunicationResolve setResolve;
    private MqttReceiver mqttReceiver;
    /**
     * Set to true by a reset to defaults and to false after a successful set; exitWithConfirm asks
     * before leaving while it is true.
     */
    private Boolean dataChanged = false;
    /**
     * Each request clears and refills this map. MqttReceiver compares its "datatype" with incoming
     * replies, so it must hold the latest request's header.
     */
    private Map<String, Object> commParams = new HashMap<>();

    /**
     * Handles both buttons. Reset only changes local data, and Update sends nothing until the user
     * confirms.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_default) {
                new DialogBuilder(GridParameterActivityByStorage.this)
                        .setMessage(R.string.confirm_reset_action)
                        .setMessageColor(R.color.dataText_ecu, false)
                        .setCancelable(false)
                        .setNegativeButton(getResString(R.string.cancel), null)
                        .setPositiveButton(getResString(R.string.ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Reloads the asset defaults, discarding any merged device values,
                                // and marks the data as changed so leaving asks for confirmation.
                                loadLocalParams();
                                refreshDisplayListData();
                                setDataChanged(true);
                            }
                        }).build().show();
            } else if (v.getId() == R.id.btn_update) {
                // The button is disabled while the dialogs are built and is enabled again at the
                // end of this branch, before any dialog button is pressed.
                updateButton.setEnabled(false);
                DialogBuilder builder;
                // Values are read only if every row is within range. Otherwise the "value not
                // allowed" dialog is shown.
                if (adapter.isAllInRange()) {
                    // The previous map is emptied and then replaced. If the adapter returns an
                    // empty map, the "nothing selected" dialog is shown instead of the
                    // confirmation.
                    paramValues.clear();
                    paramValues = adapter.toValueMap();
                    if (!paramValues.isEmpty()) {
                        new DialogBuilder(GridParameterActivityByStorage.this)
                                .setMessage(R.string.protection60_confirm)
                                .setMessageColor(R.color.dataText_ecu, false)
                                .setCancelable(false)
                                .setNegativeButton(getResString(R.string.cancel), null)
                                .setPositiveButton(getResString(R.string.ok), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        sendSetGridParam();
                                    }
                                }).build().show();
                    } else {
                        builder = new DialogBuilder(GridParameterActivityByStorage.this);
                        builder.setMessage(R.string.protection60_noselected)
                                .setMessageColor(R.color.dataText_ecu, false)
                                .setCancelable(false)
                                .setPositiveButton(getResString(R.string.ok), null).build().show();
                    }
                } else {
                    builder = new DialogBuilder(GridParameterActivityByStorage.this);
                    builder.setMessage(R.string.protection60_valuenotallow)
                            .setMessageColor(R.color.dataText_ecu, false)
                            .setCancelable(false)
                            .setPositiveButton(getResString(R.string.ok), null).build().show();
                }
                updateButton.setEnabled(true);
            }
        }
    };

    /**
     * Reads parameters_temp.json as an array of arrays and turns each inner array into one map by
     * position. Index 3 and indexes above 12 are skipped, and index 2 is parsed to a Double. For
     * example, a row whose fields 0, 1 and 2 are "A", "V1" and "230" gives ty "A", name "V1" and
     * value 230.0.
     */
    private void loadLocalParams() {
        loadedParams.clear();
        allParams.clear();
        try {
            String currentEcu = "parameters_temp";
            String jsonString = ParseUtils.readAssetText(currentEcu + ".json");
            try {
                JSONArray jsonArray = new JSONArray(jsonString);
                for (int i = 0 ; i < jsonArray.length() ; i++) {
                    JSONArray items = jsonArray.getJSONArray(i);
                    Map<String, Object> map = new HashMap<>();
                    for (int j = 0; j < items.length(); j++) {
                        String theValue = items.getString(j);
                        if (theValue.equalsIgnoreCase("null")) { // "null" marks an empty field
                            theValue = "";
                        }
                        Object value = theValue;
                        String key = "";
                        switch (j) {
                            case 0: key = "ty"; break;
                            case 1: key = "name"; break;
                            // A "null" or non-numeric value here throws, and the inner catch then
                            // stops the load. Rows read before that point stay in both lists.
                            case 2: value = Double.valueOf(theValue); key = "value"; break;
                            case 4: key = "unit"; break;
                            case 5: key = "min"; break;
                            case 6: key = "max"; break;
                            case 7: key = "flag"; break;
                            case 8: key = "code"; break;
                            case 9: key = "tyCode"; break;
                            case 10: key = "translateCN"; break;
                            case 11: key = "translateEN"; break;
                            case 12: key = "custom"; break;
                            // Inside the switch, continue moves to the next field, so put is
                            // skipped for unmapped indexes.
                            default: continue;
                        }
                        map.put(key, value);
                    }
                    loadedParams.add(map);
                    allParams.add(map);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pulling down asks for values again without the progress dialog. Load-more is disabled.
     */
    private void setupRefreshLayout() {
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout layout) {
                requestParams(false);
            }
        });
    }

    /**
     * Runs on every resume. It recreates replyList and paramValues, rebuilds the adapter over
     * displayedParams, and sends a get request with the dialog. The list stays empty until a reply
     * is merged or the user resets to defaults.
     */
    private void initViews() {
        listView = findViewById(R.id.protection_listView);
        defaultButton = findViewById(R.id.btn_default);
        updateButton = findViewById(R.id.btn_update);
        refreshLayout = findView(R.id.smart_refresh_layout);

        defaultButton.setOnClickListener(clickListener);
        updateButton.setOnClickListener(clickListener);

        replyList = new ArrayList<>();
        paramValues = new HashMap<>();
        displayedParams.clear();
        replyList.clear();

        adapter = new ZalleRioAdapter(this, displayedParams, R.layout.grid_profile_item, null, null);
        listView.setAdapter(adapter);

        requestParams(true);
        setupRefreshLayout();
    }

    /**
     * For each row, it searches the first reply row for a key equal to the row's "code" and
     * overwrites "value" with that value's string. For example, a reply {"P01": 50} sets the row
     * whose code is "P01" to "50". Merged values are therefore Strings, while asset values are
     * Doubles. Rows with no matching key keep their value.
     */
    private void mergeReplyValues() {
        if (replyList != null && !replyList.isEmpty()) {
            Set<Map.Entry<String,Object>> entrySet = replyList.get(0).entrySet();
            for (int i=0; i < allParams.size(); i++) {
                for (Map.Entry<String,Object> entry: entrySet){
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    String code = String.valueOf(allParams.get(i).get("code"));
                    if (code.equals(key)) {
                        allParams.get(i).put("value", value.toString());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Builds a "set" message with a 6-second timeout when the device is online. The body holds the
     * device params and paramValues under "data". This path always uses the worker-thread call,
     * not MQTT.
     */
    private void sendSetGridParam() {
        showDialog(GridParameterActivityByStorage.this);
        commParams.clear();
        if ("online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag()))
            postTimeout(6000);
        setMessageId = String.valueOf(UUID.randomUUID()).replace("-", "");
        commParams.putAll(DeviceRequestParams.buildRequestHeader());
        commParams.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        commParams.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
        commParams.put("messageid", setMessageId);
        commParams.put("messagetype", "set");
        commParams.put("datatype", "GridParam");

        Map<String,Object> params = new HashMap<>();
        params.putAll(DeviceRequestParams.buildDeviceParams());
        params.put("data", paramValues);
        // The header is copied because requestParams clears and refills commParams, which could
        // happen while the worker thread still uses it.
        final Map<String,Object> setCommParams = new HashMap<>(commParams);
        new Thread(new Runnable() {
            Message message = new Message();
            @Override
            public void run() {
                StorageCommunication communication = new StorageCommunication();
                // setResolve is written on the worker thread and read in messageHandler only after
                // sendMessage delivers what 1.
                setResolve = communication.setGridParam(setCommParams, params);
                message.what = 1;
                messageHandler.sendMessage(message);
            }
        }).start();
    }

    public void setDataChanged(Boolean dataChanged) { this.dataChanged = dataChanged; }

    /**
     * Closes at once unless there are unsaved changes, in which case it asks for confirmation
     * first.
     */
    private void exitWithConfirm() {
        if (dataChanged) {
            new DialogBuilder(GridParameterActivityByStorage.this)
                    .setMessage(R.string.not_save_exit)
                    .setMessageColor(R.color.dataText_ecu, false)
                    .setCancelable(false)
                    .setNegativeButton(getResString(R.string.cancel), null)
                    .setPositiveButton(getResString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    }).build().show();
        }
        else finish();
    }

    /**
     * Copies references, not maps, so displayedParams and allParams share the same row objects.
     * The adapter is then reloaded to show them.
     */
    private void refreshDisplayListData() {
        displayedParams.clear();
        for (int i = 0; i < allParams.size(); i++) {
            displayedParams.add(allParams.get(i));
        }
        adapter.reload();
    }

    /**
     * Sends a "get" message with a 10-second timeout when online. The dialog flag is false for
     * pull-to-refresh and for the request that follows a set.
     */
    private void requestParams(boolean dialog) {
        if (dialog) showDialog(GridParameterActivityByStorage.this);
        commParams.clear();
        if ("online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag()))
            postTimeout(10000);
        getMessageId = String.valueOf(UUID.randomUUID()).replace("-", "");
        commParams.putAll(DeviceRequestParams.buildRequestHeader());
        commParams.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        commParams.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
        commParams.put("messageid", getMessageId);
        commParams.put("messagetype", "get");
        commParams.put("datatype", "GridParam");
        Boolean mqttFlag = BaseApplication.getApStorageInfo().getMqttFlag();
        // Without MQTT, the worker thread reads commParams directly, and its result comes back
        // through messageHandler. With MQTT, the reply comes through MqttReceiver.
        if (!mqttFlag) {
            new Thread(new Runnable() {
                Message message = messageHandler.obtainMessage();
                @Override
                public void run() {
                    StorageCommunication communication = new StorageCommunication();
                    getResolve = communication.getGridParam(commParams);
                    message.what = 0;
                    messageHandler.sendMessage(message);
                }
            }).start();
        } else {
            StorageCommunicationMqtt.getSystemMode(commParams, BaseApplication.getApStorageInfo().getSystemId(),
                    BaseApplication.getApStorageInfo().getCurrentDeviceId());
        }
    }

    /**
     * Also serves as the normal end of a request: it stops the refresh animation and closes the
     * dialog.
     */
    @Override
    public void onTimeout() {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        dismissDialog();
    }

    /**
     * The handler is created while the activity is constructed on the main thread, so it binds to
     * that thread's looper and handleMessage runs there.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Map<String,Object> result;
            switch (msg.what) {
                case 0: {
                    getResolve.setCommContext(GridParameterActivityByStorage.this);
                    result = getResolve.dealWithCode(true);
                    // mqttApiTrue skips the merge but still falls through to onTimeout. A false
                    // result with code 5 returns early and leaves the dialog open.
                    if (!"mqttApiTrue".equals(String.valueOf(result.get("result")))) {
                        if ("false".equals(String.valueOf(result.get("result")))
                                && "5".equals(String.valueOf(result.get("code")))) return false;
                        if ("true".equals(String.valueOf(result.get("result")))) {
                            replyList.clear();
                            replyList = getResolve.getReplyData();
                            mergeReplyValues();
                            refreshDisplayListData();
                        }
                    }
                    break;
                }
                // mqttApiTrue, or false with code 5, returns without onTimeout, so the dialog
                // stays up. On success, a dialog-less get follows, and the dialog opened by
                // sendSetGridParam stays up until that get's reply ends in onTimeout.
                case 1: {
                    setResolve.setCommContext(GridParameterActivityByStorage.this);
                    result = setResolve.dealWithCode(true);
                    if ("mqttApiTrue".equals(String.valueOf(result.get("result")))) return false;
                    if ("false".equals(String.valueOf(result.get("result")))
                            && "5".equals(String.valueOf(result.get("code")))) return false;
                    if ("true".equals(String.valueOf(result.get("result")))) {
                        showToastRes(R.string.setting_success);
                        setDataChanged(false);
                        requestParams(false);
                        return false;
                    }
                    // Any other result shows the failure toast and then falls through to
                    // onTimeout.
                    showToastRes(R.string.setting_fail);
                    break;
                }
                default: return false;
            }
            onTimeout();
            return false;
        }
    });

    /**
     * Only the window and layout are set here; views, the receiver and the data are all set up in
     * onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lay out behind the status bar
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // The window pans rather than resizes when the keyboard opens over an edited row.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_grid_parameter_by_storage);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The back press is consumed on key-down so that exitWithConfirm decides whether
                // to close.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    exitWithConfirm();
                    return true;
                }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        // Unregisters the receiver created in onResume. Each resume registers a new one, so the
        // two calls must stay paired.
        unregisterReceiver(mqttReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mqttReceiver = new MqttReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("mqtt_service");


        // Newer SDK levels use the overload that takes a not-exported flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(mqttReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mqttReceiver, intentFilter);
        }

        // The asset must be loaded before initViews, because the reply merges into allParams.
        // Every resume therefore discards unsent edits and asks the device again.
        loadLocalParams();
        initViews();
    }

    /**
     * Handles "mqtt_service" broadcasts by resolving the "message" extra. A successful get reply
     * with a matching datatype and id is merged and shown. A successful set reply with a matching
     * datatype triggers a new get. A failed reply closes the dialog.
     */
    public class MqttReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getExtras().getString("message");
            StorageCommunicationResolve resolve = CommUtils.resolveCommResponse(message, GridParameterActivityByStorage.this);
            Map<String, Object> result = resolve.dealWithCode(true);
            if ("mqttApiTrue".equals(String.valueOf(result.get("result")))) return;
            if ("false".equals(String.valueOf(result.get("result")))) {
                if ("5".equals(String.valueOf(result.get("code")))) return;
            }
            if ("true".equals(String.valueOf(result.get("result")))) {
                Map<String, Object> commData = resolve.getCommData().get(0);
                if ("get".equals(commData.get("messagetype"))) {
                    // Both request paths set datatype "GridParam", so this check filters out
                    // replies for other data.
                    if (commParams.get("datatype").equals(commData.get("datatype"))) {
                        if (getMessageId.equals(commData.get("messageid"))) {
                            cancelTimeout();
                            replyList.clear();
                            replyList = resolve.getReplyData();
                            mergeReplyValues();
                            refreshDisplayListData();
                            onTimeout();
                        }
                    }
                }
                if ("set".equals(commData.get("messagetype"))) {
                    if (commParams.get("datatype").equals(commData.get("datatype"))) {
                        if (setMessageId.equals(commData.get("messageid"))) {
                            cancelTimeout();
                            showToastRes(R.string.setting_success);
                            setDataChanged(false);
                        }
                        // The follow-up get is sent even when the set id does not match, but the
                        // success toast and the cleared flag need a match.
                        requestParams(false);
                    }
                }
            } else {
                // A failed get only closes the dialog. A failed set also cancels the timeout and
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

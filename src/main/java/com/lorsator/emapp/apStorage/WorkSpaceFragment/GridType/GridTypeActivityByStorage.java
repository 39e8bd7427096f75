/*
 * Shows and changes the grid type of the current storage device, with pull-to-refresh to reload
 * it. A read goes either over HTTP on a worker thread, whose result reaches messageHandler as what
 * 0, or over MQTT, whose reply comes back as an "mqtt_service" broadcast to GridTypeReceiver. A
 * write is picked from a bottom dialog, always goes over HTTP and comes back as what 1; after a
 * successful write a delayed read reloads the shown value. Finished replies call onTimeout to
 * close the loading dialog and any running refresh, and all paths share params and gridType.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.GridType;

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

import androidx.annotation.NonNull;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationMqtt;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationResolve;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ClickInSettingUnitViewByEcu;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import api.DeviceRequestParams;

import app.util2.CommUtils;
import app.util2.DateUtils;
import app.util2.DialogBuilder;
import app.util2.ParseUtils;

import com.scwang.smart.refresh.header.ClassicsHeader;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

public class GridTypeActivityByStorage extends BaseActivityByEcu {


    /**
     * Created anew in each onResume and unregistered in onPause, so MQTT replies are only handled
     * while the screen is in the foreground.
     */
    private GridTypeReceiver receiver;

    private ClickInSettingUnitViewByEcu gridTypeView;
    private SmartRefreshLayout refreshLayout;

    /**
     * Shared by the get and set requests and rebuilt by each one; the receiver reads its
     * "datatype" to match replies.
     */
    private Map<String, Object> params=new HashMap<>();

    /**
     * Ids of the latest get and set requests, 32 hex characters each (a UUID without dashes); a
     * reply counts only if its messageid matches.
     */
    private String getMessageId="";
    private String setMessageId="";
    private StorageCommunicationResolve getResolve;
    private StorageCommunicationResolve setResolve;

    /**
     * The grid type code as a string: "0" or "1" from the picker or the device, or "-1" when a
     * read fails or gives no number.
     */
    private String gridType="0";

    // what 0: reply to the get request, what 1: reply to the set request
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // Runs on the looper of the thread that built the activity, so the worker threads'
            // results are applied there.
            switch (msg.what) {
                case 0:
                    getResolve.setCommContext(GridTypeActivityByStorage.this);
                    Map<String, Object> queryResult = getResolve.dealWithCode(true);
                    // "mqttApiTrue", or "false" with code 5, ends handling here without calling
                    // onTimeout, so the dialog and refresh stay as they are.
                    if ("mqttApiTrue".equals(String.valueOf(queryResult.get("result")))||("false".equals(String.valueOf(queryResult.get("result"))) && "5".equals(String.valueOf(queryResult.get("code"))))) {
                        return false;
                    }
                    if ("true".equals(String.valueOf(queryResult.get("result")))) {
                        // Reads gridType from the first reply entry; for example a reply of 1
                        // gives "1" and the label resource ess_grid_type_1, and a missing or
                        // unknown value falls back to the unselected text.
                        gridType= ParseUtils.toPlainNumberStringOr((getResolve.getReplyData().get(0)).get("gridType"),"-1");
                        String unitValue = CommUtils.getResStringOrDefault(CommUtils.getResourceId("ess_grid_type_"+gridType, "string"), getText2(R.string.ess_grid_type_unselected));
                        gridTypeView.setUnitValue(unitValue);
                    } else {
                        gridType="-1";
                        gridTypeView.setUnitValue(getText2(R.string.ess_grid_type_unselected));
                    }
                    break;
                case 1:
                    setResolve.setCommContext(GridTypeActivityByStorage.this);
                    Map<String, Object> settingResult = setResolve.dealWithCode(true);
                    if ("mqttApiTrue".equals(String.valueOf(settingResult.get("result")))||("false".equals(String.valueOf(settingResult.get("result"))) && "5".equals(String.valueOf(settingResult.get("code"))))) {
                        return false;
                    }
                    // On success it returns before onTimeout; the follow-up read runs without its
                    // own dialog and calls onTimeout itself when it finishes.
                    if ("true".equals(String.valueOf(settingResult.get("result")))) {
                        showToastRes(R.string.setting_success);
                        sendGetRequest(false, true);
                        return false;
                    } else
                        showToastRes(R.string.setting_fail);
                    break;
                default:
                    return false;
            }
            // Reached after a finished read or a failed write: ends the pull refresh and dismisses
            // the loading dialog.
            onTimeout();
            return false;
        }
    });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_grid_type_by_storage);
        initViews();
    }

    /**
     * Unregisters the receiver that the matching onResume registered; the two must stay paired or
     * unregistering fails.
     */
    @Override
    public void onPause() {
        unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        receiver = new GridTypeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("mqtt_service");
        // From Android O on, the receiver is registered as not exported, so only broadcasts from
        // within the app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, intentFilter);
    }

    private void initViews() {
        refreshLayout=(SmartRefreshLayout) findView(R.id.smart_refresh_layout);
        gridTypeView = (ClickInSettingUnitViewByEcu) findView(R.id.cis_grid_type);
        gridTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Item 0 is the unselected entry, so items 1 and 2 map to codes "0" and "1".
                final String[] gridV = {getText2(R.string.ess_grid_type_unselected),getText2(R.string.ess_grid_type_0), getText2(R.string.ess_grid_type_1)};
                new DialogBuilder(GridTypeActivityByStorage.this, "BOTTOM")
                        .setTitle(getText2(R.string.arr_grid_type))
                        .setCancelable(Boolean.FALSE)
                        .setNegativeButton(getText2(R.string.cancel), null)
                        .setItems(gridV, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Choosing unselected does nothing; it is never sent to the
                                // device.
                                if (position==0)
                                    return;

                                // For example position 2 gives gridType "1". The label is shown
                                // before the write is confirmed, and a later read overwrites it.
                                gridType = String.valueOf(position - 1);
                                String unitValue = CommUtils.getResStringOrDefault(CommUtils.getResourceId("ess_grid_type_"+gridType, "string"), "");
                                gridTypeView.setUnitValue(unitValue);
                                sendSetGridType();
                            }
                        })
                        .create().show();
            }
        });

        // The first read shows the loading dialog and has no delay.
        sendGetRequest(true, false);
        initRefreshLayout();
    }

    private void initRefreshLayout() {
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout layout) {
                // A pull refresh reads without a dialog; onTimeout later calls finishRefresh on
                // the layout.
                sendGetRequest(false, false);
            }
        });

    }


    /**
     * Handles MQTT replies for this screen, using the same result codes as messageHandler.
     */
    public class GridTypeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // The raw reply text, which CommUtils turns into a resolve object with commData and
            // replyData.
            String message = bundle.getString("message");
            StorageCommunicationResolve resolve = CommUtils.resolveCommResponse(message, GridTypeActivityByStorage.this);
            Map<String, Object> result = resolve.dealWithCode(true);
            if ("mqttApiTrue".equals(String.valueOf(result.get("result")))||("false".equals(String.valueOf(result.get("result"))) && "5".equals(String.valueOf(result.get("code"))))) {
                return;
            }
            if ("true".equals(String.valueOf(result.get("result")))) {
                // A read reply counts only if its type, datatype and id match the latest get;
                // stale or other replies are ignored.
                if ("get".equals(resolve.getCommData().get(0).get("messagetype"))&&params.get("datatype").equals(resolve.getCommData().get(0).get("datatype"))&&getMessageId.equals(resolve.getCommData().get(0).get("messageid"))) {
                    cancelTimeout();
                    gridType= ParseUtils.toPlainNumberStringOr((resolve.getReplyData().get(0)).get("gridType"),"-1");
                    String unitValue = CommUtils.getResStringOrDefault(CommUtils.getResourceId("ess_grid_type_"+gridType, "string"), getText2(R.string.ess_grid_type_unselected));
                    gridTypeView.setUnitValue(unitValue);
                    // Called after cancelTimeout so that the dialog and refresh close at once.
                    onTimeout();
                }
                // A set reply shows the success toast only when its id matches the latest set, but
                // any GridType set reply starts a delayed read.
                if ("set".equals(resolve.getCommData().get(0).get("messagetype"))&&params.get("datatype").equals(resolve.getCommData().get(0).get("datatype"))) {
                    if(setMessageId.equals(resolve.getCommData().get(0).get("messageid"))){
                        cancelTimeout();
                        showToastRes(R.string.setting_success);
                    }
                    sendGetRequest(false,true);
                }
            } else {
                // A failed reply first closes the dialog and refresh, then clears the timeout only
                // for a failed write.
                onTimeout();
                if ("set".equals(resolve.getCommData().get(0).get("messagetype"))) {
                    cancelTimeout();
                    showToastRes(R.string.setting_fail);
                }else if ("get".equals(resolve.getCommData().get(0).get("messagetype"))){
                    // A failed read marks the grid type as unknown and shows the unselected text.
                    gridType="-1";
                    gridTypeView.setUnitValue(getText2(R.string.ess_grid_type_unselected));
                }

            }
        }
    }



    //Http---------------------------------------------------------------------------

    private void sendGetRequest(boolean isShow, boolean frequency) {
        // isShow decides whether the loading dialog is shown; frequency asks for a read that first
        // waits 10 s, so the device can apply a write before it is read.
        if (isShow)
            showDialog(GridTypeActivityByStorage.this);
        params.clear();
        if("online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag())){
            // The timeout is armed only when the device is online: 10 s for a get (20 s when the
            // read first waits 10 s), 6 s for a set.
            postTimeout(frequency ? 20000 : 10000);
        }
        // A fresh id is made for every read, so a reply to an earlier read no longer matches
        // getMessageId.
        getMessageId= UUID.randomUUID().toString().replace("-", "");
        params.putAll(DeviceRequestParams.buildRequestHeader());
        params.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        params.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
        params.put("messageid", getMessageId);
        params.put("messagetype", "get");
        params.put("datatype", "GridType");

        // Without MQTT the read goes over HTTP on a new thread; with MQTT the reply arrives later
        // through GridTypeReceiver, and frequency only changes the timeout.
        if(!BaseApplication.getApStorageInfo().getMqttFlag()){
            // A copy, because params is cleared and refilled by later requests while this thread
            // may still be waiting.
            final Map<String, Object> getParams = new HashMap<>(params);
            new Thread(new Runnable() {
                // Obtained when the Runnable is built, on the calling thread, and sent once from
                // the worker.
                Message message = messageHandler.obtainMessage();
                @Override
                public void run() {
                    // If the wait is interrupted, the interrupt flag is set again and the read
                    // goes ahead at once.
                    if(frequency){
                        try {
                            Thread.sleep((long)10000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Thread.currentThread().interrupt();
                        }
                    }
                    StorageCommunication storageCommunication=new StorageCommunication();
                    // Stored in the field so that case 0 of messageHandler can read the result on
                    // the handler's thread.
                    getResolve =storageCommunication.getGridType(getParams);
                    message.what = 0;

                    messageHandler.sendMessage(message);
                }
            }).start();
        }else {
            // Publishes the get request with the system and device ids; the result comes back as a
            // broadcast, not through messageHandler.
            StorageCommunicationMqtt.getSystemMode(params, BaseApplication.getApStorageInfo().getSystemId(),  BaseApplication.getApStorageInfo().getCurrentDeviceId());
        }
    }

    /**
     * Sends the current gridType to the device over HTTP, whatever the MQTT flag says, and shows
     * the loading dialog.
     */
    private void sendSetGridType() {
        showDialog(GridTypeActivityByStorage.this);
        params.clear();
        if("online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag())){
            postTimeout(6000);
        }
        setMessageId=UUID.randomUUID().toString().replace("-","");
        params.putAll(DeviceRequestParams.buildRequestHeader());
        params.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        params.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
        params.put("messageid", setMessageId);
        params.put("messagetype", "set");
        params.put("datatype", "GridType");

        // The body holds the device parameters plus data of the form {gridType: "0" or "1"}.
        Map<String, Object> dataMap=new HashMap<>();
        dataMap.put("gridType",gridType);

        Map<String, Object> body=new HashMap<>();
        body.putAll(DeviceRequestParams.buildDeviceParams());
        body.put("data",dataMap);

        new Thread(new Runnable() {
            private Message message = new Message();

            @Override
            public void run() {
                Bundle bundle = new Bundle();
                StorageCommunication storageCommunication=new StorageCommunication();
                // The header comes from the shared params map, not a copy; the result is stored
                // for case 1 of messageHandler.
                setResolve=storageCommunication.setGridType(params,body);
                message.what = 1;
                message.setData(bundle);
                messageHandler.sendMessage(message);
            }
        }).start();
    }

    @Override
    public void onTimeout() {
        // Used both when a request times out and after a reply is handled, so it must be safe to
        // call when nothing is loading.
        if(refreshLayout.isRefreshing())
            refreshLayout.finishRefresh();
        dismissDialog();
    }

}

/*
 * Shows a one-column list of PCS entries for the current storage device and fills it through a
 * two-step exchange. Opening the screen, tapping the read button or pulling down each start
 * requestSysModeSet, which sends a "set"/"sysmode" request. When that response reports success,
 * the handler calls requestPcsList, which sends a "get"/"PCSList" request and appends the returned
 * entries to pcsList for the adapter. Without MQTT, each request runs on its own worker thread and
 * posts its resolver back to handler as message 1 or 0. With MQTT, the request is published
 * through StorageCommunicationMqtt after postTimeout(6000), and no handler message follows in this
 * code.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.PCS;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.DeviceRequestParams;

import app.util2.DateUtils;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationMqtt;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationResolve;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.scwang.smart.refresh.header.ClassicsHeader;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import adapter.EcuAdapter;

import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

/**
 * PCS系统模式配置 Activity
 * 通过 MQTT 或非 MQTT 方式读取和设置 PCS 系统模式
 */
public class PcsActivityByStorage extends BaseActivityByEcu {

    private RecyclerView recyclerView;
    private Button readButton;
    private RefreshLayout refreshLayout;
    private ActionBarByEcu actionBar;

    private EcuAdapter adapter;
    /**
     * Passed to the adapter in initViews. The code only changes it in place (clear, addAll) and
     * calls notifyDataSetChanged afterwards.
     */
    private List<Map<String, Object>> pcsList = new ArrayList<>();
    /**
     * Passed as data_list with each set request.
     */
    private List<Map<String, Object>> dataList = new ArrayList<>();

    private StorageCommunicationResolve getResolver;
    private StorageCommunicationResolve setResolver;
    /**
     * Both ids are regenerated for every request as a random UUID with its dashes removed, giving
     * 32 hex characters.
     */
    private String getMessageId = "";
    private String setMessageId = "";
    /**
     * Both requests share this map and clear it when they start. The set worker thread reads this
     * same map when it runs; the list worker thread is given a copy.
     */
    private Map<String, Object> requestParams = new HashMap<>();

    /**
     * Created without a Looper argument, so it binds to the thread that constructs the activity,
     * which is the main thread. Its callback can therefore touch views and pcsList. Message 0
     * carries a list response and message 1 a set response.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 0:
                    // requestPcsList 的响应处理
                    getResolver.setCommContext(PcsActivityByStorage.this);
                    Map<String, Object> getResult = getResolver.dealWithCode(true);

                    // Handling is skipped only when result is "false" and code is "5" together. A
                    // missing key becomes "null" through String.valueOf and so is handled. For
                    // example, result false with code 3 enters this branch, adds nothing, then
                    // ends the refresh and dialog.
                    if (!"false".equals(String.valueOf(getResult.get("result"))) ||
                        !"5".equals(String.valueOf(getResult.get("code")))) {
                        if ("true".equals(String.valueOf(getResult.get("result")))) {
                            // 解析 PCS 列表
                            List<Map<String, Object>> pcses = getResolver.getPCSList();
                            // The list was cleared when this request started, so only the new
                            // response's entries are added.
                            pcsList.addAll(pcses);
                            hideNextButton();
                        }
                        // Runs for every handled list response, whether it succeeded or not, so
                        // the spinner and dialog end here. The adapter is then refreshed to show
                        // either the added rows or the empty list.
                        onTimeout();
                        adapter.notifyDataSetChanged();
                    }
                    break;

                case 1:
                    // requestSysModeSet 的响应处理
                    setResolver.setCommContext(PcsActivityByStorage.this);
                    Map<String, Object> setResult = setResolver.dealWithCode(true);

                    if (!"false".equals(String.valueOf(setResult.get("result"))) ||
                        !"5".equals(String.valueOf(setResult.get("code")))) {
                        // On success the dialog stays up and the list request follows. Any other
                        // handled result shows the toast and ends the refresh and dialog through
                        // onTimeout.
                        if ("true".equals(String.valueOf(setResult.get("result")))) {
                            // 成功后刷新 PCS 列表
                            requestPcsList();
                        } else {
                            showToastRes(R.string.getting_fail);
                            onTimeout();
                        }
                    }
                    break;
            }
            // Returning false lets the Handler also run its own handleMessage, which does nothing
            // in a plain Handler.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pcs_by_storage);
        initViews();
    }

    private void initViews() {
        recyclerView = (RecyclerView) findView(R.id.recyclerView);
        readButton = (Button) findView(R.id.btn_read);
        refreshLayout = (RefreshLayout) findView(R.id.smart_refresh_layout);
        actionBar = (ActionBarByEcu) findView(R.id.action_bar);

        // 设置 RecyclerView：1 列网格
        GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
        // A span count of 1 lays the grid out as a single vertical column.
        recyclerView.setLayoutManager(layoutManager);

        // 初始化适配器（使用 EcuAdapter 来显示 PCS 列表）
        adapter = new EcuAdapter(this, pcsList);
        recyclerView.setAdapter(adapter);

        // 设置读取按钮
        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击读取时发送 PCS 设置请求
                requestSysModeSet();
            }
        });

        // 在线模式处理
        if ("online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag())) {
            setupOnlineMode();
        }

        // 初始化刷新布局
        initRefreshLayout();

        // 初始化时发送系统模式设置请求
        showDialog(this);
        // The dialog shown here is dismissed by onTimeout.
        requestSysModeSet();
    }

    private void setupOnlineMode() {
    }

    private void initRefreshLayout() {
        ClassicsHeader refreshHeaderView = new ClassicsHeader(this);
        refreshLayout.setRefreshHeader(refreshHeaderView);
        // Only pull-down refresh is used; load-more is turned off.
        refreshLayout.setEnableLoadMore(false);
        // A pull starts the same set-then-list sequence as the read button. finishRefresh in
        // onTimeout stops the spinner.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // 下拉刷新时发送系统模式设置请求
                requestSysModeSet();
            }
        });
    }

    /**
     * Runs after a successful list load; it hides the action bar's next action and blanks its
     * label.
     */
    private void hideNextButton() {
        actionBar.setNextNeed(false);
        actionBar.setNextName("");
    }

    /**
     * 发送 PCS 列表获取请求
     * 根据模式使用 MQTT 或非 MQTT 方式
     */
    private void requestPcsList() {
        // The list is emptied here, and the adapter is told at once.
        pcsList.clear();
        adapter.notifyDataSetChanged();
        // Clearing drops the "set"/"sysmode" fields left by requestSysModeSet before the list
        // fields are written.
        requestParams.clear();

        // Kept in getMessageId so that the MQTT branch writes the same id again.
        getMessageId = String.valueOf(UUID.randomUUID()).replace("-", "");

        requestParams.putAll(DeviceRequestParams.buildRequestHeader());
        requestParams.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        // The timestamp is 14 digits, from year down to seconds.
        requestParams.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
        requestParams.put("messageid", getMessageId);
        requestParams.put("messagetype", "get");
        requestParams.put("datatype", "PCSList");

        Map<String, Object> commParams = new HashMap<>();
        commParams.put("storageId", BaseApplication.getApStorageInfo().getCurrentDeviceId());

        // The flag chooses the transport: false uses a worker thread and the handler, true
        // publishes over MQTT.
        if (!BaseApplication.getApStorageInfo().getMqttFlag()) {
            // 非 MQTT 模式
            final Map<String, Object> listParams = new HashMap<>(requestParams);
            new Thread(new Runnable() {
                // Obtained while the Runnable is built on the calling thread; the message is bound
                // to handler and sent once from run.
                Message message = handler.obtainMessage();
                @Override
                public void run() {
                    try {
                        // Waits 10 seconds before asking for the list. If interrupted, it restores
                        // the interrupt flag and still sends the request.
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                    StorageCommunication communication = new StorageCommunication();
                    // Written on the worker thread and read in handler after sendMessage. The
                    // message queue hands the value over to the handler thread.
                    getResolver = communication.getPCSList(listParams, commParams);
                    // what 0 routes the result to the list branch of handler.
                    message.what = 0;
                    handler.sendMessage(message);
                }
            }).start();
        } else {
            // MQTT 模式
            postTimeout(6000);
            // Header, ecuid, sendtime and messageid are written again, with sendtime taken just
            // before publishing. messagetype and datatype stay as set above.
            requestParams.putAll(DeviceRequestParams.buildRequestHeader());
            requestParams.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
            requestParams.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
            requestParams.put("messageid", getMessageId);
            StorageCommunicationMqtt.getPCSList(requestParams, commParams);
        }
    }

    /**
     * 发送 PCS 系统模式设置请求
     * 根据模式使用 MQTT 或非 MQTT 方式
     */
    private void requestSysModeSet() {
        // Because the list is emptied first, the screen shows no rows until a later list response
        // fills it.
        pcsList.clear();
        adapter.notifyDataSetChanged();
        requestParams.clear();

        setMessageId = String.valueOf(UUID.randomUUID()).replace("-", "");

        requestParams.putAll(DeviceRequestParams.buildRequestHeader());
        requestParams.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        requestParams.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
        requestParams.put("messageid", setMessageId);
        requestParams.put("messagetype", "set");
        requestParams.put("datatype", "sysmode");

        // Sent as an empty list, together with option "3" and dataList, in commParams.
        List<String> uids = new ArrayList<>();

        Map<String, Object> commParams = new HashMap<>();
        commParams.put("storageId", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        commParams.put("option", "3");
        commParams.put("uids", uids);
        commParams.put("data_list", dataList);

        if (!BaseApplication.getApStorageInfo().getMqttFlag()) {
            // 非 MQTT 模式
            new Thread(new Runnable() {
                // what 1 routes the result to the set branch of handler.
                Message message = handler.obtainMessage();
                @Override
                public void run() {
                    StorageCommunication communication = new StorageCommunication();
                    // Unlike the list request, this is sent at once, with no delay.
                    setResolver = communication.setPCSList(requestParams, commParams);
                    message.what = 1;
                    handler.sendMessage(message);
                }
            }).start();
        } else {
            // MQTT 模式
            postTimeout(6000);
            // As in requestPcsList, the header fields are refreshed before the publish, keeping
            // setMessageId.
            requestParams.putAll(DeviceRequestParams.buildRequestHeader());
            requestParams.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
            requestParams.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
            requestParams.put("messageid", setMessageId);
            StorageCommunicationMqtt.setPCSList(requestParams, commParams);
        }
    }

    /**
     * The handler calls this after every handled list response and after a failed set response.
     */
    @Override
    public void onTimeout() {
        // Checked so that finishRefresh runs only while a pull-down refresh is in progress; a
        // start from the read button or onCreate skips it.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        dismissDialog();
    }
}

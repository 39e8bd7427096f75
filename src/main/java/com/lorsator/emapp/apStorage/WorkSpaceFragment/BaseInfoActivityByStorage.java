/*
 * Shows a storage device's basic information. onCreate binds the views, picks which rows to show
 * from the BluFi flag, shows a progress dialog and starts requestStorageConfig. That request runs
 * on a worker thread, stores its StorageCommunicationResolve in a field and posts message 0. The
 * handler on the main thread then decodes that reply into storageInfo before refreshInfo fills the
 * text views. Pull-to-refresh repeats the same request, and onTimeout closes both the dialog and
 * any running refresh.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationResolve;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;

import api.DeviceRequestParams;

import app.util2.DateUtils;
import app.util2.ParseUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.scwang.smart.refresh.header.ClassicsHeader;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

public class BaseInfoActivityByStorage extends BaseActivityByEcu {
    private TextView idText, typeText, pcsCountText, capacityText, swVersionText, lanMacText,
            wlanMacText, wifiText, ipText, wlanIpText, dcmVersionText, moduleOneVersionText,
            moduleTwoVersionText, moduleThreeVersionText;
    private LinearLayout deviceVersionLayout, dcmVersionLayout, moduleOneVersionLayout, moduleTwoVersionLayout,
            moduleThreeVersionLayout, lanMacLayout, lanIpLayout;
    private View dcmVersionLine, moduleOneVersionLine, moduleTwoVersionLine,
            moduleThreeVersionLine, lanMacLine, lanIpLine, deviceVersionLine;
    private RefreshLayout refreshLayout;
    /**
     * Holds the first reply map from the latest successful request; refreshInfo reads only from
     * here.
     */
    private Map<String, Object> storageInfo = new HashMap<>();
    /**
     * Set by the worker thread in requestStorageConfig before it posts message 0, and read by the
     * handler only after that message arrives.
     */
    private StorageCommunicationResolve storageResolve;

    /**
     * Created during construction on the main thread, so the callback runs there and may touch
     * views; returning false lets Handler.handleMessage run as well.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 0:
                    // Stops the dialog and refresh indicator first, whatever the reply turns out
                    // to be.
                    onTimeout();
                    storageResolve.setCommContext(BaseInfoActivityByStorage.this);
                    Map<String, Object> map = storageResolve.dealWithCode(true);
                    // String.valueOf turns a missing key into "null", so an absent result or code
                    // falls to the last branch. A false result with code "5" shows a wait message
                    // instead of data.
                    if ("false".equals(String.valueOf(map.get("result")))
                            && "5".equals(String.valueOf(map.get("code")))) {
                        showToastSafe(getText2(R.string.please_wait));
                    } else if ("true".equals(String.valueOf(map.get("result")))) {
                        // Only the first entry of the reply list is kept and displayed.
                        storageInfo = storageResolve.getReplyData().get(0);
                        refreshInfo();
                    } else {
                        onTimeout();
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * @Description:
     * onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout extend under the status bar; adjust-pan shifts the window instead of
        // resizing it when the keyboard opens.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_base_info_by_storage);
        // initView must run before initRefreshLayout because it assigns refreshLayout. The dialog
        // shown next is closed by onTimeout once the reply is handled.
        initView();
        initRefreshLayout();
        showDialog(this);
        requestStorageConfig();
    }

    /*bind*/
    private void initView() {
        idText = (TextView) findView(R.id.tv_id);
        typeText = (TextView) findView(R.id.tv_type);
        pcsCountText = (TextView) findView(R.id.tv_pcs_count);
        capacityText = (TextView) findView(R.id.tv_capacity);
        swVersionText = (TextView) findView(R.id.tv_sw_version);
        lanMacText = (TextView) findView(R.id.tv_lan_mac);
        wlanMacText = (TextView) findView(R.id.tv_wlan_mac);
        wifiText = (TextView) findView(R.id.tv_wifi);
        ipText = (TextView) findView(R.id.tv_ip);
        refreshLayout = (RefreshLayout) findView(R.id.smart_refresh_layout);
        wlanIpText = (TextView) findView(R.id.tv_wlan_ip);
        dcmVersionText = (TextView) findView(R.id.tv_dcm_version);
        moduleOneVersionText = (TextView) findView(R.id.tv_module_one_version);
        moduleTwoVersionText = (TextView) findView(R.id.tv_module_two_version);
        moduleThreeVersionText = (TextView) findView(R.id.tv_module_three_version);
        deviceVersionLayout = (LinearLayout) findView(R.id.layout_device_version);
        dcmVersionLayout = (LinearLayout) findView(R.id.layout_dcm_version);
        moduleOneVersionLayout = (LinearLayout) findView(R.id.layout_module_one_version);
        moduleTwoVersionLayout = (LinearLayout) findView(R.id.layout_module_two_version);
        moduleThreeVersionLayout = (LinearLayout) findView(R.id.layout_module_three_version);
        lanMacLayout = (LinearLayout) findView(R.id.layout_lan_mac);
        lanIpLayout = (LinearLayout) findView(R.id.layout_lan_ip);
        dcmVersionLine = findView(R.id.line_dcm_version);
        moduleOneVersionLine = findView(R.id.line_module_one_version);
        moduleTwoVersionLine = findView(R.id.line_module_two_version);
        moduleThreeVersionLine = findView(R.id.line_module_three_version);
        lanMacLine = findView(R.id.line_lan_mac);
        lanIpLine = findView(R.id.line_lan_ip);
        deviceVersionLine = findView(R.id.line_device_version);
        // In BluFi mode the LAN MAC, LAN IP and device version rows are hidden and the DCM and
        // three module version rows are shown; otherwise it is the reverse. Each row's layout and
        // its separator line are toggled together so no stray dividers remain.
        if (BaseApplication.getApStorageInfo().isBluFiFlag()) {
            lanMacLayout.setVisibility(View.GONE);
            lanIpLayout.setVisibility(View.GONE);
            deviceVersionLayout.setVisibility(View.GONE);
            dcmVersionLayout.setVisibility(View.VISIBLE);
            moduleOneVersionLayout.setVisibility(View.VISIBLE);
            moduleTwoVersionLayout.setVisibility(View.VISIBLE);
            moduleThreeVersionLayout.setVisibility(View.VISIBLE);
            lanMacLine.setVisibility(View.GONE);
            lanIpLine.setVisibility(View.GONE);
            deviceVersionLine.setVisibility(View.GONE);
            dcmVersionLine.setVisibility(View.VISIBLE);
            moduleOneVersionLine.setVisibility(View.VISIBLE);
            moduleTwoVersionLine.setVisibility(View.VISIBLE);
            moduleThreeVersionLine.setVisibility(View.VISIBLE);
        } else {
            lanMacLayout.setVisibility(View.VISIBLE);
            lanIpLayout.setVisibility(View.VISIBLE);
            deviceVersionLayout.setVisibility(View.VISIBLE);
            dcmVersionLayout.setVisibility(View.GONE);
            moduleOneVersionLayout.setVisibility(View.GONE);
            moduleTwoVersionLayout.setVisibility(View.GONE);
            moduleThreeVersionLayout.setVisibility(View.GONE);
            lanMacLine.setVisibility(View.VISIBLE);
            lanIpLine.setVisibility(View.VISIBLE);
            deviceVersionLine.setVisibility(View.VISIBLE);
            dcmVersionLine.setVisibility(View.GONE);
            moduleOneVersionLine.setVisibility(View.GONE);
            moduleTwoVersionLine.setVisibility(View.GONE);
            moduleThreeVersionLine.setVisibility(View.GONE);
        }
    }

    /**
     * <p>Description：refresh data</p>
     */
    private void refreshInfo() {
        // Missing keys show as the text "null", since String.valueOf is used throughout.
        idText.setText(String.valueOf(storageInfo.get("storageId")));
        typeText.setText(String.valueOf(storageInfo.get("model")));
        pcsCountText.setText(String.valueOf(storageInfo.get("pcs_num")));
        // Capacity is formatted as a plain number by ParseUtils and then suffixed, giving text
        // such as "10 kWh".
        capacityText.setText(ParseUtils.toPlainNumberString(storageInfo.get("capacity")));
        capacityText.append(" kWh");
        swVersionText.setText(String.valueOf(storageInfo.get("sw_version")));
        lanMacText.setText(String.valueOf(storageInfo.get("Mac_Address")));
        wlanMacText.setText(String.valueOf(storageInfo.get("Wifi_Mac")));
        dcmVersionText.setText(String.valueOf(storageInfo.get("dcmVer")));
        moduleOneVersionText.setText(String.valueOf(storageInfo.get("moduleVer1")));
        moduleTwoVersionText.setText(String.valueOf(storageInfo.get("moduleVer2")));
        moduleThreeVersionText.setText(String.valueOf(storageInfo.get("moduleVer3")));
        // wifi and lan hold serialized lists. The SSID and WLAN IP come from the first CI entry
        // inside the first wifi entry, and the LAN IP comes from IA in the first lan entry. If a
        // list is null or empty, those views keep their earlier text.
        List<Map<String, Object>> wifiList = ParseUtils.parseObjectMapList(String.valueOf(storageInfo.get("wifi")));
        List<Map<String, Object>> lanList = ParseUtils.parseObjectMapList(String.valueOf(storageInfo.get("lan")));
        if (null != wifiList && !wifiList.isEmpty()) {
            List<Map<String, Object>> ciList = ParseUtils.parseObjectMapList(String.valueOf(wifiList.get(0).get("CI")));
            if (null != ciList && !ciList.isEmpty()) {
                wifiText.setText(String.valueOf(ciList.get(0).get("ssid")));
                wlanIpText.setText(String.valueOf(ciList.get(0).get("ip")));
            }
        }
        if (null != lanList && !lanList.isEmpty()) {
            ipText.setText(String.valueOf(lanList.get(0).get("IA")));
        }
        // Closes the pull-to-refresh indicator once the new values are shown.
        onTimeout();
    }

    /**
     * 请求获取基本信息
     */
    private void requestStorageConfig() {
        // A UUID without dashes gives a 32-character hex message id, fresh for each request.
        String messageId = String.valueOf(UUID.randomUUID()).replace("-", "");
        final Map<String, String> params = new HashMap<>();
        params.putAll(DeviceRequestParams.buildRequestHeader());
        params.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        // The send time is a 14-digit local timestamp running from year to seconds.
        params.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
        params.put("messageid", messageId);
        // The network call runs off the main thread. The message is obtained when the Runnable is
        // built, so each request posts its own message.
        final Thread thread = new Thread(new Runnable() {
            Message message = handler.obtainMessage();

            @Override
            public void run() {
                StorageCommunication storageComm = new StorageCommunication();
                storageResolve = storageComm.getStorageConfigInfo(params);
                message.what = 0;
                handler.sendMessage(message);
            }
        });
        thread.start();
    }

    private void initRefreshLayout() {
        refreshLayout.setRefreshHeader(new ClassicsHeader(BaseInfoActivityByStorage.this));
        // Only pull-down refresh is enabled; each pull reissues the full request, and onTimeout
        // later ends the animation.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                requestStorageConfig();
            }
        });
    }

    /**
     * <p>Description：网络请求超时时执行业务</p>
     */
    @Override
    public void onTimeout() {
        // Runs on each reply path in the handler and again from refreshInfo; finishRefresh is
        // called only while a pull is in progress.
        dismissDialog();
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
    }

}

/*
 * Runs a screen that reads a storage device's WLAN station state, lists the networks the device
 * can see, and lets the user join or leave one. Each request is made on a worker thread that
 * stores a resolve object in a field and posts a what code to uiHandler, unless the MQTT flag is
 * set, in which case the request is published with a 6 s timeout and no what code is posted from
 * here. A status query (what 0) leads to an SSID-list query (what 1), which refreshWifiList turns
 * into the connected row plus the sorted listItems shown by WlanNetworkAdapter. The switch and the
 * list rows start disconnect (what 5) and connect (what 2) requests. The main thread and the
 * workers share the resolve fields, connectedInfo, listItems and requestParams, and each reply
 * handler reads the resolve field that its worker set.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.WlanSta;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.BasePackage.RecyclerViewNoBugLinearLayoutManager;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationMqtt;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationResolve;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import api.DeviceRequestParams;
import app.util2.CommUtils;
import app.util2.DateUtils;
import app.util2.DialogBuilder;
import app.util2.ParseUtils;

import ecu.InputValidator;

import com.scwang.smart.refresh.header.ClassicsHeader;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import skin.support.content.res.SkinCompatResources;

public class WLANSTAActivityByStorage extends BaseActivityByEcu {

    /**
     * Built without a Looper argument, so it is bound to the thread that constructs the activity,
     * the main thread. Every view and list change happens in this callback, while workers only
     * assign a resolve field and send a what code: 0 status, 1 SSID list, 2 connect, 5 disconnect.
     */
    private Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            msg.getData();
            switch (msg.what) {
                case 0:
                    wifiStatusResolve.setCommContext(WLANSTAActivityByStorage.this);
                    // Each reply map is read through String.valueOf, so a missing "result" or
                    // "code" becomes "null" and matches neither "true" nor "false".
                    Map<String, Object> wifiStatusResolveMap = wifiStatusResolve.dealWithCode(true);

                    // Returns before onTimeout, so the progress dialog and the refresh indicator
                    // are left as they are and only a wait toast is shown.
                    if ("false".equals(String.valueOf(wifiStatusResolveMap.get("result"))) && "5".equals(String.valueOf(wifiStatusResolveMap.get("code")))) {
                        showToastSafe(getResString(R.string.please_wait));
                        return true;
                    }

                    if ("true".equals(String.valueOf(wifiStatusResolveMap.get("result")))) {
                        connectedList = wifiStatusResolve.getWiFiConnection();
                        // Only the first entry is checked; if its connectStatus is "1" that map
                        // becomes connectedInfo, which refreshWifiList uses to pick out the
                        // connected row.
                        if ("1".equals(String.valueOf(connectedList.get(0).get("connectStatus")))) {
                            connectedInfo = connectedList.get(0);
                        } else {
                            // Not connected: only the first automatic query stops here
                            if (!BaseApplication.getApStorageInfo().isBluFiFlag() && reconnectAllowed) {
                                onTimeout();
                                // Cleared after the first stop, so later not-connected replies in
                                // the same activity, such as from switch-on or pull-to-refresh, go
                                // on to loadSsidList.
                                reconnectAllowed = false;
                                return true;
                            }
                        }
                        // The progress dialog stays up, because the status reply chains straight
                        // into the SSID-list request and case 1 dismisses the dialog.
                        loadSsidList();
                        return true;
                    }
                    // Failed status reply: the progress is ended in every case, but the error
                    // dialog appears only in BluFi mode.
                    onTimeout();
                    if (!BaseApplication.getApStorageInfo().isBluFiFlag()) {
                        return true;
                    }
                    showWifiErrorDialog();
                    return true;
                case 1:
                    ssidListResolve.setCommContext(WLANSTAActivityByStorage.this);
                    Map<String, Object> wifiListResolveMap = ssidListResolve.dealWithCode(true);

                    if ("false".equals(String.valueOf(wifiListResolveMap.get("result"))) && "5".equals(String.valueOf(wifiListResolveMap.get("code")))) {
                        showToastSafe(getResString(R.string.please_wait));
                        return true;
                    }

                    if ("true".equals(String.valueOf(wifiListResolveMap.get("result")))) {
                        ssidList.clear();
                        ssidList = ssidListResolve.getSSIDList();
                        // Refills listItems in place and fills the connected row from
                        // connectedInfo when a row's mac matches it.
                        refreshWifiList(ssidList);

                        // The list is hidden only when there is no connection and the user has not
                        // turned the switch on. Example: connectStatus "0" with switchEnabled true
                        // shows the other networks, hides the connected row and checks the switch.
                        if ((connectedInfo.isEmpty() || connectedInfo.get("connectStatus").equals("0")) && !switchEnabled) {
                            otherListText.setVisibility(View.GONE);
                            // Empties the rows that refreshWifiList has just built, so the adapter
                            // gets an empty list at the setItems call below.
                            listItems.clear();
                            connectedLayout.setVisibility(View.GONE);
                            wlanSwitch.setChecked(false);
                        } else {
                            if (connectedInfo.isEmpty() || connectedInfo.get("connectStatus").equals("0")) {
                                otherListText.setVisibility(View.VISIBLE);
                                connectedLayout.setVisibility(View.GONE);
                            } else {
                                otherListText.setVisibility(View.VISIBLE);
                                connectedLayout.setVisibility(View.VISIBLE);
                            }
                            wlanSwitch.setChecked(true);
                        }
                    } else {
                        // The list query failed: the rows are cleared, and the error dialog
                        // appears only in BluFi mode.
                        listItems.clear();
                        otherListText.setVisibility(View.GONE);
                        if (BaseApplication.getApStorageInfo().isBluFiFlag()) {
                            showWifiErrorDialog();
                        }
                    }

                    // The adapter is handed the same listItems instance in every branch, then the
                    // progress from loadWifiStatus or from pull-to-refresh is ended.
                    wlanAdapter.setItems(listItems);
                    onTimeout();
                    return true;
                case 2:
                    connectResolve.setCommContext(WLANSTAActivityByStorage.this);
                    Map<String, Object> connectResolveMap = connectResolve.dealWithCode(true);

                    if ("false".equals(String.valueOf(connectResolveMap.get("result"))) && "5".equals(String.valueOf(connectResolveMap.get("code")))) {
                        showToastSafe(getResString(R.string.please_wait));
                        return true;
                    }

                    if ("true".equals(String.valueOf(connectResolveMap.get("result")))) {
                        // RV "1" counts as success. Under BluFi "-2" also counts. On BluFi success
                        // the status is read again after a 5 s delay, and the progress
                        // dialog stays up until that status reply is handled.
                        if ("1".equals(String.valueOf(connectResolve.getReplyData().get(0).get("RV"))) || (BaseApplication.getApStorageInfo().isBluFiFlag() && "-2".equals(String.valueOf(connectResolve.getReplyData().get(0).get("RV"))))) {
                            if (BaseApplication.getApStorageInfo().isBluFiFlag()) {
                                // Posted on uiHandler, so loadWifiStatus runs on the main thread
                                // 5000 ms later and its status reply, in case 0, ends the
                                // progress.
                                uiHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadWifiStatus();
                                    }
                                }, 5000);
                                return true;
                            }
                            // Outside BluFi a success only shows a toast, and neither the status
                            // nor the list is reloaded.
                            onTimeout();
                            showToastSafe(getResString(R.string.setting_wlan_password2));
                            return true;
                        }
                        // Any other RV: outside BluFi this is a fail toast, and in BluFi it falls
                        // through to the error dialog below.
                        onTimeout();
                        if (!BaseApplication.getApStorageInfo().isBluFiFlag()) {
                            showToastSafe(getResString(R.string.setting_fail));
                            return true;
                        }
                    } else {
                        // The reply result was not "true": outside BluFi nothing is shown, and in
                        // BluFi the error dialog follows.
                        onTimeout();
                        if (!BaseApplication.getApStorageInfo().isBluFiFlag()) {
                            return true;
                        }
                    }
                    showWifiErrorDialog();
                    return true;
                // Reply to the switch-off request, which also stores its result in connectResolve.
                // Here RV "2", or "-2" under BluFi, counts as disconnected.
                case 5:
                    onTimeout();
                    connectResolve.setCommContext(WLANSTAActivityByStorage.this);
                    Map<String, Object> disconnectResolveMap = connectResolve.dealWithCode(true);

                    if ("false".equals(String.valueOf(disconnectResolveMap.get("result"))) && "5".equals(String.valueOf(disconnectResolveMap.get("code")))) {
                        showToastSafe(getResString(R.string.please_wait));
                        return true;
                    }

                    if ("true".equals(String.valueOf(disconnectResolveMap.get("result")))) {
                        // On success the connected row is hidden and the list is emptied. A result
                        // other than "true" shows no toast at all.
                        if ("2".equals(String.valueOf(connectResolve.getReplyData().get(0).get("RV"))) || (BaseApplication.getApStorageInfo().isBluFiFlag() && "-2".equals(String.valueOf(connectResolve.getReplyData().get(0).get("RV"))))) {
                            connectedLayout.setVisibility(View.GONE);
                            listItems.clear();
                            wlanAdapter.setItems(listItems);
                            showToastSafe(getResString(R.string.disconnect_hint2));
                        } else {
                            showToastSafe(getResString(R.string.setting_fail));
                        }
                    }
                    onTimeout();
                    return true;
            }
            return true;
        }
    });

    private RecyclerView recyclerView;
    private RefreshLayout refreshLayout;
    private WlanNetworkAdapter wlanAdapter;
    /**
     * The rows shown by the adapter: the same instance is passed to its constructor and to
     * setItems, and it is cleared and refilled in place.
     */
    private List<Map<String, Object>> listItems = new ArrayList<>();
    /**
     * Raw reply entries; refreshWifiList writes fallback "mac" and "level" values into these maps.
     */
    private List<Map<String, Object>> ssidList = new ArrayList<>();
    private List<Map<String, Object>> connectedList = new ArrayList<>();
    /**
     * The connected network's entry, cleared at each loadWifiStatus. Its "ifkey" is copied in by
     * refreshWifiList and later read by switch-off.
     */
    private Map<String, Object> connectedInfo = new HashMap<>();
    /**
     * Shared by loadWifiStatus and loadSsidList; each call clears it and puts only storageId into
     * it.
     */
    private Map<String, Object> requestParams = new HashMap<>();
    private Switch wlanSwitch;
    private TextView ssidText;
    private ImageView lockIcon;
    private ImageView signalIcon;
    private ImageView infoIcon;
    private LinearLayout connectedLayout;
    private ActionBarByEcu actionBar;
    private TextView otherListText;
    private StorageCommunicationResolve wifiStatusResolve;
    private StorageCommunicationResolve ssidListResolve;
    private StorageCommunicationResolve connectResolve;
    /**
     * Set only by user toggles of the switch, and lets case 1 show the list while nothing is
     * connected.
     */
    private boolean switchEnabled = false;
    private boolean reconnectAllowed = true;
    private Map<String, Object> extraParams = new HashMap<>();
    /**
     * A fresh random UUID with its four dashes removed, so 32 hex characters, is made for each
     * MQTT request.
     */
    private String messageId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout draw under the status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_wlan_network_by_ecu);
        initViews();
    }

    private void initViews() {
        recyclerView = (RecyclerView) findView(R.id.recyclerView);
        refreshLayout = (RefreshLayout) findView(R.id.smart_refresh_layout);
        wlanSwitch = (Switch) findView(R.id.wlan_switch);
        ssidText = (TextView) findView(R.id.tv_ssid);
        lockIcon = (ImageView) findView(R.id.iv_locked);
        signalIcon = (ImageView) findView(R.id.iv_signal);
        infoIcon = (ImageView) findView(R.id.iv_info);
        connectedLayout = (LinearLayout) findView(R.id.linearLayout_connected);
        actionBar = (ActionBarByEcu) findView(R.id.action_bar);
        otherListText = (TextView) findView(R.id.tv_other_list);

        wlanSwitch.setTextColor(SkinCompatResources.getColor(this, R.color.dataText_ecu));
        wlanSwitch.setChecked(false);
        wlanSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                // isPressed is false for the setChecked calls made in case 1 and in the error
                // dialog, so those calls change no state and send no request.
                if (view.isPressed()) {
                    if (!isChecked) {
                        otherListText.setVisibility(View.GONE);
                        switchEnabled = false;

                        // A disconnect is sent only when a connection is known; otherwise the list
                        // is just emptied.
                        if (connectedInfo != null && !connectedInfo.isEmpty()) {
                            Date currentTime = new Date(System.currentTimeMillis());
                            // 14 digits, from year to second, sent in the last argument of
                            // setWiFiconnection.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                            final String ssid = String.valueOf(connectedInfo.get("ssid"));
                            final String sendTime = sdf.format(currentTime);
                            // Integer.parseInt on the worker thread needs this to be numeric text
                            // copied in by refreshWifiList.
                            final String ifKey = String.valueOf(connectedInfo.get("ifkey"));

                            new Thread(new Runnable() {
                                Message msg = uiHandler.obtainMessage();

                                @Override
                                public void run() {
                                    StorageCommunication connect = new StorageCommunication();
                                    // First argument 1 where connectWifi passes 0; the reply is
                                    // handled as what 5.
                                    connectResolve = connect.setWiFiconnection(1, Integer.parseInt(ifKey), "WPA_PSK", ssid, sendTime);
                                    msg.what = 5;
                                    uiHandler.sendMessage(msg);
                                }
                            }).start();
                        } else {
                            listItems.clear();
                            wlanAdapter.setItems(listItems);
                        }
                    } else {
                        // Marks the switch as user-enabled, so the list shows even when not
                        // connected, then reruns the status-to-list chain with the progress
                        // dialog.
                        switchEnabled = true;
                        showDialog(WLANSTAActivityByStorage.this);
                        loadWifiStatus();
                    }
                }
            }
        });

        RecyclerViewNoBugLinearLayoutManager manager = new RecyclerViewNoBugLinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);

        wlanAdapter = new WlanNetworkAdapter(this, listItems);
        recyclerView.setAdapter(wlanAdapter);

        // In "online" mode the switch is disabled and row clicks are off; otherwise both work.
        // This is checked only once, when the views are set up.
        updateSwitchState();
        if ("online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag())) {
            setupOnlineState();
        }

        setupRefreshLayout();

        // The first load shows the progress dialog, which the reply handling dismisses.
        showDialog(this);
        loadWifiStatus();
    }

    private void updateSwitchState() {
        if ("online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag())) {
            wlanSwitch.setEnabled(false);
            wlanAdapter.setOnItemClickListener(null);
        } else {
            wlanSwitch.setEnabled(true);
            setupAdapterListener();
        }
    }

    private void setupOnlineState() {

    }

    private void setupAdapterListener() {
        wlanAdapter.setOnItemClickListener(new WlanNetworkAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, WlanNetworkAdapter.ClickTarget action, int position) {
                // Despite its name, this value is passed on as connectWifi's ifKey argument.
                String isConnected = "0";
                switch (action) {
                    case ITEM:
                        // A position outside the current rows, for example after the list was
                        // cleared, is ignored.
                        if (listItems.size() > position) {
                            String ssid = "";
                            String encryptMode = "";
                            if (listItems.get(position).get("ifkey") != null) {
                                // Open network: connect straight away without a password
                                if ("0".equals(listItems.get(position).get("ifkey"))) {
                                    showDialog(WLANSTAActivityByStorage.this);
                                    // ifKey 0 with an empty encryption mode and password.
                                    // connectWifi calls showDialog again.
                                    connectWifi("0", "0", "", String.valueOf(listItems.get(position).get("ssid")), "");
                                    return;
                                }
                                // A row with any other ifkey is sent as ifKey "1" with its
                                // encrymode; a row without ifkey is sent as "0" with an empty
                                // mode. Both ask for a password.
                                isConnected = "1";
                                ssid = listItems.get(position).get("ssid").toString();
                                encryptMode = listItems.get(position).get("encrymode") == null ? "" : listItems.get(position).get("encrymode").toString();
                            } else {
                                isConnected = "0";
                                ssid = listItems.get(position).get("ssid").toString();
                                encryptMode = "";
                            }
                            showPasswordDialog(isConnected, ssid, encryptMode);
                            break;
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void setupRefreshLayout() {
        // Only pull-down refresh is enabled. A refresh runs loadWifiStatus without the progress
        // dialog, and onTimeout finishes the indicator.
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                loadWifiStatus();
            }
        });
    }

    /**
     * Rebuilds listItems from the raw entries and sorts it, and also edits those entries and
     * connectedInfo in place.
     */
    private void refreshWifiList(List<Map<String, Object>> list) {
        listItems.clear();
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> map = new HashMap<>();

            // A missing or empty mac falls back to the ssid so rows can still be matched; for
            // example ssid "Home" with mac "" gets mac "Home".
            if (list.get(i).get("mac") == null || String.valueOf(list.get(i).get("mac")).isEmpty()) {
                list.get(i).put("mac", String.valueOf(list.get(i).get("ssid")));
            }
            // The same fallback for connectedInfo, repeated each pass, so after the first pass it
            // changes nothing.
            if (connectedInfo != null && !connectedInfo.isEmpty() && (connectedInfo.get("mac") == null || String.valueOf(connectedInfo.get("mac")).isEmpty())) {
                connectedInfo.put("mac", String.valueOf(connectedInfo.get("ssid")));
            }
            // Level must be signed decimal text such as "-65" or "+3.5"; anything else becomes
            // "0", so parseDouble below always gets a number.
            if (list.get(i).get("level") == null || !InputValidator.matches("^(\\-|\\+)?\\d+(\\.\\d+)?$", String.valueOf(list.get(i).get("level")))) {
                list.get(i).put("level", "0");
            }

            // The connected network is shown in its own row, the others go into the list
            if (list.get(i).get("mac") != null && String.valueOf(connectedInfo.get("mac")).equals(list.get(i).get("mac"))) {
                // Keeps the matching row's ifkey so that switch-off can send it.
                connectedInfo.put("ifkey", list.get(i).get("ifkey"));
                ssidText.setText(String.valueOf(connectedInfo.get("ssid")));

                // String.valueOf turns a missing encrymode into "null", so missing and empty both
                // hide the lock.
                if (String.valueOf(list.get(i).get("encrymode")).equals("null") || String.valueOf(list.get(i).get("encrymode")).isEmpty()) {
                    lockIcon.setVisibility(View.INVISIBLE);
                    lockIcon.setImageResource(0);
                } else {
                    lockIcon.setVisibility(View.VISIBLE);
                    lockIcon.setImageResource(R.mipmap.wifi_password);
                }

                // The cast applies before the division, and integer division truncates toward
                // zero. Level 25 gives 2+1=3, so wifi_3; 5 gives 1, so wifi_2; -15 gives -1+1=0,
                // so wifi_1; -65 gives -6+1=-5, so the default wifi_4.
                switch ((int) Double.parseDouble(String.valueOf(list.get(i).get("level"))) / 10 + 1) {
                    case 0:
                        signalIcon.setImageResource(R.mipmap.wifi_1);
                        break;
                    case 1:
                    case 2:
                        signalIcon.setImageResource(R.mipmap.wifi_2);
                        break;
                    case 3:
                        signalIcon.setImageResource(R.mipmap.wifi_3);
                        break;
                    default:
                        signalIcon.setImageResource(R.mipmap.wifi_4);
                        break;
                }
            } else {
                // Rows other than the connected one copy six fields and get conn_flag "0".
                map.put("connectStatus", list.get(i).get("connectStatus"));
                map.put("ssid", list.get(i).get("ssid"));
                map.put("level", list.get(i).get("level"));
                map.put("ifkey", list.get(i).get("ifkey"));
                map.put("mac", list.get(i).get("mac"));
                map.put("encrymode", list.get(i).get("encrymode"));
                map.put("conn_flag", "0");
                listItems.add(map);
            }
        }
        // Rows are ordered with the highest numeric level first.
        ParseUtils.sortByNumericKeyDesc(listItems, "level");
    }

    private void showWifiErrorDialog() {
        new DialogBuilder(this)
                .setTitle(getString(R.string.ess_wifi_err_hint0))
                .setMessage(R.string.ess_wifi_err_hint1)
                .setTextColor(R.color.dataText_ecu, false)
                .setCancelable(false)
                .setNegativeButton(CommUtils.getResStringOrDefault(R.string.cancel, ""), null)
                .setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok, ""), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // OK resets the screen. setChecked(false) is not a press, so the switch
                        // listener does nothing.
                        listItems.clear();
                        connectedLayout.setVisibility(View.GONE);
                        otherListText.setVisibility(View.GONE);
                        wlanSwitch.setChecked(false);
                        wlanAdapter.setItems(listItems);
                        // Ask the device to drop its WLAN connection; no reply is handled
                        new Thread(new Runnable() {
                            Message msg = uiHandler.obtainMessage();

                            @Override
                            public void run() {
                                StorageCommunication connect = new StorageCommunication();
                                // Disconnect with ifKey 0 and empty ssid and time. No what code is
                                // sent, so the reply is never handled here.
                                connectResolve = connect.setWiFiconnection(1, 0, "WPA_PSK", "", "");
                            }
                        }).start();
                    }
                }).create()
                .show();
    }

    private void showPasswordDialog(final String isConnected, final String ssid, final String encryptMode) {
        final View alertDialogView = LayoutInflater.from(this).inflate(R.layout.my_custom_edittext_dialog_layout, null);
        final Dialog inputDialog = new Dialog(this, R.style.dialog_soft_input);
        inputDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        inputDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        inputDialog.show();
        inputDialog.setCancelable(false);

        WindowManager.LayoutParams params = inputDialog.getWindow().getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The dialog is 80% of the screen width in integer pixels; for example 1080 gives 4320/5 =
        // 864.
        params.width = dm.widthPixels * 4 / 5;
        inputDialog.getWindow().setAttributes(params);

        inputDialog.getWindow().setContentView(alertDialogView);
        final EditText input = alertDialogView.findViewById(R.id.et_input);
        TextView btPositive = alertDialogView.findViewById(R.id.positive);
        TextView btNegative = alertDialogView.findViewById(R.id.negative);
        TextView title = alertDialogView.findViewById(androidx.core.R.id.title);
        TextView message = alertDialogView.findViewById(R.id.message);
        title.setText(R.string.please_enter_password);
        message.setText(ssid);
        input.setGravity(Gravity.CENTER);
        // The password is masked as it is typed.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        btNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDialog.dismiss();
            }
        });

        btPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(WLANSTAActivityByStorage.this);
                // The typed text is sent as the password, and isConnected is sent as ifKey. The
                // dialog closes whatever the result.
                connectWifi("0", isConnected, encryptMode, ssid, input.getText().toString());
                inputDialog.dismiss();
            }
        });
    }

    public void loadWifiStatus() {
        // The old connection is forgotten before the query, so case 1 never matches a stale row.
        connectedInfo.clear();
        final Map<String, Object> params = new HashMap<>();
        requestParams.clear();

        requestParams.put("storageId", BaseApplication.getApStorageInfo().getCurrentDeviceId());

        if (!BaseApplication.getApStorageInfo().getMqttFlag()) {
            new Thread(new Runnable() {
                Message msg = new Message();

                @Override
                public void run() {
                    StorageCommunication status = new StorageCommunication();
                    wifiStatusResolve = status.getWiFiconnection(params, requestParams);
                    msg.what = 0;
                    uiHandler.sendMessage(msg);
                }
            }).start();
        } else {
            // MQTT path: the request carries a header, ecuid, sendtime and messageid, and the 6000
            // ms timeout ends the progress if nothing else does.
            postTimeout(6000);
            messageId = String.valueOf(UUID.randomUUID()).replace("-", "");
            params.putAll(DeviceRequestParams.buildRequestHeader());
            params.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
            params.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
            params.put("messageid", messageId);
            StorageCommunicationMqtt.getWiFiconnection(params, requestParams);
        }
    }

    @Override
    public void onTimeout() {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        dismissDialog();
    }

    public void loadSsidList() {
        // The rows are cleared without telling the adapter until case 1 calls setItems.
        listItems.clear();
        final Map<String, Object> params = new HashMap<>();
        requestParams.clear();

        requestParams.put("storageId", BaseApplication.getApStorageInfo().getCurrentDeviceId());

        if (!BaseApplication.getApStorageInfo().getMqttFlag()) {
            new Thread(new Runnable() {
                Message msg = new Message();

                @Override
                public void run() {
                    StorageCommunication ssidList = new StorageCommunication();
                    ssidListResolve = ssidList.getSSIDList(params, requestParams);
                    msg.what = 1;
                    uiHandler.sendMessage(msg);
                }
            }).start();
        } else {
            postTimeout(6000);
            messageId = String.valueOf(UUID.randomUUID()).replace("-", "");
            params.putAll(DeviceRequestParams.buildRequestHeader());
            params.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
            params.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
            params.put("messageid", messageId);
            StorageCommunicationMqtt.getSSIDList(params, requestParams);
        }
    }

    /**
     * connectStatus and ifKey are parsed as integers on the worker thread, and the reply is
     * handled as what 2.
     */
    public void connectWifi(final String connectStatus, final String ifKey, final String encryptMode, final String ssid, final String psk) {
        showDialog(this);
        new Thread(new Runnable() {
            Message msg = uiHandler.obtainMessage();

            @Override
            public void run() {
                StorageCommunication connectWifi = new StorageCommunication();
                // The security type is always sent as "WPA_PSK"; the encryptMode argument is not
                // passed on.
                connectResolve = connectWifi.setWiFiconnection(Integer.parseInt(connectStatus), Integer.parseInt(ifKey), "WPA_PSK", ssid, psk);
                msg.what = 2;
                uiHandler.sendMessage(msg);
            }
        }).start();
    }

}

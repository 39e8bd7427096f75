/*
 * Shows a WLAN settings screen that reads a device mode, then the current connection, then the
 * visible networks, and lets the user join or leave a network. Each step runs on a short
 * background thread that posts a numbered message to the main-thread handler: loadMode posts 4,
 * loadNetworkInfo posts 0 (or 3 or 2), scanNetworks posts 1, and switching off posts 5. The mode
 * string picks the backend at every step: "00" uses the phone's WifiManager through EcuApi, "01"
 * uses the two clients built in initWifiClients, whose results arrive through callbacks, and "02"
 * uses other EcuApi calls. The fields mode, connectedInfo, scanResults and networkItems carry
 * state between steps, and the list is redrawn by handing networkItems to the adapter's setItems.
 */
package com.lorsator.emapp.ecuModel.setting.network;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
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
import com.lorsator.emapp.apStorage.BasePackage.RecyclerViewNoBugLinearLayoutManager;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;
import com.lorsator.emapp.ecuModel.setting.ApSettingActivityByEcu;

import app.util.ApiUrls;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.util2.ActivityStack;
import app.util2.EcuApi;

import net.nornetix.wifi.DeviceConfigParser;
import net.nornetix.wifi.RakWebConfigurator;
import net.nornetix.wifi.RouterCommandClient;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import skin.support.content.res.SkinCompatResources;

import com.scwang.smart.refresh.header.ClassicsHeader;

public class WlanNetworkActivityByEcu extends BaseActivityByEcu {

    private RecyclerView networkList;
    private RefreshLayout refreshLayout;
    private TextView ssidText;
    private ImageView lockIcon;
    private ImageView signalIcon;
    private ImageView infoIcon;
    private LinearLayout connectedLayout;
    private ActionBarByEcu actionBar;
    private TextView otherListText;

    private WlanNetworkAdapter listAdapter;
    private Switch wlanSwitch;

    /**
     * Rows handed to the adapter; each map uses the keys "ssid", "level", "encrymode" and
     * "conn_flag". The connected network is kept out of these rows in modes "00" and "02" and
     * shown in connectedLayout instead.
     */
    private List<Map<String, Object>> networkItems = new ArrayList<>();
    /**
     * Raw scan rows for modes "00" and "02"; in mode "01" scans come through ecuClient's listener
     * and this list is not refilled.
     */
    private List<Map<String, Object>> scanResults = new ArrayList<>();
    /**
     * Current connection, read by the keys "ssid" and "mac"; the text "Disconnected" under "ssid"
     * counts as no connection.
     */
    private Map<String, Object> connectedInfo = new HashMap<>();

    /**
     * Backend selector from EcuApi.mode(): "00", "01", "02", "fail", or null when no answer came
     * back.
     */
    private String mode;
    private String lastResult = "";
    /**
     * Encryption of the connected network, taken from its scan row in updateNetworkList and passed
     * back to connectWithEncryption when the switch is turned off in mode "02".
     */
    private String encryptMode = "04";

    private RakWebConfigurator ecuClient;
    /**
     * True only after the user turns the switch on; message 1 uses it to keep the list visible
     * even when no network is connected.
     */
    private boolean switchOn = false;
    private boolean canBack = true;

    private RouterCommandClient legacyClient;

    /**
     * Created during field setup on the main thread, so this handler uses the main looper and
     * every case may touch views; background threads reach the UI only through it.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            msg.getData();
            switch (msg.what) {
                // Connection info is in; go on to scan. A null connectedInfo skips the scan and
                // only ends the refresh below.
                case 0:
                    if (connectedInfo != null) {
                        scanNetworks();
                        return true;
                    }
                    break;

                // Mode came back as "fail": nothing is shown and the refresh simply ends.
                case 2:
                    break;

                case 3:
                    finishRefresh();
                    showToastRes(R.string.ecunotcomparedetail);
                    return true;

                // Scan finished. With results, the connected row is filled first; then if nothing
                // is connected and the user did not turn the switch on, the list is hidden and the
                // switch unchecked, otherwise the list is shown and the switch checked. The
                // setChecked calls here do not start the connect or disconnect flow, because that
                // listener acts only on pressed switches.
                case 1:
                    finishRefresh();
                    if (scanResults != null && !scanResults.isEmpty()) {
                        updateNetworkList(scanResults);
                        if ((connectedInfo == null || connectedInfo.isEmpty() || connectedInfo.get("ssid").equals("Disconnected")) && !switchOn) {
                            otherListText.setVisibility(View.GONE);
                            networkItems.clear();
                            connectedLayout.setVisibility(View.GONE);
                            wlanSwitch.setChecked(false);
                        } else {
                            if (connectedInfo != null && !connectedInfo.isEmpty() && !connectedInfo.get("ssid").equals("Disconnected")) {
                                otherListText.setVisibility(View.VISIBLE);
                                connectedLayout.setVisibility(View.VISIBLE);
                            } else {
                                otherListText.setVisibility(View.VISIBLE);
                                connectedLayout.setVisibility(View.GONE);
                            }
                            wlanSwitch.setChecked(true);
                        }
                    } else {
                        networkItems.clear();
                        otherListText.setVisibility(View.GONE);
                    }
                    listAdapter.setItems(networkItems);
                    return true;

                // Mode is known; chain on to reading the current connection.
                case 4:
                    loadNetworkInfo();
                    return true;
                // Sent after a switch-off request; drops the connected row and the list and shows
                // a mode-specific disconnect hint.
                case 5:
                    connectedLayout.setVisibility(View.GONE);
                    networkItems.clear();
                    listAdapter.setItems(networkItems);
                    if (mode.equals("00")) {
                        showToastSafe(getResources().getString(R.string.disconnect_hint));
                    } else {
                        showToastSafe(getResources().getString(R.string.disconnect_hint2));
                    }
                    break;
                default:
                    return true;
            }
            finishRefresh();
            return true;
        }
    });

    /**
     * Splits scan results into the connected network and the rest. Since && binds tighter than ||,
     * a row matches when mode is "00" and its ssid equals the connected ssid, or, in other modes,
     * its mac equals the connected mac when that mac is known (not "null" or "0"), else its ssid
     * equals the connected ssid. The match fills the header views and is not added; every other
     * row gets conn_flag "0".
     */
    private void updateNetworkList(List<Map<String, Object>> scanResults) {
        networkItems.clear();
        for (int i = 0; i < scanResults.size(); i++) {
            Map<String, Object> network = new HashMap<>();
            if ((mode.equals("00") && (scanResults.get(i).get("ssid") != null && String.valueOf(connectedInfo.get("ssid")).equals(scanResults.get(i).get("ssid"))))
                    || (!"null".equalsIgnoreCase(String.valueOf(connectedInfo.get("mac"))) && !"0".equalsIgnoreCase(String.valueOf(connectedInfo.get("mac"))))
                    && (!mode.equals("00") && (scanResults.get(i).get("mac") != null && String.valueOf(connectedInfo.get("mac")).equals(scanResults.get(i).get("mac"))))
                    || ("null".equalsIgnoreCase(String.valueOf(connectedInfo.get("mac"))) || "0".equalsIgnoreCase(String.valueOf(connectedInfo.get("mac"))))
                    && (!mode.equals("00") && (scanResults.get(i).get("ssid") != null && String.valueOf(connectedInfo.get("ssid")).equals(scanResults.get(i).get("ssid"))))) {
                encryptMode = String.valueOf(scanResults.get(i).get("encrymode"));
                ssidText.setText(String.valueOf(connectedInfo.get("ssid")));
                if (encryptMode.equals("00")) {
                    lockIcon.setVisibility(View.INVISIBLE);
                    lockIcon.setImageResource(0);
                } else {
                    lockIcon.setVisibility(View.VISIBLE);
                    lockIcon.setImageResource(R.mipmap.wifi_password);
                }
                // Maps level to a 1 to 4 bar icon by integer division: 10 gives 0+1=1, 30 gives 2,
                // 60 gives 3, 80 or more gives 4. A level that is not a number makes
                // Integer.parseInt throw NumberFormatException.
                int lv = (Integer.parseInt(String.valueOf(scanResults.get(i).get("level"))) / 25 + 1);
                switch (lv) {
                    case 0:
                    case 1:
                        signalIcon.setImageResource(R.mipmap.wifi_1);
                        break;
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
                network.put("ssid", scanResults.get(i).get("ssid"));
                network.put("level", scanResults.get(i).get("level"));
                network.put("encrymode", scanResults.get(i).get("encrymode"));
                network.put("conn_flag", "0");
                networkItems.add(network);
            }
        }
    }

    /**
     * Mode "00" path: reads the phone's current WLAN connection through EcuApi.
     */
    private Map<String, Object> fetchConnectedInfo() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        EcuApi commend = new EcuApi();
        return commend.connectedInfo(wifiManager);
    }

    /**
     * Mode "00" path: stores the phone's scan results in scanResults for message 1 to read.
     */
    private void fetchScanResults() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        EcuApi commend = new EcuApi();
        scanResults = commend.scanResults(wifiManager);
    }

    /**
     * Builds the two mode "01" clients; both answer through callbacks set here rather than through
     * return values, so loadNetworkInfo and scanNetworks only start their requests.
     */
    private void initWifiClients() {
        ecuClient = new RakWebConfigurator("10.10.100.254", "admin", "RAK475");
        ecuClient.setListener(new RakWebConfigurator.ResponseCallback() {
            @Override
            public void onResponse(final RakWebConfigurator.HttpResult result) {
                // Only scan replies with status 200 are used; save and config replies are received
                // and ignored.
                if (RakWebConfigurator.scanRequest == result.requestType) {
                    if (200 == result.responseCode) {
                        ArrayList<String> ssidList = new ArrayList();
                        ssidList = ecuClient.parseScanResults(result.body);
                        if (ssidList.size() > 0) {
                            // Levels are read by the same index as ssidList, so both lists have to
                            // line up entry for entry.
                            ArrayList<String> levelList = ecuClient.getSsidList();
                            networkItems.clear();
                            for (int i = 0; i < ssidList.size(); i++) {
                                Map<String, Object> map = new HashMap<>();
                                map.put("ssid", ssidList.get(i));
                                // Shifts each level by 125 before storing it, so "-60" is stored
                                // as 65.
                                map.put("level", Integer.valueOf(levelList.get(i)) + 125);

                                // The connected network is put first with conn_flag 1; all others
                                // are appended with conn_flag 0.
                                if (String.valueOf(connectedInfo.get("ssid")).equals(ssidList.get(i))) {
                                    map.put("conn_flag", 1);
                                    networkItems.add(0, map);
                                } else {
                                    map.put("conn_flag", 0);
                                    networkItems.add(map);
                                }
                            }
                            // The list's adapter takes rows through setItems (its constructor keeps
                            // none) and holds the row click listener.
                            listAdapter.setItems(networkItems);
                        }
                    }
                } else if (RakWebConfigurator.saveRequest == result.requestType) {
                } else if (RakWebConfigurator.configRequest == result.requestType) {
                }
            }
        });

        legacyClient = new RouterCommandClient("10.10.100.254", "RAK475");
        legacyClient.setCallback(new RouterCommandClient.RouterCommandCallback() {
            @Override
            public void onResult(final int statusCode, final String responseBody, final int requestType) {
                // The callback is moved onto the UI thread before connectedInfo is changed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (200 == statusCode && RouterCommandClient.WLAN_REQUEST == requestType) {
                            DeviceConfigParser.parseConfig(responseBody);
                            // Takes the text between the "=" after "sta_ssid" and the next "&" or
                            // the end: "sta_ssid=Home&x=1" gives "Home".
                            int keyIdx = responseBody.indexOf("sta_ssid");
                            int start = keyIdx < 0 ? -1 : responseBody.indexOf("=", keyIdx) + 1;
                            // Fails when the key is missing (keyIdx -1 gives start -1) or no "="
                            // follows it (start becomes 0, which is never greater than a found
                            // keyIdx), so connectedInfo is then left unchanged.
                            if (start > keyIdx) {
                                int end = responseBody.indexOf("&", start);
                                if (end < 0) {
                                    end = responseBody.length();
                                }
                                String ssid = responseBody.substring(start, end);
                                connectedInfo.put("ssid", ssid);
                            }

                        }
                    }
                });
            }
        });
    }

    /**
     * Binds the adapter to networkItems and handles row taps; a tap either connects at once or
     * asks for a password first.
     */
    private void initNetworkList() {
        RecyclerViewNoBugLinearLayoutManager linearLayoutManager = new RecyclerViewNoBugLinearLayoutManager(this);
        networkList.setLayoutManager(linearLayoutManager);
        listAdapter = new WlanNetworkAdapter(this, networkItems);
        networkList.setAdapter(listAdapter);
        listAdapter.setItemClickListener(new WlanNetworkAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, WlanNetworkAdapter.ClickTarget targetType, int position) {
                switch (targetType) {
                    case ITEM: {
                        // Guards against a tap on a position that a background update has just
                        // removed.
                        if (networkItems.size() > position) {
                            if (networkItems.get(position).get("encrymode") != null) {
                                // Any encryption other than "00" needs a password; "00" connects
                                // with an empty password, and a row without "encrymode" (such as
                                // rows from the mode "01" scan) always asks for one.
                                if (!"00".equals(networkItems.get(position).get("encrymode"))) {
                                    showPasswordDialog(networkItems.get(position).get("ssid").toString(), networkItems.get(position).get("encrymode").toString());
                                } else {
                                    connectToSsid(String.valueOf(networkItems.get(position).get("ssid")), "", "00");
                                    if (mode.equals("00")) {
                                        showToastSafe(getResources().getString(R.string.setting_wlan_password));
                                    } else {
                                        showToastSafe(getResources().getString(R.string.setting_wlan_password2));
                                    }
                                }
                            } else {
                                showPasswordDialog(networkItems.get(position).get("ssid").toString(), "");
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        });
    }

    /**
     * A pull reruns the full mode, connection and scan chain; loading more is turned off because
     * the list is not paged.
     */
    private void initRefresh() {
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                loadMode();
            }
        });
    }

    private void initViews() {
        networkList = findView(R.id.recyclerView);
        refreshLayout = findView(R.id.smart_refresh_layout);

        wlanSwitch = findView(R.id.wlan_switch);
        ssidText = findView(R.id.tv_ssid);
        lockIcon = findView(R.id.iv_locked);
        signalIcon = findView(R.id.iv_signal);
        infoIcon = findView(R.id.iv_info);
        connectedLayout = findView(R.id.linearLayout_connected);
        actionBar = findView(R.id.action_bar);
        otherListText = findView(R.id.tv_other_list);

        // Only a "From" extra of "setupGuide" shows the Next button, which opens the AP setting
        // screen with the same extra; other non-empty extras hide it, and with no extras it is
        // left as the layout sets it.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            if (!b.isEmpty()) {
                String from = b.getString("From");
                if ("setupGuide".equals(from)) {
                    actionBar.setNextNeed(true);
                    actionBar.setNextName(R.string.ecu_guide_next);
                    ActivityStack.getInstance().addActivity(this);
                    actionBar.setNextOnClickListener(new ActionBarByEcu.OnNextClickListener() {
                        @Override
                        public void onClick(View view) {
                            Bundle bundle = new Bundle();
                            bundle.putString("From", "setupGuide");
                            openActivityClearTopWithBundle(ApSettingActivityByEcu.class, bundle);
                        }
                    });
                } else {
                    actionBar.setNextNeed(false);
                }
            }
        }
        wlanSwitch.setTextColor(SkinCompatResources.getColor(this, R.color.dataText_ecu));
        wlanSwitch.setChecked(false);
        wlanSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Reacts only to the user's touch, so the setChecked calls from message 1 and from
                // here do not loop back into this logic.
                if (compoundButton.isPressed()) {
                    // Turning on shows the loading dialog and restarts the whole load chain.
                    if (checked) {
                        switchOn = true;
                        showDialog(WlanNetworkActivityByEcu.this);
                        loadMode();

                    } else {
                        otherListText.setVisibility(View.GONE);
                        switchOn = false;
                        if (connectedInfo != null && !connectedInfo.isEmpty()) {
                            Date currentTime = new Date(System.currentTimeMillis());
                            SimpleDateFormat formatter;
                            // Locale.US keeps the digits of the 14-digit timestamp Western no
                            // matter the device language.
                            if (ApiUrls.useSystemLocale.booleanValue()) {
                                formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                            } else {
                                formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                            }
                            // Turning off while connected sends the current SSID with the
                            // timestamp as its password through the backend for this mode, then
                            // posts message 5 to clear the screen.
                            final String ssid = String.valueOf(connectedInfo.get("ssid"));
                            final String code = formatter.format(currentTime);
                            new Thread(new Runnable() {
                                Message msg = new Message();
                                @Override
                                public void run() {
                                    if (mode.equals("00")) {
                                        connectNetwork(ssid, code);
                                    } else if (mode.equals("01")) {
                                        ecuClient.configureWifi(ssid, code);
                                    } else if (mode.equals("02")) {
                                        EcuApi commend = new EcuApi();
                                        lastResult = commend.connectWithEncryption(encryptMode, ssid, code);
                                    }
                                    msg.what = 5;
                                    handler.sendMessage(msg);
                                }
                            }).start();
                        } else {
                            // Nothing connected, so only the list is emptied.
                            networkItems.clear();
                            listAdapter.setItems(networkItems);
                        }
                    }
                }
            }
        });
        initRefresh();
        initNetworkList();
    }

    /**
     * Mode "00" path: asks EcuApi to join the network with the given password through WifiManager.
     */
    private boolean connectNetwork(String ssid, String pwd) {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        EcuApi commend = new EcuApi();
        return commend.connect(wifiManager, ssid, pwd);
    }

    /**
     * Shows a password prompt for one SSID; confirming passes the text to connectToSsid with the
     * given encryption, and the encryption is empty when the row had none.
     */
    private void showPasswordDialog(final String ssid, final String encryption) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.my_custom_edittext_dialog_layout, null);
        //得到加载view的布局
        final Dialog dialog = new Dialog(this, R.style.dialog_soft_input);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog is shown before its size and content are set; getting attributes after show
        // lets the width below take effect.
        dialog.show();
        // Back cannot close the dialog; only the two buttons dismiss it.
        dialog.setCancelable(false);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes(); //获取dialog，设置宽和高方法
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Width is four fifths of the screen: 1080 px gives 864 px.
        params.width = dm.widthPixels * 4 / 5;   // 宽度为屏幕80%
        dialog.getWindow().setAttributes(params);
        dialog.getWindow().setContentView(v);

        final EditText input = (EditText) v.findViewById(R.id.et_input);
        TextView positive = (TextView) v.findViewById(R.id.positive);
        TextView negative = (TextView) v.findViewById(R.id.negative);
        TextView tv_title = (TextView) v.findViewById(androidx.core.R.id.title);
        TextView tv_message = (TextView) v.findViewById(R.id.message);
        tv_title.setText(R.string.please_enter_password);
        tv_message.setText(ssid);
        input.setGravity(Gravity.CENTER);
        input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        //对话框的取消按钮
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        //对话框的确定按钮
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectToSsid(ssid, input.getText().toString(), encryption);
                if (mode.equals("00")) {
                    showToastSafe(getResources().getString(R.string.setting_wlan_password));
                } else {
                    showToastSafe(getResources().getString(R.string.setting_wlan_password2));
                }
                dialog.dismiss();
            }
        });

    }

    /**
     * Ends both kinds of waiting: the pull-to-refresh animation if it is running, and the loading
     * dialog opened by showDialog.
     */
    private void finishRefresh() {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
        dismissDialog();
    }

    /**
     * First step of the chain: reads the mode off the main thread, then message 4 continues it;
     * each run builds its own Message, which is sent only once.
     */
    public void loadMode() {
        new Thread(new Runnable() {
            Message msg = new Message();

            @Override
            public void run() {
                EcuApi commend = new EcuApi();
                mode = commend.mode();
                msg.what = 4;
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Reads the current connection for the mode; null gives message 3, "fail" message 2, and any
     * other value message 0, even a mode matching none of the three branches, which leaves
     * connectedInfo unchanged. In mode "01" only a request is sent, and the SSID lands later
     * through legacyClient's callback.
     */
    public void loadNetworkInfo() {
        new Thread(new Runnable() {
            Message msg = new Message();

            @Override
            public void run() {
                if (mode == null) {
                    msg.what = 3;
                } else if (mode.equals("fail")) {
                    msg.what = 2;
                } else {
                    if (mode.equals("00")) {
                        connectedInfo = fetchConnectedInfo();
                    } else if (mode.equals("01")) {
                        legacyClient.fetchStatus();
                    } else if (mode.equals("02")) {
                        EcuApi commend = new EcuApi();
                        connectedInfo = commend.queryConnectedInfo();
                    }
                    msg.what = 0;

                }
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Starts the scan for the current mode and then posts message 1; mode is not null here because
     * this is reached only from message 0.
     */
    public void scanNetworks() {
        networkItems.clear();
        new Thread(new Runnable() {
            Message msg = new Message();

            @Override
            public void run() {
                if (mode.equals("00")) {
                    fetchScanResults();
                } else if (mode.equals("01")) {
                    ecuClient.scanNetworks();
                } else if (mode.equals("02")) {
                    EcuApi commend = new EcuApi();
                    scanResults = commend.networkList();
                }
                msg.what = 1;
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Sends a join request for the mode but posts no handler message, so the list stays as it is
     * until the next refresh; null and "fail" modes set a message that is never sent.
     */
    public void connectToSsid(final String ssid, final String code, final String encryption) {
        new Thread(new Runnable() {
            Message msg = new Message();

            @Override
            public void run() {
                if (mode == null) {
                    msg.what = 3;
                } else if (mode.equals("fail")) {
                    msg.what = 2;
                } else {
                    if (mode.equals("00")) {
                        connectNetwork(ssid, code);
                    } else if (mode.equals("01")) {
                        ecuClient.configureWifi(ssid, code);
                    } else if (mode.equals("02")) {
                        EcuApi commend = new EcuApi();
                        lastResult = commend.connectWithEncryption(encryption, ssid, code);
                    }
                }
            }
        }).start();
    }

    /**
     * initViews runs first because handler messages and listeners use the views and listAdapter;
     * the loading dialog stays up until finishRefresh closes it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout draw under the status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_wlan_network_by_ecu);
        initViews();
        showDialog(this);
        loadMode();
        initWifiClients();
    }
}

/*
 * Shows and edits an ECU's wired network settings. Background threads call EcuApi and hand each
 * reply to resultHandler, which runs on the main thread and updates the views. A read stores its
 * reply in networkInfo and sends what 0, while a write stores its reply in settingResult and sends
 * what 1, so both shared fields are read only after the matching message arrives. A successful
 * write schedules a fresh read, and that read's reply is what closes the progress dialog. One
 * IpTextWatcher, shared by all five address fields, enables or disables the OK button based on
 * their format.
 */
package com.lorsator.emapp.ecuModel.setting.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.meltato.R;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;

import app.util2.EcuApi;


import com.scwang.smart.refresh.layout.api.RefreshLayout;

import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import skin.support.content.res.SkinCompatResources;

import com.scwang.smart.refresh.header.ClassicsHeader;
import ecu.InputPatterns;

public class LanNetworkActivityByEcu extends BaseActivityByEcu {
    private EditText ipAddrEdit, maskEdit, gatewayEdit, preferredDnsEdit, alternateDnsEdit;
    private View addressView;
    private LinearLayout ipLayout;
    private Button okButton;
    private Switch ipSwitch;
    private TextView macText;
    private TextView ipText;
    private RefreshLayout refreshLayout;
    private IpTextWatcher ipWatcher;
    private String ipMode = "00";
    private String networkInfo, settingResult, subnetMask, defaultGateway, ipAddress, alternateDns, preferredDns;
    /**
     * Built on the main thread with no Looper argument, so it binds to the main looper and its
     * callback may touch views; what 0 carries the read reply and what 1 the write reply.
     */
    private Handler resultHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 0:
                    // Reads started by pull-to-refresh also end here, so the refresh spinner is
                    // stopped along with the dialog.
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.finishRefresh();
                    }
                    dismissDialog();
                    if (networkInfo == null) {
                        showToastRes(R.string.ecunotcomparedetail);
                    } else if (networkInfo.equals("fail")) {
                        showToastRes(R.string.getting_fail);
                    } else {
                        showNetworkInfo();
                    }
                    break;
                case 1:
                    if (settingResult == null) {
                        showToastRes(R.string.setting_password_fail);
                        dismissDialog();
                    } else if (settingResult.equals("00")) { //成功
                            Toast.makeText(LanNetworkActivityByEcu.this, R.string.setting_success, Toast.LENGTH_SHORT).show();
                        // The shown address is cleared before the reload, and the dialog stays up
                        // until the what 0 branch handles the delayed read's reply.
                        ipText.setText("");
                        //等待後獲取新IP
                        resultHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadNetworkInfo();
                            }
                        }, 6500);
                    } else if (settingResult.equals("01")) { //失敗
                        showToastRes(R.string.ecunotcomparedetail);
                        dismissDialog();
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * Load-more is disabled, and each pull starts the same read as the initial load but without
     * showing the dialog.
     */
    private void initRefresh() { //下拉刷新
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshlayout) {
                loadNetworkInfo();
            }
        });
    }

    private void initViews() {
        ipAddrEdit = findViewById(R.id.ip_addr);
        maskEdit = findViewById(R.id.mask_addr);
        gatewayEdit = findViewById(R.id.default_gateway);
        preferredDnsEdit = findViewById(R.id.dns_server);
        alternateDnsEdit = findViewById(R.id.dns_server2);
        okButton = findViewById(R.id.btn_ok);
        addressView = findViewById(R.id.view_address);
        ipLayout = findViewById(R.id.linearlayout_ip);
        macText = findViewById(R.id.textView_mac);
        ipText = findViewById(R.id.textView_ip);
        ipSwitch = findViewById(R.id.ip_switch);
        refreshLayout = findView(R.id.smart_refresh_layout);
        ipSwitch.setTextColor(SkinCompatResources.getColor(this, R.color.dataText_ecu));
        // Set before the listener is attached, so this initial state sends nothing to the ECU.
        ipSwitch.setChecked(true);
        ipSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { //切換IP模式
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // showNetworkInfo calls setChecked, which also fires this listener; only a real
                // press continues, so loading settings never triggers a write.
                if (!buttonView.isPressed()) { //非手動觸發不繼續執行
                    return;
                }
                if (isChecked) {
                    addressView.setVisibility(View.GONE);
                    ipLayout.setVisibility(View.VISIBLE);
                    ipMode = "00";
                    showDialog(LanNetworkActivityByEcu.this);
                    new Thread(new Runnable() {
                        // Each Runnable builds its own Message, because a Message may not be sent
                        // to a handler twice.
                        Message message = new Message();
                        @Override
                        public void run() {
                            EcuApi ecuApi = new EcuApi();
                            settingResult = ecuApi.setLanNetwork(ipMode, "0.0.0.0", "0.0.0.0", "0.0.0.0", "0.0.0.0", "0.0.0.0");
                            message.what = 1;
                            resultHandler.sendMessage(message);
                        }
                    }).start();
                } else {
                    addressView.setVisibility(View.VISIBLE);
                    ipLayout.setVisibility(View.GONE);
                    ipMode = "01";
                }
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() { //储存、设定
            @Override
            public void onClick(View v) {
                // The texts are copied into fields on the main thread, and the worker thread then
                // reads those copies.
                ipAddress = ipAddrEdit.getText().toString();
                subnetMask = maskEdit.getText().toString();
                defaultGateway = gatewayEdit.getText().toString();
                preferredDns = preferredDnsEdit.getText().toString();
                alternateDns = alternateDnsEdit.getText().toString();
                // The write needs all five fields non-empty; their format is enforced separately,
                // through the button's enabled state set by IpTextWatcher.
                if (!ipAddress.isEmpty() && !subnetMask.isEmpty() && !defaultGateway.isEmpty() && !preferredDns.isEmpty() && !alternateDns.isEmpty()) { //錯誤判斷
                    showDialog(LanNetworkActivityByEcu.this);
                    new Thread(new Runnable() {
                        Message message = new Message();
                        @Override
                        public void run() {
                            EcuApi ecuApi = new EcuApi();
                            settingResult = ecuApi.setLanNetwork(ipMode, ipAddress, subnetMask, defaultGateway, preferredDns, alternateDns);
                            message.what = 1;
                            resultHandler.sendMessage(message);
                        }
                    }).start();
                } else {
                    // Only the first empty field in this order is reported: with both mask and
                    // gateway blank, only the subnet mask alert appears.
                    if (ipAddress.isEmpty()) {
                        showAlertMessage(LanNetworkActivityByEcu.this, getString(R.string.ip_defect) + " " + getString(R.string.ip_address));
                    } else if (subnetMask.isEmpty()) {
                        showAlertMessage(LanNetworkActivityByEcu.this, getString(R.string.ip_defect) + " " + getString(R.string.subnet_mask));
                    } else if (defaultGateway.isEmpty()) {
                        showAlertMessage(LanNetworkActivityByEcu.this, getString(R.string.ip_defect) + " " + getString(R.string.default_gateway));
                    } else if (preferredDns.isEmpty()) {
                        showAlertMessage(LanNetworkActivityByEcu.this, getString(R.string.ip_defect) + " " + getString(R.string.preferred_dns_server));
                    } else if (alternateDns.isEmpty()) {
                        showAlertMessage(LanNetworkActivityByEcu.this, getString(R.string.ip_defect) + " " + getString(R.string.alternate_dns_server));
                    }
                }
            }
        });
        initRefresh();
        // The watchers are in place before the first load, so the text that showNetworkInfo fills
        // in also passes through IpTextWatcher.
        addWatchers();
        showDialog(this);
        loadNetworkInfo();
    }

    /**
     * Expects networkInfo as at least 27 dot-separated tokens. Token 0 is the mode; tokens 1-4,
     * 5-8, 9-12, 13-16 and 17-20 are the address, mask, gateway, preferred DNS and alternate DNS;
     * tokens 21-26 are the MAC bytes joined with colons. Fewer tokens throw
     * ArrayIndexOutOfBoundsException. ipMode is overwritten with the ECU's value.
     */
    public void showNetworkInfo() { //顯示數據
        String[] parts = networkInfo.split("\\.");
        ipMode = parts[0];
        ipAddrEdit.setText(parts[1] + "." + parts[2] + "." + parts[3] + "." + parts[4]);
        maskEdit.setText(parts[5] + "." + parts[6] + "." + parts[7] + "." + parts[8]);
        gatewayEdit.setText(parts[9] + "." + parts[10] + "." + parts[11] + "." + parts[12]);
        preferredDnsEdit.setText(parts[13] + "." + parts[14] + "." + parts[15] + "." + parts[16]);
        alternateDnsEdit.setText(parts[17] + "." + parts[18] + "." + parts[19] + "." + parts[20]);
        macText.setText(parts[21] + ":" + parts[22] + ":" + parts[23] + ":" + parts[24] + ":" + parts[25] + ":" + parts[26]);

        // Mode "01" shows the editable form, and any other mode shows the read-only IP line; the
        // setChecked calls here send nothing because of the isPressed guard.
        if (ipMode.equals("01")) {
            addressView.setVisibility(View.VISIBLE);
            ipSwitch.setChecked(false);
            ipLayout.setVisibility(View.GONE);
        } else {
            addressView.setVisibility(View.GONE);
            ipSwitch.setChecked(true);
            ipLayout.setVisibility(View.VISIBLE);
            ipText.setText(parts[1] + "." + parts[2] + "." + parts[3] + "." + parts[4]);
        }
    }

    public void addWatchers() { //設定檢測觸發的欄位
        ipWatcher = new IpTextWatcher();
        ipAddrEdit.addTextChangedListener(ipWatcher);
        maskEdit.addTextChangedListener(ipWatcher);
        gatewayEdit.addTextChangedListener(ipWatcher);
        preferredDnsEdit.addTextChangedListener(ipWatcher);
        alternateDnsEdit.addTextChangedListener(ipWatcher);
    }

    /**
     * One instance serves all five fields. afterTextChanged receives the Editable of whichever
     * field changed, and allFieldsValid then rechecks every field.
     */
    class IpTextWatcher implements TextWatcher {
        private String[] segments;
        private boolean isDeleting = false;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (count == 0) { //監測是否為正在刪除訊息
                isDeleting = true;
            }
        }

        /**
         * Empty fields count as valid here, so the button can be enabled while some fields are
         * blank; the OK handler reports those.
         */
        private boolean allFieldsValid() {
            for (EditText field : new EditText[]{ipAddrEdit, maskEdit, gatewayEdit, preferredDnsEdit, alternateDnsEdit}) {
                String text = field.getText().toString();
                if (!text.isEmpty() && !InputPatterns.isIpText(text)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void afterTextChanged(Editable s) { //檢測ip格式
            // Empty text leaves the button's state unchanged.
            if (!s.toString().isEmpty()) {
                segments = s.toString().split("\\.");
                if (segments.length == 4 && s.toString().length() - s.toString().replace(".", "").length() == 3) { //只允許3個.號
                    for (int i = 0; i < segments.length; i++) { //確保數字不超過255
                        if (!InputPatterns.isIpSegment(segments[i])) {
                            showToastRes(R.string.ip_not_allow);
                            okButton.setEnabled(false);
                            return;
                        }
                        // When a segment passes, the button is enabled only if every non-empty
                        // field also matches InputPatterns.isIpText.
                        okButton.setEnabled(allFieldsValid());
                    }
                    return;
                }
                // A wrong segment or dot count, such as "1.2.3" partway through typing, disables
                // the button without a toast.
                okButton.setEnabled(false);
            }
        }
    }

    /**
     * Calls EcuApi.getLanNetwork on a new thread and stores the reply (null, "fail" or the dotted
     * record) in networkInfo, for the what 0 branch to handle.
     */
    public void loadNetworkInfo() { //讀取並顯示網路設定
        new Thread(new Runnable() {
            Message message = new Message();
            @Override
            public void run() {
                EcuApi ecuApi = new EcuApi();
                networkInfo = ecuApi.getLanNetwork();
                message.what = 0;
                resultHandler.sendMessage(message);
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // The layout must be set before initViews looks up its views.
        setContentView(R.layout.activity_lan_network_by_ecu);

        initViews();
    }
}

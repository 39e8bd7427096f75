/*
 * Reads and writes a storage device's LAN settings: the type TY and the fields IA, IM, IG, D1, D2,
 * with MAC shown read-only. loadConfig either runs StorageCommunication.getLan on a worker thread,
 * whose resolver reaches handler as what=0 and fills the form, or publishes an MQTT request
 * guarded by a timeout. Both the OK button and switching the toggle on run setLan on a worker
 * thread, and handler takes the result as what=1. A successful write schedules a fresh read. The
 * worker threads and the main thread share settingData and the two resolver fields, and the
 * message sent to handler is what orders the handoff. IpTextWatcher decides whether OK is enabled.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment;

import android.app.AlertDialog;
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

import androidx.annotation.NonNull;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationMqtt;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationResolve;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;

import api.DeviceRequestParams;

import app.util2.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.scwang.smart.refresh.header.ClassicsHeader;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import skin.support.content.res.SkinCompatResources;
import ecu.InputPatterns;

/**
 *  工作场域-设置配置Activity
 *
 */
public class NetWorkActivityByStorage extends BaseActivityByEcu {
    /**
     * Checked means type "0", where the address fields are sent as "0"; unchecked means type "1"
     * with the typed addresses.
     */
    private Switch ipSwitch;
    private EditText ipInput,maskInput,gatewayInput,alternateDnsInput,dns2Input;
    private Button okButton;
    private String ipAddress,subnetMask,defaultGateway,preferredDns,alternateDns;
    private View addressView;
    private LinearLayout ipLayout;
    private TextView macText,ipText;
    /**
     * Sent as TY when OK is pressed. It starts as "00" until the switch or fillForm sets it to "0"
     * or "1".
     */
    private String type="00";
    /**
     * Each resolver is assigned on a worker thread just before the message is sent, and read only
     * inside handler.
     */
    private StorageCommunicationResolve readResolve,writeResolve;
    private List<Map<String,String>> interfaceList = new ArrayList<>();
    /**
     * fillForm reads only the first entry.
     */
    private List<Map<String,Object>> replyData = new ArrayList<>();
    /**
     * The read and write paths both fill this map, so each one clears it first, which stops keys
     * from an earlier request being sent again.
     */
    private Map<String,Object> settingData = new HashMap<>();
    private Map<String,Object> headers = new HashMap<>();
    private IpTextWatcher ipWatcher;
    private RefreshLayout refreshLayout;
    private String messageId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_net_work_by_storage);

        initViews();

        ipSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // fillForm calls setChecked from code, which fires this listener as well; without
                // this check, filling the form would start a write.
                if (!compoundButton.isPressed()) {
                    return;
                }
                // 开关打开：TY=0，地址字段置0后立即下发
                if (b) {
                    addressView.setVisibility(View.GONE);
                    ipLayout.setVisibility(View.VISIBLE);
                    type = "0";
                    showDialog(NetWorkActivityByStorage.this);
                    // Cleared so that keys left by the read, such as MAC, are not sent with the
                    // write.
                    settingData.clear();

                    settingData.put("TY",type);
                    settingData.put("IA","0");
                    settingData.put("IM","0");
                    settingData.put("IG","0");
                    settingData.put("D1","0");
                    settingData.put("D2","0");
                    // The write runs off the main thread; its result reaches handler as what=1
                    // and is read from writeResolve there.
                    new Thread(new Runnable() {
                        Message message = new Message();
                        @Override
                        public void run() {
                            StorageCommunication storageCommunication = new StorageCommunication();
                            writeResolve = storageCommunication.setLan(headers,settingData);
                            message.what = 1;
                            handler.sendMessage(message);
                        }
                    }).start();
                } else {
                    // Turning the switch off only changes the views and the type; nothing is sent
                    // until OK is pressed.
                    addressView.setVisibility(View.VISIBLE);
                    ipLayout.setVisibility(View.GONE);
                    type = "1";

                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ipAddress = ipInput.getText().toString();
                subnetMask = maskInput.getText().toString();
                defaultGateway = gatewayInput.getText().toString();
                // preferredDns comes from alternateDnsInput (the dns_server field) and
                // alternateDns from dns2Input; they are sent as D1 and D2.
                preferredDns = alternateDnsInput.getText().toString();
                alternateDns = dns2Input.getText().toString();


                // Only the first empty field, in form order, is named. For example, a filled IP
                // with an empty mask gives ip_defect + " " + subnet_mask, even if later fields are
                // also empty.
                if (ipAddress.isEmpty() || subnetMask.isEmpty() || defaultGateway.isEmpty()
                        || preferredDns.isEmpty() || alternateDns.isEmpty()) {
                    String ipDefect = "";
                    if(ipAddress.isEmpty()) {
                        ipDefect = getString(R.string.ip_defect)+" "+getString(R.string.ip_address);

                    }else if(subnetMask.isEmpty()){
                        ipDefect = getString(R.string.ip_defect)+" "+getString(R.string.subnet_mask);

                    }else if(defaultGateway.isEmpty()){
                        ipDefect = getString(R.string.ip_defect)+" "+getString(R.string.default_gateway);

                    }else if(preferredDns.isEmpty()){
                        ipDefect = getString(R.string.ip_defect)+" "+getString(R.string.preferred_dns_server);

                    }else if(alternateDns.isEmpty()){
                        ipDefect = getString(R.string.ip_defect)+" "+getString(R.string.alternate_dns_server);

                    }

                    new AlertDialog.Builder(NetWorkActivityByStorage.this).setTitle(R.string.ip_not_allow)
                            .setMessage(ipDefect)
                            .setPositiveButton(R.string.ok, null).show();
                    return;
                }

                // The dialog shown here is dismissed by onTimeout from handler for most results;
                // a successful write keeps it until the follow-up read.
                showDialog(NetWorkActivityByStorage.this);
                settingData.clear();
                settingData.put("TY",type);
                settingData.put("IA",ipAddress);
                settingData.put("IM",subnetMask);
                settingData.put("IG",defaultGateway);
                settingData.put("D1",preferredDns);
                settingData.put("D2",alternateDns);

                new Thread(new Runnable() {
                    Message message = new Message();
                    @Override
                    public void run() {
                        StorageCommunication storageCommunication = new StorageCommunication();
                        writeResolve = storageCommunication.setLan(headers,settingData);
                        message.what = 1;
                        handler.sendMessage(message);
                    }
                }).start();

            }
        });
    }

    /**
     * Pull-to-refresh reloads the config, and onTimeout ends the refresh animation. Load-more is
     * turned off because the screen has no list to page.
     */
    private void initRefresh() {
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                loadConfig();
            }
        });
    }

    /**
     * The watchers are attached before loadConfig, so the setText calls in fillForm go through
     * IpTextWatcher and re-check the OK button.
     */
    public void initViews(){
        ipInput = findViewById(R.id.ip_addr);
        maskInput = findViewById(R.id.mask_addr);
        gatewayInput = findViewById(R.id.default_gateway);
        alternateDnsInput = findViewById(R.id.dns_server);
        dns2Input = findViewById(R.id.dns_server2);
        okButton = findViewById(R.id.btn_ok);
        addressView = findViewById(R.id.view_address);
        ipLayout = findViewById(R.id.linearlayout_ip);
        macText = findViewById(R.id.textView_mac);
        ipText = findViewById(R.id.textView_ip);
        ipSwitch = findViewById(R.id.ip_switch);
        refreshLayout = (RefreshLayout) findView(R.id.smart_refresh_layout);

        ipSwitch.setTextColor(SkinCompatResources.getColor(this,R.color.dataText_ecu));
        // Checked before the switch listener is attached in onCreate, so this default does not
        // start a write.
        ipSwitch.setChecked(true);
        //校验输入的IP地址格式
        ipWatcher = new IpTextWatcher();
        ipInput.addTextChangedListener(ipWatcher);
        maskInput.addTextChangedListener(ipWatcher);
        gatewayInput.addTextChangedListener(ipWatcher);
        alternateDnsInput.addTextChangedListener(ipWatcher);
        dns2Input.addTextChangedListener(ipWatcher);
        // The fields are locked before the first read, based on the online flag.
        updateEditableState();
        if ("online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag())) {
            setupOnlineView();
        }
        initRefresh();
        // Only the first load shows the dialog; a refresh started by pulling shows just the
        // refresh header.
        showDialog(this);
        loadConfig();
    }

    /**
     * getMqttFlag picks the path. On the direct path, params stays empty and goes to getLan
     * unchanged.
     */
    public void loadConfig(){
        Map<String,Object> params = new HashMap<>();
        settingData.clear();
        if (!BaseApplication.getApStorageInfo().getMqttFlag()){
            new Thread(new Runnable() {
                // The message is taken from handler, so what=0 is handled on the main thread
                // after the read returns.
                Message message = handler.obtainMessage();

                @Override
                public void run() {
                    StorageCommunication storageCommunication = new StorageCommunication();
                    readResolve = storageCommunication.getLan(params, settingData);

                    message.what = 0;
                    handler.sendMessage(message);
                }
            }).start();
        } else {
            // Only the MQTT path arms a 6000 ms timeout, and it does so before publishing. No
            // message reaches handler from this path.
            postTimeout(6000);
            // A UUID without its hyphens leaves 32 hex characters, giving each MQTT read a fresh
            // id.
            messageId = String.valueOf(UUID.randomUUID()).replace("-", "");
            params.putAll(DeviceRequestParams.buildRequestHeader());
            params.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
            params.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
            params.put("messageid", messageId);
            StorageCommunicationMqtt.getLan(params, settingData);
        }
    }

    @Override
    public void onTimeout() {
        // Also the common exit of handler, so it must stay cheap and repeatable: it may run when
        // no refresh is active.
        dismissDialog();
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops queued results and the pending 6500 ms re-read, so neither runs against a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // 在线状态锁定所有字段，其他状态放开编辑
    private void updateEditableState() {
        // A case-insensitive match of "online" locks the switch, the OK button and all five
        // inputs.
        boolean editable = !"online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag());
        ipSwitch.setEnabled(editable);
        okButton.setEnabled(editable);
        ipInput.setEnabled(editable);
        maskInput.setEnabled(editable);
        gatewayInput.setEnabled(editable);
        alternateDnsInput.setEnabled(editable);
        dns2Input.setEnabled(editable);
    }

    private void setupOnlineView() { }

    /**
     * Empty fields count as valid, so all five empty returns true; any non-empty field that fails
     * isIpText returns false.
     */
    private boolean allFieldsValid() {
        for (EditText input : new EditText[]{ipInput, maskInput, gatewayInput, alternateDnsInput, dns2Input}) {
            String text = input.getText().toString();
            if (!text.isEmpty() && !InputPatterns.isIpText(text)) {
                return false;
            }
        }
        return true;
    }

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // The values are compared through String.valueOf, so a Boolean true and the string
            // "true" both match, and a missing key becomes "null" and matches neither.
            Map<String,Object> resultStatus;
            switch (msg.what){
                case 0:
                    readResolve.setCommContext(NetWorkActivityByStorage.this);
                    resultStatus = readResolve.dealWithCode(true);
                    // A false result with code 5 returns before onTimeout, so the dialog and
                    // refresh state stay as they are.
                    if("false".equals(String.valueOf(resultStatus.get("result")))
                            && "5".equals(String.valueOf(resultStatus.get("code")))) {
                        return false;
                    }
                    // Any other result that is not "true" falls through to onTimeout below.
                    if("true".equals(String.valueOf(resultStatus.get("result"))) ){

                        replyData = readResolve.getReplyData();
                        fillForm();
                    }
                    break;
                case 1:
                    writeResolve.setCommContext(NetWorkActivityByStorage.this);
                    resultStatus = writeResolve.dealWithCode(true);
                    if("false".equals(String.valueOf(resultStatus.get("result")))
                            && "5".equals(String.valueOf(resultStatus.get("code")))) {
                        return false;
                    }
                    // On success the method returns early without onTimeout, so the dialog from OK
                    // or the switch stays up until the delayed read ends.
                    if("true".equals(String.valueOf(resultStatus.get("result"))) ){
                        showToastRes(R.string.setting_success);
                        ipText.setText("");
                        // The config is read again 6500 ms after a successful write. That read
                        // is posted to handler, and ipText stays blank until it fills the form.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadConfig();
                            }
                        },6500);
                        return false;
                    }
                    break;
                default:
                    // Unknown what values are ignored without closing the dialog.
                    return false;
            }
            // Reached after every read result except code 5 and after every failed write; it
            // closes the dialog and ends any refresh.
            onTimeout();
            return false;
        }
    });

    //填入IP信息到UI
    public void fillForm(){
        // Requires replyData to have at least one entry, because get(0) throws on an empty list.
        // Any missing key is shown as the text "null".
        type = String.valueOf(replyData.get(0).get("TY"));
        ipInput.setText(String.valueOf(replyData.get(0).get("IA")));
        maskInput.setText(String.valueOf(replyData.get(0).get("IM")));
        gatewayInput.setText(String.valueOf(replyData.get(0).get("IG")));
        alternateDnsInput.setText(String.valueOf(replyData.get(0).get("D1")));
        dns2Input.setText(String.valueOf(replyData.get(0).get("D2")));
        macText.setText(String.valueOf(replyData.get(0).get("MAC")));
        // Only "1" selects the manual-address layout. Any other TY, including "0" or a missing
        // key, checks the switch and shows IA in ipText. Both setChecked calls come from code, so
        // the listener's isPressed check stops them from sending.
        if (type.equals("1")) {
            addressView.setVisibility(View.VISIBLE);
            ipSwitch.setChecked(false);
            ipLayout.setVisibility(View.GONE);
        }else{
            ipSwitch.setChecked(true);
            ipText.setText(String.valueOf(replyData.get(0).get("IA")));
        }
    }


    /**
     * One instance watches all five fields. Each change checks the edited field's text, then sets
     * okButton from all five fields and the online lock.
     */
    class IpTextWatcher implements TextWatcher{
        private boolean deleting = false;
        /**
         * Holds the pieces of the last non-empty text split on dots.
         */
        private String[] segments;

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            if(count == 0){
                deleting = true;
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

            // Emptying a field leaves the button state unchanged.
            if (!editable.toString().isEmpty()) {
                segments = editable.toString().split("\\.");
                if (segments.length != 4 || editable.toString().length() - editable.toString().replace(".", "").length() != 3) {
                    okButton.setEnabled(false);
                    return;
                }
                for (int i = 0; i < segments.length; i++) {
                    // The first piece that fails shows a toast and disables OK, and the remaining
                    // pieces are not checked.
                    if (!InputPatterns.isIpSegment(segments[i])) {
                        showToastSafe(getResources().getString(R.string.ip_not_allow));
                        okButton.setEnabled(false);
                        return;
                    }
                }
                // Once all four pieces pass, the button follows every field and the online lock.
                okButton.setEnabled(!"online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag())
                        && allFieldsValid());
            }
        }
    }
}

/*
 * Reads and writes the Modbus settings of the current ECU: an on/off switch, a baud rate, and a
 * list of addresses shown through ModbusAddressAdapter. fetchSettings runs when the screen opens
 * and on pull-to-refresh. saveSettings runs on OK, or when the switch is turned off. Each calls
 * EcuApi on a new thread and posts the result to responseHandler, tagged 0 for a fetch and 1 for a
 * save. On the main thread, the handler stores the result in responseData, closes the progress
 * dialog, and either applies the fetched values or shows a toast. modbusSwitchState, modbusRate
 * and addressToSave hold what a save sends, and a successful fetch overwrites all three.
 */
package com.lorsator.emapp.ecuModel.setting.SunspecModbus;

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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import adapter.ModbusAddressAdapter;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import app.util2.CommUtils;
import app.util2.DialogBuilder;
import app.util2.EcuApi;
import app.util2.ParseUtils;

import skin.support.content.res.SkinCompatResources;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;

public class SunspecModbusActivityByEcu extends BaseActivityByEcu {
    private RecyclerView addressList;
    private ModbusAddressAdapter addressAdapter;
    private Button okButton;

    private Switch modbusSwitch;
    private LinearLayout baudRateLayout;
    private TextView baudRateText;
    /**
     * Holds the string "0" or "1". The switch listener and applyFetchedSettings both read and
     * write it.
     */
    private String modbusSwitchState;
    private String modbusRate;
    /**
     * addressItems is the list given to the adapter, and it is refilled in place rather than
     * replaced. addressToSave is a separate list, so the addresses sent change only on OK or on a
     * fetch.
     */
    private List<Map<String, Object>> addressItems = new ArrayList<>();
    private List<Map<String, Object>> addressToSave = new ArrayList<>();
    private List<String> baudRateOptions = new ArrayList<>();

    /**
     * requestParams is one map reused for every save and read by the worker thread. Each handled
     * message replaces responseData.
     */
    private Map<String, Object> requestParams = new HashMap<>();
    private List<Map<String, Object>> responseData = new ArrayList<>();
    private SmartRefreshLayout refreshLayout;
    private void initViews(){
        modbusSwitch = (Switch) findView(R.id.modbus_switch);
        baudRateText = (TextView) findView(R.id.tv_baud_rate);
        baudRateLayout = (LinearLayout) findView(R.id.layout_baud_rate);
        addressList = (RecyclerView) findView(R.id.recyclerView);
        okButton = (Button) findView(R.id.btn_ok);
        refreshLayout = (SmartRefreshLayout) findView(R.id.refreshLayout);

        okButton.setOnClickListener(clickListener);
        baudRateText.setOnClickListener(clickListener);
        initAddressList();
        initRefresh();
        baudRateOptions.add("2400");
        baudRateOptions.add("4800");
        baudRateOptions.add("9600");
        baudRateOptions.add("19200");
        baudRateOptions.add("38400");
        baudRateOptions.add("57600");
        baudRateOptions.add("115200");
        // These defaults last until a fetch succeeds, so a save sent before then uses switch "0"
        // and rate 9600.
        baudRateText.setText("9600");
        modbusSwitchState = "0";
        modbusRate = "9600";
        modbusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switching on only reveals the baud rate row, and saving waits for OK. Switching
                // off saves at once with whatever addressToSave holds, which is the fetched list
                // until OK is pressed. setChecked in applyFetchedSettings also fires this listener,
                // but it sets modbusSwitchState first, so no save is sent then.
                if (isChecked) {
                    modbusSwitchState = "1";
                    baudRateLayout.setVisibility(View.VISIBLE);
                }else{
                    boolean wasOn = "1".equals(modbusSwitchState);
                    modbusSwitchState = "0";
                    baudRateLayout.setVisibility(View.GONE);
                    if (wasOn) {
                        saveSettings();
                    }
                }
            }
        });
        // The handler closes this dialog when message 0 arrives. Pull-to-refresh fetches without
        // opening a dialog.
        showDialog(this);
        fetchSettings();
    }

    private void initRefresh() {
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshlayout) {
                fetchSettings();
            }
        });
    }

    private void initAddressList(){
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 1);
        addressList.setLayoutManager(gridLayoutManager);
        addressAdapter = new ModbusAddressAdapter(this, addressItems);
        addressList.setAdapter(addressAdapter);
    }
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_baud_rate:
                    OptionsPickerView pvOptions = new OptionsPickerBuilder(SunspecModbusActivityByEcu.this, new OnOptionsSelectListener() {
                        @Override
                        public void onOptionsSelect(int options1, int options2, int options3, View v) {
                            // options1 is the index of the chosen row in baudRateOptions, the list
                            // given to setPicker below; for example, row 2 gives 9600. The picker
                            // is built afresh on every tap.
                            modbusRate = baudRateOptions.get(options1);
                            baudRateText.setText(baudRateOptions.get(options1));
                        }
                    }).setSubmitText(CommUtils.getResStringOrDefault(R.string.ok,"")).setCancelText(CommUtils.getResStringOrDefault(R.string.cancel,""))
                            .setCancelColor(SkinCompatResources.getColor(SunspecModbusActivityByEcu.this, R.color.dataTag)).setBgColor(SkinCompatResources.getColor(SunspecModbusActivityByEcu.this, R.color.card_bg)).setTitleBgColor(SkinCompatResources.getColor(SunspecModbusActivityByEcu.this, R.color.card_bg))
                            .setTextColorCenter(SkinCompatResources.getColor(SunspecModbusActivityByEcu.this, R.color.dataText_ecu)).setTextColorOut(SkinCompatResources.getColor(SunspecModbusActivityByEcu.this, R.color.dataTag)).build();
                    pvOptions.setPicker(baudRateOptions);
                    pvOptions.show();
                    break;
                case R.id.btn_ok:
                    // Saves only when the adapter reports every address in range and every UID
                    // unique, and then replaces addressToSave with the adapter's current data.
                    // When a check fails, a duplicate UID takes priority, so if both checks fail
                    // the UID message is shown.
                    if (addressAdapter.isAddressInRange() && addressAdapter.isUidUnique()){
                        addressToSave.clear();
                        addressToSave.addAll(addressAdapter.getAddressData());
                        saveSettings();
                    }else {
                        if (!addressAdapter.isUidUnique()) {
                            new DialogBuilder(SunspecModbusActivityByEcu.this)
                                    .setMessage(getResources().getString(R.string.existing_uid)).setCancelable(false).setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok, ""), null).create().show();
                        }else {
                            new DialogBuilder(SunspecModbusActivityByEcu.this)
                                    .setMessage("0~255").setCancelable(false).setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok, ""), null).create().show();
                        }
                    }
                    break;
            }
        }
    };
    /**
     * Runs the request off the main thread. It hands the result over in message 0, and the
     * handler stores it in responseData.
     */
    private void fetchSettings(){
        // The fetch and the save send the same header fields and the same Command_Id. The save
        // also adds modbusSwitch, modbusRate and addrData.
        Map<String, Object> postData = new HashMap<>();
        responseData.clear();
        postData.put("APS", "ASK");
        postData.put("VERSION", "1.1");
        postData.put("Command_Id", "57");
        postData.put("ECUID", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        new Thread(new Runnable() {
            private Message message = new Message();
            @Override
            public void run() {
                EcuApi ecuApi = new EcuApi();
                // The result goes back in a fresh Message per request, and what 0 marks it as a
                // fetch for the handler.
                message.obj = ecuApi.getModbusSettings(postData);
                message.what = 0;
                responseHandler.sendMessage(message);
            }
        }).start();
    }

    private void saveSettings(){
        responseData.clear();
        requestParams.clear();
        requestParams.put("APS", "ASK");
        requestParams.put("VERSION", "1.1");
        requestParams.put("Command_Id", "57");
        requestParams.put("ECUID", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        requestParams.put("modbusSwitch", modbusSwitchState);
        requestParams.put("modbusRate", modbusRate);
        // addrData holds the addressToSave list itself, not a copy. That list holds either the
        // fetched addresses or those copied on OK.
        requestParams.put("addrData", addressToSave);
        // Unlike a fetch, every save opens the progress dialog, and case 1 of the handler closes
        // it.
        showDialog(this);
        new Thread(new Runnable() {
            private Message message = new Message();
            @Override
            public void run() {
                EcuApi ecuApi = new EcuApi();
                message.obj = ecuApi.setModbusSettings(requestParams);
                message.what = 1;
                responseHandler.sendMessage(message);
            }
        }).start();
    }


    /**
     * Created without a Looper while the activity is constructed, so it uses the main thread's
     * looper. Worker threads can post to it, and the UI work in handleMessage runs on the main
     * thread.
     */
    private Handler responseHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // Both message types overwrite responseData before branching. A null or empty result
            // counts as failure. Otherwise, the first entry's error field decides: "0" succeeds,
            // "2" shows ecunotcomparedetail, and anything else fails. String.valueOf lets a
            // numeric or missing error value be compared as text.
            responseData = (List<Map<String, Object>>) msg.obj;
            switch (msg.what){
                case 0:
                    // Ends the pull-to-refresh animation if this fetch came from one.
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.finishRefresh();
                    }
                    dismissDialog();
                    if (responseData == null || responseData.isEmpty()){
                        showToastSafe(getResources().getString(R.string.ecunotcomparedetail));
                    }else {
                        if ("0".equals(String.valueOf(responseData.get(0).get("error")))){
                            applyFetchedSettings();
                        }else if ("2".equals(String.valueOf(responseData.get(0).get("error")))){
                            showToastSafe(getResources().getString(R.string.ecunotcomparedetail));
                        }else {
                            showToastSafe(getResources().getString(R.string.getting_fail));
                        }
                    }
                    break;
                case 1:
                    dismissDialog();
                    if (responseData == null || responseData.isEmpty()){
                        showToastSafe(getResources().getString(R.string.setting_fail));
                    }else {
                        if ("0".equals(String.valueOf(responseData.get(0).get("error")))){
                            showToastSafe(getResources().getString(R.string.setting_success));
                        }else if ("2".equals(String.valueOf(responseData.get(0).get("error")))){
                            showToastSafe(getResources().getString(R.string.ecunotcomparedetail));
                        }else {
                            showToastSafe(getResources().getString(R.string.setting_fail));
                        }
                    }
                    break;
                default:break;
            }
            return false;
        }
    });

    private void applyFetchedSettings(){
        // Every value is read through String.valueOf, so a missing key becomes "null". addrData is
        // parsed from its string form into a list of maps.
        modbusSwitchState = String.valueOf(responseData.get(0).get("modbusSwitch"));
        modbusRate = String.valueOf(responseData.get(0).get("modbusRate"));
        addressItems.clear();
        addressItems.addAll(ParseUtils.parseObjectMapList(String.valueOf(responseData.get(0).get("addrData"))));
        // addressToSave receives the fetched addresses, so turning the switch off before pressing
        // OK resends them unchanged.
        addressToSave.clear();
        addressToSave.addAll(addressItems);
        // Through the switch listener, this shows or hides the baud rate row. A CompoundButton
        // fires that listener only when the checked state actually changes.
        modbusSwitch.setChecked("1".equals(modbusSwitchState)? true:false);
        baudRateText.setText(modbusRate);
        addressAdapter.notifyDataSetChanged();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sunspec_modbus_by_ecu);
        // initViews needs the layout to be set first, since it looks up views and starts the first
        // fetch.
        initViews();
    }
}

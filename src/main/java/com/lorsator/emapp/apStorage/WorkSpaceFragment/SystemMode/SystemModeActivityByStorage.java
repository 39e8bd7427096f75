/*
 * Reads a storage device's system mode, lets the user pick one of seven modes and their options,
 * and writes the choice back to the device. requestSystemMode and sendSystemMode run blocking
 * StorageCommunication calls on worker threads and post their resolvers to handler, while
 * MqttStatusReceiver handles broadcast replies. Both paths feed the view model, whose LiveData
 * reaches onSystemModeLoaded; that method copies the device fields into settingParams and
 * systemModeData. showMode then draws the chosen mode from systemModeData, and each control writes
 * its edits into settingParams. The OK button validates settingParams and, after a confirm dialog,
 * submits it, and a successful submit re-reads the mode.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.SystemMode;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProvider;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationResolve;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ClickInSettingUnitViewByEcu;
import com.lorsator.emapp.po.BaseData;
import com.lorsator.emapp.po.FullUser;
import com.lorsator.emapp.po.PriceAreaPo;
import com.lorsator.emapp.view.ActionBar;

import api.DeviceRequestParams;
import api.EndpointSelector;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import network.OkHttpRequester;
import network.ResultCallback;

import app.observer.Observer2;

import app.locale.PrefsUtils;

import device.protocol.FeatureName;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import check.ListUtils;

import app.util2.CommUtils;
import app.util2.DateUtils;
import app.util2.DialogBuilder;
import app.util2.ParseUtils;

import app.util.ApiUrls;
import app.util.AppUtils;
import app.util.CountryUtils;

import widget.AiDisclaimerDialog;
import app.ui.widget.NoticeDialog;
import app.ui.widget.OptionListDialog;
import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;
import com.alibaba.fastjson.JSON;
import com.scwang.smart.refresh.header.ClassicsHeader;
import skin.support.content.res.SkinCompatResources;

/**
 * 储能作业空间-系统模式设置Activity
 */
public class SystemModeActivityByStorage extends BaseActivityByEcu {
    /**
     * Created in initViewModel. Raw mode lists go in through buildModeSettings and come back as
     * one map on its mode LiveData, which onSystemModeLoaded observes; the handler, the broadcast
     * receiver and the intent extra all end there.
     */
    private SystemModeByStorageViewModel viewModel;
    /**
     * Mode ids 0 to 6 match the device's "mode" strings "0" to "6" that applyModeFromData maps.
     * They are written back as text into settingParams "mode", and the switch cases in showMode
     * and showModeConfirmDialog use them.
     */
    private final int modePeakValley = 0, modeRedundantIndex = 1, modeZeroIndex = 0, modeRedundant = 1, modeManual = 2, modeMixed = 3, modeBackup = 4, modePeakShaving = 5, modePriceFollows = 6;
    private RefreshLayout smartRefreshLayout;
    /**
     * The seven mode checkboxes act as one radio group: showMode checks exactly one and clears the
     * rest, and onModeCheckChanged turns a user tap into a showMode call.
     */
    private CheckBox checkBoxBackupBattery, checkBoxRedundantEnergy, checkBoxMixed, checkBoxManualControl, checkBoxPeakValley,
          checkBoxPeakShaving , checkBoxPriceFollows;
    private ConstraintLayout backupBatteryLayout, mixedLayout, redundantEnergyLayout, peakValleyLayout , peakShavingLayout;
    /**
     * The peak and valley time rows open the time editor with request 1001; manualStandbyView
     * shows and picks the battery state for manual mode.
     */
    private ClickInSettingUnitViewByEcu mixedPeakTimeView, mixedValleyTimeView, manualStandbyView, peakValleyPeakTimeView, peakValleyValleyTimeView;
    /**
     * The four SOC value texts all show the same backupSoc and are rewritten together by
     * setBackupSoc.
     */
    private TextView mixedValueText, peakValleyValueText, backupValueText, redundantValueText ,incomeText, priceAreaText;
    private ImageView redundantLeftIcon, backupLeftIcon, mixedLeftIcon, peakValleyLeftIcon, redundantRightIcon, mixedRightIcon, backupRightIcon, peakValleyRightIcon;
    private View backupBatteryView, redundantEnergyView, mixedView, manualStandbyContainerView, peakValleyView ,
            peakShavingView,   priceAreaView ,
            incomeSettingView ,  incomeMessageView ,
            layoutPriceFollows , priceFollowsNote , incomeIcon , sellingFirstLine ,  clickSettingUnitIcon;
    /**
     * User taps on these switches write "valleycharge" and "sellingFirst" into settingParams; the
     * isPressed checks ignore the setChecked calls made by showMode.
     */
    private Switch mixPvChargeSwitch , sellingFirstSwitch ;
    private EditText peakPowerInput;
    private Button okButton;
    private View disclaimerView;
    private AiDisclaimerDialog disclaimerDialog;
    /**
     * Assigned on worker threads by requestSystemMode and sendSystemMode just before the handler
     * message is sent, then read by the handler for what 0 and what 1.
     */
    private StorageCommunicationResolve systemModeResolve, settingResolve;
    /**
     * Working copy of the mode settings that sendSystemMode submits. onSystemModeLoaded replaces
     * it with every field read from the device, and each control then overwrites only its own key,
     * so untouched fields are sent back as read.
     */
    private Map<String, Object> settingParams = new HashMap<>();
    /**
     * Holds at most one map, the last device reading. showMode reads index 0 and falls into its
     * catch block while the list is still empty.
     */
    private List<Map<String, Object>> systemModeData = new ArrayList<>(); //用于保存已设置的模式参数
    private List<Map<String, String>> modeList = new ArrayList<>(); //系统模式
    /**
     * Backup SOC percentage that the arrow buttons step. setBackupSoc keeps it at 0 or above and
     * turns 100 or more into 90.
     */
    private double backupSoc = 0.00;
    private long lastRequestTime = 0;
    private MqttStatusReceiver mqttReceiver;
    /**
     * Reset to 5 on every submit.
     */
    private int retryCount = 5;
    /**
     * Ids are a random UUID with its dashes removed (32 hex characters), one for the latest get
     * request and one for the latest set request.
     */
    private String requestMessageId = "";
    private String setMessageId = "";
    /**
     * Shared request map. requestSystemMode and sendSystemMode each clear and refill it, and
     * MqttStatusReceiver passes it to CommUtils.handleReply, so a reply is handled against
     * whichever request was built last.
     */
    private Map<String, Object> requestParams = new HashMap<>();
    /**
     * Mode last drawn by showMode; showModeConfirmDialog names this mode in its message.
     */
    private int currentMode = 0;//当前提交模式
    /**
     * Lower bound for backup SOC. initViews replaces the 30 default with the device's value, and
     * "30" is also the fallback text in the SOC alerts.
     */
    private double socMin = 30; //最小bat
    /**
     * Created once and reused, so showMode can remove and re-add the same instance around setText.
     */
    private PeakPowerTextWatcher peakPowerWatcher;
    /**
     * Set once in onCreate from the device's online flag. It gates the price area request and the
     * submitting of mode 6.
     */
    private boolean isOnline = false;
    private OptionListDialog incomeDialog; //收益option Dialog

    /**
     * Parallel lists: areaNames.get(i) is the display text for areaCodes.get(i), so both must be
     * indexed together. showPriceAreaDialog rebuilds areaNames from areaCodes.
     */
    private List<String> areaCodes = new ArrayList<>();  // 电池电网电力价格地区
    private ArrayList<String> areaNames = new ArrayList<>(); // 电池电网电力价格地区
    private OptionListDialog areaDialog; // 电池电网电力价格地区option Dialog



    // 点击事件处理 1. 点击 左右箭头 修改SOC 2.选择 手动控制模式下拉框 3.点击ok按钮 4.跳转时间设置
    private View.OnClickListener clickListener = view -> onModeViewClick(view);

    // checkbox状态改变监听器  修改 模式
    private CompoundButton.OnCheckedChangeListener checkChangeListener= (buttonView, isChecked) -> onModeCheckChanged(buttonView, isChecked);

    /**
     * Built while the activity is constructed, so it uses the main looper. Worker threads post
     * what 0 (read reply), what 1 (set reply) or what 2 (resubmit) here, so the replies are
     * handled on the UI thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message message) {
            switch (message.what) {
                case 0: //从设备获取系统模式数据
                    // The resolver needs the activity as its context before dealWithCode decodes
                    // the reply it holds.
                    systemModeResolve.setCommContext(SystemModeActivityByStorage.this);
                    Map<String, Object> requestResult = systemModeResolve.dealWithCode(true);
                    // "mqttApiTrue", or "false" with code "5", returns before onTimeout. The wait
                    // then goes on: the progress dialog and any timeout posted by
                    // requestSystemMode stay in place.
                    if ("mqttApiTrue".equals(String.valueOf(requestResult.get("result"))) || ("false".equals(String.valueOf(requestResult.get("result"))) && "5".equals(String.valueOf(requestResult.get("code"))))) {
                        return false;
                    } else if ("true".equals(String.valueOf(requestResult.get("result")))) {
                        // A direct answer goes to the view model. onSystemModeLoaded then ends the
                        // wait, because its first step is onTimeout.
                        viewModel.buildModeSettings(SystemModeActivityByStorage.this, systemModeResolve.getReplyData());
                        break;
                    }
                    // Any other result, such as "false" with a code other than "5", only stops the
                    // progress indicators and leaves the screen as it was.
                    onTimeout();
                    break;

                case 1:  //处理提交设置后的应答数据
                    settingResolve.setCommContext(SystemModeActivityByStorage.this);
                    Map<String, Object> settingResult = settingResolve.dealWithCode(true);
                    // The same early-return rule as for what 0: the wait goes on and no toast is
                    // shown.
                    if ("mqttApiTrue".equals(String.valueOf(settingResult.get("result"))) || ("false".equals(String.valueOf(settingResult.get("result"))) && "5".equals(String.valueOf(settingResult.get("code"))))) {
                        return false;
                    } else if ("true".equals(String.valueOf(settingResult.get("result")))) {
                        showToastRes(R.string.setting_success);
                        // After a successful set the dialog is reopened and the mode is read
                        // again, so the screen shows what the device now reports rather than the
                        // local edits.
                        showDialog(SystemModeActivityByStorage.this);
                        requestSystemMode();
                    } else {
                        // A failure shows a toast and ends the wait. settingParams keeps the
                        // user's edits for another try.
                        showToastRes(R.string.setting_fail);
                        onTimeout();
                    }
                    break;

                // what 2 submits settingParams again, with no confirm dialog.
                case 2:
                    sendSystemMode(true);
                    break;
            }
            return false;
        }
    });

    /**
     * Starts an asynchronous read of the device's system mode. The request header is filled on the
     * caller's thread, then the blocking StorageCommunication call runs on a new thread and hands
     * its resolver to handler with what 0. Callers show the progress dialog themselves, except
     * pull-to-refresh, whose own indicator onTimeout stops.
     */
    private void requestSystemMode() {
        requestParams.clear();
        // The 10-second timeout is posted only when the device flag reads "online" in any letter
        // case. Otherwise only a reply ends the wait.
        if ("online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag())){
            postTimeout(10000);
        }
        // Each call overwrites the previous id, so requestMessageId names the latest read.
        requestMessageId = String.valueOf(UUID.randomUUID()).replace("-", "");
        requestParams.putAll(DeviceRequestParams.buildRequestHeader());
        requestParams.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        requestParams.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
        requestParams.put("messageid", requestMessageId);
        requestParams.put("messagetype", "get");
        requestParams.put("datatype", "sysmode");
        requestParams.put("identifier",
                EndpointSelector.methodNameOf(EndpointSelector.Endpoint.GetSystemMode));
        new Thread(new Runnable() {
            // The Message is obtained when the Runnable is built, then filled and sent from the
            // worker thread. systemModeResolve is assigned on the worker before sendMessage, and
            // the handler reads it on the thread that created handler.
            Message message = handler.obtainMessage();

            @Override
            public void run() {
                // getSystemMode blocks on this worker thread; its resolver reaches the handler
                // through the systemModeResolve field.
                StorageCommunication a01Communication = new StorageCommunication();
                systemModeResolve = a01Communication.getSystemMode(requestParams);
                message.what = 0;
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Draws one mode. It enables OK when the rule allows it, reads the stored device values, hides
     * every option panel, applies the backup SOC, then checks the matching checkbox and shows that
     * mode's panels. It runs both for device data (applyModeFromData) and for user taps
     * (onModeCheckChanged), and it writes "mode", "backupSOC" and sometimes "sellingFirst" into
     * settingParams.
     */
    private void showMode(int index) {
        double temp = 0.00;

        String peakTime = "";
        String valleyTime = "";
        String peakPower = "";
        String essStatus = "";
        String type = "";

        // 代表智慧电力模式
        type = getIntent().getBundleExtra("data").getInt("type", 1) + "";
        // OK is only ever enabled here, never disabled. With type "0" only mode 6 enables it, and
        // with any other type every mode except 6 does. For example, type 1 with mode 6 leaves the
        // button as it was, possibly still disabled by PeakPowerTextWatcher.
        if ((type.equals("0") && index == 6) || (!type.equals("0")&&index != 6) )
            okButton.setEnabled(true);

        currentMode = index;
        try {
            // A missing peakPower falls back to "5000", which the peak shaving field then shows.
            peakPower = ParseUtils.toPlainNumberStringOr(systemModeData.get(0).get("peakPower"), "5000");
            // A missing or non-numeric backupSOC makes parseDouble throw. The catch block then
            // resets the values, and every step after this one (switches, area, income) is
            // skipped. An empty systemModeData throws one line earlier.
            temp = Double.parseDouble(String.valueOf(systemModeData.get(0).get("backupSOC")));
            peakTime = String.valueOf(systemModeData.get(0).get("peak"));
            valleyTime = String.valueOf(systemModeData.get(0).get("valley"));
            // "0" maps to discharge, "1" to charge, and anything else, including a missing value,
            // to standby. onEssStatusSelected uses the same order 0, 1, 2.
            if ("0".equals(String.valueOf(systemModeData.get(0).get("essStatus"))))
                essStatus = getString(R.string.battery_on_discharge);
            else if ("1".equals(String.valueOf(systemModeData.get(0).get("essStatus"))))
                essStatus = getString(R.string.battery_on_charge);
            else
                essStatus = getString(R.string.battery_on_standby);

               // Only "1" turns valley charging on. The isPressed check in onValleyChargeChanged
               // keeps this setChecked from editing settingParams.
               if ("1".equals(String.valueOf(systemModeData.get(0).get("valleycharge"))))
                       mixPvChargeSwitch.setChecked(true);
                else  mixPvChargeSwitch.setChecked(false);

            // 1.是否售电自用优先 开关
            if ("1".equals(String.valueOf(systemModeData.get(0).get("sellingFirst")))) {
                sellingFirstSwitch.setChecked(true);
                settingParams.put("sellingFirst", "1");
            } else {
                sellingFirstSwitch.setChecked(false);
                // Only an explicit "0" is written back; any other value, such as a missing key,
                // leaves settingParams "sellingFirst" as loaded.
                if ("0".equals(String.valueOf(systemModeData.get(0).get("sellingFirst")))) {
                    settingParams.put("sellingFirst", "0");
                }
            }

            // 2.电池电网电力价格地区 下拉框
            String priceArea = systemModeData.get(0).get("area") == null ? "" : String.valueOf(systemModeData.get(0).get("area"));

            // An area code is shown by its display name when the price area list is loaded and
            // contains it, and otherwise as the raw code. showPriceAreaDialog later swaps a raw
            // code for its name if the list arrives after this runs. For income below, only "0"
            // shows no; any other value, even a missing one, shows yes.
            if (!priceArea.isEmpty()) {
                if (!areaCodes.isEmpty()) {
                    int areaIndex = areaCodes.indexOf(priceArea);
                    if (areaIndex != -1)
                        priceAreaText.setText(areaNames.get(areaIndex));
                    else priceAreaText.setText(priceArea);
                } else priceAreaText.setText(priceArea);
            } else priceAreaText.setText("");


            // 3.是否有电力价格的收益
            if ("0".equals(String.valueOf(systemModeData.get(0).get("income"))))
                incomeText.setText(getString(R.string.no));
            else
                incomeText.setText(getString(R.string.yes));

        } catch (Exception e) {
            // Resets the display values. peakPower keeps whatever was read before the failure, or
            // "" if nothing was read.
            temp = 0.00;
            peakTime = "";
            valleyTime = "";
            essStatus = "";
        }

        // The mode is stored as text, e.g. "5"; the OK checks parse it back with
        // Double.parseDouble.
        settingParams.put("mode", String.valueOf(index));

        // Every option panel is hidden first, so only the selected mode's panels become visible
        // below.
        backupBatteryLayout.setVisibility(View.GONE);
        backupBatteryView.setVisibility(View.GONE);

        redundantEnergyLayout.setVisibility(View.GONE);
        redundantEnergyView.setVisibility(View.GONE);

        mixedLayout.setVisibility(View.GONE);
        mixedView.setVisibility(View.GONE);

        peakValleyLayout.setVisibility(View.GONE);
        peakValleyView.setVisibility(View.GONE);

        manualStandbyView.setVisibility(View.GONE);
        manualStandbyContainerView.setVisibility(View.GONE);

        peakShavingLayout.setVisibility(View.GONE);
        peakShavingView.setVisibility(View.GONE);

        sellingFirstLine.setVisibility(View.GONE);
        sellingFirstSwitch.setVisibility(View.GONE);
        mixedPeakTimeView.setVisibility(View.GONE);
        priceFollowsNote.setVisibility(View.GONE);
        priceAreaView.setVisibility(View.GONE);
        incomeSettingView.setVisibility(View.GONE);
        incomeMessageView.setVisibility(View.GONE);

        // Passing the same value twice shows no tip and only clamps it. A stored 100 shows as 90,
        // and a stored 20 with socMin 30 stays 20. The result also goes into settingParams
        // "backupSOC".
        setBackupSoc(temp, temp, false);
        // setChecked on these boxes does fire checkChangeListener, but onModeCheckChanged ignores
        // changes that do not come from a press, so this cannot loop back into showMode.
        switch (index) {
            case modePeakValley:
                checkBoxMixed.setChecked(false);
                checkBoxRedundantEnergy.setChecked(false);
                checkBoxBackupBattery.setChecked(false);
                checkBoxManualControl.setChecked(false);
                checkBoxPeakValley.setChecked(true);
                checkBoxPeakShaving.setChecked(false);
                checkBoxPriceFollows.setChecked(false);

                peakValleyLayout.setVisibility(View.VISIBLE);
                peakValleyView.setVisibility(View.VISIBLE);

                peakValleyPeakTimeView.setUnitValue(peakTime);
                peakValleyValleyTimeView.setUnitValue(valleyTime);
                break;
            case modeRedundant://冗余能量
                checkBoxRedundantEnergy.setChecked(true);
                checkBoxBackupBattery.setChecked(false);
                checkBoxMixed.setChecked(false);
                checkBoxManualControl.setChecked(false);
                checkBoxPeakValley.setChecked(false);
                checkBoxPeakShaving.setChecked(false);
                checkBoxPriceFollows.setChecked(false);

                redundantEnergyLayout.setVisibility(View.VISIBLE);
                redundantEnergyView.setVisibility(View.VISIBLE);
                break;
            case modeManual:
                checkBoxManualControl.setChecked(true);
                checkBoxRedundantEnergy.setChecked(false);
                checkBoxMixed.setChecked(false);
                checkBoxBackupBattery.setChecked(false);
                checkBoxPeakValley.setChecked(false);
                checkBoxPeakShaving.setChecked(false);
                checkBoxPriceFollows.setChecked(false);

                manualStandbyView.setVisibility(View.VISIBLE);
                manualStandbyContainerView.setVisibility(View.VISIBLE);
                manualStandbyView.setName(essStatus);
                break;
            case modeMixed:
                checkBoxMixed.setChecked(true);
                checkBoxRedundantEnergy.setChecked(false);
                checkBoxBackupBattery.setChecked(false);
                checkBoxManualControl.setChecked(false);
                checkBoxPeakValley.setChecked(false);
                checkBoxPeakShaving.setChecked(false);
                checkBoxPriceFollows.setChecked(false);

                mixedLayout.setVisibility(View.VISIBLE);
                mixedView.setVisibility(View.VISIBLE);
                mixedPeakTimeView.setVisibility(View.VISIBLE);
                // The selling-first row appears only in mixed mode, when the device reports the
                // SellingFirst feature and isCountrySupported returns true.
                if ( BaseApplication.getApStorageInfo().getSupportFunction(FeatureName.SellingFirst) &&
                        isCountrySupported()
                ){
                    sellingFirstLine.setVisibility(View.VISIBLE);
                    sellingFirstSwitch.setVisibility(View.VISIBLE);
                }
                break;
            case modeBackup:
                checkBoxBackupBattery.setChecked(true);
                checkBoxRedundantEnergy.setChecked(false);
                checkBoxMixed.setChecked(false);
                checkBoxManualControl.setChecked(false);
                checkBoxPeakValley.setChecked(false);
                checkBoxPeakShaving.setChecked(false);
                checkBoxPriceFollows.setChecked(false);

                backupBatteryLayout.setVisibility(View.VISIBLE);
                backupBatteryView.setVisibility(View.VISIBLE);
                break;

            case modePeakShaving: //波峰功率削减模式
                checkBoxMixed.setChecked(false);
                checkBoxRedundantEnergy.setChecked(false);
                checkBoxBackupBattery.setChecked(false);
                checkBoxManualControl.setChecked(false);
                checkBoxPeakValley.setChecked(false);
                checkBoxPeakShaving.setChecked(true);
                checkBoxPriceFollows.setChecked(false);

                peakShavingLayout.setVisibility(View.VISIBLE);
                peakShavingView.setVisibility(View.VISIBLE);
                if (peakPowerWatcher ==null)
                    peakPowerWatcher =  new PeakPowerTextWatcher();
                // The watcher is detached while the loaded value is written. Setting the text
                // therefore neither stores anything in settingParams nor toggles OK, and later
                // user edits are validated again.
                peakPowerInput.removeTextChangedListener(peakPowerWatcher);
                peakPowerInput.setText(peakPower);
                peakPowerInput.addTextChangedListener(peakPowerWatcher);
                break;

            case modePriceFollows: // 智慧电价模式
                checkBoxMixed.setChecked(false);
                checkBoxPeakShaving.setChecked(false);
                checkBoxRedundantEnergy.setChecked(false);
                checkBoxBackupBattery.setChecked(false);
                checkBoxManualControl.setChecked(false);
                checkBoxPeakValley.setChecked(false);
                checkBoxPeakShaving.setChecked(false);
                checkBoxPriceFollows.setChecked(true);

                // Mode 6 shows the price area and income rows. Their click handlers and dialogs
                // exist only after showPriceAreaDialog has run with a non-empty area list.
                layoutPriceFollows.setVisibility(View.VISIBLE);
                priceFollowsNote.setVisibility(View.VISIBLE);
                priceAreaView.setVisibility(View.VISIBLE);
                incomeSettingView.setVisibility(View.VISIBLE);
                incomeMessageView.setVisibility(View.VISIBLE);

                break;
            default:

                break;
        }
    }


    /**
     * Returns true only when a login exists and its country code is neither "44" nor "53". With no
     * login it returns false, which hides the selling-first row.
     */
    private boolean isCountrySupported(){
        boolean isNot = false;
        FullUser user = BaseApplication.getLoginInfo();
        if (user != null ){
            String country = BaseApplication.getLoginInfo().getUser().getCountry();
            if (!country.equals("44") &&
                    !country.equals("53")
            ) isNot = true;
        }
        return isNot;
    }

    // 点击 电池电网电力价格地区，区域只有这个生效
    private void showPriceAreaDialog(String Country) {
        // Sets up the mode 6 options from the loaded areaCodes. It builds each display name as the
        // country name followed by the code in parentheses, e.g. "X" and "ES" give "X(ES)", fixes
        // a raw code already shown in priceAreaText, and creates the area and income dialogs with
        // their listeners. An empty list sets up nothing, so the two rows get no click handlers.
        if (areaCodes.size() == 0)
            return;

        layoutPriceFollows.setVisibility(View.VISIBLE);
        clickSettingUnitIcon.setVisibility(View.VISIBLE);

        areaDialog = new OptionListDialog(this, R.style.dialog_component_options);
        areaNames.clear();
        // AT24 代码=  国家+ (地区)
        for (String code : areaCodes) areaNames.add(Country + "(" + code + ")");

        // 从显示控件中获取数据，只有没有失败时有用，防止首次AT24值在地区值中可以找到
        String name = priceAreaText.getText().toString();
        // priceAreaText holds a raw code only when showMode ran before the area list arrived. A
        // match is replaced by its display name, and a name containing "(ES)" switches the note to
        // the second text.
        int index = areaCodes.indexOf(name);
        if (index != -1) {
            priceAreaText.setText(areaNames.get(index));
            if (areaNames.get(index).contains("(ES)"))
                ((TextView) priceFollowsNote).setText(CommUtils.getResString(R.string.noteIntelligentMode2));
            else ((TextView) priceFollowsNote).setText(CommUtils.getResString(R.string.noteIntelligentMode));
        }

        areaDialog.setOptions(areaNames);
        // A selection uses the same index for areaCodes and areaNames.
        areaDialog.setOnItemSelectedListener((index1) -> onPriceAreaSelected(index1));
        priceAreaView.setOnClickListener((v) -> onPriceAreaClick(v));

        // Option 0 is yes and option 1 is no; onIncomeSelected turns that index into "1" or "0".
        incomeDialog = new OptionListDialog(this, R.style.dialog_component_options);
        ArrayList<String>incomeKinds = new ArrayList<>();
        incomeKinds.add(getString(R.string.yes));
        incomeKinds.add(getString(R.string.no));
        incomeDialog.setOptions(incomeKinds);
        incomeDialog.setOnItemSelectedListener((index1) -> onIncomeSelected(incomeKinds,index1));
        incomeSettingView.setOnClickListener((v) -> onIncomeClick(v));
    }

    /**
     * Pull-to-refresh reads the mode again, and load-more is off. onTimeout stops the header
     * animation when the read ends.
     */
    private void initRefreshLayout() {
        smartRefreshLayout.setRefreshHeader(new ClassicsHeader(this));
        smartRefreshLayout.setEnableLoadMore(false);
        smartRefreshLayout.setOnRefreshListener((refreshLayout -> onRefresh(refreshLayout)));
    }

    /**
     * Binds every view, wires the checkboxes and clickable rows to the two shared listeners,
     * applies the demo and launch-type variants and reads socMin. initViewModel runs before the
     * intent data goes to the view model, because results arrive through the observer it
     * registers.
     */
    private void initViews() {
        smartRefreshLayout = (RefreshLayout) findView(R.id.smart_refresh_layout);
        checkBoxBackupBattery = (CheckBox) findView(R.id.checkbox_backup_battery);
        checkBoxRedundantEnergy = (CheckBox) findView(R.id.checkbox_redundant_energy_control);
        checkBoxMixed = (CheckBox) findView(R.id.checkbox_mixed);
        checkBoxManualControl = (CheckBox) findView(R.id.checkbox_manual_control);
        checkBoxPeakValley = (CheckBox) findView(R.id.checkbox_peak_valley);
        backupBatteryLayout = (ConstraintLayout) findView(R.id.layout_backup_battery);
        mixedLayout = (ConstraintLayout) findView(R.id.layout_mixed);
        redundantEnergyLayout = (ConstraintLayout) findView(R.id.layout_redundant_energy_control);
        peakValleyLayout = (ConstraintLayout) findView(R.id.layout_peak_valley);
        mixedPeakTimeView = (ClickInSettingUnitViewByEcu) findView(R.id.mixed_peak_time);
        mixedValleyTimeView = (ClickInSettingUnitViewByEcu) findView(R.id.mixed_valley_time);
        manualStandbyView = (ClickInSettingUnitViewByEcu) findView(R.id.manual_control_standby);
        peakValleyPeakTimeView = (ClickInSettingUnitViewByEcu) findView(R.id.peak_valley_peak_time);
        peakValleyValleyTimeView = (ClickInSettingUnitViewByEcu) findView(R.id.peak_valley_valley_time);

        mixedValueText = (TextView) findView(R.id.tv_mixed_value);
        peakValleyValueText = (TextView) findView(R.id.tv_peak_valley_value);
        backupValueText = (TextView) findView(R.id.tv_backup_value);
        redundantValueText = (TextView) findView(R.id.tv_redundant_value);

        redundantLeftIcon = (ImageView) findView(R.id.iv_redundant_left);
        backupLeftIcon = (ImageView) findView(R.id.iv_backup_left);
        mixedLeftIcon = (ImageView) findView(R.id.iv_mixed_left);
        peakValleyLeftIcon = (ImageView) findView(R.id.iv_peak_valley_left);
        redundantRightIcon = (ImageView) findView(R.id.iv_redundant_right);
        mixedRightIcon = (ImageView) findView(R.id.iv_mixed_right);
        backupRightIcon = (ImageView) findView(R.id.iv_backup_right);
        peakValleyRightIcon = (ImageView) findView(R.id.iv_peak_valley_right);

        backupBatteryView = findView(R.id.view_backup_battery);
        redundantEnergyView = findView(R.id.view_redundant_energy_control);
        mixedView = findView(R.id.view_mixed);
        manualStandbyContainerView = findView(R.id.view_control_standby);
        peakValleyView = findView(R.id.view_peak_valley);
        okButton = (Button) findView(R.id.btn_ok);
        mixPvChargeSwitch = (Switch) findView(R.id.mix_pv_charge_switch);

        checkBoxPeakShaving = (CheckBox) findView(R.id.checkbox_peak_shaving) ;//设置 波峰功率削减模式
        peakPowerInput = (EditText) findView(R.id.et_peak_shaving_power_value);
        peakShavingView = findView(R.id.view_peak_shaving);

        sellingFirstSwitch = (Switch) findView(R.id.mix_selling_first_switch);
        sellingFirstLine = findView(R.id.line_mix_selling_first);

        checkBoxPriceFollows = (CheckBox) findView(R.id.checkbox_price_follows);// 设置 智慧电价模式
        peakShavingLayout = (ConstraintLayout) findView(R.id.layout_peak_shaving);
        layoutPriceFollows = findView(R.id.view_layout_priceFollows);
        priceFollowsNote = findView(R.id.tv_note_price_follows);
        priceAreaText = (TextView) findView(R.id.tv_price_area);
        priceAreaView = findView(R.id.view_setting_priceArea);
        clickSettingUnitIcon =  findView(R.id.click_setting_unit_icon);
        incomeSettingView = findView(R.id.view_setting_inCome);
        incomeMessageView = findView(R.id.view_msg_inCome);
        incomeText = (TextView) findView(R.id.tv_inCome);
        incomeIcon = findView(R.id.iv_income_icon);

        checkBoxBackupBattery.setEnabled(true);
        checkBoxRedundantEnergy.setEnabled(true);
        checkBoxMixed.setEnabled(true);
        checkBoxManualControl.setEnabled(true);
        checkBoxPeakValley.setEnabled(true);
        checkBoxPeakShaving.setEnabled(true);

        // All seven boxes share one listener; onModeCheckChanged tells them apart by view id.
        checkBoxBackupBattery.setOnCheckedChangeListener(checkChangeListener);
        checkBoxRedundantEnergy.setOnCheckedChangeListener(checkChangeListener);
        checkBoxMixed.setOnCheckedChangeListener(checkChangeListener);
        checkBoxManualControl.setOnCheckedChangeListener(checkChangeListener);
        checkBoxPeakValley.setOnCheckedChangeListener(checkChangeListener);
        checkBoxPeakShaving.setOnCheckedChangeListener(checkChangeListener);
        checkBoxPriceFollows.setOnCheckedChangeListener(checkChangeListener);

        // The arrows, time rows, manual state row and OK all go through onModeViewClick, which
        // switches on the view id.
        redundantLeftIcon.setOnClickListener(clickListener);
        backupLeftIcon.setOnClickListener(clickListener);
        mixedLeftIcon.setOnClickListener(clickListener);
        peakValleyLeftIcon.setOnClickListener(clickListener);
        redundantRightIcon.setOnClickListener(clickListener);
        mixedRightIcon.setOnClickListener(clickListener);
        backupRightIcon.setOnClickListener(clickListener);
        peakValleyRightIcon.setOnClickListener(clickListener);
        mixedPeakTimeView.setOnClickListener(clickListener);
        mixedValleyTimeView.setOnClickListener(clickListener);
        manualStandbyView.setOnClickListener(clickListener);
        peakValleyPeakTimeView.setOnClickListener(clickListener);
        peakValleyValleyTimeView.setOnClickListener(clickListener);
        okButton.setOnClickListener(clickListener);

        disclaimerView = findViewById(R.id.disclaimer);
        disclaimerView.setOnClickListener(view -> onDisclaimerClick(view));
        FullUser fullUser = BaseApplication.getLoginInfo();
        // 虚拟账号不显示ok按钮
        if (fullUser != null && fullUser.getUser().getDemo_flag() != null && fullUser.getUser().getDemo_flag()) {
            okButton.setVisibility(View.GONE);
        } else okButton.setVisibility(View.VISIBLE);

        mixPvChargeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onValleyChargeChanged(buttonView,isChecked));
        sellingFirstSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onSellingFirstChanged(buttonView,isChecked));

        // The device's minimum SOC, given as text, becomes the lower bound used by setBackupSoc
        // and by the OK check.
        socMin = Double.parseDouble(BaseApplication.getApStorageInfo().getSocMin());
        initViewModel();
        initRefreshLayout();

        String type = getIntent().getBundleExtra("data").getInt("type", 1) + "";
        // "0" 代表是智慧电力模式
        String strData = getIntent().getBundleExtra("data").getString("data", "");
        ActionBar actionBar = findViewById(R.id.action_bar);
        // Type "0" shows the AI variant: its layout, the disclaimer link, the disclaimer dialog
        // unless it was already accepted, and the AI title. Any other type shows the common layout
        // and title.
        if (type.equals("0")) {
            //适配layout
            findViewById(R.id.viewAI).setVisibility(View.VISIBLE);
            // 免责声明

            disclaimerView.setVisibility(View.VISIBLE);
            showDisclaimer(1);
            actionBar.setTitle(getString(R.string.ai_mode));
        }else{
            //适配layout
            findViewById(R.id.viewCommon).setVisibility(View.VISIBLE);
            disclaimerView.setVisibility(View.GONE);
            actionBar.setTitle(getString(R.string.system_ctl_mode));
        }

        // A non-empty "data" extra is parsed as a JSON list of maps and drawn at once, without
        // waiting for a device read.
        if (!strData.isEmpty()){
            List<Map<String, Object>> data = new Gson().fromJson(strData, new TypeToken<List<Map<String, Object>>>() {}.getType());
            Log.e("data",strData);
            viewModel.buildModeSettings(this,data); // 传入的数据直接显示
        }
    }

    /**
     * Observing with this activity as owner delivers each map on the main thread while the
     * activity is at least started.
     */
    private void initViewModel() {
        viewModel = new ViewModelProvider(this).get(SystemModeByStorageViewModel.class);
        viewModel.getModeLiveData().observe(this, (map) -> onSystemModeLoaded(map));
    }

    // 回调
    private void onPriceAreaSelected(int index) {
        // Stores the chosen code, not the display name, in settingParams "area". Code "ES" picks
        // the second note text, and any other code picks the first.
        areaDialog.dismiss();
        priceAreaText.setText(areaNames.get(index));
        Log.i("twt","area:"+areaCodes.get(index));
        settingParams.put("area", areaCodes.get(index));
        if ("ES".equals(areaCodes.get(index)))
            ((TextView) priceFollowsNote).setText(CommUtils.getResString(R.string.noteIntelligentMode2));
        else  ((TextView) priceFollowsNote).setText(CommUtils.getResString(R.string.noteIntelligentMode));
    }

    private void onPriceAreaClick(View v) {
        if (areaDialog != null) areaDialog.show();
    }

    /**
     * Index 0 is yes and stores "1"; index 1 stores "0".
     */
    private void onIncomeSelected( ArrayList<String> incomeNames , int index) {
        incomeDialog.dismiss();
        incomeText.setText(incomeNames.get(index));
        settingParams.put("income", index == 0 ?"1":"0");
    }

    private void onIncomeClick(View v){
        if (incomeDialog != null) incomeDialog.show();
    }

    private void onRefresh(RefreshLayout refreshLayout) {
        requestSystemMode();
    }

    /**
     * A tap on the disclaimer link always shows the view-only dialog, even after it was accepted.
     */
    private void onDisclaimerClick(View view) {
        showDisclaimer(0);
    }

    //是否谷电充电
    private void onValleyChargeChanged(CompoundButton buttonView, boolean isChecked) {
        // isPressed is false for the setChecked calls from showMode, so only a user tap edits
        // "valleycharge".
        if (!buttonView.isPressed()) return;
        settingParams.put("valleycharge", isChecked ?"1":"0");
    }

    /**
     * Same isPressed rule as the valley switch: checked stores "1", unchecked stores "0".
     */
    private void onSellingFirstChanged(CompoundButton buttonView, boolean isChecked) {
        if (!buttonView.isPressed()) return;
        settingParams.put("sellingFirst", isChecked ? "1":"0");
    }

    /**
     * Handles each map the view model publishes. onTimeout runs first, so the dialog and refresh
     * stop even for an empty map. A non-empty map replaces both settingParams and systemModeData,
     * backupSoc follows the device value, and applyModeFromData redraws the screen, so local edits
     * not yet submitted are dropped.
     */
    private void onSystemModeLoaded(Map map) {
        onTimeout();
        if (map.isEmpty()) return;

        settingParams.clear();
        settingParams.putAll((Map<String, Object>)map);
        systemModeData.clear();
        systemModeData.add((Map<String, Object>)map);

        // backupSoc is updated only when the key is present; otherwise the previous value stays
        // until showMode resets it.
        if (systemModeData.get(0).get("backupSOC") != null) {
            backupSoc = Double.parseDouble(String.valueOf(systemModeData.get(0).get("backupSOC")));
        }

        applyModeFromData();
    }

    /**
     * Dispatches taps by view id. Time rows open the time editor, OK validates and confirms, the
     * arrows step backup SOC by 10, and the manual row picks a battery state that is sent at once.
     */
    private void onModeViewClick(View v) {
        switch (v.getId()) {
            case R.id.peak_valley_peak_time://峰谷电峰时设置
            case R.id.peak_valley_valley_time:
            case R.id.mixed_peak_time://混合模式，峰时
            case R.id.mixed_valley_time://混合模式，谷时
                Bundle bundle = new Bundle();

                // The current time lists go to the editor as JSON text; a missing list is sent as
                // an empty array "[]".
                bundle.putString("peakTime", JSON.toJSONString(null == settingParams.get("peakTime") ? new ArrayList<String>() : settingParams.get("peakTime")));
                bundle.putString("valleyTime", JSON.toJSONString(null == settingParams.get("valleyTime") ? new ArrayList<String>() : settingParams.get("valleyTime")));
                // The edited lists come back in onActivityResult with request code 1001.
                openActivityForResult(PeakValleyWebActivity.class, bundle, 1001);
                break;
            case R.id.btn_ok:
                //判断时间有没有交叉
                List<String> timeList = new ArrayList<>();
                // Peak and valley slots are merged into one list so that ListUtils.hasOverlap
                // checks them together.
                List<String> valleyList = ParseUtils.parseStringList(JSON.toJSONString(settingParams.get("valleyTime")), "");
                List<String> peakList = ParseUtils.parseStringList(JSON.toJSONString(settingParams.get("peakTime")), "");
                timeList.addAll(peakList);
                timeList.addAll(valleyList);

                // The checks run in order, and only the first failing one alerts. A mode of 0 or
                // less is refused, so a stored "0" never reaches the confirm dialog.
                if (Double.parseDouble(String.valueOf(settingParams.get("mode"))) <= 0) {
                    showAlert(this, R.string.ess_no_system_mode);
                } else if ((Double.parseDouble(String.valueOf(settingParams.get("mode"))) == 1 || Double.parseDouble(String.valueOf(settingParams.get("mode"))) == 3) && Double.parseDouble(String.valueOf(settingParams.get("backupSOC"))) < socMin) {
                    // Modes 1 and 3 need backupSOC of at least socMin. For example, 20 with socMin
                    // 30 shows an alert ending in "30%".
                    showAlertMessage(this, CommUtils.getResStringOrDefault(R.string.ess_soc_min, "") + " " + ParseUtils.toPlainNumberStringOr(socMin, "30") + "%");
                } else if (Double.parseDouble(String.valueOf(settingParams.get("mode"))) == 3 && ListUtils.hasOverlap(timeList)) {
                    // Mode 3 is refused when any peak and valley slots overlap.
                    showAlert(this, R.string.ess_peak_valley_time_overlap);
                    //当选择电力波峰功率削减模式时 判断输入的功率是否在100-50000之间
                } else if (Double.parseDouble(String.valueOf(settingParams.get("mode"))) == 5 &&
                        (100 > ParseUtils.parseDoubleSafe(String.valueOf(settingParams.get("peakPower")))
                                || ParseUtils.parseDoubleSafe(String.valueOf(settingParams.get("peakPower"))) > 50000)
                ){
                    // Mode 5 accepts peakPower from 100 to 50000 inclusive. The value may be the
                    // Editable stored by PeakPowerTextWatcher, and String.valueOf gives its text.
                    showAlert(this, R.string.ess_peak_shaving_power_out_range);
                }else if (Double.parseDouble(String.valueOf(settingParams.get("mode"))) == 6  &&  !isOnline ){
                        // The confirm text comes from resources localized to
                        // BaseApplication.getLanguage(); the title uses the activity's own
                        // resources.
                        Resources res = AppUtils.createLocalizedResources(BaseApplication.getLanguage()); // 获取当前语言对应的Resources
                        NoticeDialog noticeDialog = new NoticeDialog(this, R.style.dialog_component_options);
                        noticeDialog.setTitleText(getString(R.string.note));
                        noticeDialog.setContentText("该功能目前仅支持登录用户");
                        noticeDialog.setCancelVisible(false);
                        noticeDialog.setConfirmText(res.getString(R.string.ok));
                        noticeDialog.refreshViews();
                        noticeDialog.setDialogListener( new NoticeDialog.NoticeDialogListener() {
                                                @Override
                                                public void onConfirm() {
                                                    noticeDialog.dismiss();
                                                }

                                                @Override
                                                public void onCancel() {

                                                }
                                            }
                        );
                        noticeDialog.show();
                        break;

                }else {
                    // All checks passed, so the confirm dialog submits when the user presses OK.
                    showModeConfirmDialog();
                    break;
                }
                // Reached only after an alert branch; it closes any progress dialog still showing.
                dismissDialog();
                break;

            case R.id.iv_redundant_left: //冗余能量控制
            case R.id.iv_backup_left: //备用电池
            case R.id.iv_mixed_left: //混合
            case R.id.iv_peak_valley_left: //峰谷电
                // The left arrows step 10 down. Below socMin the alert shows and the value stays:
                // with socMin 30, 40 goes to 30, then 30 to 20 is refused.
                setBackupSoc(backupSoc, backupSoc - 10.0, true);
                break;

            case R.id.iv_redundant_right: //冗余能量控制
            case R.id.iv_backup_right: //备用电池
            case R.id.iv_mixed_right: //混合
            case R.id.iv_peak_valley_right: //峰谷电
                // 如果 现在的backupSoc < 最小电量 ，就直接是socMin , 否则是backupSOC+10
                setBackupSoc(backupSoc, backupSoc < socMin ? socMin : backupSoc + 10, false);
                break;

            case R.id.manual_control_standby: //手动控制 下拉框选择放电/充电/待机
                // The options are in the order discharge, charge, standby, so positions 0, 1, 2
                // match the essStatus values read in showMode.
                String[] spinnerData = {getResources().getString(R.string.battery_on_discharge), getResources().getString(R.string.battery_on_charge), getResources().getString(R.string.battery_on_standby)};
                new DialogBuilder(this, "BOTTOM")
                        .setCancelable(false)
                        .setCancelButton(CommUtils.getResStringOrDefault(R.string.cancel, ""), null)
                        .setItems(spinnerData, ((parent, itemView, position, id) -> onEssStatusSelected(parent, itemView, position, id)))
                        .build()
                        .show();
                break;
        }
    }



    /**
     * Only user taps count; programmatic checks from showMode are ignored. Unchecking the current
     * mode shows the dialog and reads the device again, which restores the mode the device holds.
     * Checking another box changes only the screen until OK is pressed.
     */
    private void onModeCheckChanged(CompoundButton buttonView, boolean isChecked) {
        if (!buttonView.isPressed()) {
            return;
        }
        if (!isChecked) {
            //取消选中时重新获取系统模式
            showDialog(this);
            requestSystemMode();
        } else {
            // An unknown view id returns with no change.
            int checkedType = -1;

            if (buttonView.getId() == R.id.checkbox_backup_battery) {
                checkedType = modeBackup;
            } else if (buttonView.getId() == R.id.checkbox_redundant_energy_control) {
                checkedType = modeRedundant;
            } else if (buttonView.getId() == R.id.checkbox_mixed) {
                checkedType = modeMixed;
            } else if (buttonView.getId() == R.id.checkbox_manual_control) {
                checkedType = modeManual;
            } else if (buttonView.getId() == R.id.checkbox_peak_valley) {
                checkedType = modePeakValley;
            } else if (buttonView.getId() == R.id.checkbox_peak_shaving){
                checkedType = modePeakShaving;
            } else if (buttonView.getId() == R.id.checkbox_price_follows) {
                checkedType = modePriceFollows;
            }else return;
            showMode(checkedType);
        }
    }

    /**
     * Positions 0 to 2 are stored as essStatus text and submitted straight away through
     * sendSystemMode, skipping the OK checks and the confirm dialog. Any other position does
     * nothing.
     */
    private void onEssStatusSelected(AdapterView parent, View itemView, int position, long id) {
        if (position < 3) {
            settingParams.put("essStatus", String.valueOf(position));
            sendSystemMode(false);
        }
    }

    //显示免责条款
    private void showDisclaimer(int requestSource) {
        // Source 0 is the user tap and always shows the view-only dialog. Source 1 is the
        // automatic show when the AI variant opens, and it is skipped once the "AIModeDisclaimer"
        // preference is true. Both share one lazily created dialog.
        switch (requestSource) {
            case 0:
                if (null == this.disclaimerDialog) disclaimerDialog = new AiDisclaimerDialog(this);
                disclaimerDialog.asViewOnly().show();
                break;
            case 1:
                boolean tick = PrefsUtils.getBoolean2("AIModeDisclaimer");
                if (tick) return;
                if (null == disclaimerDialog) disclaimerDialog = new AiDisclaimerDialog(this);
                disclaimerDialog.show();
                break;
        }
    }

    //请求电池电网电力价格地区
    private void requestPriceArea(){
        // Asks the server for the logged-in user's price areas. A response with code 1 is applied
        // on the UI thread through showPriceAreaDialog. It expects a login, since the user id
        // comes from BaseApplication.getLoginInfo().
        Map<String, Object> params = new HashMap<>();
        FullUser user = BaseApplication.getLoginInfo();
        params.put("userId",user.getUser().getId());
        OkHttpRequester httpRequester = new OkHttpRequester();
        httpRequester.post(this, ApiUrls.PRICE_AREA_URL, params, new ResultCallback<BaseData<PriceAreaPo>>() {
            @Override
            @SuppressLint("SetTextI18n")
            public void onSuccess(BaseData<PriceAreaPo> data) {
                // Other codes are ignored, which leaves areaCodes empty and the mode 6 rows
                // without dialogs.
                if(data.getCode()==1){
                    runOnUiThread(() -> applyPriceArea( data));
                }
            }

            private void applyPriceArea(BaseData<PriceAreaPo> data) {
                try {
                    areaCodes.clear();
                    // The old list is cleared and then replaced by the server's list. The country
                    // code becomes a display name used in the area labels.
                    areaCodes = data.getData().getArea();
                    String country = data.getData().getCountry();
                    String countryName = CountryUtils.getCountryName(SystemModeActivityByStorage.this, country);
                    showPriceAreaDialog(countryName);
                }catch (Exception e){
                    // On any exception the list is reset to empty, so showPriceAreaDialog returns
                    // at once.
                    areaCodes = new ArrayList<>();
                    showPriceAreaDialog("");
                }
            }


            @Override
            public void onError(String error, int code) {

            }

            @Override
            public void onFailure(String msg, int code) {
                // A network failure only stops the progress indicators; onError does nothing.
                onTimeout();
            }

            @Override
            public Type getType() {
                return new TypeToken<BaseData<PriceAreaPo>>() {}.getType();
            }

            @Override
            public void onFinish(String msg) {

            }
        });
    }

    // 这里不检查传递选项
    private void sendSystemMode(boolean checkOption) {
        // Submits settingParams as a set request. Like requestSystemMode, it fills the shared
        // requestParams, posts a 10-second timeout only for an online device, and runs the
        // blocking call on a worker thread that hands the resolver to handler with what 1. It
        // shows the progress dialog itself, so callers need not.
        showDialog(this);
        retryCount = 5;
        requestParams.clear();
        if ("online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag())){
            postTimeout(10000);
        }
        // setMessageId is rebuilt for each submit.
        setMessageId = String.valueOf(UUID.randomUUID()).replace("-", "");
        requestParams.putAll(DeviceRequestParams.buildRequestHeader());
        requestParams.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        requestParams.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
        requestParams.put("messageid", setMessageId);
        requestParams.put("messagetype", "set");
        requestParams.put("datatype", "sysmode");
        requestParams.put("identifier",
                EndpointSelector.methodNameOf(EndpointSelector.Endpoint.SetSystemMode));
        new Thread(new Runnable() {
            Message message = handler.obtainMessage();

            @Override
            public void run() {
                StorageCommunication a01Communication = new StorageCommunication();
                // settingParams is passed whole, so every field loaded from the device goes back
                // along with the edited ones.
                settingResolve = a01Communication.setSystemMode(requestParams, settingParams);
                message.what = 1;
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Maps the stored "mode" text to a mode id and draws it. Only the exact strings "0" to "6"
     * match, so a value such as "3.0" or a missing key ("null") draws nothing.
     */
    private void applyModeFromData() {
        int mode = -1;
        String modeStr = String.valueOf(systemModeData.get(0).get("mode"));

        switch (modeStr) {
            case "0": mode = modePeakValley; break;
            case "1": mode = modeRedundant; break;
            case "2": mode = modeManual;    break;
            case "3": mode = modeMixed;     break;
            case "4": mode = modeBackup;    break;
            case "5": mode = modePeakShaving; break;
            case "6": mode = modePriceFollows; break;
        }
        if (mode > -1) showMode(mode);
    }

    /**
     * Builds the message from the on-prefix and the name of currentMode; an id outside 0 to 6
     * leaves the message empty. Cancel only closes the dialog, and OK calls sendSystemMode.
     */
    private void showModeConfirmDialog() {
        String modeName = "";
        switch (currentMode) {
            case modePeakValley:
                modeName = getResources().getString(R.string.system_ctl_mode_on) + " " + getResources().getString(R.string.ess_peak_valley_time_mode);
                break;
            case modeRedundant:
                modeName = getResources().getString(R.string.system_ctl_mode_on) + " " + getResources().getString(R.string.redundant_energy_control_mode);
                break;
            case modeManual:
                modeName = getResources().getString(R.string.system_ctl_mode_on) + " " + getResources().getString(R.string.manual_control_mode);
                break;
            case modeMixed:
                modeName = getResources().getString(R.string.system_ctl_mode_on) + " " + getResources().getString(R.string.mixed_mode);
                break;
            case modeBackup:
                modeName = getResources().getString(R.string.system_ctl_mode_on) + " " + getResources().getString(R.string.backup_battery_mode);
                break;
            case modePeakShaving: //功率削减
                modeName = getResources().getString(R.string.system_ctl_mode_on) + " " + getResources().getString(R.string.ess_peak_shaving_mode);
                break;
            case modePriceFollows: //智慧电价模式
                modeName = getResources().getString(R.string.system_ctl_mode_on) + " " + getResources().getString(R.string.intelligence);
                break;
        }
        new DialogBuilder(this)
                .setTitle(R.string.system_ctl_mode)
                .setMessage(modeName)
                .setTextSize(18)
                .setTitleColor(R.color.dataText_ecu, false)
                .setMessageColor(R.color.dataText_ecu, false)
                .setCancelable(false)
                .setNegativeButton(CommUtils.getResStringOrDefault(R.string.cancel, ""), null)
                .setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok, ""), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendSystemMode(true);
                    }
                })
                .build()
                .show();
    }

    /**
     * 设置备用电量值
     */
    private void setBackupSoc(double originBackupSoc, double newBackupSoc, boolean showTips) {
        // Applies a new backup SOC. It falls back to the old value when the new one is over 100 or
        // below socMin (showing an alert if showTips), then clamps the result and copies it into
        // settingParams and all four value texts.
        if (newBackupSoc > 100) {
            newBackupSoc = originBackupSoc;
        } else if (newBackupSoc < socMin) {
            if (showTips) showAlertMessage(this, CommUtils.getResStringOrDefault(R.string.ess_soc_min, "") + " " + ParseUtils.toPlainNumberStringOr(socMin, "30") + "%");
            newBackupSoc = originBackupSoc;
        }
        backupSoc = newBackupSoc;
        // Final clamp: below 0 becomes 0, and 100 or more becomes 90. For example, a device value
        // of 100 shows as 90.
        if (backupSoc < 0) backupSoc = 0;
        if (backupSoc >= 100) backupSoc = 90;

        // Stored as plain text, so the OK check and the submit see the same value the user sees.
        settingParams.put("backupSOC", ParseUtils.doubleToPlainString(backupSoc));
        backupValueText.setText(ParseUtils.doubleToPlainString(backupSoc));
        backupValueText.append("%");
        redundantValueText.setText(ParseUtils.doubleToPlainString(backupSoc));
        redundantValueText.append("%");
        mixedValueText.setText(ParseUtils.doubleToPlainString(backupSoc));
        mixedValueText.append("%");
        peakValleyValueText.setText(ParseUtils.doubleToPlainString(backupSoc));
        peakValleyValueText.append("%");
    }

    /**
     * Ends any wait by closing the progress dialog and stopping the pull-to-refresh animation. It
     * also runs after successes, as the common way to stop waiting.
     */
    @Override
    public void onTimeout() {
        dismissDialog();
        if (smartRefreshLayout.isRefreshing()) {
            smartRefreshLayout.finishRefresh();
        }
    }

    /**
     * Handles the time editor result for request 1001. Both lists are parsed and stored in
     * settingParams, with null results replaced by empty lists; a result that is not RESULT_OK
     * leaves settingParams unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1001:
                    String valleyTime = data.getStringExtra("valleyTime");
                    String peakTime = data.getStringExtra("peakTime");
                    List<String> valleyTimeList = ParseUtils.parseStringList(valleyTime, "");
                    List<String> peakTimeList = ParseUtils.parseStringList(peakTime, "");
                    valleyTimeList = valleyTimeList == null ? new ArrayList<>() : valleyTimeList;
                    peakTimeList = peakTimeList == null ? new ArrayList<>() : peakTimeList;
                    settingParams.put("valleyTime", valleyTimeList);
                    settingParams.put("peakTime", peakTimeList);
                    break;
            }
        }
    }

    /***************************************************************************************
     * Life Cycle
     ****************************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the screen, then, for non-demo accounts, loads the price areas when the device
        // is online and reports the ElectricityPrice feature.
        super.onCreate(savedInstanceState);
        // Lays the content out as if the status bar were hidden.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_system_mode_by_storage);
        // Read once; the request builders check the flag again on each call.
        isOnline = "online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag());
        initViews();

        FullUser fullUser = BaseApplication.getLoginInfo();
        // 虚拟账号，
        if (fullUser != null && fullUser.getUser().getDemo_flag() != null && fullUser.getUser().getDemo_flag()) {
            // Demo accounts skip the price area request, so the mode 6 rows get no dialogs.
            Log.i("twt","isDemo");
        }else {
            // 获取ElectricityPrice支持，请求国家，在线标志
            if (isOnline && BaseApplication.getApStorageInfo().getSupportFunction(FeatureName.ElectricityPrice)) {
                requestPriceArea();
            }
        }
    }

    /**
     * The receiver lives only while the activity is resumed: it is registered in onResume and
     * unregistered here.
     */
    @Override
    public void onPause() {
        unregisterReceiver(mqttReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver is created on each resume and listens for the "mqtt_service" action.
        mqttReceiver = new SystemModeActivityByStorage.MqttStatusReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("mqtt_service");

        //适配安卓8.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8.0 and later it is registered as not exported.
            registerReceiver(mqttReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mqttReceiver, intentFilter);
        }
        // 是否显示波峰功率削减模块
        if (BaseApplication.getApStorageInfo().getSupportFunction(FeatureName.PeakShavingModeInStorage)){
            // The peak shaving block and its hint follow the device's PeakShavingModeInStorage
            // feature, checked again on every resume.
            findView(R.id.layout_peak_shaving_total).setVisibility(View.VISIBLE);
            findView(R.id.tv_peak_shaving_hint).setVisibility(View.VISIBLE);
        }else {
            findView(R.id.layout_peak_shaving_total).setVisibility(View.GONE);
            findView(R.id.tv_peak_shaving_hint).setVisibility(View.GONE);
        }
    }

    /***************************************************************************************
     * 数据接收
     ****************************************************************************************/

    public class MqttStatusReceiver extends BroadcastReceiver {
        /**
         * Receives "mqtt_service" broadcasts and passes the "message" extra with the shared
         * requestParams to CommUtils.handleReply. Its callbacks stop the wait, push read results
         * to the view model, or treat a 200 status as a successful set and read the mode again.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String message = bundle.getString("message");
            CommUtils.handleReply(requestParams, message, true, SystemModeActivityByStorage.this, new Observer2() {
                @Override
                public void onAdd(Object o) {
                    // Anything other than 200 ends the wait, including a value that does not parse
                    // and so reads as -1.
                    if (200 != ParseUtils.toDoubleOrDefault(o, -1)) {
                        onTimeout();
                    }
                }

                @Override
                public void onRemove(Object o) {
                    // A non-null result cancels the pending timeout, ends the wait, and is parsed
                    // as a list of maps for the view model.
                    if (null != o) {
                        cancelTimeout();
                        onTimeout();
                        viewModel.buildModeSettings(SystemModeActivityByStorage.this, ParseUtils.parseObjectMapList(String.valueOf(o)));
                    }
                }

                @Override
                public void onUpdate(Object o) {
                    if (null != o) {
                        onTimeout();
                        // A 200 status counts as a successful set: it shows a toast, reopens the
                        // dialog and reads the mode again, as the handler does for what 1.
                        if (200 == ParseUtils.toDoubleOrDefault(o, -1) ) {
                            showToastRes(R.string.setting_success);
                            showDialog(SystemModeActivityByStorage.this);
                            requestSystemMode();
                        }
                    }
                }
            });
        }
    }

    /**
     * Validates the peak shaving power while the user types; showMode attaches it for mode 5.
     */
    class PeakPowerTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only values strictly between 100 and 50000 are stored and enable OK; 100 and 50000
            // themselves turn the text red and disable OK. The Editable itself, not a copy of its
            // text, is stored in settingParams.
            double value = ParseUtils.parseDoubleSafe(s.toString());
            if (100 < value && value < 50000) {
                settingParams.put("peakPower", s);
                peakPowerInput.setTextColor(SkinCompatResources.getColor(SystemModeActivityByStorage.this, R.color.dataText_ecu));
                okButton.setEnabled(true);
            } else {
                peakPowerInput.setTextColor(SkinCompatResources.getColor(SystemModeActivityByStorage.this, R.color.red_storage));
                okButton.setEnabled(false);
            }
        }
    }

}

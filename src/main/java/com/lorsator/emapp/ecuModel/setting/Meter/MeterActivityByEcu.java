/*
 * Shows and edits an ECU's meter settings: an on/off switch, a function mode, two three-decimal
 * values and three phase lists. Reads and writes are Command_Id 52 requests that EcuApi sends on a
 * background thread. The thread stores the reply in dataList and posts a message to resultHandler
 * on the main thread; the message's what code is 0 for a query and 1 for a set. A query reply
 * fills the string fields and updateViews pushes them to the widgets. The set path reads the
 * widgets back into the same fields before sending, and selectPhaseMode keeps meterFunc and the
 * visible sub-layouts in step.
 */
package com.lorsator.emapp.ecuModel.setting.Meter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import app.util2.CommUtils;
import app.util2.EcuApi;
import app.util2.ParseUtils;

import ecu.InputPatterns;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import skin.support.content.res.SkinCompatResources;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

public class MeterActivityByEcu extends BaseActivityByEcu {
    private Switch meterSwitch;  // 电表开关
    private LinearLayout configLayout;  // 配置布局
    private LinearLayout zeroExportLayout;  // 零导出布局
    private LinearLayout redundantEnergyLayout;  // 热盈能布局
    private LinearLayout phaseConfigureLayout;    // 三相配置布局
    private LinearLayout parameterConfigLayout;   // 参数配置布局
    private RefreshLayout refreshLayout;  // SmartRefresh 布局
    private EditText zeroExportEdit;      // 零导出编辑框
    private EditText redundantEnergyEdit;  // 热盈能编辑框
    private TextView phaseConfigureText;    // 三相配置标题
    private TextView parameterConfigText;   // 参数配置标题
    private Button okButton;    // 确定按钮
    /**
     * Built anew on each showPhasePicker call, so it only holds the most recent picker.
     */
    private OptionsPickerView pickerView;

    /**
     * Reply of the last request. It is replaced by a worker thread, and only its first map is
     * read.
     */
    private List<Map<String, String>> dataList = new ArrayList<>();

    private String meterFlag = "1";                   // 电表开关标志  0--关闭   1--打开
    /**
     * Picker indexes 0, 1, 2 and 3 map to the codes "0", "1", "2" and "4"; selectPhaseMode writes
     * this field and the switch listener and updateViews map it back.
     */
    private String meterFunc = "0";                   // 电表功能标志  0--无功能  1--零导出  2--热盈能  4--三相电表
    /**
     * Holds the value as shown in the edit box after a query reply, and the ×1000 integer text
     * after a send.
     */
    private String zeroLimitPower = "";               // 零导出功率
    private String redundantEnergy = "";              // 热盈能功率
    private String threePhaseFlag = "0";              // 三相电表标志  0--未配置  1--已配置
    /**
     * The query reply and onActivityResult replace these lists outright, and sendMeterSettings
     * sends whichever list objects the fields hold at that moment.
     */
    private ArrayList<String> phaseA = new ArrayList<>();  // 相位A列表
    private ArrayList<String> phaseB = new ArrayList<>();  // 相位B列表
    private ArrayList<String> phaseC = new ArrayList<>();  // 相位C列表

    /**
     * Shared by the query and the set request and cleared at the start of each; the worker thread
     * reads it after the thread starts.
     */
    private Map<String, Object> requestParams = new HashMap<>();   // 请求参数

    /**
     * Entry order must match the indexes selectPhaseMode switches on.
     */
    private List<String> phaseOptions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window group = this.getWindow();
        // Lets the layout extend under the status bar.
        group.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_meter);
        initViews();
    }

    // 初始化 UI 控件和监听器
    private void initViews() {
        zeroExportEdit = (EditText) findView(R.id.edittext_zero_export);
        redundantEnergyEdit = (EditText) findView(R.id.edittext_redundent_energy);
        meterSwitch = (Switch) findView(R.id.meter_switch);
        configLayout = (LinearLayout) findView(R.id.linearLayout_config);
        zeroExportLayout = (LinearLayout) findView(R.id.linearlayout_zero_export);
        redundantEnergyLayout = (LinearLayout) findView(R.id.linearlayout_redundent_energy);
        phaseConfigureLayout = (LinearLayout) findView(R.id.linearlayout_phase_configure);
        parameterConfigLayout = (LinearLayout) findView(R.id.linearlayout_parameter_config);
        phaseConfigureText = (TextView) findView(R.id.tv_phase_configure);
        parameterConfigText = (TextView) findView(R.id.tv_parameter_config);
        okButton = (Button) findView(R.id.btn_ok);
        refreshLayout = (RefreshLayout) findView(R.id.smart_refresh_layout);

        // Shows the cursor once the user taps the box.
        zeroExportEdit.setOnClickListener(v -> zeroExportEdit.setCursorVisible(true));
        redundantEnergyEdit.setOnClickListener(v -> redundantEnergyEdit.setCursorVisible(true));

        // 对零导出,热盈能进行判定
        MeterActivityByEcu.DecimalInputWatcher zeroExportWatcher = new MeterActivityByEcu.DecimalInputWatcher();
        MeterActivityByEcu.DecimalInputWatcher redundantEnergyWatcher = new MeterActivityByEcu.DecimalInputWatcher();
        zeroExportEdit.addTextChangedListener(zeroExportWatcher);
        redundantEnergyEdit.addTextChangedListener(redundantEnergyWatcher);

        meterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                LinearLayout v = configLayout;
                if (isChecked) {
                    v.setVisibility(View.VISIBLE);
                    parameterConfigLayout.setVisibility(View.VISIBLE);
                    meterFlag = "1";
                    // Restores the editor for the stored mode when the switch turns on; an unknown
                    // code falls to index 0, which also resets meterFunc to "0".
                    if ("2".equals(meterFunc)) {
                        selectPhaseMode(2);
                    } else if ("1".equals(meterFunc)) {
                        selectPhaseMode(1);
                    } else if ("4".equals(meterFunc)) {
                        selectPhaseMode(3);
                    } else {
                        selectPhaseMode(0);
                    }
                    okButton.setVisibility(View.VISIBLE);
                } else {
                    // Read before meterFlag is overwritten a few lines below.
                    boolean wasOn = "1".equals(meterFlag);
                    v.setVisibility(View.GONE);
                    parameterConfigLayout.setVisibility(View.GONE);
                    zeroExportLayout.setVisibility(View.GONE);
                    redundantEnergyLayout.setVisibility(View.GONE);
                    phaseConfigureLayout.setVisibility(View.GONE);
                    meterFlag = "0";
                    okButton.setVisibility(View.GONE);
                    // Turning the switch off sends the settings at once with meter_flag "0",
                    // without pressing OK. updateViews sets meterFlag first, so a reply that
                    // moves the switch from on to off sends nothing.
                    if (wasOn) {
                        onOkClicked();
                    }
                }
            }
        });

        // 点击事件方法:
        final View.OnClickListener phaseClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves three views and dispatches on the clicked view's id.
                switch (v.getId()) {
                    case R.id.tv_phase_configure: {
                        Bundle bundle = new Bundle();
                        bundle.putStringArrayList("a", phaseA);
                        bundle.putStringArrayList("b", phaseB);
                        bundle.putStringArrayList("c", phaseC);
                        // Request code 4 is checked in onActivityResult together with a result
                        // code of 4.
                        openActivityForResult(MeterPhaseConfActivityByEcu.class, bundle, 4);
                        break;
                    }
                    case R.id.btn_ok: {
                        onOkClicked();
                        break;
                    }
                    case R.id.linearlayout_parameter_config: {
                        onParameterConfigClicked();
                    }
                    default: {
                        break;
                    }
                }
            }
        };
        phaseConfigureText.setOnClickListener(phaseClickListener);
        okButton.setOnClickListener(phaseClickListener);
        parameterConfigLayout.setOnClickListener(phaseClickListener);

//      初始化选相配置下拉选择菜单
        initPhaseOptions();
//        初始化 SmartRefresh  布局
        initRefreshLayout();

        // Placeholder state shown until the query reply arrives.
        meterSwitch.setChecked(false);//默认未启用
        // Needs phaseOptions filled by initPhaseOptions above, because selectPhaseMode reads an
        // entry by index.
        selectPhaseMode(0);
        phaseConfigureText.setText(R.string.phase_not_configured);
        // Fills the real values asynchronously through resultHandler case 0.
        queryMeterConfig();
    }

    private void initPhaseOptions() {
        phaseOptions.clear();
        // A missing string resource gives an empty entry rather than failing.
        phaseOptions.add(CommUtils.getResStringOrDefault(R.string.meter_close, ""));
        phaseOptions.add(CommUtils.getResStringOrDefault(R.string.meter_zero_export_switch, ""));
        phaseOptions.add(CommUtils.getResStringOrDefault(R.string.meter_redundent_energy_swith, ""));
        phaseOptions.add(CommUtils.getResStringOrDefault(R.string.three_phase_balance, ""));
    }

    private void initRefreshLayout() {
        refreshLayout.setRefreshHeader(new ClassicsHeader(MeterActivityByEcu.this));
        // Only pull-down is used. It reruns the query, and resultHandler case 0 ends the refresh
        // animation.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                onRefreshRequested();
            }
        });
    }

    // 查询计量配置
    // 和配置接口 52 和 Command = 2 请求参数
    private void queryMeterConfig() {
        // Clears stale results so a failed query does not show old data.
        dataList.clear();
        requestParams.clear();

        requestParams.put("APS", "ASK");
        requestParams.put("VERSION", "1.1");
        requestParams.put("Command_Id", "52");
        requestParams.put("Command", "2");
        requestParams.put("ECUID", BaseApplication.getApStorageInfo().getCurrentDeviceId());

        // resultHandler dismisses this dialog in both of its cases.
        showDialog(MeterActivityByEcu.this);
        new Thread(new Runnable() {
            // Each request builds its own Message, because Android does not allow a Message to be
            // sent again while it is still queued.
            Message msg = new Message();

            @Override
            public void run() {
                EcuApi ecuApis = new EcuApi();
                // The worker thread replaces dataList. resultHandler reads it on the main thread only
                // after the message arrives.
                dataList = ecuApis.sendRequest(requestParams);
                msg.what = 0;
                resultHandler.sendMessage(msg);
            }
        }).start();
    }

    // 发送电表设置
    // 和配置接口 52 和 Command = 1 请求参数
    private void sendMeterSettings() {
        // Only the field for the active mode is checked. With meterFunc "1" and text that fails
        // ECU_VALUE_REGEX in the zero export box, an alert is shown and nothing is sent.
        if (("1".equals(meterFunc) && !Pattern.matches(InputPatterns.ECU_VALUE_REGEX, zeroExportEdit.getText().toString()))
                || ("2".equals(meterFunc) && !Pattern.matches(InputPatterns.ECU_VALUE_REGEX, redundantEnergyEdit.getText().toString()))) {
            showAlert(this, R.string.ecu_value_invalid);
        } else {
            // This scales the text to an integer by ×1000, rounded to the watt, so "1.5" gives 1500. Both
            // fields are converted whatever meterFunc is, and both values are sent.
            zeroLimitPower = Pattern.matches(InputPatterns.ECU_VALUE_REGEX, zeroExportEdit.getText().toString())
                    ? String.valueOf(Math.round(Double.parseDouble(zeroExportEdit.getText().toString()) * 1000)) : "";
            // A field whose text fails the pattern is sent as an empty string.
            redundantEnergy = Pattern.matches(InputPatterns.ECU_VALUE_REGEX, redundantEnergyEdit.getText().toString())
                    ? String.valueOf(Math.round(Double.parseDouble(redundantEnergyEdit.getText().toString()) * 1000)) : "";

            // Command "1" writes every setting in one request, including the phase lists whatever
            // threePhaseFlag holds.
            requestParams.clear();
            requestParams.put("APS", "ASK");
            requestParams.put("VERSION", "1.1");
            requestParams.put("Command_Id", "52");
            requestParams.put("Command", "1");
            requestParams.put("meter_flag", meterFlag);
            requestParams.put("meter_func", meterFunc);
            requestParams.put("zero_limit_power", zeroLimitPower);
            requestParams.put("redundant_energy_power", redundantEnergy);
            requestParams.put("THREE_PHASE_FLAG", threePhaseFlag);
            requestParams.put("PHASE_A", phaseA);
            requestParams.put("PHASE_B", phaseB);
            requestParams.put("PHASE_C", phaseC);
            requestParams.put("ECUID", BaseApplication.getApStorageInfo().getCurrentDeviceId());

            showDialog(MeterActivityByEcu.this);
            new Thread(new Runnable() {
                Message msg = new Message();

                @Override
                public void run() {
                    EcuApi ecuApis = new EcuApi();
                    dataList = ecuApis.sendRequest(requestParams);
                    msg.what = 1;
                    resultHandler.sendMessage(msg);
                }
            }).start();
        }
    }

    // 相位转换
    private ArrayList<String> toArrayList(String[] splitArr) {
        // Copies into a resizable ArrayList because Arrays.asList is fixed-size; the clear() calls
        // on the phase lists would throw on the fixed-size list.
        ArrayList<String> arrl = new ArrayList<>();
        List<String> list = Arrays.asList(splitArr);
        arrl.addAll(list);
        return arrl;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes must be 4, so a cancelled or unrelated result leaves the phase lists alone.
        if (requestCode == 4 && resultCode == 4) {
            phaseA.clear();
            phaseB.clear();
            phaseC.clear();
            Bundle bundle = data.getExtras();
            // The lists returned from the phase screen replace the current ones.
            phaseA = bundle.getStringArrayList("a");
            phaseB = bundle.getStringArrayList("b");
            phaseC = bundle.getStringArrayList("c");
            //三项全为空时重置三相标志位
            if ((phaseA.size() + phaseB.size() + phaseC.size()) > 0) {
                threePhaseFlag = "1";
                phaseConfigureText.setText(R.string.phase_configured);
            } else {
                threePhaseFlag = "0";
                phaseConfigureText.setText(R.string.phase_not_configured);
            }
        }
    }

    // 拖拽监听
    private void onRefreshRequested() {
        queryMeterConfig();
    }

    // 确定按钮
    private void onOkClicked() {
        sendMeterSettings();
    }

    // 参数配置
    private void onParameterConfigClicked() {
        showPhasePicker();
    }

    // 选择电表功能
    private void selectPhaseMode(int index) {
        // Sets the title before the switch, so index must be within the four phaseOptions entries.
        parameterConfigText.setText(phaseOptions.get(index));

        switch (index) {
            case 0:  // 关闭
                zeroExportLayout.setVisibility(View.GONE);
                redundantEnergyLayout.setVisibility(View.GONE);
                phaseConfigureLayout.setVisibility(View.GONE);
                meterFunc = "0";
                break;
            case 1:  // 零导出
                zeroExportLayout.setVisibility(View.VISIBLE);
                redundantEnergyLayout.setVisibility(View.GONE);
                // Zero export also offers phase configuration, while the mode at index 2 hides it.
                phaseConfigureLayout.setVisibility(View.VISIBLE);
                meterFunc = "1";
                break;
            case 2:  // 热盈能
                zeroExportLayout.setVisibility(View.GONE);
                redundantEnergyLayout.setVisibility(View.VISIBLE);
                phaseConfigureLayout.setVisibility(View.GONE);
                meterFunc = "2";
                break;
            case 3:  // 三相平衡
                zeroExportLayout.setVisibility(View.GONE);
                redundantEnergyLayout.setVisibility(View.GONE);
                phaseConfigureLayout.setVisibility(View.VISIBLE);
                // Index 3 stores code "4", not "3".
                meterFunc = "4";
                break;
            default:
                break;
        }
    }

    // 更新视图显示
    private void updateViews() {
        // 更新电表开关状态
        meterSwitch.setChecked("1".equals(meterFlag));
        // setChecked fires the switch listener only on a change of state. This call covers the
        // case where the switch was already on and the listener did not run.
        if (meterSwitch.isChecked()) {
            selectPhaseMode("2".equals(meterFunc) ? 2 : "1".equals(meterFunc) ? 1 : "4".equals(meterFunc) ? 3 : 0);
        }
        // 更新三相配置文本
        if ("1".equals(threePhaseFlag)) {
            phaseConfigureText.setText(R.string.phase_configured);
        } else {
            phaseConfigureText.setText(R.string.phase_not_configured);
        }
        // 更新热盈能和零导出值
        redundantEnergyEdit.setText(redundantEnergy);
        zeroExportEdit.setText(zeroLimitPower);
    }

    // 显示电表功能选择器
    private void showPhasePicker() {
        // A single-level list is supplied, so only options1 carries a selection.
        OptionsPickerBuilder builder = new OptionsPickerBuilder(MeterActivityByEcu.this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                selectPhaseMode(options1);
            }
        });
        pickerView = builder
                .setSubmitText(CommUtils.getResStringOrDefault(R.string.ok, ""))
                .setCancelText(CommUtils.getResStringOrDefault(R.string.cancel, ""))
                .setCancelColor(SkinCompatResources.getColor(this, com.meltato.R.color.dataTag))
                .setBgColor(SkinCompatResources.getColor(this, com.meltato.R.color.card_bg))
                .setTitleBgColor(SkinCompatResources.getColor(this, com.meltato.R.color.card_bg))
                .setTextColorCenter(SkinCompatResources.getColor(this, com.meltato.R.color.dataText_ecu))
                .setTextColorOut(SkinCompatResources.getColor(this, com.meltato.R.color.dataTag))
                .build();


        // One list and no linked levels, so the picker shows a single column.
        pickerView.setPicker(phaseOptions);
        pickerView.show();
    }

    /**
     * Created when the activity is constructed on the main thread, so it takes the main Looper and
     * its callback can touch the views.
     */
    private Handler resultHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 0:
                    // Ends the animation only when the query came from a pull-down.
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.finishRefresh();
                    }
                    dismissDialog();

                    // With no reply at all, OK is disabled. Any non-empty reply, even an error,
                    // enables it again below.
                    if (dataList == null || dataList.isEmpty()) {
                        showAlert(MeterActivityByEcu.this, R.string.ecunotcomparedetail);
                        okButton.setEnabled(false);
                    } else {
                        // Error "0" means success, "2" shows its own message and any other value
                        // is a failed read.
                        if ("0".equals(dataList.get(0).get("error"))) {
                            // Only a reply to a query (Command "2") updates the fields.
                            if ("2".equals(dataList.get(0).get("Command"))) {
                                // 清空相位列表
                                phaseA.clear();
                                phaseB.clear();
                                phaseC.clear();
                                // 赋值初始化
                                meterFlag = dataList.get(0).get("meter_flag");
                                meterFunc = dataList.get(0).get("meter_func");
                                threePhaseFlag = dataList.get(0).get("THREE_PHASE_FLAG");
                                zeroLimitPower = dataList.get(0).get("zero_limit_power");
                                if (zeroLimitPower != null && !zeroLimitPower.isEmpty()) {
                                    // The device sends an integer; "1500" becomes 1.5 and then
                                    // "1.500". Locale.US keeps the dot as the decimal separator,
                                    // so Double.parseDouble can read the text back when it is
                                    // sent.
                                    zeroLimitPower = String.format(Locale.US, "%.3f", Double.parseDouble(zeroLimitPower) / 1000);
                                }
                                redundantEnergy = dataList.get(0).get("redundant_energy_power");
                                if (redundantEnergy != null && !redundantEnergy.isEmpty()) {
                                    redundantEnergy = String.format(Locale.US, "%.3f", Double.parseDouble(redundantEnergy) / 1000);
                                }
                                // toArrayList makes the parsed arrays resizable so later clear()
                                // calls work.
                                phaseA = toArrayList(ParseUtils.parseStringArrayOrDefault(dataList.get(0).get("PHASE_A"), "0"));
                                phaseB = toArrayList(ParseUtils.parseStringArrayOrDefault(dataList.get(0).get("PHASE_B"), "0"));
                                phaseC = toArrayList(ParseUtils.parseStringArrayOrDefault(dataList.get(0).get("PHASE_C"), "0"));
                                // Runs after every field is set, because the switch listener it
                                // triggers reads meterFunc and meterFlag.
                                updateViews();  // 更新视图
                            }
                        } else {
                            if ("2".equals(dataList.get(0).get("error"))) {
                                showToastSafe(CommUtils.getResStringOrDefault(R.string.ecunotcomparedetail, ""));
                            } else {
                                showToastSafe(CommUtils.getResStringOrDefault(R.string.getting_fail, ""));
                            }
                        }
                        okButton.setEnabled(true);
                    }
                    break;
                case 1:
                    dismissDialog();
                    // An empty reply counts as a failed set; the OK button state is left unchanged
                    // here.
                    if (dataList == null || dataList.isEmpty()) {
                        showToastSafe(CommUtils.getResStringOrDefault(R.string.setting_fail, ""));
                    } else {
                        if ("0".equals(dataList.get(0).get("error"))) {
                            // The success toast needs both error "0" and a reply Command of "1".
                            if ("1".equals(dataList.get(0).get("Command"))) {
                                showToastSafe(CommUtils.getResStringOrDefault(R.string.setting_success, ""));
                            }
                        } else {
                            if ("2".equals(dataList.get(0).get("error"))) {
                                showToastSafe(CommUtils.getResStringOrDefault(R.string.ecunotcomparedetail, ""));
                            } else {
                                showToastSafe(CommUtils.getResStringOrDefault(R.string.setting_fail, ""));
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            // Returning false makes Handler also call its own handleMessage, which is a no-op
            // here.
            return false;
        }
    });

    /**
     * Each edit box gets its own instance, and it keeps no state between calls.
     */
    class DecimalInputWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String temp = s.toString();
            //小数点后只能有3位小数
            if (temp.contains(".")) {
                int posDot = temp.indexOf(".");
                // Removes the fourth decimal digit. "1.2345" has posDot 1 and length 6, so 6 − 1 −
                // 1 = 4 > 3 and the character at index 5 goes, giving "1.234". Changing the
                // Editable runs afterTextChanged again, so a longer pasted fraction is cut one
                // digit per call until three are left.
                if (temp.length() - posDot - 1 > 3) {
                    s.delete(posDot + 4, posDot + 5);
                }
            }
        }
    }

}

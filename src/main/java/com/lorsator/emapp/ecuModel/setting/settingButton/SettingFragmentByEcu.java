/*
 * Shows the ECU settings screen: a header with the device image, ID, firmware version and last
 * communication time, above a non-scrolling grid of grouped buttons that open the individual
 * setting screens. initButtons rebuilds the full button list and updateButtonVisibility hides
 * entries the detected device does not support. refreshUi then hides the header of any group with
 * fewer than two visible items, and refreshVisibleButtons copies the visible beans into the list
 * the adapter reads. Tapping a header collapses or expands its group, and tapping an entry opens
 * an activity keyed by the bean number. The DIY entry reads ECU data on a background thread,
 * returns to the Handler, stores the parsed IDs, then opens the submit screen or shows an error.
 */
package com.lorsator.emapp.ecuModel.setting.settingButton;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.ecuModel.base.BaseFragmentByEcu;
import com.lorsator.emapp.ecuModel.bean.ButtonBean;
import com.lorsator.emapp.ecuModel.setting.ApSettingActivityByEcu;
import com.lorsator.emapp.ecuModel.setting.DIY.DiyUserSubmitActivityByEcu;
import com.lorsator.emapp.ecuModel.setting.InverterProgress.InverterProgressActivityByEcu;
import com.lorsator.emapp.ecuModel.setting.Meter.MeterActivityByEcu;
import com.lorsator.emapp.ecuModel.setting.SunspecModbus.SunspecModbusActivityByEcu;
import com.lorsator.emapp.ecuModel.setting.SystemCheck.SystemCheckActivityByEcu;
import com.lorsator.emapp.ecuModel.setting.TimeSettingActivityByEcu;
import com.lorsator.emapp.ecuModel.setting.zalleRio.ZalleRioActivityByEcu;
import com.lorsator.emapp.ecuModel.setting.idManagement.IdManagementActivityByEcu;
import com.lorsator.emapp.ecuModel.setting.network.NetworkActivityByEcu;

import app.util2.CommUtils;
import app.util2.DialogBuilder;
import app.util2.EcuApi;
import ecu.EcuUtils;
import database.UidDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingFragmentByEcu extends BaseFragmentByEcu {

    private ImageView ecuLogView;
    private ImageView ecuIdIcon;
    private TextView ecuIdText;
    private TextView versionText;
    private TextView timeText;

    private RecyclerView recyclerView;
    private ButtonAdapter buttonAdapter;
    /**
     * buttonList holds every bean, hidden ones included, and is replaced on each initButtons call.
     * visibleButtons is the single list object handed to the adapter and is never reassigned.
     */
    private List<ButtonBean> buttonList, visibleButtons;

    /**
     * Makes refreshUi run once per entering transition. The flag is cleared on a non-entering
     * animation and in onPause, so the next entry refreshes again.
     */
    private boolean animationRunning = false;

    private String ecuId;
    private UidDatabase uidDatabase;
    /**
     * One map per UID parsed from the last ECU read, each holding the uid, a visible value of 1
     * and the ECU ID.
     */
    private List<Map<String, Object>> ecuList = new ArrayList<>();

    public SettingFragmentByEcu() {
        buttonList = new ArrayList<>();
        visibleButtons = new ArrayList<>();
    }

    public static SettingFragmentByEcu newInstance() {
        SettingFragmentByEcu fragmentByEcu = new SettingFragmentByEcu();
        Bundle args = new Bundle();
        fragmentByEcu.setArguments(args);
        return fragmentByEcu;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_by_ecu, container, false);
        initView(view);
        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // The whole screen, including the button list and the header texts, is refreshed when an
        // enter animation is requested for this fragment.
        if (enter && !animationRunning) {
            animationRunning = true;
            refreshUi();
        } else {
            animationRunning = false;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onPause() {
        super.onPause();
        animationRunning = false;
    }

    private void initView(View view) {
        ecuLogView = view.findViewById(R.id.iv_ecu_log);
        ecuIdIcon = view.findViewById(R.id.iv_ecuid_icon);
        ecuIdText = view.findViewById(R.id.tv_title_ecuid);
        versionText = view.findViewById(R.id.tv_title_version);
        timeText = view.findViewById(R.id.tv_title_time);

        recyclerView = view.findViewById(R.id.recyclerView);

        uidDatabase = new UidDatabase(getActivity());
        // buttonList is built here, but visibleButtons is filled only by refreshVisibleButtons.
        // That method calls the adapter created in initRecyclerView, so refreshUi needs initView
        // to have run first.
        initButtons();
        initRecyclerView();
    }

    /**
     * 刷新UI
     */
    private void refreshUi() {

        //重新初始化数据
        initButtons();
        //调整Ecu设备相关按钮可见情况
        updateButtonVisibility();

        //大于等于2个item才可见
        int inverterRows = 0, ecuRows =0, meterRows = 0, systemRows = 0, modbusRows = 0;
        // Counts visible items per group, headers included, after the device checks. For example,
        // when isV2Series is false the meter entry is hidden, so the meter group counts only its
        // header and gets 1.
        for (ButtonBean button : buttonList) {
            if ("inverterConfig".equals(button.getButtonSort()) && button.getVisibleFlag()) {
                ++inverterRows;
            }
            if ("ecuConfig".equals(button.getButtonSort()) && button.getVisibleFlag()) {
                ++ecuRows;
            }
            if ("meterConfig".equals(button.getButtonSort()) && button.getVisibleFlag()) {
                ++meterRows;
            }
            if ("systemConfig".equals(button.getButtonSort()) && button.getVisibleFlag()) {
                ++systemRows;
            }
            if ("modbusConfig".equals(button.getButtonSort()) && button.getVisibleFlag()) {
                ++modbusRows;
            }
        }
        // Headers 1 to 5 correspond to the groups counted above. A header is hidden when its count
        // is below 2, meaning it would stand alone, so the meter header disappears in the example
        // above while any group with a visible entry keeps its header.
        for (ButtonBean button : buttonList) {
            if (1 == button.getNumber() && inverterRows < 2) {
                button.setVisibleFlag(false);
            }
            if (2 == button.getNumber() && ecuRows < 2) {
                button.setVisibleFlag(false);
            }
            if (3 == button.getNumber() && meterRows < 2) {
                button.setVisibleFlag(false);
            }
            if (4 == button.getNumber() && systemRows < 2) {
                button.setVisibleFlag(false);
            }
            if (5 == button.getNumber() && modbusRows < 2) {
                button.setVisibleFlag(false);
            }
        }
        refreshVisibleButtons();

        // The detected model level selects the device image: 10, 0 to 1, 2 to 3, 4 to 5 and 6 each
        // have their own image, and 7 or any other value shows the last one.
        int ecuLevel = EcuUtils.detectModel();
        switch (ecuLevel) {
            case 10:
                ecuLogView.setImageResource(R.mipmap.ecu_rs);
                break;
            case 0:
            case 1:
                ecuLogView.setImageResource(R.mipmap.ecu_3);
                break;
            case 2:
            case 3:
                ecuLogView.setImageResource(R.mipmap.ecu_3z);
                break;
            case 4:
            case 5:
                ecuLogView.setImageResource(R.mipmap.ecu_c);
                break;
            case 6:
                ecuLogView.setImageResource(R.mipmap.ecu_r_2);
                break;
            case 7:
            default:
                ecuLogView.setImageResource(R.mipmap.ecu_r_1);
                break;
        }
        // Only the exact text "false" shows the unselected icon. Any other value, including a null
        // turned into "null" by String.valueOf, shows the selected icon.
        String uidScan = String.valueOf(BaseApplication.getExtras().get("flag"));
        if ("false".equals(uidScan)) {
            ecuIdIcon.setImageResource(R.mipmap.multiple_choice_unselected);
        } else {
            ecuIdIcon.setImageResource(R.mipmap.multiple_choice_selected);
        }
        ecuIdText.setText(BaseApplication.getApStorageInfo().getCurrentDeviceId());

        versionText.setText(R.string.ecu_version);
        versionText.append(": ");
        versionText.append(EcuUtils.getFirmwareVersion());

        timeText.setText(R.string.ecu_last_communication);
        timeText.append(": ");
        // A null "time" extra is printed as "null" by String.valueOf.
        timeText.append(String.valueOf(BaseApplication.getExtras().get("time")));
    }

    /**
     * 初始化按钮以及布局
     */
    private void initButtons() {
        //重新初始化
        buttonList = new ArrayList<>();
        // List order here is the grid's display order, with each header followed by its entries.
        // Numbers 1 to 5 mark the headers that refreshUi and header clicks match on, and 11 to 20
        // mark the entries dispatched by the click switch. Because the list is replaced with new
        // beans, any collapse, rotation or visibility change made to the previous beans is lost.
        buttonList.add(new ButtonBean(4, R.string.workspace_title_system_config, R.mipmap.down_fill_ecu, true, "title", true, 0.0F, "systemConfig"));
        // 系统设置-系统配置： SystemCheck
        buttonList.add(new ButtonBean(18, R.string.system_check, R.mipmap.system_check_ecu, true, "content", true, 0.0F, "systemConfig"));
        // 系统设置-系统配置： DIY
        buttonList.add(new ButtonBean(19, R.string.arr_diy_registration, R.mipmap.add_inverter_user, true, "content", true, 0.0F, "systemConfig"));

        buttonList.add(new ButtonBean(1, R.string.workspace_title_inverter_config, R.mipmap.down_fill_ecu, true, "title", true, 0.0F, "inverterConfig"));
        buttonList.add(new ButtonBean(11, R.string.id_management, R.mipmap.id_management_ecu, true, "content", true, 0.0F, "inverterConfig")); // 设备管理
        buttonList.add(new ButtonBean(12, R.string.protection60, R.mipmap.zallerio_ecu, true, "content", true, 0.0F, "inverterConfig")); // 逆变器相关： zallerio
        buttonList.add(new ButtonBean(13, R.string.inverter_shortaddr, R.mipmap.inverter_progress_ecu, true, "content", true, 0.0F, "inverterConfig")); // 逆变器相关： InverterProgress

        buttonList.add(new ButtonBean(2, R.string.workspace_title_ecu_config, R.mipmap.down_fill_ecu, true, "title", true, 0.0F, "ecuConfig"));
        buttonList.add(new ButtonBean(14, R.string.ecu_setup_network, R.mipmap.network_ecu, true, "content", true, 0.0F, "ecuConfig"));
        buttonList.add(new ButtonBean(15, R.string.ecu_setup_ap, R.mipmap.ap_ecu, true, "content", true, 0.0F, "ecuConfig"));
        buttonList.add(new ButtonBean(16, R.string.ecu_setup_date, R.mipmap.time_ecu, true, "content", true, 0.0F, "ecuConfig"));

        buttonList.add(new ButtonBean(3, R.string.workspace_title_meter_config, R.mipmap.down_fill_ecu, true, "title", true, 0.0F, "meterConfig"));

        buttonList.add(new ButtonBean(17, R.string.meter_setup, R.mipmap.meter_ecu, true, "content", true, 0.0F, "meterConfig"));
        buttonList.add(new ButtonBean(5, R.string.workspace_title_modbus_config, R.mipmap.down_fill_ecu, true, "title", true, 0.0F, "modbusConfig"));
        // 设置-SunspecModbus
        buttonList.add(new ButtonBean(20, R.string.ecu_modbus_settings, R.mipmap.workspace_modbus, true, "content", true, 0.0F, "modbusConfig"));
    }

    /**
     * 调整每个按钮是否显示
     */
    private void updateButtonVisibility() {
        // Only entry 17 depends on isV2Series and only entry 20 on supportsExtended. Every other
        // bean keeps whatever visibility flag it already has.
        for (ButtonBean button : buttonList) {

            if (17 == button.getNumber()) {
                if (EcuUtils.isV2Series()) {
                    button.setVisibleFlag(true);
                } else {
                    button.setVisibleFlag(false);
                }
            }

            if (20 == button.getNumber()) {
                if (EcuUtils.supportsExtended()) {
                    button.setVisibleFlag(true);
                } else {
                    button.setVisibleFlag(false);
                }
            }
        }
    }

    /**
     * 按类型整理按钮数据
     */
    private void refreshVisibleButtons() {

        // Rebuilds the adapter's list from buttonList in order, keeping only beans whose visible
        // flag is set, and then rebinds every row.
        visibleButtons.clear();
        for (ButtonBean button : buttonList) {
            if (button.getVisibleFlag()) {
                visibleButtons.add(button);
            }
        }
        buttonAdapter.notifyDataSetChanged();
    }

    /**
     * 初始化按钮列表
     */
    private void initRecyclerView() {

        int spanCount;
        int spanCountCopy;
        if (getActivity() != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            // Integer division sets the column count, so a pxToDp result of 360 gives 4 columns
            // and 399 still gives 4.
            spanCount = CommUtils.pxToDp(getContext(), screenWidth) / 80;
        } else {
            //无Activity时默认每行3个
            spanCount = 3;
        }
        //设置最终根据该值决定每行放几个
        spanCountCopy = spanCount;
        //创建布局管理
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), spanCount, LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };

        //标题占满一整行
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Headers span every column, so each group starts on a new row. Any position past
                // the end of visibleButtons gets a single column.
                boolean isFullSpan = position < visibleButtons.size() && "title".equals(visibleButtons.get(position).getButtonAttr());

                return isFullSpan ? spanCountCopy : 1;
            }
        });

        recyclerView.setLayoutManager(gridLayoutManager);
        // The adapter receives visibleButtons itself, which is why that list is only ever cleared
        // and refilled, never replaced.
        buttonAdapter = new ButtonAdapter(getContext(), visibleButtons);
        recyclerView.setAdapter(buttonAdapter);

        buttonAdapter.setOnButtonClickListener(new ButtonAdapter.OnButtonClickListener() {
            @Override
            public void onButtonClick(View view, int position, ButtonBean bean) {
                // For beans shown by the adapter, position is the bean's number. Matching
                // getNumber() against it finds the header itself, and every other bean with the
                // same group key is one of its entries. A header whose click flag is true
                // collapses: the flag is cleared, its icon turns to 180 and its entries are
                // hidden. Otherwise the group expands, and the rotation goes back to 0.
                if ("title".equals(bean.getButtonAttr())) {
                    if (bean.getButtonClick()) {
                        for (ButtonBean button : buttonList) {
                            if (button.getNumber() == position) {
                                button.setButtonClick(false);
                                button.setButtonRotation(180f);
                            } else if (bean.getButtonSort().equals(button.getButtonSort())) {
                                button.setVisibleFlag(false);
                            }
                        }
                    } else {
                        for (ButtonBean button : buttonList) {
                            if (button.getNumber() == position) {
                                button.setButtonClick(true);
                                button.setButtonRotation(0f);
                            } else if (bean.getButtonSort().equals(button.getButtonSort())) {
                                button.setVisibleFlag(true);
                            }
                        }
                        // Expanding made every entry in the group visible, so the device checks
                        // run again to re-hide entry 17 or 20 where unsupported.
                        updateButtonVisibility();
                    }
                    refreshVisibleButtons();
                } else {
                    // Entries dispatch on their bean number. Entry 19 first shows a dialog and
                    // starts the background ECU read, and handleScanResult later dismisses the
                    // dialog and decides what opens.
                    switch (position) {
                        case 18:
                            openActivity(SystemCheckActivityByEcu.class);
                            break;
                        case 13:
                            openActivity(InverterProgressActivityByEcu.class);
                            break;
                        case 11:
                            openActivity(IdManagementActivityByEcu.class);
                            break;
                        case 12:
                            openActivity(ZalleRioActivityByEcu.class);
                            break;
                        case 14:
                            openActivity(NetworkActivityByEcu.class);
                            break;
                        case 16:
                            openActivity(TimeSettingActivityByEcu.class);
                            break;
                        case 15:
                            openActivity(ApSettingActivityByEcu.class);
                            break;
                        case 17:
                            openActivity(MeterActivityByEcu.class);
                            break;
                        case 19:
                            showDialog(getActivity());
                            fetchEcuId();
                            break;
                        case 20:
                            openActivity(SunspecModbusActivityByEcu.class);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * Handles message 0 posted by fetchEcuId. Returning false also lets the Handler run its own
     * handleMessage, which is not overridden here.
     */
    private Handler resultHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 0:
                    handleScanResult();
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Get Ecu Id thread
     */
    private void fetchEcuId() {
        // readEcuInfo runs off the UI thread. Its result is stored in the ecuId field before
        // message 0 is sent, so handleScanResult reads the finished value.
        Thread thread = new Thread(new Runnable() {
            Message message = new Message();

            @Override
            public void run() {
                EcuApi commUtils = new EcuApi();
                ecuId = commUtils.readEcuInfo();
                message.what = 0;
                resultHandler.sendMessage(message);
            }
        });
        thread.start();
    }

    /**
     * 获取到 Ecu ID 后继续处理
     */
    private void handleScanResult() {
        // ecuList is rebuilt for every result. A null or "fail" result skips parsing and saving,
        // leaves the list empty and so leads to the error dialog.
        ecuList.clear();
        String vID = "";

        if (ecuId != null && !ecuId.equals("fail")) {
            // Only a result of at least 12 characters is parsed. For example, a length of 40
            // gives (40 - 12) / 12 = 2 UIDs, at characters 12-23 and 24-35, and the last 4
            // characters are ignored.
            if (ecuId.length() >= 12) {
                //前12位为ECU ID，其后每12位为一个UID
                vID = ecuId.substring(0, 12);
                int x = (ecuId.length() - 12) / 12;

                for (int i=0; i<x; i++) {
                    Map<String,Object> stringObjectMap = new HashMap<>();
                    String uid = ecuId.substring((i+1)*12, (i+2)*12);
                    stringObjectMap.put("uid", uid);
                    stringObjectMap.put("visible", 1);
                    stringObjectMap.put("ecu_id", vID);
                    ecuList.add(stringObjectMap);
                }
            }

            // A non-fail result shorter than 12 characters is still saved, with vID at its initial
            // value and no UID rows.
            uidDatabase.saveEcu(vID, 1, 0);
            uidDatabase.saveUids(ecuList);
        }

        // The dialog is dismissed before the isAdded check, so it closes even when nothing is
        // opened afterwards.
        dismissDialog();
        // A result that arrives after the user has left the screen opens nothing.
        if (!isAdded()) {
            return;
        }
        // A result that produced no UID rows shows the scan error dialog instead of the submit
        // screen. That covers a failed read, a result under 12 characters, and one of exactly 12,
        // which gives (12 - 12) / 12 = 0 UIDs.
        if (!ecuList.isEmpty()) {
            Bundle bundle = new Bundle();
            // Only the ECU ID goes in the bundle; the UID rows were written to uidDatabase above.
            bundle.putString("ecuId", vID);

            openActivityWithBundle(DiyUserSubmitActivityByEcu.class, bundle);
        } else {
            new DialogBuilder(getActivity())
                    .setMessage(R.string.arr_scan_error_reminder)
                    .setMessageColor(R.color.dataText_ecu,false)
                    .setCancelable(Boolean.FALSE)
                    .setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok, ""), null)
                    .create()
                    .show();
        }
    }
}

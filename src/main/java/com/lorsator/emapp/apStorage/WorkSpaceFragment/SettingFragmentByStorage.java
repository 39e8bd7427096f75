/*
 * Builds the storage workspace's settings page: a header with the device id, firmware version,
 * last communication time and a model image, above a non-scrolling grid of setting buttons.
 * initButtonList rebuilds the full button list, and updateView then applies visibility rules.
 * updateVisibleButtons copies the visible beans into visibleButtonList, which the adapter reads.
 * Tapping a title bean folds or unfolds the beans of its group, and tapping any other bean opens
 * the screen tied to its number. setupRecyclerView must run before updateView, because
 * updateVisibleButtons notifies the adapter it creates.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.Initialization.EcuActivity;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.EcuConnectionNetworkSetting.EcuConnectionActivityOfflineByStorage;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.PCS.PcsActivityByStorage;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.SystemCheck.SystemCheckByStorageActivity;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.SystemMode.SystemModeSelectorActivity;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.WakeUp.WakeUpActivityByStorage;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.zeroExport.ZeroExportActivityByStorage;
import com.lorsator.emapp.ecuModel.base.BaseFragmentByEcu;
import com.lorsator.emapp.ecuModel.bean.ButtonBean;
import com.lorsator.emapp.ecuModel.setting.settingButton.ButtonAdapter;

import java.util.ArrayList;
import java.util.List;

import database.UidDatabase;
import ecu.EcuUtils;
import app.util2.CommUtils;

public class SettingFragmentByStorage extends BaseFragmentByEcu {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String launchReason;
    private String pageName;

    private TextView ecuIdText;
    private TextView versionText;
    private TextView timeText;
    private ImageView ecuIdIcon;
    private ImageView ecuLogImage;

    /**
     * Set on the first enter animation and cleared on exit or pause, so updateView runs once each
     * time the fragment comes back.
     */
    private boolean animationShown = false;

    private RecyclerView recyclerView;
    private ButtonAdapter settingAdapter;
    private UidDatabase activityHelper;
    /**
     * Full set of beans, visible or not; initButtonList replaces this list rather than clearing
     * it.
     */
    private List<ButtonBean> buttonList = new ArrayList<>();
    /**
     * The adapter is built on this exact list, so it is only cleared and refilled, never
     * reassigned.
     */
    private List<ButtonBean> visibleButtonList = new ArrayList<>();

    public SettingFragmentByStorage() {
        // Required empty public constructor
    }

    public static SettingFragmentByStorage newInstance(String launchReason, String pageName) {
        SettingFragmentByStorage fragment = new SettingFragmentByStorage();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, launchReason);
        args.putString(ARG_PARAM2, pageName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Ties the visibility of any bean numbered 17 to EcuUtils.isV2Series(); beans with other
     * numbers are left as they are.
     */
    private void updateOptionalButtonFlag() {
        for (ButtonBean bean : buttonList) {
            if (17 == bean.getNumber()) {
                bean.setVisibleFlag(EcuUtils.isV2Series());
            }
        }
    }

    /**
     * Rebuilds the buttons from scratch, counts the visible beans in each of the four sorts, hides
     * the title bean of any sort with fewer than two, and then fills the header texts.
     */
    private void updateView() {
        initButtonList();
        updateOptionalButtonFlag();
        int systemConfigNum = 0;
        int inverterConfigNum = 0;
        int ecuConfigNum = 0;
        int meterConfigNum = 0;
        for (ButtonBean bean : buttonList) {
            if ("inverterConfig".equals(bean.getButtonSort()) && bean.getVisibleFlag()) {
                inverterConfigNum++;
            }
            if ("ecuConfig".equals(bean.getButtonSort()) && bean.getVisibleFlag()) {
                ecuConfigNum++;
            }
            if ("meterConfig".equals(bean.getButtonSort()) && bean.getVisibleFlag()) {
                meterConfigNum++;
            }
            if ("systemConfig".equals(bean.getButtonSort()) && bean.getVisibleFlag()) {
                systemConfigNum++;
            }
        }

        // Hide a group title when its group has fewer than two visible buttons
        for (ButtonBean bean : buttonList) {
            if (1 == bean.getNumber() && inverterConfigNum < 2) {
                bean.setVisibleFlag(false);
            }
            if (2 == bean.getNumber() && ecuConfigNum < 2) {
                bean.setVisibleFlag(false);
            }
            if (3 == bean.getNumber() && meterConfigNum < 2) {
                bean.setVisibleFlag(false);
            }
            if (4 == bean.getNumber() && systemConfigNum < 2) {
                bean.setVisibleFlag(false);
            }
        }

        updateVisibleButtons();

        // String.valueOf turns a missing extra into "null", so only the exact value "false" shows
        // the unselected icon; any other value, absent ones included, shows the selected icon.
        if ("false".equals(String.valueOf(BaseApplication.getExtras().get("flag")))) {
            ecuIdIcon.setImageResource(R.mipmap.multiple_choice_unselected);
        } else {
            ecuIdIcon.setImageResource(R.mipmap.multiple_choice_selected);
        }
        ecuIdText.setText(BaseApplication.getApStorageInfo().getCurrentDeviceId());
        versionText.setText(R.string.ecu_version);
        versionText.append(": ");
        versionText.append(EcuUtils.getFirmwareVersion());
        timeText.setText(CommUtils.getResString(R.string.ess_last_communication));
        timeText.append(": ");
        // A missing time extra is shown as the text "null".
        timeText.append(String.valueOf(BaseApplication.getExtras().get("time")));
    }

    /**
     * Beans 14 and 20 are added only when the BluFi flag is off, so in BluFi mode the ecuConfig
     * group holds 13, 19, 21 and 22.
     */
    private void initButtonList() {
        buttonList = new ArrayList<>();
        buttonList.add(new ButtonBean(11, R.string.system_check, R.mipmap.system_check_ecu_apstorage, true, "content", true, 0f, "systemConfig"));
        buttonList.add(new ButtonBean(12, R.string.system_ctl_mode, R.mipmap.system_mode_apstorage, true, "content", true, 0f, "systemConfig"));
        buttonList.add(new ButtonBean(13, R.string.ess_setup_network, R.mipmap.network_ecu_apstorage, true, "content", true, 0f, "ecuConfig"));
        if (!BaseApplication.getApStorageInfo().isBluFiFlag()) {
            buttonList.add(new ButtonBean(14, R.string.ess_setup_ap, R.mipmap.ap_ecu_apstorage, true, "content", true, 0f, "ecuConfig"));
        }
        buttonList.add(new ButtonBean(19, R.string.ess_base_info, R.mipmap.workspace_base_info, true, "content", true, 0f, "ecuConfig"));
        if (!BaseApplication.getApStorageInfo().isBluFiFlag()) {
            buttonList.add(new ButtonBean(20, R.string.ess_connect_ecu, R.mipmap.workspace_ecu_connect, true, "content", true, 0f, "ecuConfig"));
        }
        buttonList.add(new ButtonBean(21, R.string.ess_battery_saver, R.mipmap.battery_saver_apstorage, true, "content", true, 0f, "ecuConfig"));
        buttonList.add(new ButtonBean(22, R.string.ess_wake_up_charge, R.mipmap.workspace_wake_up, true, "content", true, 0f, "ecuConfig"));
    }

    /**
     * Refills the adapter's list in place from buttonList, keeping its order, and redraws the
     * grid.
     */
    private void updateVisibleButtons() {
        visibleButtonList.clear();
        for (ButtonBean bean : buttonList) {
            if (bean.getVisibleFlag()) {
                visibleButtonList.add(bean);
            }
        }
        settingAdapter.notifyDataSetChanged();
    }

    /**
     * Sets the column count from the screen width at one column per 80 units of pxToDp's result:
     * if pxToDp returns 360, that gives 360 / 80 = 4 columns; without an activity it stays at 3.
     */
    private void setupRecyclerView() {
        int spanCount = 3;
        if (getActivity() != null) {
            getActivity().getWindow().getAttributes();
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            int widthPX = CommUtils.pxToDp(getContext(), width);
            spanCount = widthPX / 80;
        }
        // Vertical scrolling is disabled, so the grid shows at its laid-out size inside the page.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), spanCount, RecyclerView.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                //禁止竖直滚动
                return false;
            }
        };
        // Copied into a final local so the anonymous span lookup can capture it.
        int finalSpanCount = spanCount;
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Title beans take a whole row, and every other bean takes one column; the bounds
                // check keeps a stale position from reading past the list.
                boolean isSpecialCase = position < visibleButtonList.size() && "title".equals(visibleButtonList.get(position).getButtonAttr());
                return isSpecialCase ? finalSpanCount : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        settingAdapter = new ButtonAdapter(getContext(), visibleButtonList);
        recyclerView.setAdapter(settingAdapter);

        settingAdapter.setOnButtonClickListener(new ButtonAdapter.OnButtonClickListener() {
            @Override
            public void onButtonClick(View view, int position, ButtonBean button) {
                if ("title".equals(button.getButtonAttr())) {
                    // An expanded title collapses: its own bean is marked unclicked with its arrow
                    // rotated 180, and every other bean of the same sort is hidden.
                    if (button.getButtonClick()) {
                        for (ButtonBean bean : buttonList) {
                            if (bean.getNumber() == position) {
                                bean.setButtonClick(false);
                                bean.setButtonRotation(180f);
                            } else if (button.getButtonSort().equals(bean.getButtonSort())) {
                                bean.setVisibleFlag(false);
                            }
                        }
                    } else {
                        // Expanding shows every bean of the sort again, so the optional flag is
                        // re-applied afterwards to keep bean 17 hidden on non-V2 devices.
                        for (ButtonBean bean : buttonList) {
                            if (bean.getNumber() == position) {
                                bean.setButtonClick(true);
                                bean.setButtonRotation(0f);
                            } else if (button.getButtonSort().equals(bean.getButtonSort())) {
                                bean.setVisibleFlag(true);
                            }
                        }
                        updateOptionalButtonFlag();
                    }
                    updateVisibleButtons();
                } else {
                    switch (position) {
                        case 11:
                            SettingFragmentByStorage.this.openActivity(SystemCheckByStorageActivity.class);
                            break;
                        case 12:
                            SettingFragmentByStorage.this.openActivity(SystemModeSelectorActivity.class);
                            break;
                        case 13:
                            // In BluFi mode network setup goes through EcuActivity with the
                            // "/ConfigWifi" path and isWorkSpace set to 1; otherwise it opens the
                            // network table screen.
                            if (BaseApplication.getApStorageInfo().isBluFiFlag()) {
                                Bundle bundle = new Bundle();
                                bundle.putString("path", "/ConfigWifi");
                                bundle.putInt("isWorkSpace", 1);
                                openActivityWithBundle(EcuActivity.class, bundle);
                            } else {
                                SettingFragmentByStorage.this.openActivity(NetworkTableActivityByStorage.class);
                            }
                            break;
                        case 14:
                            SettingFragmentByStorage.this.openActivity(WLANAPActivityByStorage.class);
                            break;
                        case 15:
                            SettingFragmentByStorage.this.openActivity(DateTimeActivityByStorage.class);
                            break;
                        case 16:
                            SettingFragmentByStorage.this.openActivity(PcsActivityByStorage.class);
                            break;
                        case 18:
                            SettingFragmentByStorage.this.openActivity(ZeroExportActivityByStorage.class);
                            break;
                        case 19:
                            SettingFragmentByStorage.this.openActivity(BaseInfoActivityByStorage.class);
                            break;
                        case 20:
                            SettingFragmentByStorage.this.openActivity(EcuConnectionActivityOfflineByStorage.class);
                            break;
                        case 21:
                            SettingFragmentByStorage.this.openActivity(BatterySaverActivityByStorage.class);
                            break;
                        case 22:
                            SettingFragmentByStorage.this.openActivity(WakeUpActivityByStorage.class);
                            break;
                    }
                }
            }
        });
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Only the first enter animation after a reset refreshes the view; any other call clears
        // the flag so the next entry refreshes again.
        if (enter && !animationShown) {
            animationShown = true;
            updateView();
        } else {
            animationShown = false;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onPause() {
        super.onPause();
        animationShown = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            launchReason = getArguments().getString(ARG_PARAM1);
            pageName = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_by_storage, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        ecuLogImage = (ImageView) view.findViewById(R.id.iv_ecu_log);
        ecuIdIcon = (ImageView) view.findViewById(R.id.iv_ecuid_icon);
        ecuIdText = (TextView) view.findViewById(R.id.tv_title_ecuid);
        versionText = (TextView) view.findViewById(R.id.tv_title_version);
        timeText = (TextView) view.findViewById(R.id.tv_title_time);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        // Helper database bound to the hosting activity.
        activityHelper = new UidDatabase(getActivity());

        // Fills buttonList before the adapter is created; updateView later rebuilds it when the
        // fragment enters.
        initButtonList();
        setupRecyclerView();

        // Only models "1", "3" and "6" change the image; any other model keeps the one set in the
        // layout.
        if ("1".equals(BaseApplication.getApStorageInfo().getModel())) {
            ecuLogImage.setImageResource(R.mipmap.els5kdown);
        } else if ("3".equals(BaseApplication.getApStorageInfo().getModel())) {
            ecuLogImage.setImageResource(R.mipmap.els11);
        } else if ("6".equals(BaseApplication.getApStorageInfo().getModel())) {
            ecuLogImage.setImageResource(R.mipmap.elt12);
        }
    }
}

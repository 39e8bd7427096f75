/*
 * A settings screen for a storage system that shows or hides its sections from login, demo and
 * device flags, switches between a light and a dark skin, and sends each tapped row to a settings
 * activity. Most rows open their activity at once. The system mode, ECU network, battery saver and
 * wake-up rows first store a target name, then call requestOnlineStatus. That method runs a worker
 * thread that asks for the MQTT client online status and posts a message to handler. On its own
 * thread, handler closes the progress dialog and either opens the target, shows an offline dialog
 * or shows a timeout toast.
 */
package com.lorsator.emapp.apStorage.AboutFragment;

import app.click.DebouncedClickListener;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.activity.AboutActivity;
import com.lorsator.emapp.activity.AccountSecurityActivity;
import com.lorsator.emapp.activity.LoginActivity;
import com.lorsator.emapp.activity.SettingAccountActivity;
import com.lorsator.emapp.activity.SettingCalculateActivity;
import com.lorsator.emapp.activity.SettingECUListActivity;
import com.lorsator.emapp.activity.SettingEnergyManagementActivity;
import com.lorsator.emapp.activity.SettingInstallerInfoActivity;
import com.lorsator.emapp.activity.SettingInverterListActivity;
import com.lorsator.emapp.activity.SettingLanguageActivity;
import com.lorsator.emapp.activity.SettingOpenApiActivity;
import com.lorsator.emapp.activity.ZbInfoActivity;
import com.lorsator.emapp.apStorage.MainActivityByStorage;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationResolve;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.BatterySaverActivityByStorage;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.EcuConnectionNetworkSetting.EcuConnectionActivityByStorage;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.SystemMode.SystemModeSelectorActivity;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.WakeUp.WakeUpActivityByStorage;
import com.lorsator.emapp.ecuModel.base.BaseFragmentByEcu;
import com.lorsator.emapp.ecuModel.myView.ClickInSettingUnitViewByEcu;
import com.lorsator.emapp.po.Skin;
import com.lorsator.emapp.view.ClickInSettingUnitView;

import app.util.ApiUrls;
import app.util.AppUtils;
import app.locale.PrefsUtils;

import app.util2.CommUtils;
import app.util2.DialogBuilder;
import app.util2.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.orhanobut.logger.Logger;

import skin.support.SkinCompatManager;

/**
 * Fragment that lays out the storage settings page. bindViews fills the view fields in
 * onCreateView, and onStart and onCreateAnimation then rely on those fields to refresh the system
 * mode row.
 */
public class AboutFragmentByStorage extends BaseFragmentByEcu {
    private LinearLayout deviceLayout;
    private LinearLayout installerLayout, accountLayout, storageRemoteLayout, openApiLayout;
    private LinearLayout zbInfoLayout;
    private LinearLayout wakeUpSettingsLayout;
    private LinearLayout ecuNetworkLayout;
    private Switch settingUnitSwitch;
    private ClickInSettingUnitView aboutView;
    private ClickInSettingUnitViewByEcu systemModeView;
    private ClickInSettingUnitViewByEcu ecuWakeUpView;
    private TextView systemModeVersionText;
    private ClickInSettingUnitViewByEcu ecuNetworkView;
    /**
     * Set when an entering animation triggers a refresh and cleared on any other call, so each
     * later enter refreshes again instead of only the first.
     */
    private boolean animationShown = false;
    /**
     * Holds the latest online-status reply: the worker thread writes it and handler reads it once
     * the message with what = 2 arrives.
     */
    private StorageCommunicationResolve storageResolver;
    /**
     * Holds one of four fixed names set by the click listener; handler compares it ignoring case,
     * and a name that matches none of them opens no screen.
     */
    private String targetActivityName = "";

    private List<String> pendingItems = new ArrayList<>();

    /**
     * 创建Fragment实例
     *
     * @return Fragment实例
     */
    public static AboutFragmentByStorage newInstance() {
        // The arguments bundle is always empty; newInstance only attaches it so the fragment has a
        // non-null argument set.
        AboutFragmentByStorage fragment = new AboutFragmentByStorage();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Refreshes the system mode block only on an entering transition that has not yet
        // refreshed; for example enter, exit, enter gives two refreshes, because the exit call
        // resets the flag.
        if (enter && !animationShown) {
            animationShown = true;
            when_storage_update_system_mode_about();
        } else {
            animationShown = false;
        }

        // The animation itself comes from the superclass unchanged; this override only hooks the
        // refresh onto the transition.
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_about_by_storage, container, false);

        // Initialize UI components
        bindViews(view);
        // 检查功能显示条件
        if (!(BaseApplication.getApStorageInfo().getPvFlag() == 1 && (BaseApplication.getLoginInfo().getUserGrade().equals("0") || BaseApplication.getLoginInfo().getUserGrade().equals("1")))) {
            // Open API appears only when the storage pvFlag is 1 and the user grade is "0" or "1";
            // for example pvFlag 1 with grade "2" hides it.
            openApiLayout.setVisibility(View.GONE);
        } else {
            openApiLayout.setVisibility(View.VISIBLE);
        }

        // 根据用户状态控制UI显示
        if (BaseApplication.getLoginInfo().getDemo_flag() != null && !BaseApplication.getLoginInfo().getDemo_flag()) {
            // 非演示用户：显示完整功能集合
            storageRemoteLayout.setVisibility(View.VISIBLE);
            zbInfoLayout.setVisibility(View.VISIBLE);
            accountLayout.setVisibility(View.VISIBLE);

            accountLayout.setVisibility(View.VISIBLE);
            // The device section stays hidden for every user, demo or not.
            deviceLayout.setVisibility(View.GONE);
            installerLayout.setVisibility(View.VISIBLE);
        } else {
            // 演示用户：隐藏账户相关的功能
            storageRemoteLayout.setVisibility(View.GONE);
            // Demo users lose every account, installer, remote, Open API and ZB info section.
            accountLayout.setVisibility(View.GONE);
            deviceLayout.setVisibility(View.GONE);
            installerLayout.setVisibility(View.GONE);
            storageRemoteLayout.setVisibility(View.GONE);
            openApiLayout.setVisibility(View.GONE);
            zbInfoLayout.setVisibility(View.GONE);
        }
        // Runs after the checks above, so when useSystemLocale is false Open API stays hidden even
        // for a qualifying non-demo user.
        if (!ApiUrls.useSystemLocale) {
            openApiLayout.setVisibility(View.GONE);
        }
        // The stored skin name picks the starting switch position: null or White means off, Black
        // means on, and any other value leaves the switch as the layout set it.
        String skin = PrefsUtils.getString("skin");
        if (skin == null || Skin.White.toString().equals(skin)) {
            // The checked state is restored before the listener is attached below, so restoring it
            // does not reload a skin or rewrite the preference.
            settingUnitSwitch.setChecked(false);
            settingUnitSwitch.setSwitchTextAppearance(getContext(), R.style.switch_false);
        } else if (Skin.Black.toString().equals(skin)) {
            settingUnitSwitch.setChecked(true);
            settingUnitSwitch.setSwitchTextAppearance(getContext(), R.style.switch_true);
        }

        settingUnitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The choice is stored first so it is read back on the next onCreateView, then
                    // the dark skin package is loaded through SkinCompatManager.
                    PrefsUtils.putString("skin", Skin.Black.toString());
                    settingUnitSwitch.setSwitchTextAppearance(buttonView.getContext(), R.style.switch_true);
                    SkinCompatManager.getInstance().loadSkin("skin-black.apk", 0);
                } else {
                    // Turning the switch off stores White and returns SkinCompatManager to the
                    // app's default theme instead of loading a package.
                    PrefsUtils.putString("skin", Skin.White.toString());
                    settingUnitSwitch.setSwitchTextAppearance(buttonView.getContext(), R.style.switch_false);
                    SkinCompatManager.getInstance().restoreDefaultTheme();
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!BaseApplication.getLoginInfo().getDemo_flag()) {
            BaseApplication.getApStorageInfo().getPvFlag();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        //get New version
        String newVersionName = BaseApplication.getLoginInfo().getVersion();
        // The About row shows its mark whenever AppUtils.needsUpdate returns true for the version
        // held in the login info.
        boolean needsUpdate = AppUtils.needsUpdate(newVersionName);
        aboutView.setMarkVisible(needsUpdate);
        // Refreshes on every start as well as on the entering animation, so values changed in a
        // settings screen show up after the user returns.
        when_storage_update_system_mode_about();
    }

    /**
     * Looks up every row by id and attaches the shared clickListener. A missing id is logged
     * instead of thrown, and the row's field then stays null and the row gets no listener.
     */
    private void bindViews(View view) {
        // In demo mode the divider next to the account row is hidden, in line with the account
        // section hidden in onCreateView.
        if (BaseApplication.getLoginInfo().getDemo_flag()) {
            View countDivView = view.findViewById(R.id.count_div);
            if (countDivView != null) {
                countDivView.setVisibility(View.GONE);
            } else {
                Log.e("AboutFragmentByStorage", "未找到视图，id: count_div");
            }
        }

        accountLayout = view.findViewById(R.id.layout_account);
        if (accountLayout == null) {
            Log.e("AboutFragmentByStorage", "未找到视图，id: layout_account");
        }

        deviceLayout = view.findViewById(R.id.layout_device);
        if (deviceLayout == null) {
            Log.e("AboutFragmentByStorage", "未找到视图，id: layout_device");
        }

        installerLayout = view.findViewById(R.id.layout_installer);
        if (installerLayout == null) {
            Log.e("AboutFragmentByStorage", "未找到视图，id: layout_installer");
        }

        storageRemoteLayout = view.findViewById(R.id.layout_storage_remote);
        if (storageRemoteLayout == null) {
            Log.e("AboutFragmentByStorage", "未找到视图，id: layout_storage_remote");
        }

        openApiLayout = view.findViewById(R.id.layout_openapi);
        if (openApiLayout == null) {
            Log.e("AboutFragmentByStorage", "未找到视图，id: layout_openapi");
        }

        zbInfoLayout = view.findViewById(R.id.ll_zb_info);
        if (zbInfoLayout == null) {
            Log.e("AboutFragmentByStorage", "未找到视图，id: ll_zb_info");
        }

        // Every clickable row shares one clickListener, which tells them apart by view id.
        if (view.findViewById(R.id.count) != null) {
            view.findViewById(R.id.count).setOnClickListener(clickListener);
        } else {
            Log.e("AboutFragmentByStorage", "未找到视图，id: count");
        }
        if (view.findViewById(R.id.reset_password) != null) {
            view.findViewById(R.id.reset_password).setOnClickListener(clickListener);
        } else {
            Log.e("AboutFragmentByStorage", "未找到视图，id: reset_password");
        }
        if (view.findViewById(R.id.ecu_list) != null) {
            view.findViewById(R.id.ecu_list).setOnClickListener(clickListener);
        } else {
            Log.e("AboutFragmentByStorage", "未找到视图，id: ecu_list");
        }
        if (view.findViewById(R.id.inverter_list) != null) {
            view.findViewById(R.id.inverter_list).setOnClickListener(clickListener);
        } else {
            Log.e("AboutFragmentByStorage", "未找到视图，id: inverter_list");
        }
        if (view.findViewById(R.id.installer_info) != null) {
            view.findViewById(R.id.installer_info).setOnClickListener(clickListener);
        } else {
            Log.e("AboutFragmentByStorage", "未找到视图，id: installer_info");
        }
        if (view.findViewById(R.id.open_api) != null) {
            view.findViewById(R.id.open_api).setOnClickListener(clickListener);
        } else {
            Log.e("AboutFragmentByStorage", "未找到视图，id: open_api");
        }
        if (view.findViewById(R.id.energy_management) != null) {
            view.findViewById(R.id.energy_management).setOnClickListener(clickListener);
        } else {
            Log.e("AboutFragmentByStorage", "未找到视图，id: energy_management");
        }
        systemModeView = (ClickInSettingUnitViewByEcu) view.findViewById(R.id.system_mode);
        if (systemModeView != null) {
            systemModeView.setOnClickListener(clickListener);
        } else {
            Log.e("AboutFragmentByStorage", "未找到视图，id: system_mode");
        }

        settingUnitSwitch = (Switch) view.findViewById(R.id.switch_setting_unit_switch);
        if (settingUnitSwitch == null) {
            Log.e("AboutFragmentByStorage", "未找到视图，id: switch_setting_unit_switch");
        }

        systemModeVersionText = (TextView) view.findViewById(R.id.tv_system_mode_version);
        if (systemModeVersionText == null) {
            Log.e("AboutFragmentByStorage", "未找到视图，id: tv_system_mode_version");
        }

        if (view.findViewById(R.id.cis_battery_saver) != null) {
            view.findViewById(R.id.cis_battery_saver).setOnClickListener(clickListener);
        } else {
            Log.e("AboutFragmentByStorage", "未找到视图，id: cis_battery_saver");
        }
        if (view.findViewById(R.id.ecu_network_settings) != null) {
            view.findViewById(R.id.ecu_network_settings).setOnClickListener(clickListener);
        } else {
            Log.e("AboutFragmentByStorage", "未找到视图，id: ecu_network_settings");
        }
        if (view.findViewById(R.id.ess_wake_up_settings) != null) {
            view.findViewById(R.id.ess_wake_up_settings).setOnClickListener(clickListener);
        } else {
            Log.e("AboutFragmentByStorage", "未找到视图，id: ess_wake_up_settings");
        }
        if (view.findViewById(R.id.calculate) != null) {
            view.findViewById(R.id.calculate).setOnClickListener(clickListener);
        } else {
            Log.e("AboutFragmentByStorage", "未找到视图，id: calculate");
        }
        if (view.findViewById(R.id.zb_info) != null) {
            view.findViewById(R.id.zb_info).setOnClickListener(clickListener);
        } else {
            Log.e("AboutFragmentByStorage", "未找到视图，id: zb_info");
        }
        if (view.findViewById(R.id.language) != null) {
            view.findViewById(R.id.language).setOnClickListener(clickListener);
        } else {
            Log.e("AboutFragmentByStorage", "未找到视图，id: language");
        }
        aboutView = (ClickInSettingUnitView) view.findViewById(R.id.about);
        if (aboutView != null) {
            aboutView.setOnClickListener(clickListener);
        } else {
            Log.e("AboutFragmentByStorage", "未找到视图，id: about");
        }
        if (view.findViewById(R.id.settingOut) != null) {
            view.findViewById(R.id.settingOut).setOnClickListener(clickListener);
        } else {
            Log.e("AboutFragmentByStorage", "未找到视图，id: settingOut");
        }
        systemModeView = (ClickInSettingUnitViewByEcu) view.findViewById(R.id.system_mode);
        if (systemModeView != null) {
            systemModeView.setOnClickListener(clickListener);
        } else {
            Log.e("AboutFragmentByStorage", "未找到视图，id: system_mode");
        }
        systemModeVersionText = (TextView) view.findViewById(R.id.tv_system_mode_version);
        if (systemModeVersionText == null) {
            Log.e("AboutFragmentByStorage", "未找到视图，id: tv_system_mode_version");
        }
        // These two rows are also kept as fields because when_storage_update_system_mode toggles
        // their visibility.
        ecuNetworkView = (ClickInSettingUnitViewByEcu) view.findViewById(R.id.ecu_network_settings);
        if (ecuNetworkView != null) {
            ecuNetworkView.setOnClickListener(clickListener);
        } else {
            Log.e("AboutFragmentByStorage", "未找到视图，id: ecu_network_settings");
        }
        ecuWakeUpView = (ClickInSettingUnitViewByEcu) view.findViewById(R.id.ess_wake_up_settings);
        if (ecuWakeUpView != null) {
            ecuWakeUpView.setOnClickListener(clickListener);
        } else {
            Log.e("AboutFragmentByStorage", "未找到视图，id: ess_wake_up_settings");
        }
        wakeUpSettingsLayout = (LinearLayout) view.findViewById(R.id.layout_wake_up_settings);
        if (wakeUpSettingsLayout == null) {
            Log.e("AboutFragmentByStorage", "未找到视图，id: layout_wake_up_settings");
        }

        ecuNetworkLayout = (LinearLayout) view.findViewById(R.id.layout_ecu_network_settings);
        if (ecuNetworkLayout == null) {
            Log.e("AboutFragmentByStorage", "未找到视图，id: layout_ecu_network_settings");
        }
        settingUnitSwitch = (Switch) view.findViewById(R.id.switch_setting_unit_switch);
        if (settingUnitSwitch == null) {
            Log.e("AboutFragmentByStorage", "未找到视图，id: switch_setting_unit_switch");
        }
        accountLayout = (LinearLayout) view.findViewById(R.id.layout_account);
        if (accountLayout == null) {
            Log.e("AboutFragmentByStorage", "未找到视图，id: layout_account");
        }

        storageRemoteLayout = (LinearLayout) view.findViewById(R.id.layout_storage_remote);
        if (storageRemoteLayout == null) {
            Log.e("AboutFragmentByStorage", "未找到视图，id: layout_storage_remote");
        }
    }

    /**
     * Entry point used by onStart and onCreateAnimation; it forwards directly to the refresh
     * below.
     */
    private void when_storage_update_system_mode_about() {
        when_storage_update_system_mode();
    }

    private void when_storage_update_system_mode() {

        // Reads current values from the shared storage info object, so the row shows whatever was
        // last stored there, not a fresh device query.
        systemModeView.setUnitValue(BaseApplication.getApStorageInfo().getStorageOperatingModeTranslation());
        // setText replaces the old text before append adds ": " and the version; without it each
        // refresh would keep adding another version suffix.
        systemModeVersionText.setText(R.string.ess_sw_version);
        systemModeVersionText.append(": " + BaseApplication.getApStorageInfo().getStorageSoftwareVersion());
        // MQTT 模式下隐藏 ECU 网络设置
        if (BaseApplication.getApStorageInfo().getMqttFlag()) {
            // When the storage info's MQTT flag is true, both the ECU network row and its layout
            // are hidden; otherwise both are shown again, so the state follows the flag on each
            // refresh.
            ecuNetworkView.setVisibility(View.GONE);
            ecuNetworkLayout.setVisibility(View.GONE);
        } else {
            ecuNetworkView.setVisibility(View.VISIBLE);
            ecuNetworkLayout.setVisibility(View.VISIBLE);
        }
        // The wake-up row and its layout are shown on every refresh, with no flag check.
        ecuWakeUpView.setVisibility(View.VISIBLE);
        wakeUpSettingsLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Receives clicks through DebouncedClickListener's onDebouncedClick and chooses the action by
     * comparing the view id against each row id in turn.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        protected void onDebouncedClick(View view) {
            // A NullPointerException anywhere in the dispatch, such as a host activity that is no
            // longer there, is logged instead of crashing the app.
            try {
                Intent intent = null;
                if (view.getId() == R.id.count) {// 账户信息
                    intent = new Intent(AboutFragmentByStorage.this.getActivity(), SettingAccountActivity.class);
                    startActivity(intent);
                } else if (view.getId() == R.id.ecu_list) {// ECU List
                    intent = new Intent(AboutFragmentByStorage.this.getActivity(), SettingECUListActivity.class);
                    startActivity(intent);
                } else if (view.getId() == R.id.inverter_list) {// Inverter List
                    intent = new Intent(AboutFragmentByStorage.this.getActivity(), SettingInverterListActivity.class);
                    startActivity(intent);
                } else if (view.getId() == R.id.installer_info) {// Installer Info
                    intent = new Intent(AboutFragmentByStorage.this.getActivity(), SettingInstallerInfoActivity.class);
                    startActivity(intent);
                } else if (view.getId() == R.id.calculate) {// 计算
                    intent = new Intent(AboutFragmentByStorage.this.getActivity(), SettingCalculateActivity.class);
                    // The calculate and language screens both receive MainActivityByStorage's
                    // class name under the "className" extra.
                    intent.putExtra("className", MainActivityByStorage.class.getName());
                    startActivity(intent);
                } else if (view.getId() == R.id.zb_info) {// ZB Info
                    intent = new Intent(AboutFragmentByStorage.this.getActivity(), ZbInfoActivity.class);
                    startActivity(intent);
                } else if (view.getId() == R.id.language) {// 语言
                    intent = new Intent(AboutFragmentByStorage.this.getActivity(), SettingLanguageActivity.class);
                    intent.putExtra("className", MainActivityByStorage.class.getName());
                    startActivity(intent);
                } else if (view.getId() == R.id.about) {// 关于
                    intent = new Intent(AboutFragmentByStorage.this.getActivity(), AboutActivity.class);
                    startActivity(intent);
                } else if (view.getId() == R.id.settingOut) {// 退出
                    // Logging out clears the session, wipes local storage data, marks the storage
                    // offline and removes the "meter" preference before going back to login.
                    BaseApplication.setLoginSession(null);
                    BaseApplication.getApStorageInfo().clearLocalStorage();
                    BaseApplication.getApStorageInfo().setOnlineFlag("offline");
                    PrefsUtils.remove("meter");
                    // Only a non-demo user's name is saved, and only when no name is stored yet
                    // (null or empty), so an existing saved name is never overwritten.
                    if (BaseApplication.getLoginInfo().getDemo_flag() != null && !BaseApplication.getLoginInfo().getDemo_flag()) {
                        // 保存用户名
                        if (PreferenceUtil.getString("userName", "userLoginInfoByEcu") == null ||
                                "".equalsIgnoreCase(PreferenceUtil.getString("userName", "userLoginInfoByEcu"))) {
                            PreferenceUtil.putString("userName", BaseApplication.getLoginInfo().getUserName(), "userLoginInfoByEcu");
                        }
                    }
                    BaseApplication.setCurrentSystem(null);
                    intent = new Intent(AboutFragmentByStorage.this.getActivity(), LoginActivity.class);
                    startActivity(intent);
                    // Finishing the host activity after starting LoginActivity keeps Back from
                    // returning to the logged-out settings page.
                    AboutFragmentByStorage.this.getActivity().finish();
                } else if (view.getId() == R.id.reset_password) {
                    intent = new Intent(AboutFragmentByStorage.this.getContext(), AccountSecurityActivity.class);
                    startActivity(intent);
                } else if (view.getId() == R.id.system_mode) {
                    // These four rows need the device online, so they only record a target and
                    // start the check; handler opens the screen. Note that this name maps to
                    // SystemModeSelectorActivity.
                    targetActivityName = "SystemModeActivityByStorage";
                    requestOnlineStatus();
                } else if (view.getId() == R.id.ecu_network_settings) {
                    targetActivityName = "EcuConnectionActivityByStorage";
                    requestOnlineStatus();
                } else if (view.getId() == R.id.cis_battery_saver) {
                    targetActivityName = "BatterySaverActivityByStorage";
                    requestOnlineStatus();
                } else if (view.getId() == R.id.ess_wake_up_settings) {
                    targetActivityName = "WakeUpActivityByStorage";
                    requestOnlineStatus();
                } else if (view.getId() == R.id.open_api) {// OPEN API
                    intent = new Intent(AboutFragmentByStorage.this.getActivity(), SettingOpenApiActivity.class);
                    startActivity(intent);
                } else if (view.getId() == R.id.energy_management) {// Energy Management
                    intent = new Intent(AboutFragmentByStorage.this.getActivity(), SettingEnergyManagementActivity.class);
                    startActivity(intent);
                }
            } catch (NullPointerException e) {
                Logger.e(e, this.getClass().getName());
            }
        }
    };

    /**
     * Online check before opening a storage screen: shows a progress dialog, asks for the MQTT
     * client online status off the main thread, and lets handler decide where to go once the
     * reply is back.
     */
    private void requestOnlineStatus() {
        // The progress dialog opens before the worker starts and is closed only by handler when
        // the reply message arrives.
        showDialog(getActivity());
        Thread requestThread = new Thread(new Runnable() {
            // The message is taken from handler when the Runnable is built, on the calling
            // thread; the worker only fills in what and sends it.
            Message message = handler.obtainMessage();

            @Override
            public void run() {
                StorageCommunication scApi = new StorageCommunication();
                // storageResolver is written on the worker thread and read only in handler, after
                // this message arrives.
                storageResolver = scApi.getMqttClientOnlineStatus();
                // what = 2 is the only code handler acts on; any other value is ignored.
                message.what = 2;
                handler.sendMessage(message);
            }
        });
        requestThread.start();
    }

    /**
     * Built without an explicit Looper, so it uses the looper of the thread that creates the
     * fragment, and the worker's message is handled there, where the UI calls below run.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (msg.what == 2) {
                // The dialog is dismissed first, so it closes whatever the reply says, including
                // on the early returns for an unknown target or a screen the user has left.
                dismissDialog();
                // After closing the dialog, nothing more is done if the fragment is no longer
                // attached, since the context and resources used below would not be there.
                if (!isAdded()) {
                    return false;
                }
                // The resolver needs a context before dealWithCode(true) builds the status map
                // with its "result" and "code" entries.
                storageResolver.setCommContext(getContext());
                Map<String, Object> statusResult = storageResolver.dealWithCode(true);

                // Values are compared through String.valueOf, so a Boolean true and the string
                // "true" both match, and a missing key becomes "null" and matches nothing; the
                // result false, code 5 pair is left to dealWithCode with no further action here.
                if ("false".equals(String.valueOf(statusResult.get("result")))
                        && "5".equals(String.valueOf(statusResult.get("code")))) {
                    // result=false 且 code=5 时不做处理
                } else if ("true".equals(String.valueOf(statusResult.get("result")))) {
                    // Only the first reply entry is checked; its "isOnline" value matches "true"
                    // ignoring case, so "TRUE" also counts as online.
                    List<?> deviceInfos = storageResolver.getReplyData();
                    if ("true".equalsIgnoreCase(String.valueOf(((Map) deviceInfos.get(0)).get("isOnline")))) {
                        // 使用通用Intent，根据targetActivityName决定跳转目标
                        Intent intent;
                        // The stored target name picks the activity; for example, a tap on
                        // ess_wake_up_settings stored "WakeUpActivityByStorage" and opens
                        // WakeUpActivityByStorage.
                        if ("SystemModeActivityByStorage".equalsIgnoreCase(targetActivityName)) {
                            intent = new Intent(AboutFragmentByStorage.this.getActivity(), SystemModeSelectorActivity.class);
                        } else if ("EcuConnectionActivityByStorage".equalsIgnoreCase(targetActivityName)) {
                            intent = new Intent(AboutFragmentByStorage.this.getActivity(), EcuConnectionActivityByStorage.class);
                        } else if ("BatterySaverActivityByStorage".equalsIgnoreCase(targetActivityName)) {
                            intent = new Intent(AboutFragmentByStorage.this.getActivity(), BatterySaverActivityByStorage.class);
                        } else if ("WakeUpActivityByStorage".equalsIgnoreCase(targetActivityName)) {
                            intent = new Intent(AboutFragmentByStorage.this.getActivity(), WakeUpActivityByStorage.class);
                        } else {
                            return false;
                        }
                        startActivity(intent);
                    } else {
                        // An offline device gets a non-cancelable dialog that uses the offline
                        // hint and an OK button with no listener of its own, and nothing is
                        // opened.
                        new DialogBuilder(getContext())
                                .setMessage(R.string.ess_offline_hint)
                                .setMessageColor(R.color.dataText_ecu, false)
                                .setButtonColor(R.color.dataText_ecu, false)
                                .setCancelable(Boolean.FALSE)
                                .setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok, ""), null)
                                .create()
                                .show();
                    }
                } else {
                    // Any other reply, for example result false with code 3, or a result that is
                    // missing, is reported as a network timeout.
                    showToastSafe(getResources().getString(R.string.err_net_timeout));
                }
            }
            // Every path returns false, so Handler's own handleMessage also runs; for a plain
            // Handler like this one it does nothing.
            return false;
        }
    });

}

/*
 * Builds the settings screen: it inflates the layout, shows or hides rows by the logged-in user's
 * demo flag and grade and by ApiUrls.useSystemLocale, binds a switch that toggles between the
 * black and white skins, and sends every row tap through one debounced listener that starts the
 * matching activity. Two asynchronous POSTs, the energy-menu flag request and the price-area
 * request, each set the visibility of energyManagementContainer on the UI thread. Whichever of
 * them answers last decides whether that row shows. initViews must run first, because the skin
 * switch code, both requests and onStart use the fields it fills.
 */
package com.lorsator.emapp.activity;

import app.click.DebouncedClickListener;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.po.BaseData;
import com.lorsator.emapp.po.EnergyManagementResponse;
import com.lorsator.emapp.po.PriceAreaPo;
import com.lorsator.emapp.po.Skin;
import com.lorsator.emapp.view.ClickInSettingUnitView;
import com.lorsator.emapp.view.ShadowContainer;

import app.util.ApiUrls;
import app.util.AppUtils;
import app.locale.PrefsUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.google.gson.Gson;
import com.orhanobut.logger.Logger;

import network.OkHttpRequester;
import network.ResultCallback;

import skin.support.SkinCompatManager;
import com.google.gson.reflect.TypeToken;

public class SettingFragment extends Fragment {

    /**
     * Stays null until initViews assigns it, so onCreateView can touch it only after calling
     * initViews.
     */
    private Switch unitSwitch = null;
    private ClickInSettingUnitView aboutView;
    private ShadowContainer openApiContainer; // Open API层
    private ShadowContainer energyManagementContainer; // 能源管理菜单容器
    // 缓存价格区域
    private List<String> priceAreas = new ArrayList<>();

    /**
     * Attaches an empty arguments Bundle, so the fragment reads no arguments.
     */
    static SettingFragment newInstance() {
        SettingFragment fragment = new SettingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with attachToRoot false, because the fragment manager adds the
        // returned view to the container itself.
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        initViews(view);

        // The same request runs again in onResume, so on first display the menu flag is fetched
        // twice.
        requestEnergyManagementMenu();

        String skinName = PrefsUtils.getString("skin");
        // A stored "skin" that is null or White gives an unchecked switch. Black gives a checked
        // switch. Any other stored value leaves the switch as the layout defines it.
        if (skinName != null && !Skin.White.toString().equals(skinName)) {
            if (Skin.Black.toString().equals(skinName)) {
                unitSwitch.setChecked(true);
                unitSwitch.setSwitchTextAppearance(getContext(), R.style.switch_true);
            }
        } else {
            unitSwitch.setChecked(false);
            unitSwitch.setSwitchTextAppearance(getContext(), R.style.switch_false);
        }

        // The listener is registered after the initial setChecked calls, so restoring the saved
        // state does not write the preference again or reload a skin.
        unitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The choice is saved before the skin loads, so the next onCreateView and
                    // other screens see the same value.
                    PrefsUtils.putString("skin", Skin.Black.toString());
                    unitSwitch.setSwitchTextAppearance(buttonView.getContext(), R.style.switch_true);
                    // The black skin is loaded as the packaged asset file "skin-black.apk".
                    // Turning the switch off restores the default theme instead of loading a white
                    // skin file.
                    SkinCompatManager.getInstance().loadSkin("skin-black.apk", SkinCompatManager.SKIN_LOADER_STRATEGY_ASSETS);
                } else {
                    PrefsUtils.putString("skin", Skin.White.toString());
                    unitSwitch.setSwitchTextAppearance(buttonView.getContext(), R.style.switch_false);
                    SkinCompatManager.getInstance().restoreDefaultTheme();
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs every time the fragment resumes, so the energy-management row is checked again
        // after returning from another screen.
        requestEnergyManagementMenu();
        // demo用户不调用
        if (!BaseApplication.getLoginInfo().getUser().getDemo_flag()) {
            requestUserPriceArea();
        }
    }

    /**
     * 请求用户价格区域
     */
    private void requestUserPriceArea() {
        // Posts the user id to userPriceAreaUrl and shows the energy-management row only when the
        // returned area list is non-empty.
        Log.i("twt", "requestUserPriceArea");
        HashMap<String, String> params = new HashMap<>();
        params.put("userId", BaseApplication.getLoginInfo().getUser().getId());
        OkHttpRequester requester = new OkHttpRequester();
        requester
                .post(getActivity(), ApiUrls.userPriceAreaUrl, params, new ResultCallback<BaseData<PriceAreaPo>>() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onSuccess(final BaseData<PriceAreaPo> data) {
                        // A null activity means the fragment is detached, so the result is dropped
                        // without touching views.
                        final FragmentActivity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        // Only code 1 counts as success. Any other code hides the row, even if the
                        // menu-flag request had shown it.
                        if (data.getCode() == 1) {
                            activity.runOnUiThread(() -> {
                                try {
                                    // 更新价格区域
                                    priceAreas = new ArrayList<>();
                                    // Replaces the list allocated on the previous line. A null
                                    // area list ends up in the else branch below and hides the
                                    // row.
                                    priceAreas = data.getData().getArea();
                                    // 有价格区域时显示能源管理菜单
                                    if (priceAreas != null && priceAreas.size() > 0) {
                                        energyManagementContainer.setVisibility(View.VISIBLE);
                                    } else {
                                        energyManagementContainer.setVisibility(View.GONE);
                                    }
                                } catch (Exception e) {
                                    // If data.getData() throws, the cache is reset to an empty
                                    // list and the row keeps whatever visibility it had.
                                    priceAreas = new ArrayList<>();
                                }
                            });
                        } else {
                            activity.runOnUiThread(() -> {
                                // 隐藏能源管理菜单
                                energyManagementContainer.setVisibility(View.GONE);
                            });
                        }
                    }

                    @Override
                    public void onError(String msg, int code) {
                        final FragmentActivity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(() -> {
                            // 隐藏能源管理菜单
                            energyManagementContainer.setVisibility(View.GONE);
                        });
                    }

                    @Override
                    public void onFailure(String errorMsg, int errorCode) {
                        // A transport failure changes no visibility here, because onDataLoadFailed
                        // has an empty body.
                        onDataLoadFailed();
                    }

                    @Override
                    public void onFinish(String requestId) {
                    }

                    @Override
                    public Type getType() {
                        // The anonymous TypeToken subclass keeps the generic argument PriceAreaPo,
                        // which the callback uses to parse the response.
                        return new TypeToken<BaseData<PriceAreaPo>>() {
                        }.getType();
                    }
                });
    }

    /**
     * An empty hook called from the onFailure of both requests.
     */
    public void onDataLoadFailed() {
    }

    /**
     * Looks up the row views, applies the visibility rules and wires the click listener. It must
     * run before anything reads unitSwitch, aboutView or the two containers.
     */
    private void initViews(View view) {
        // 初始化Open API层引用
        openApiContainer = view.findViewById(R.id.sc_open_api);
        // 初始化能源管理菜单引用
        energyManagementContainer = view.findViewById(R.id.energy_management);
        // Only logs a missing view. Later lines in this method still use the field.
        if (energyManagementContainer == null) {
            Log.e("SettingFragment", "scEnergyManage 初始化失败，未找到对应的视图");
        }

        // 根据用户等级控制Open API层显示
        String userGrade = BaseApplication.getLoginInfo().getUser().getUserGrade();
        // Grades "0" and "1" show the Open API row. Every other grade hides it. The checks below
        // can still hide it.
        if (userGrade.equals("0") || userGrade.equals("1")) {
            openApiContainer.setVisibility(View.VISIBLE);
        } else {
            openApiContainer.setVisibility(View.GONE);
        }

        // 根据demo_flag控制相关项目显示隐藏
        if (BaseApplication.getLoginInfo().getUser().getDemo_flag()) {
            // DEMO用户隐藏账户分隔、ECU及Inverter列表、安装商信息、ZB信息、Open API层和能源管理
            view.findViewById(R.id.count_div).setVisibility(View.GONE);
            // The device-list, installer and ZB rows are hidden for demo users. Some of these rows
            // still get click listeners below, which has no effect while they are gone.
            view.findViewById(R.id.device_list).setVisibility(View.GONE);
            view.findViewById(R.id.installer).setVisibility(View.GONE);
            view.findViewById(R.id.zb_info).setVisibility(View.GONE);
            openApiContainer.setVisibility(View.GONE);
            energyManagementContainer.setVisibility(View.GONE); // demo用户隐藏能源管理
        } else {
            // 非demo用户在 useSystemLocale 为 false 时隐藏ECU及Inverter列表和安装商信息
            if (!ApiUrls.useSystemLocale) {
                view.findViewById(R.id.device_list).setVisibility(View.GONE);
                view.findViewById(R.id.installer).setVisibility(View.GONE);
            }
        }

        // Runs after the demo branch, so when useSystemLocale is false the Open API row is hidden
        // whatever the user's grade.
        if (!ApiUrls.useSystemLocale) {
            openApiContainer.setVisibility(View.GONE);
        }

        // Every row shares clickListener, which picks the target activity by view id.
        view.findViewById(R.id.count).setOnClickListener(clickListener);
        view.findViewById(R.id.calculate).setOnClickListener(clickListener);
        view.findViewById(R.id.language).setOnClickListener(clickListener);
        view.findViewById(R.id.ecu_list).setOnClickListener(clickListener);
        view.findViewById(R.id.inverter_list).setOnClickListener(clickListener);
        view.findViewById(R.id.zb_info).setOnClickListener(clickListener);
        view.findViewById(R.id.installer_info).setOnClickListener(clickListener);
        // Open API层点击事件
        view.findViewById(R.id.open_api).setOnClickListener(clickListener);
        // 能源管理菜单点击事件
        view.findViewById(R.id.energy_management).setOnClickListener(clickListener);
        aboutView = view.findViewById(R.id.about);
        aboutView.setOnClickListener(clickListener);
        view.findViewById(R.id.settingOut).setOnClickListener(clickListener);
        view.findViewById(R.id.reset_password).setOnClickListener(clickListener);
        // Assigned here and read right after initViews returns, when onCreateView restores the
        // switch state.
        unitSwitch = view.findViewById(R.id.switch_setting_unit_switch);
        if (!ApiUrls.useSystemLocale) {
            // When useSystemLocale is false, the reset-password row is hidden for these two fixed
            // user ids only.
            if ("0b2848875e02c3c7015e73c1e6ca73fd".equals(BaseApplication.getLoginInfo().getUser().getId())
                    || "0b284800386f83a301386fff5c42001a".equals(BaseApplication.getLoginInfo().getUser().getId())) {
                view.findViewById(R.id.reset_password).setVisibility(View.GONE);
            }
        }
    }

    /**
     * 获取能源管理菜单权限信息
     */
    private void requestEnergyManagementMenu() {
        // Demo users never send this request, so for them the row keeps the GONE state set in
        // initViews.
        if (BaseApplication.getLoginInfo().getUser().getDemo_flag()) {
            return;
        }
        // Posts the user id to energyManagementMenuUrl. The response's energyManagementMenuFlag
        // alone decides whether the row shows.
        Log.i("twt", "callGetEnergyManagementMenu");
        // 构造请求参数
        HashMap<String, String> params = new HashMap<>();
        params.put("userId", BaseApplication.getLoginInfo().getUser().getId());
        OkHttpRequester requester = new OkHttpRequester();
        requester
                .post(getActivity(), ApiUrls.energyManagementMenuUrl, params, new ResultCallback<EnergyManagementResponse>() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onSuccess(final EnergyManagementResponse response) {
                        // 确保Fragment已经添加到Activity
                        if (isAdded() && getActivity() != null) {
                            // The check uses isAdded and getActivity so that runOnUiThread is
                            // never called on a detached fragment.
                            getActivity().runOnUiThread(() -> handleResponse(response));
                        }
                    }

                    /**
                     * 处理能源管理菜单响应数据
                     * 
                     * @param response 请求成功后返回的能源管理菜单响应数据
                     */
                    private void handleResponse(EnergyManagementResponse response) {
                        // A response that arrives while the fragment is not visible is ignored,
                        // and the row keeps its current state.
                        if (!isVisible()) {
                            return; // 如果Fragment已经不可见，则不处理回调
                        }
                        try {
                            // 打印原始响应数据用于调试
                            String jsonString = new Gson().toJson(response);
                            android.util.Log.d("SettingFragment", "原始响应数据: " + jsonString);
                            // 根据 energyManagementMenuFlag 设置菜单可见性
                            if (response.getData().isEnergyManagementMenuFlag()) {
                                // The flag is read from response.getData(). A null data object
                                // throws and ends in the catch block, which hides the row.
                                energyManagementContainer.setVisibility(View.VISIBLE);
                            } else {
                                energyManagementContainer.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            android.util.Log.e("SettingFragment", "处理能源管理菜单数据时出错", e);
                            // 如果处理数据时出现异常，则隐藏菜单
                            if (energyManagementContainer != null) {
                                energyManagementContainer.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onFailure(String errorMsg, int errorCode) {
                        // Unlike the price-area request, a failure here hides the row.
                        onDataLoadFailed();
                        // 网络请求失败时隐藏能源管理菜单
                        if (energyManagementContainer != null) {
                            energyManagementContainer.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onFinish(String requestId) {
                    }

                    @Override
                    public Type getType() {
                        // Tells the callback to parse the body as EnergyManagementResponse.
                        return new TypeToken<EnergyManagementResponse>() {
                        }.getType();
                    }

                    @Override
                    public void onError(String s, int responseCode) {
                        // For an API error response, handleError runs on the UI thread, but only
                        // while an activity is attached.
                        final FragmentActivity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(() -> handleError(responseCode));
                    }

                    /**
                     * 处理API错误响应
                     *
                     * @param responseCode API请求返回的错误码
                     */
                    private void handleError(int responseCode) {
                        // 请求出错时隐藏能源管理菜单
                        android.util.Log.e("twt", "Network error when getting energy management menu, code: " + responseCode);
                        // 确保能源管理菜单隐藏
                        if (energyManagementContainer != null) {
                            // The row is hidden only after checking that the field is not null.
                            energyManagementContainer.setVisibility(View.GONE);
                        }
                    }

                });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Compares the version from the login info through AppUtils.needsUpdate, and shows a red
        // mark on the About row when an update is needed.
        String version = BaseApplication.getLoginInfo().getVersion();
        boolean needShowRedMark = AppUtils.needsUpdate(version);
        // aboutView is set in initViews during onCreateView, which runs before onStart.
        aboutView.setMarkVisible(needShowRedMark);
    }

    /**
     * One shared listener for all rows. onDebouncedClick compares the view id against each row id
     * and starts the matching activity.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        protected void onDebouncedClick(View v) {
            try {
                Intent intent = null;
                if (v.getId() == R.id.count) { // account
                    intent = new Intent(getActivity(), SettingAccountActivity.class);
                    startActivity(intent);
                } else if (v.getId() == R.id.calculate) {
                    intent = new Intent(getActivity(), SettingCalculateActivity.class);
                    startActivity(intent);
                } else if (v.getId() == R.id.language) {
                    intent = new Intent(getActivity(), SettingLanguageActivity.class);
                    // Passes MainActivity's class name under "className" to the language screen.
                    intent.putExtra("className", MainActivity.class.getName());
                    startActivity(intent);
                } else if (v.getId() == R.id.about) {
                    intent = new Intent(getActivity(), AboutActivity.class);
                    startActivity(intent);
                } else if (v.getId() == R.id.settingOut) {
                    // 清除之前记录的电表号
                    PrefsUtils.remove("meter");
                    // Logging out clears the stored meter and the current user, and resets the
                    // AI-mode disclaimer flag so it is asked again.
                    BaseApplication.setUser(null);
                    // 清除AI模式免责声明标志
                    PrefsUtils.putBoolean("AIModeDisclaimer", false);
                    intent = new Intent(getActivity(), LoginActivity.class);
                    // NEW_TASK together with CLEAR_TASK drops every activity in the task, so Back
                    // from the login screen cannot return to the settings screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    // Finishes the host activity after starting the login screen.
                    getActivity().finish();
                } else if (v.getId() == R.id.reset_password) {
                    intent = new Intent(getContext(), AccountSecurityActivity.class);
                    startActivity(intent);
                } else if (v.getId() == R.id.ecu_list) {
                    intent = new Intent(getActivity(), SettingECUListActivity.class);
                    startActivity(intent);
                } else if (v.getId() == R.id.inverter_list) {
                    intent = new Intent(getActivity(), SettingInverterListActivity.class);
                    startActivity(intent);
                } else if (v.getId() == R.id.zb_info) {
                    intent = new Intent(getActivity(), ZbInfoActivity.class);
                    startActivity(intent);
                } else if (v.getId() == R.id.installer_info) {
                    intent = new Intent(getActivity(), SettingInstallerInfoActivity.class);
                    startActivity(intent);
                } else if (v.getId() == R.id.open_api) {
                    intent = new Intent(getActivity(), SettingOpenApiActivity.class);
                    startActivity(intent);
                } else if (v.getId() == R.id.energy_management) {
                    intent = new Intent(getActivity(), SettingEnergyManagementActivity.class);
                    startActivity(intent);
                }

            } catch (NullPointerException e) {
                // getActivity() returns null once the fragment is detached, and the exception that
                // follows is only logged, so a late tap does nothing.
                Logger.e(e, getClass().getName());
            }
        }
    };
}

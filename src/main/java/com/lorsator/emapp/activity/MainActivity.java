/*
 * The main screen after login: it sends the user back to LoginActivity when no login is stored,
 * applies the saved or system language, builds four tab fragments picked by the user's flags and
 * swaps them as bottom-navigation items are selected. For non-demo users, onCreate then starts
 * network requests: a login refresh that replaces the stored user and chains tips, an area check
 * and a privacy notice, plus message and device-upgrade checks unless the activity was started
 * after a language change. The version string from the refresh drives the settings tab mark
 * through updateSettingTitle, which runs both in onStart and after the refresh.
 */
package com.lorsator.emapp.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.po.BaseData;
import com.lorsator.emapp.po.FullUser;
import com.lorsator.emapp.po.MessageInfo;
import com.lorsator.emapp.po.UpgradeInfo;
import com.lorsator.emapp.view.ActionBar;
import com.lorsator.emapp.view.BottomNavigationView;
import com.lorsator.emapp.view.MessageDialog;
import com.google.gson.reflect.TypeToken;

import dialog.MessageDialog2;
import app.ui.widget.NoticeDialog;
import app.ui.widget.UpgradeDialog;

import app.click.DialogListener;

import app.util.ApiUrls;
import app.util.AppUtils;
import app.locale.PrefsUtils;
import app.util.ScreenUtil;

import toast.ToastUtils;
import com.orhanobut.logger.Logger;

import network.AbstractResultCallback;
import network.ApiRequesterHolder;
import network.ResponseCodes;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import androidx.appcompat.app.SkinAppCompatDelegateImpl;

public class MainActivity extends BaseActivity {

    private final String TAG = MainActivity.class.getSimpleName();

    /**
     * Tab fragments in menu order: index 0 home, 1 component, 2 data, 3 setting. selectFragment
     * indexes into this list. It is static, so it outlives the activity, and clearFragments
     * empties it before onCreate refills it.
     */
    public static List<Fragment> fragments = new ArrayList<>();
    /**
     * The fragment now shown. clearFragments sets it to null, so the next selection opens a
     * transaction without hiding anything.
     */
    private Fragment currentFragment;
    private FragmentManager fragmentManager;
    private ActionBar actionBar;
    private BottomNavigationView bottomNavigationView;
    private NoticeDialog privacyDialog;
    /**
     * Set by the login refresh and null until that succeeds. updateSettingTitle passes it to
     * AppUtils.needsUpdate.
     */
    private String version;

    @Override
    public void onBackPressed() {
        // Back always closes the activity, whatever tab is showing.
        finish();
    }

    // Instance state is intentionally not saved.
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no stored login, the method returns before any layout or field setup.
        if (BaseApplication.getLoginInfo() == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        // An empty stored language falls back to the system locale code. The chosen code is then
        // applied and written back, so later reads find it set.
        String lang = getSharedPreferences("EmaApp", MODE_PRIVATE).getString("language", "");
        if (lang == null || "".equals(lang)) {
            lang = AppUtils.getSystemLocaleCode(this);
        }
        AppUtils.setLocale(lang, this);
        PrefsUtils.putString("language", lang);

        // Lets the content lay out behind the status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_main);
        try {
            actionBar = findViewById(R.id.action_bar);
            bottomNavigationView = findViewById(R.id.navigation);
            bottomNavigationView.setOnNavigationItemSelectedListener(navigationListener);
            // The role string decides which of the two menu layouts fills the navigation bar.
            if (BaseApplication.getLoginInfo().getRole().contains("15f536eb5118aca67d3df87f23cc0002")) {
                bottomNavigationView.inflateItems(R.layout.menu);
            } else {
                bottomNavigationView.inflateItems(R.layout.menu2);
            }
            // Removes fragments left over from an earlier instance, for example after recreate, so
            // the list below starts empty and again holds exactly four entries.
            clearFragments();
            // The home tab is MaterFragment when pvFlag, meter_flag and flowShowFlag are all set
            // ("1" for the last), MeterHomeFragment when only the first two are, and HomeFragment
            // otherwise.
            if (BaseApplication.getLoginInfo().getPvFlag() == 1) {
                if (BaseApplication.getLoginInfo().getSystem().getMeter_flag() == 1) {
                    if ("1".equals(BaseApplication.getLoginInfo().getFlowShowFlag())) {
                        fragments.add(MaterFragment.newInstance("home"));
                    } else {
                        fragments.add(MeterHomeFragment.newInstance());
                    }
                } else {
                    fragments.add(HomeFragment.newInstance());
                }
            } else {
                fragments.add(HomeFragment.newInstance());
            }

            fragments.add(ComponentFragment.newInstance());
            fragments.add(DataFragment.newInstance());
            fragments.add(SettingFragment.newInstance());
            // Selects the home item; navigationListener maps its id to index 0 and the home title.
            bottomNavigationView.setSelectedItemId(R.id.navigation_home);
        } catch (Exception e) {
            Logger.e(e, TAG);
        }
        // Demo users get no network requests. A start flagged changeLanguage still refreshes the
        // user but skips the message and upgrade pop-ups.
        if (BaseApplication.getLoginInfo() != null && !BaseApplication.getLoginInfo().getUser().getDemo_flag()) {
            requestUserPriceArea();
            boolean changeLanguage = getIntent().getBooleanExtra("changeLanguage", false);
            if (!changeLanguage) {
                loadMessages();
                checkDeviceUpgrade();
            }
        }
    }

    /**
     * Removes every fragment the manager holds. commitNow finishes the removal at once, so the
     * "f"+position tags are free before selectFragment adds new fragments under them.
     */
    private void clearFragments() {
        try {
            if (fragmentManager == null) {
                fragmentManager = getSupportFragmentManager();
            }
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The removals only take effect at commit, so getFragments keeps its size during this
            // loop and every fragment is visited.
            for (int i = 0; i < fragmentManager.getFragments().size(); i++) {
                fragmentTransaction.remove(fragmentManager.getFragments().get(i));
            }
            fragmentTransaction.commitNow();
            currentFragment = null;
            fragments.clear();
        } catch (Exception e) {
            Logger.e(e, TAG);
        }

    }

    /**
     * Stores the new intent so the recreated onCreate reads its changeLanguage extra, then
     * rebuilds the whole screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        recreate();
    }

    /**
     * Maps each navigation item id to a fragment index and an action-bar title. An unknown id
     * returns false.
     */
    private final BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull View view) {
            if (view.getId() == R.id.navigation_home) {
                selectFragment(0);
                actionBar.setTitle(getString(R.string.nav_home));
                return true;
            } else if (view.getId() == R.id.navigation_component) {
                selectFragment(1);
                actionBar.setTitle(getString(R.string.nav_component));
                return true;
            } else if (view.getId() == R.id.navigation_data) {
                selectFragment(2);
                actionBar.setTitle(getString(R.string.nav_data));
                return true;
            } else if (view.getId() == R.id.navigation_setting) {
                selectFragment(3);
                actionBar.setTitle(getString(R.string.nav_setting));
                return true;
            }
            return false;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshes the settings mark each time the screen becomes visible.
        updateSettingTitle();
    }

    @NonNull
    @Override
    public AppCompatDelegate getDelegate() {
        // Supplies the skin-aware delegate in place of the default one.
        return SkinAppCompatDelegateImpl.get(this, this);
    }

    /**
     * Does nothing when the target is already current. Otherwise it hides the current fragment,
     * then shows the target if it is added and its tag is found, or adds it under tag
     * "f"+position. For example, going from tab 0 to tab 2 for the first time hides f0 and adds
     * f2; going back to 0 hides f2 and shows f0.
     */
    private synchronized void selectFragment(int position) {
        try {
            if (currentFragment != fragments.get(position)) {
                if (fragmentManager == null) {
                    fragmentManager = getSupportFragmentManager();
                }
                // Reapplies the stored or system language before each switch, so the fragment
                // being shown uses it.
                String lang = getSharedPreferences("EmaApp", MODE_PRIVATE).getString("language", "");
                if (lang == null || "".equals(lang)) {
                    lang = AppUtils.getSystemLocaleCode(this);
                }
                AppUtils.setLocale(lang, this);
                PrefsUtils.putString("language", lang);
                FragmentTransaction transaction = currentFragment == null ? fragmentManager.beginTransaction() : fragmentManager.beginTransaction().hide(currentFragment);
                if (fragments.get(position).isAdded()) {
                    Fragment fragment = fragmentManager.findFragmentByTag("f" + position);
                    if (fragment != null) {
                        transaction.show(fragments.get(position));
                    } else {
                        transaction.add(R.id.menu_content, fragments.get(position), "f" + position);
                    }
                } else {
                    transaction.add(R.id.menu_content, fragments.get(position), "f" + position);
                }
                // Unlike clearFragments, this commit runs asynchronously.
                transaction.commit();
            }
            // An index outside the list, for example when setup failed part way, throws here and
            // is only logged; currentFragment then stays unchanged.
            currentFragment = fragments.get(position);
        } catch (Exception e) {
            Logger.e(e, TAG);
        }

    }

    /**
     * Runs after a successful user refresh. A tip is shown only when the response succeeds, has
     * data and its hasTips value is Boolean true.
     */
    private void loadTips() {
        Map<String, Object> body = new HashMap<>();
        body.put("userId", BaseApplication.getLoginInfo().getUser().getId());

        ApiRequesterHolder.getRequester().request(this, ApiUrls.TIPS, body, new AbstractResultCallback<BaseData<Map<String, Object>>>() {
            @Override
            public Type getType() {
                return new TypeToken<BaseData<Map<String, Object>>>() {
                }.getType();
            }

            @Override
            public void onError(String message, int code) {
            }

            @Override
            public void onSuccess(BaseData<Map<String, Object>> baseData) {
                if (ResponseCodes.isSuccess(baseData.getCode()) && baseData.getData() != null) {
                    if (Boolean.TRUE.equals(baseData.getData().get("hasTips"))) {
                        // Posting to the action bar moves the toast onto the UI thread.
                        actionBar.post(() -> showTip(baseData));
                    }

                }
            }

            private void showTip(BaseData<Map<String, Object>> baseData) {
                // Gson reads a number inside a Map<String, Object> as a Double, so showTime is
                // cast that way and converted from seconds to milliseconds: 3.0 gives 3000 ms.
                ToastUtils.show(MainActivity.this, baseData.getData().get("tips").toString(), ((Double) baseData.getData().get("showTime")).longValue() * 1000L);
            }
        });
    }

    // Refreshes the logged-in user's data from the server
    private void requestUserPriceArea() {
        // Sends the stored username and password to the login endpoint with type "0"; errors are
        // ignored and the stored user is kept.
        Map<String, Object> body = new HashMap<>();
        body.put("username", BaseApplication.getLoginInfo().getUser().getUserName());
        body.put("password", BaseApplication.getLoginInfo().getUser().getPassword());
        body.put("type", "0");
        ApiRequesterHolder.getRequester().request(this, ApiUrls.LOGIN, body, new AbstractResultCallback<BaseData<FullUser>>() {
            @Override
            public void onError(String message, int code) {
            }

            @Override
            public Type getType() {
                return new TypeToken<BaseData<FullUser>>() {
                }.getType();
            }

            @Override
            public void onSuccess(BaseData<FullUser> baseData) {
                if (ResponseCodes.isSuccess(baseData.getCode())) {
                    // Kept for updateSettingTitle, which runs at the end of this callback.
                    version = baseData.getData().getVersion();
                    // Carries the stored password onto the refreshed user, because the next
                    // refresh resends it from BaseApplication.getLoginInfo().
                    baseData.getData().getUser().setPassword(BaseApplication.getLoginInfo().getUser().getPassword());
                    // Replaces the login info that every other request in this class reads.
                    BaseApplication.setUser(baseData.getData());
                    loadTips();
                    // On an area error, the stored user is cleared. Confirming opens the download
                    // page for the right app, and cancelling exits the process.
                    if (baseData.getData().getAreaError() == 1) {
                        BaseApplication.setUser(null);
                        BaseApplication.getInstance().showConfirmDialog(MainActivity.this, baseData.getData().getAreaErrorTips(),
                                () -> openAppDownload(baseData), () -> System.exit(0));
                    }
                    // The notice appears only when ApiUrls enables it and the user has privacyFlag
                    // 0. It is posted to the UI thread because the dialog must be built there.
                    if (ApiUrls.SHOW_PRIVACY_NOTICE && baseData.getData().getPrivacyFlag() == 0) {
                        runOnUiThread(() -> showPrivacyDialog());
                    }
                    updateSettingTitle();
                }
            }

            // Opens the download page of the app matching the user's area, then exits
            private void openAppDownload(BaseData<FullUser> baseData) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                String url;
                // Area code "com", in any case, opens a store listing through the store app's
                // package; any other area opens a web download page. Application "0" picks the
                // first app, any other value the second.
                if ("com".equalsIgnoreCase(baseData.getData().getAreaCode())) {
                    intent.setPackage("com.android.vending");
                    url = "0".equalsIgnoreCase(baseData.getData().getApplication())
                            ? "market://details?id=com.example.monitorapp"
                            : "market://details?id=com.example.installertool";
                } else {
                    url = "0".equalsIgnoreCase(baseData.getData().getApplication())
                            ? "https://cn.vendor.example/ema/pages/appdownload/yncloud.jsp"
                            : "https://cn.vendor.example/ema/pages/appdownload/yncloudmanager.jsp";
                }
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    // If no app can handle the link, a toast is shown, and the process still exits
                    // below.
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.failed_to_download), Toast.LENGTH_SHORT).show();
                }
                System.exit(0);
            }
        });
    }

    /**
     * Texts come from resources built for BaseApplication.getLanguage. The dialog can't be
     * dismissed by touching outside it, so the user must press a button. Both buttons report the
     * notice as read, and "review details" also opens the policy page in a browser.
     */
    private void showPrivacyDialog() {
        Resources resources = AppUtils.createLocalizedResources(BaseApplication.getLanguage());
        privacyDialog = new NoticeDialog(this, R.style.dialog_component_options);
        privacyDialog.setTitleText(resources.getString(R.string.note));
        privacyDialog.setMessage(resources.getString(R.string.we_have_updated_our_privacy_policy_and_terms_of_service));
        privacyDialog.setCancelableOutside(false);
        privacyDialog.setCancelText(resources.getString(R.string.review_details));
        privacyDialog.setConfirmText(resources.getString(R.string.close));
        privacyDialog.setListener(new NoticeDialog.NoticeDialogListener() {
            @Override
            public void onConfirm() {
                privacyDialog.dismiss();
                reportLaunch();
            }

            @Override
            public void onCancel() {
                privacyDialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/ema/intoPrivacyAgreementAndTermsOfService.action"));
                startActivity(intent);
                reportLaunch();
            }
        });
        privacyDialog.show();
    }

    // check device upgrade
    private void checkDeviceUpgrade() {
        // Only a response with code 1 can show a dialog. Devices already upgrading take priority
        // and give a state 0 dialog. Otherwise the first DC, then the first ECU needing an
        // upgrade, gives a state 1 dialog with its new version. If all lists are empty or null,
        // nothing is shown.
        HashMap<String, Object> map = new HashMap<>();
        map.put("userId", BaseApplication.getLoginInfo().getUser().getId());
        ApiRequesterHolder.getRequester().request(MainActivity.this, ApiUrls.DEVICE_UPGRADE, map, new AbstractResultCallback<UpgradeInfo>() {
            @Override
            public Type getType() {
                new UpgradeInfo();
                return UpgradeInfo.class;
            }

            @Override
            public void onSuccess(UpgradeInfo info) {
                if (info.getCode() == 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null upgrading or needUpgrade bean throws here; the exception is
                            // printed and no dialog appears.
                            try {
                                UpgradeInfo.DataBean.UpgradingBean upgrading = info.getData().getUpgrading();
                                UpgradeInfo.DataBean.NeedUpgradeBean needUpgrade = info.getData().getNeedUpgrade();
                                List<String> dc = upgrading.getDc();
                                List<String> ecu = upgrading.getEcu();
                                List<UpgradeInfo.DataBean.NeedUpgradeBean.DcBean> dcBeans = needUpgrade.getDc();
                                List<UpgradeInfo.DataBean.NeedUpgradeBean.EcuBean> ecuBeans = needUpgrade.getEcu();
                                Dialog dialog;
                                if ((dc != null && !dc.isEmpty()) || (ecu != null && !ecu.isEmpty())) {
                                    dialog = new UpgradeDialog(MainActivity.this).setState(0).setTitleText(MainActivity.this.getString(R.string.device_is_upgrading)).setMessage(MainActivity.this.getString(R.string.msg_device_update_note));
                                } else if (dcBeans != null && !dcBeans.isEmpty()) {
                                    dialog = new UpgradeDialog(MainActivity.this).setVersion(dcBeans.get(0).getNewVersion()).setTitleText(MainActivity.this.getString(R.string.device_upgrade_title)).setState(1);
                                } else if (ecuBeans != null && !ecuBeans.isEmpty()) {
                                    dialog = new UpgradeDialog(MainActivity.this).setVersion(ecuBeans.get(0).getNewVersion()).setTitleText(MainActivity.this.getString(R.string.device_upgrade_title)).setState(1);
                                } else {
                                    return;
                                }
                                dialog.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(String msg, int code) {
                Log.i(TAG, "onFailure:" + code);
                super.onFailure(msg, code);
            }
        });
    }

    /**
     * Only a response with code 1 is used, and only the first message in the list. Nothing is
     * shown when AppUtils.isNotFuture rejects its online time.
     */
    private void loadMessages() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("userId", BaseApplication.getLoginInfo().getUser().getId());
        map.put("countryId", BaseApplication.getLoginInfo().getUser().getCountry());
        map.put("userGrade", BaseApplication.getLoginInfo().getUser().getUserGrade());
        map.put("application", "11");
        ApiRequesterHolder.getRequester().request(MainActivity.this, ApiUrls.MESSAGES, map, new AbstractResultCallback<MessageInfo>() {
            @Override
            public Type getType() {
                new MessageInfo();
                return MessageInfo.class;
            }

            @Override
            public void onSuccess(MessageInfo info) {
                if (info.getCode() == 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!info.getData().getList().isEmpty()) {
                                MessageInfo.DataBean.ListBean listBean = info.getData().getList().get(0);
                                int type = listBean.getType();
                                if (!AppUtils.isNotFuture(listBean.getOnlineDatetime())) {
                                    return;
                                }
                                // Types 6 and 7 use a centered MessageDialog2 three quarters of
                                // the screen wide; a 1080 px screen gives 810 px. Any other type
                                // uses the MessageDialog fragment, which gets its fields through a
                                // Bundle.
                                if (type == 6 || type == 7) {
                                    int screenWidth = ScreenUtil.getScreenWidth(MainActivity.this);
                                    MessageDialog2 md = new MessageDialog2(MainActivity.this, R.style.DialogStyle,
                                            screenWidth * 3 / 4, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER, 0, false);
                                    md.setContent(listBean.getDetail()).setVersion(listBean.getNewVersion()).setType(listBean.getType()).show();
                                    md.setListener(new DialogListener() {
                                        @Override
                                        public void onClick() {
                                            md.dismiss();
                                        }
                                    });
                                } else {
                                    MessageDialog dialog = new MessageDialog();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("title", listBean.getDescription());
                                    bundle.putString("content", listBean.getDetail());
                                    bundle.putInt("type", type);
                                    bundle.putString("versionId", listBean.getVersionId());
                                    dialog.setArguments(bundle);
                                    // Uses the fragmentManager field that onCreate setup stored.
                                    dialog.show(fragmentManager, "tag");
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(String msg, int code) {
                Log.i(TAG, "onFailure:" + code);
                super.onFailure(msg, code);
            }
        });
    }

    /**
     * Reports the privacy notice as read for application "1" and ignores the response. It returns
     * early when no login is stored, for example after an area error cleared it.
     */
    private void reportLaunch() {
        FullUser user = BaseApplication.getLoginInfo();
        if (user == null) {
            return;
        }
        Map<String, Object> body = new HashMap<>();
        body.put("userId", user.getUser().getId());
        body.put("application", "1");
        ApiRequesterHolder.getRequester().request(MainActivity.this, ApiUrls.PRIVACY_NOTICE_READ, body, new AbstractResultCallback<BaseData<Map<String, Object>>>() {
            @Override
            public Type getType() {
                return new TypeToken<BaseData<Map<String, Object>>>() {
                }.getType();
            }

            @Override
            public void onSuccess(BaseData<Map<String, Object>> baseData) {

            }
        });
    }

    private void updateSettingTitle() {
        // The settings item is marked when AppUtils.needsUpdate accepts version. Before the
        // refresh succeeds, version is null.
        bottomNavigationView.setItemMarkVisible(R.id.navigation_setting, AppUtils.needsUpdate(version));
    }
}

/*
 * Hosts the storage-device main screen, where a bottom navigation bar switches between fragments
 * kept in one list and an action bar changes its title and icons to match. onCreate applies the
 * saved language and picks a menu layout. It then fills the fragment list from the app type and
 * the AHS, PV and online flags in BaseApplication, and selects a menu item whose listener calls
 * showFragment. Menu ids map to list positions, and homeOffset shifts them down by one when no
 * home fragment was added. For non-demo users outside AHS mode, and not after a language change,
 * it also fetches server messages and upgrade info and shows dialogs for them on the UI thread.
 */
package com.lorsator.emapp.apStorage;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.activity.BatteryScanActivityNew;
import com.lorsator.emapp.activity.ComponentFragment;
import com.lorsator.emapp.apStorage.AboutFragment.AboutFragmentByStorage;
import com.lorsator.emapp.apStorage.DataFragment.DataFragmentByStorage;
import com.lorsator.emapp.apStorage.HomeFragment.HomeFragmentByAhsStorage;
import com.lorsator.emapp.apStorage.HomeFragment.HomeFragmentByStorage;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;
import com.lorsator.emapp.po.FullUser;
import com.lorsator.emapp.po.MessageInfo;
import com.lorsator.emapp.po.UpgradeInfo;
import com.lorsator.emapp.view.BottomNavigationView;
import com.lorsator.emapp.view.MessageDialog;

import app.click.DebouncedClickListener;
import app.click.DialogListener;
import app.bluetooth.BlufiManager;
import app.ui.ErrorToastHandler;
import dialog.MessageDialog2;
import app.ui.widget.UpgradeDialog;
import app.util.ApiUrls;
import app.util.AppUtils;
import app.locale.PrefsUtils;
import app.util.ScreenUtil;
import app.util2.CommUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.orhanobut.logger.Logger;

import network.AbstractResultCallback;
import network.ApiRequesterHolder;

public class MainActivityByStorage extends BaseActivityByEcu {
    private final String logTag = "MainActivityByStorage";
    /**
     * Fragments in menu order. showFragment takes a position into this list and tags the fragment
     * "f" plus that position, so the order built in onCreate decides which fragment each menu item
     * opens.
     */
    private List<Fragment> fragments = new ArrayList<>();

    /**
     * Fragment now on screen. It is null before the first showFragment and again after
     * clearFragments, and while it is null showFragment adds or shows without hiding anything.
     */
    private Fragment currentFragment;
    /**
     * Taken from getSupportFragmentManager on first use in clearFragments or showFragment.
     * checkMessages also relies on it to show MessageDialog.
     */
    private FragmentManager fragmentManager;
    /**
     * Read from the intent only in AHS mode, and shown as the back text when the home item is
     * selected.
     */
    private String deviceId;
    /**
     * Written by the handler below whenever it sets a title, but never read in this class.
     */
    private String pendingTitle = "";
    private BottomNavigationView bottomNavigation;
    private ActionBarByEcu actionBar;
    private FrameLayout menuContent;
    private HomeFragmentByStorage homeFragment;
    private HomeFragmentByAhsStorage homeAhsFragment;
    private HomeFragmentByAhsStorage settingAhsFragment;
    private long createdTime = 0L;
    /**
     * Time in milliseconds of the back press that showed the exit toast, used by onKeyDown for the
     * two-second double-back exit.
     */
    private long lastBackPressTime = 0L;
    private TextView closeBuzzerHint;
    private Button stopButton;
    private LinearLayout closeBuzzerLayout;
    private View closeBuzzerBg;
    /**
     * Turns a menu id into a list position, shows that fragment and sets the action bar. Any other
     * id returns false without changing anything.
     */
    private final BottomNavigationView.OnNavigationItemSelectedListener navListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull View item) {


            if (item.getId() == R.id.navigation_home) {
                showFragment(0);


                // AHS home has an empty title, a back arrow with the device id as text, and the
                // next image. It returns early so the shared setIvBack(false) at the end does not
                // hide that arrow.
                if (1 == BaseApplication.getApStorageInfo().getAhsFlag()) {
                    actionBar.setTitle("");
                    actionBar.setIvBack(true);
                    actionBar.setBackTextVisible(true);
                    actionBar.setBackText(deviceId);
                    actionBar.setNextNeedImageView(true);
                    return true;
                } else {
                    actionBar.setTitle(CommUtils.getResString(R.string.nav_home));
                    actionBar.setNextNeedImageView(false);
                    actionBar.setNeedIvMode(false);
                }
            } else if (item.getId() == R.id.navigation_component) {
                // Example: the manager app online with PV builds [Component, Data, About], so
                // homeOffset is 1 and component opens position 1 - 1 = 0.
                showFragment(1 - homeOffset());
                actionBar.setTitle(CommUtils.getResString(R.string.nav_component));
                actionBar.setNextNeedImageView(false);
                actionBar.setNeedIvMode(false);

            } else if (item.getId() == R.id.navigation_data) {
                // With PV, a Component fragment sits before Data and pushes it one slot right.
                // Example: emaApp without PV or AHS builds [home, Data, About], offset 0, so Data
                // is at 1; the manager app online without PV builds [Data, About], offset 1, so
                // Data is at 0.
                if (1 == BaseApplication.getApStorageInfo().getPvFlag()) {
                    showFragment(2 - homeOffset());
                } else {
                    showFragment(1 - homeOffset());
                }
                actionBar.setTitle(getString(R.string.nav_data));
                actionBar.setNextNeedImageView(false);
                String operatingMode = PrefsUtils.getString("operatingMode");
                // The mode icon appears only when the saved operatingMode is exactly "1".
                actionBar.setNeedIvMode(operatingMode.equals("1"));

            } else if (item.getId() == R.id.navigation_setting) {
                // Uses fixed positions with no homeOffset. In AHS mode without PV the list is
                // [home, Data, setting], so position 2 is the setting fragment.
                if (1 == BaseApplication.getApStorageInfo().getPvFlag()) {
                    showFragment(3);
                } else {
                    showFragment(2);
                }
                actionBar.setTitle(CommUtils.getResString(R.string.ecu_workspace));
                actionBar.setNextNeedImageView(false);
                actionBar.setNeedIvMode(false);

            } else if (item.getId() == R.id.navigation_about) {
                // emaApp lists always start with a home fragment, so positions are fixed: 3 with
                // PV for [home, Component, Data, About], and 2 without.
                if ("emaApp".equalsIgnoreCase(BaseApplication.getApStorageInfo().getAppType())) {
                    if (1 != BaseApplication.getApStorageInfo().getPvFlag()) {
                        showFragment(2);
                    } else {
                        showFragment(3);
                    }

                } else {
                    // The manager list may lack home. Example: online with PV gives [Component,
                    // Data, About], and 3 - 1 = 2 picks About.
                    if (1 == BaseApplication.getApStorageInfo().getPvFlag()) {
                        showFragment(3 - homeOffset());
                    } else {
                        showFragment(2 - homeOffset());
                    }
                }
                actionBar.setTitle(CommUtils.getResString(R.string.nav_setting));
                actionBar.setNextNeedImageView(false);
                actionBar.setNeedIvMode(false);
            } else {
                return false;
            }
            // Every branch except AHS home ends here, hiding the back arrow and its text.
            actionBar.setIvBack(false);
            actionBar.setBackTextVisible(false);
            return true;
        }

    };
    /**
     * Messages with what 0 carry a title under "flag"; it is stored and shown in the action bar.
     * Returning false lets the Handler's own handleMessage also run, and a missing bundle value or
     * a failure is only logged.
     */
    private final Handler handler = new ErrorToastHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            try {
                if (msg.what == 0) {
                    pendingTitle = bundle.getString("flag");
                    actionBar.setTitle(bundle.getString("flag"));
                }
            } catch (Exception e) {
                Logger.d(e.toString());
            }
            return false;
        }
    });
    /**
     * Action bar back in AHS mode. The AHS fragment gets first chance and keeps the activity open
     * by returning true; otherwise the activity finishes.
     */
    private void onBackButtonClick(View view) {
        boolean isNeedBack = false;
        if (currentFragment instanceof HomeFragmentByAhsStorage) {
            isNeedBack = ((HomeFragmentByAhsStorage) currentFragment).handleBackPressed();
        }
        if (!isNeedBack) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A scan result from BatteryScanActivityNew goes only to the AHS fragment, and only when
        // it is the one showing; in any other case it is dropped.
        if (requestCode == BatteryScanActivityNew.requestCode && resultCode == RESULT_OK && data != null) {
            String scanResult = data.getStringExtra("data");
            Log.e("BatteryScanActivityNew", "scanResult:" + scanResult);
            if (currentFragment instanceof HomeFragmentByAhsStorage) {
                ((HomeFragmentByAhsStorage) currentFragment).deliverScanResult(scanResult);
            }
        }
    }

    /**
     * Same rule as the action bar back button, but unhandled presses fall through to the default
     * back behaviour instead of finish.
     */
    @Override
    public void onBackPressed() {
        boolean isHandledByFragment = false;
        if (currentFragment instanceof HomeFragmentByAhsStorage) {
            isHandledByFragment = ((HomeFragmentByAhsStorage) currentFragment).handleBackPressed();
        }
        if (!isHandledByFragment) {
            super.onBackPressed(); // 调用父类的方法，处理默认的返回事件
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the language saved in the "EmaApp" preferences, or the system locale when that is
        // empty. It is applied before setContentView so the layout inflates in that locale, and
        // then written back through PrefsUtils.
        SharedPreferences setting = getSharedPreferences("EmaApp", MODE_PRIVATE);
        String language = setting.getString("language", "");
        Logger.i("Welcome Page—— language：" + language + "；version：" + AppUtils.getVersionName(this));
        if ("".equals(language)) {
            language = AppUtils.getSystemLocaleCode(this);
        }
        BlufiManager.setRetryEnabled(false);
        AppUtils.setLocale(language, this);
        PrefsUtils.putString("language", language);
        View decorView = getWindow().getDecorView();
        // Lets the layout extend under the status bar.
        int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(option);
        setContentView(R.layout.activity_main_by_storage);
        closeBuzzerHint = findViewById(R.id.tv_close_buzzer_hint);
        stopButton = findViewById(R.id.btn_stop);
        closeBuzzerLayout = findViewById(R.id.layout_close_buzzer);
        closeBuzzerBg = findViewById(R.id.view_close_buzzer_bg);
        // The stop button on the buzzer overlay asks the plain home fragment to clear the buzzer;
        // the null check covers a click before homeFragment exists.
        stopButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                if (homeFragment != null) {
                    homeFragment.requestClearBuzzer();
                }
            }
        });
        try {
            actionBar = (ActionBarByEcu) findViewById(R.id.action_bar);

            // Only AHS mode wires the back button and the next image; the next image asks the
            // visible AHS fragment to handle alarms.
            if (1 == BaseApplication.getApStorageInfo().getAhsFlag()) {
                actionBar.setBackOnclick(true);
                actionBar.setBackOnClickListener(v -> onBackButtonClick(v));
                actionBar.setNextImageViewOnClickListener(new ActionBarByEcu.NextClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (currentFragment instanceof HomeFragmentByAhsStorage) {
                            ((HomeFragmentByAhsStorage) currentFragment).notifyAlarm();
                        }
                    }
                });
            }
            menuContent = (FrameLayout) findViewById(R.id.menu_content);
            bottomNavigation = findViewById(R.id.navigation);
            bottomNavigation.setOnNavigationItemSelectedListener(navListener);
            // Removes any fragments the manager restored, for example after recreate, and empties
            // the list. Without this, stale fragments could answer to the same "f" tags and the
            // list would grow on each rebuild.
            clearFragments();
            boolean isChangeLanguage = getIntent().getBooleanExtra("changeLanguage", false);
            // The home fragment is always created, even in AHS or online manager lists that never
            // add it. Its first argument records whether the activity was opened by a language
            // change.
            if (isChangeLanguage)
                homeFragment = HomeFragmentByStorage.newInstance("changeLanguage", "Home");
            else
                homeFragment = HomeFragmentByStorage.newInstance("MainStorage", "Home");
            // List layouts: emaApp AHS is [AHS home, Data, AHS setting]; emaApp otherwise is
            // [home, Component if PV, Data, About]; the manager app is [home if offline, Component
            // if PV, Data, About].
            if ("emaApp".equalsIgnoreCase(BaseApplication.getApStorageInfo().getAppType())) {
                if (1 == BaseApplication.getApStorageInfo().getAhsFlag()) {
                    bottomNavigation.inflateItems(R.layout.menu_apstorage_only_emaapp);
                    deviceId = getIntent().getStringExtra("deviceId");
                    BaseApplication.getApStorageInfo().setCurrentDeviceId(deviceId);
                    homeAhsFragment = HomeFragmentByAhsStorage.newInstance("home");
                    settingAhsFragment = HomeFragmentByAhsStorage.newInstance("setting");
                    fragments.add(homeAhsFragment);
                    fragments.add(DataFragmentByStorage.newInstance());
                    fragments.add(settingAhsFragment);
                } else {
                    fragments.add(homeFragment);
                    if (1 == BaseApplication.getApStorageInfo().getPvFlag()) {
                        bottomNavigation.inflateItems(R.layout.menu_apstorage_pv_emaapp);
                        fragments.add(ComponentFragment.newInstance());
                    } else {
                        bottomNavigation.inflateItems(R.layout.menu_apstorage_only_emaapp);
                    }
                    fragments.add(DataFragmentByStorage.newInstance());
                    fragments.add(AboutFragmentByStorage.newInstance());
                }

            } else {
                // Only an offline manager session gets the home fragment, which is why homeOffset
                // becomes 1 when online.
                if ("offline".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag())) {
                    fragments.add(homeFragment);
                }
                if (1 == BaseApplication.getApStorageInfo().getPvFlag()) {
                    bottomNavigation.inflateItems(R.layout.menu_apstorage_pv_manager);
                    fragments.add(ComponentFragment.newInstance());
                } else {
                    bottomNavigation.inflateItems(R.layout.menu_apstorage_only_manager);
                }
                fragments.add(DataFragmentByStorage.newInstance());
                fragments.add(AboutFragmentByStorage.newInstance());
            }
            // onCreate never shows a fragment directly; the first one appears only through this
            // selection reaching navListener. After a language change the about item is selected
            // instead of home.
            if (isChangeLanguage) {
                bottomNavigation.setSelectedItemId(R.id.navigation_about);
            } else {
                bottomNavigation.setSelectedItemId(R.id.navigation_home);
            }
            // Demo users are only logged. Other users get the message and upgrade checks unless in
            // AHS mode or arriving from a language change.
            FullUser user = BaseApplication.getLoginInfo();
            if (user != null && user.getUser().getDemo_flag() != null && user.getUser().getDemo_flag()) {
                Log.i("twt", "isDemo");
            } else {
                if (!isChangeLanguage && 1 != BaseApplication.getApStorageInfo().getAhsFlag()) {
                    checkMessages();
                    checkUpgrade();
                }

            }

        } catch (Exception e) {
            // Any setup failure is logged and the activity stays open with whatever parts were
            // built.
            Logger.e(e, logTag);
        }

    }

    /**
     * In AHS mode keys pass straight to the superclass. Otherwise back is consumed here, so the
     * first press shows a toast and a second press within 2000 ms finishes the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (1 == BaseApplication.getApStorageInfo().getAhsFlag()) {
            return super.onKeyDown(keyCode, event);
        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                // Example: with lastBackPressTime 0, a press at 10000 ms gives a gap over 2000, so
                // the toast shows and 10000 is stored; a press at 11500 ms gives 1500, so the
                // activity finishes.
                if ((System.currentTimeMillis() - lastBackPressTime) > 2000) {
                    showToastSafe(getResources().getString(R.string.double_back_finish));
                    lastBackPressTime = System.currentTimeMillis();
                } else {
                    finish();
                }

                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
    }
    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent must come before recreate so the rebuilt onCreate reads the new extras such as
        // changeLanguage and deviceId.
        super.onNewIntent(intent);
        setIntent(intent);
        recreate();
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Hides the bottom navigation and leaves only the back icon in the action bar.
     */
    public void hideNavigation() {
        bottomNavigation.setVisibility(View.GONE);
        actionBar.setIvBack(true);
        actionBar.setBackTextVisible(false);
        actionBar.setNextNeedImageView(false);
    }

    /**
     * Shows the plain or the red note icon in the action bar.
     *
     * @param response number as text; 0 shows the plain icon, any other number the red one
     */
    public void setNoteIcon(String response) {

        try {
            // Text that is null or not a number throws NumberFormatException, which is caught, so
            // the icon stays as it was.
            int isSignIn = Integer.parseInt(response);
            if (isSignIn == 0) {
                actionBar.setNextImageView(R.mipmap.iv_note);
            } else {
                actionBar.setNextImageView(R.mipmap.note_red);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * set actionbar title
     *
     * @param title to set
     */
    public void setBarTitle(String title) {
        actionBar.setTitle(title);
    }

    /**
     * Shows the bottom navigation and selects an item.
     *
     * @param position 1 selects home, any other value selects about
     */
    public void selectNavItem(int position) {
        bottomNavigation.setVisibility(View.VISIBLE);
        if (position == 1) {
            bottomNavigation.setSelectedItemId(R.id.navigation_home);
        } else {
            bottomNavigation.setSelectedItemId(R.id.navigation_about);
        }
    }

    /**
     * 关闭蜂鸣器提示显示
     * 创建关闭蜂鸣器ui
     */
    public void showCloseBuzzerHint(boolean isShow, String text) {
        // The text is set even when the overlay is being hidden.
        closeBuzzerHint.setText(text);
        if (isShow) {
            closeBuzzerBg.setVisibility(View.VISIBLE);
            closeBuzzerLayout.setVisibility(View.VISIBLE);
        } else {
            closeBuzzerBg.setVisibility(View.GONE);
            closeBuzzerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Re-applies the locale only on a real switch. It then reuses the target if it is still added
     * under its "f" tag, or adds it into menu_content. The previous fragment is hidden rather than
     * removed, so its state survives.
     */
    private synchronized void showFragment(int position) {
        try {
            if (currentFragment != fragments.get(position)) {
                SharedPreferences setting = getSharedPreferences("EmaApp", MODE_PRIVATE);
                String language = setting.getString("language", "");
                Logger.i("Welcome Page—— language：" + language + "；version：" + AppUtils.getVersionName(this));
                if ("".equals(language)) {
                    language = AppUtils.getSystemLocaleCode(this);
                }
                AppUtils.setLocale(language, this);
                PrefsUtils.putString("language", language);
            }
            FragmentTransaction transaction;
            if (currentFragment != fragments.get(position)) {
                if (fragmentManager == null) {
                    fragmentManager = getSupportFragmentManager();
                }

                // Both checks are needed: a fragment object can be added while the manager holds a
                // different fragment under that tag, and then it is added again under the tag.
                if (fragments.get(position).isAdded() && fragmentManager.findFragmentByTag("f" + position) != null) {
                    if (currentFragment == null) {
                        transaction = fragmentManager.beginTransaction().show(fragments.get(position));
                    } else {
                        transaction = fragmentManager.beginTransaction().hide(currentFragment).show(fragments.get(position));
                    }

                } else {
                    if (currentFragment == null) {
                        transaction = fragmentManager.beginTransaction().add(R.id.menu_content, fragments.get(position), "f" + position);
                    } else {
                        transaction = fragmentManager.beginTransaction().hide(currentFragment).add(R.id.menu_content, fragments.get(position), "f" + position);
                    }

                }

                // commit runs asynchronously, but currentFragment is updated at once, so later
                // calls compare against the requested fragment.
                transaction.commit();
            }
            currentFragment = fragments.get(position);
        } catch (Exception e) {
            Logger.e(e, logTag);
        }
    }

    /**
     * Returns 0 when either home fragment is in the list, else 1. Because homeFragment is always
     * created, an online manager list yields 1.
     */
    private int homeOffset() {
        return fragments.contains(homeFragment) || fragments.contains(homeAhsFragment) ? 0 : 1;
    }

    private void clearFragments() {
        try {
            if (fragmentManager == null) {
                fragmentManager = getSupportFragmentManager();
            }
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Removals are only queued in the transaction, so getFragments keeps the same size
            // while the loop runs.
            for (int i = 0; i < fragmentManager.getFragments().size(); i++) {
                ft.remove(fragmentManager.getFragments().get(i));
            }
            // commitNow empties the manager synchronously, before showFragment looks up tags or
            // adds new fragments.
            ft.commitNow();

            currentFragment = null;
            fragments.clear();
        } catch (Exception e) {
            Logger.e(e, logTag);
        }
    }

    private void checkUpgrade() {
        Map<String, Object> paramMap = new HashMap<>();
        // The upgrade check is keyed only by the logged-in user's id.
        paramMap.put("userId", BaseApplication.getLoginInfo().getUser().getId());
        ApiRequesterHolder.getRequester().request(this, ApiUrls.UPGRADE_INFO, paramMap, new AbstractResultCallback<UpgradeInfo>() {
            @Override
            public void onFailure(String errorMessage, int errorType) {
                Log.i("MainActivityByStorage", "onFailure:" + errorType);
                super.onFailure(errorMessage, errorType);
            }

            @Override
            public Type getType() {
                // The returned class tells the requester what type to parse the response into.
                UpgradeInfo upgrade = new UpgradeInfo();
                return upgrade.getClass();
            }

            @Override
            public void onSuccess(UpgradeInfo info) {
                // Only code 1 is handled; the dialog work is posted to the UI thread with
                // runOnUiThread.
                if (info.getCode() == 1) {
                    MainActivityByStorage.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                UpgradeInfo.DataBean.UpgradingBean upgradeBeanLists = info.getData().getUpgrading();
                                UpgradeInfo.DataBean.NeedUpgradeBean needUpgradeBeen = info.getData().getNeedUpgrade();
                                List<String> dcListUpgrading = upgradeBeanLists.getDc();
                                List<String> ecuListUpgrading = upgradeBeanLists.getEcu();
                                List<UpgradeInfo.DataBean.NeedUpgradeBean.DcBean> dcListNeedupgrade = needUpgradeBeen.getDc();
                                List<UpgradeInfo.DataBean.NeedUpgradeBean.EcuBean> ecuListNeedupgrade = needUpgradeBeen.getEcu();
                                // At most one dialog is shown. Any DC or ECU currently upgrading
                                // gives the type 0 notice; otherwise the first DC needing an
                                // upgrade, then the first ECU, gives a type 1 dialog with that new
                                // version.
                                if ((dcListUpgrading != null && !dcListUpgrading.isEmpty()) || (ecuListUpgrading != null && !ecuListUpgrading.isEmpty())
                                ) {
                                    UpgradeDialog upgradeDialog = new UpgradeDialog(MainActivityByStorage.this).setType(0).setTitleText(getString(R.string.device_is_upgrading)).setContent(getString(R.string.msg_device_update_note));
                                    upgradeDialog.show();
                                } else if (dcListNeedupgrade != null && !dcListNeedupgrade.isEmpty()) {
                                    UpgradeDialog upgradeDialog = new UpgradeDialog(MainActivityByStorage.this).
                                            setNewVersion(dcListNeedupgrade.get(0).getNewVersion()).
                                            setTitleText(getString(R.string.device_upgrade_title)).setType(1);
                                    upgradeDialog.show();
                                } else if (ecuListNeedupgrade != null && !ecuListNeedupgrade.isEmpty()) {
                                    UpgradeDialog upgradeDialog = new UpgradeDialog(MainActivityByStorage.this).
                                            setNewVersion(ecuListNeedupgrade.get(0).getNewVersion()).
                                            setTitleText(getString(R.string.device_upgrade_title)).setType(1);
                                    upgradeDialog.show();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });


                }

            }
        });
    }

    private void checkMessages() {
        Map<String, Object> paramMap = new HashMap<>();
        // Messages are filtered by the user's id, country and grade plus a fixed application
        // value.
        paramMap.put("userId", BaseApplication.getLoginInfo().getUser().getId());
        paramMap.put("countryId", BaseApplication.getLoginInfo().getUser().getCountry());
        paramMap.put("userGrade", BaseApplication.getLoginInfo().getUser().getUserGrade());
        paramMap.put("application", "11");

        ApiRequesterHolder.getRequester().request(this, ApiUrls.MESSAGE_INFO, paramMap, new AbstractResultCallback<MessageInfo>() {
            @Override
            public void onFailure(String errorMessage, int errorType) {
                Log.i("MainActivityByStorage", "onFailure:" + errorType);
                super.onFailure(errorMessage, errorType);
            }

            @Override
            public Type getType() {
                MessageInfo messageInfo = new MessageInfo();
                return messageInfo.getClass();
            }

            @Override
            public void onSuccess(MessageInfo info) {
                // Only code 1 is handled, and only the first message in the list is considered.
                if (info.getCode() == 1) {

                    MainActivityByStorage.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!info.getData().getList().isEmpty()) {
                                MessageInfo.DataBean.ListBean listBean = info.getData().getList().get(0);
                                int messageType = listBean.getType();
                                // A message whose online time fails AppUtils.isNotFuture is
                                // skipped entirely.
                                if (!AppUtils.isNotFuture(listBean.getOnlineDatetime())) {
                                    return;
                                }
                                // Types 6 and 7 use MessageDialog2 at three quarters of the screen
                                // width, for example 810 px on a 1080 px screen, and it closes
                                // itself on click. Every other type goes to MessageDialog through
                                // a Bundle.
                                if (messageType == 6 || messageType == 7) {
                                    int width = ScreenUtil.getScreenWidth(MainActivityByStorage.this);
                                    MessageDialog2 messageDialog2 = new MessageDialog2(MainActivityByStorage.this, R.style.DialogStyle,
                                            width * 3 / 4, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER,
                                            0, false);
                                    messageDialog2.setContent(listBean.getDetail()).setNewVersion(listBean.getNewVersion()).setType(listBean.getType()).show();
                                    messageDialog2.setDialogListener(new DialogListener() {
                                        @Override
                                        public void onClick() {
                                            messageDialog2.dismiss();
                                        }
                                    });
                                } else {
                                    MessageDialog messageDialog = new MessageDialog();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("title", listBean.getDescription());
                                    bundle.putString("content", listBean.getDetail());
                                    bundle.putInt("type", messageType);
                                    bundle.putString("versionId", listBean.getVersionId());
                                    messageDialog.setArguments(bundle);
                                    // Uses the fragmentManager field that clearFragments set
                                    // during onCreate.
                                    messageDialog.show(fragmentManager, "tag");
                                }
                            }

                        }
                    });
                }

            }
        });


    }

}

/*
 * An Application subclass whose static fields hold process-wide state: the logged-in user,
 * language, extras, device identifiers, the session's ApStorageInfo and a cached RequestSender.
 * onCreate must run before the static helpers are used. It stores the instance and application
 * context, then sets the preference name and saved language, the loggers, HTTP requester, skin
 * manager and screen density. It also registers a callback that tracks the resumed activity. The
 * user and the language are persisted through PrefsUtils, while per-session device values live in
 * an ApStorageInfo object that setApStorageInfo can swap out whole. getService rebuilds its
 * RequestSender whenever the session's ECU type changes.
 */
package com.lorsator.emapp;

import app.bluetooth.BluetoothClient;
import app.dispatch.DispatcherFactory;
import app.dispatch.RequestSender;
import app.locale.PrefsUtils;
import app.ui.ErrorToastHandler;
import app.ui.widget.NoticeDialog;
import app.util.ApiUrls;
import app.util.AppUtils;
import app.util.DensityUtils;
import app.util.JsonUtils;
import network.ApiRequesterHolder;
import network.OkHttpRequester;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meltato.R;
import com.lorsator.emapp.apStorage.bean.ApStorageInfo;
import com.lorsator.emapp.apStorage.bean.StorageBaseInfo;
import com.lorsator.emapp.apStorage.bean.StorageDeviceInfo;
import com.lorsator.emapp.communication.bean.Device;
import com.lorsator.emapp.po.FullUser;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.DiskLogAdapter;
import com.orhanobut.logger.Logger;

import base.ApplicationBase;

import skin.support.app.SkinAppCompatViewInflater;
import view.layout.ConstraintLayoutFactory;
import skin.support.design.app.SkinMaterialViewInflater;
import skin.support.load.SkinAssetsLoader;
import skin.support.SkinCompatManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseApplication extends ApplicationBase {


    private static boolean enabled = true;
    /**
     * Cached copy: setUser writes it together with the saved JSON, and getLoginInfo overwrites it
     * from preferences on every call.
     */
    private static FullUser user;

    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    /**
     * Stays at the XXHIGH default until onCreate replaces it with the configuration's densityDpi.
     */
    public static int screenDensity = DisplayMetrics.DENSITY_XXHIGH;
    @SuppressLint("StaticFieldLeak")
    private static BaseApplication instance;
    /**
     * Cached sender and the ECU type it was built for; getService compares the two to decide when
     * to rebuild.
     */
    private static RequestSender service;
    private static String lastEcuType;
    private static String ecuSerial = "";
    /**
     * Only the starting value; getLanguage, getLanguageCode and setLanguage each overwrite it.
     */
    private static String language = ApiUrls.useSystemLocale ? "en_US" : "zh_CN";
    private static String extraInfo = "";
    private static Map<String, Object> extras = new HashMap<String, Object>();
    private static Device connectedDevice = null;
    private static boolean flag = false;
    private static String deviceId = "";
    /**
     * Swapped by setApStorageInfo and recreated by getApStorageInfo if null, so the getters always
     * hand out an object.
     */
    private static ApStorageInfo apStorageInfo = new ApStorageInfo();
    public static BluetoothClient globalHelper;
    /**
     * Weak so that a finished activity can still be collected; get() may therefore return null.
     */
    private WeakReference<Activity> currentActivity;
    /**
     * Dialog building and button actions are posted through this handler rather than run on the
     * caller's thread.
     */
    private final ErrorToastHandler mainHandler = new ErrorToastHandler();

    /**
     * Synchronized with getLoginInfo so a read cannot interleave with a write. A null user removes
     * the saved "user" entry; any other user is saved as JSON for getLoginInfo to parse back.
     */
    public static synchronized void setUser(FullUser user) {
        BaseApplication.user = user;
        if (user == null)
            PrefsUtils.remove("user");
        else
            PrefsUtils.putString("user", JsonUtils.toJson(user));
    }

    /**
     * Each button first dismisses the dialog and then posts its action to mainHandler, so the
     * action runs in a later handler turn. A null action makes the button only dismiss.
     */
    private static class ConfirmDialogListener implements NoticeDialog.NoticeDialogListener {

        private final BaseApplication application;
        private final NoticeDialog dialog;
        private final Runnable confirmAction;
        private final Runnable cancelAction;

        private ConfirmDialogListener(BaseApplication application, NoticeDialog dialog, Runnable confirmAction, Runnable cancelAction) {
            this.application = application;
            this.dialog = dialog;
            this.confirmAction = confirmAction;
            this.cancelAction = cancelAction;
        }

        @Override
        public void onConfirm() {
            dialog.dismiss();
            if (confirmAction == null) {
                return;
            }
            application.mainHandler.post(confirmAction);
        }

        @Override
        public void onCancel() {
            dialog.dismiss();
            if (cancelAction != null) {
                application.mainHandler.post(cancelAction);
            }
        }
    }

    /**
     * Lazily replaces a null object, so callers never need a null check.
     */
    public static ApStorageInfo getApStorageInfo() {
        if (apStorageInfo == null) {
            apStorageInfo = new ApStorageInfo();
        }
        return apStorageInfo;
    }

    // Names callers use for getApStorageInfo, setApStorageInfo (a new session), setUser, getUser and more.
    public static ApStorageInfo getDataStore() { return getApStorageInfo(); }
    public static ApStorageInfo getStorageInfo() { return getApStorageInfo(); }
    public static void setLoginSession(ApStorageInfo info) { setApStorageInfo(info); }
    public static void setCurrentSystem(FullUser user) { setUser(user); }
    public static Context getContext() { return appContext; }
    public static String getCommunicationType() { return getApStorageInfo().getCommunicationType(); }
    public String getVersion() { return getLoginInfo().getVersion(); }

    // The current device's session values, kept in ApStorageInfo.
    public String getCurrentDeviceId() { return getApStorageInfo().getCurrentDeviceId(); }
    public void setCurrentDeviceId(String id) { getApStorageInfo().setCurrentDeviceId(id); }
    public String getConnectToEcuType() { return getApStorageInfo().getConnectToEcuType(); }
    public void setConnectToEcuType(String type) { getApStorageInfo().setConnectToEcuType(type); }
    public boolean isBluFiFlag() { return getApStorageInfo().isBluFiFlag(); }
    public void setBluFiFlag(boolean flag) { getApStorageInfo().setBluFiFlag(flag); }
    public int getPvFlag() { return getApStorageInfo().getPvFlag(); }
    public void setPvFlag(int flag) { getApStorageInfo().setPvFlag(flag); }
    public int getStorageFlag() { return getApStorageInfo().getStorageFlag(); }
    public void setStorageFlag(int flag) { getApStorageInfo().setStorageFlag(flag); }
    public String getSystemId() { return getApStorageInfo().getSystemId(); }
    public void setSystemId(String id) { getApStorageInfo().setSystemId(id); }
    public void setLocalIp(String ip) { getApStorageInfo().setLocalIp(ip); }
    public void setOnlineFlag(String flag) { getApStorageInfo().setOnlineFlag(flag); }
    public void setListStorageDeviceInfo(List<StorageDeviceInfo> list) { getApStorageInfo().setListStorageDeviceInfo(list); }
    public void setStorageBaseInfo(StorageBaseInfo info) { getApStorageInfo().setStorageBaseInfo(info); }

    /**
     * Uses the saved choice, falling back to the system locale of the instance, so it needs
     * onCreate to have run. The raw code is stored in the field, and the converted form from
     * toLocaleCode is returned. getLanguage does the same but returns the raw code.
     */
    public static String getLanguageCode() {
        String language =  PrefsUtils.getString("language");
        if (TextUtils.isEmpty(language)) {
            language = AppUtils.getSystemLocaleCode(instance);
        }
        BaseApplication.language = language;
        return AppUtils.toLocaleCode(language);
    }

    /**
     * Null before the first resume or once the tracked activity has been collected.
     */
    public Activity getCurrentActivity() {
        if (currentActivity != null) {
            return currentActivity.get();
        }
        return null;
    }

    /**
     * Does nothing for a null activity; otherwise the dialog is built later through mainHandler,
     * so callers on any thread may use this.
     */
    public void showConfirmDialog(Activity activity, String message, Runnable confirmAction, Runnable cancelAction) {
        if (activity == null) {
            return;
        }
        mainHandler.post(() -> showDownloadDialog(activity, message, confirmAction, cancelAction));
    }

    /**
     * Title and button text come from resources localized to the saved language, not the
     * activity's own. The cancel button is hidden and the dialog is not cancelable, so the back
     * key does not close it.
     */
    private void showDownloadDialog(Activity activity, String content, Runnable confirmAction, Runnable cancelAction) {
        Resources resources = AppUtils.createLocalizedResources(getLanguage());
        final NoticeDialog dialog = new NoticeDialog(activity, R.style.dialog_component_options);
        dialog.setTitleText(resources.getString(R.string.tip));
        dialog.setContent(content);
        dialog.setCancelVisible(false);
        dialog.setConfirmText(resources.getString(R.string.download));
        dialog.setCancelable(false);
        dialog.setListener(new ConfirmDialogListener(this, dialog, confirmAction, cancelAction));
        dialog.show();
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    /**
     * A null argument becomes a fresh empty ApStorageInfo, starting a new session instead of
     * leaving nothing.
     */
    public static void setApStorageInfo(ApStorageInfo apStorageInfoParam) {
        if (apStorageInfoParam == null) {
            apStorageInfoParam = new ApStorageInfo();
        }
        apStorageInfo = apStorageInfoParam;
    }

    public static String getEcuSerial() {
        return ecuSerial;
    }

    public static void setEcuSerial(String serial) {
        ecuSerial = serial;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static String getLocalDeviceId() {
        return deviceId;
    }

    public static boolean isFlag() {
        return flag;
    }

    /**
     * A null or empty map is replaced by one holding "time" as "" and "flag" as "false", so
     * callers always see those two keys. The live map is returned, so changes made by callers are
     * shared.
     */
    public static Map<String, Object> getExtras() {
        if (extras == null || extras.isEmpty()) {
            extras = new HashMap<>();
            extras.put("time", "");
            extras.put("flag", "false");
        }
        return extras;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Normalizes null to "" so callers can use the value directly.
     */
    public static String getExtraInfo() {
        if (extraInfo == null) {
            extraInfo = "";
        }
        return extraInfo;
    }

    /**
     * Resolves the same way as getLanguageCode but returns the stored code unconverted.
     */
    public static String getLanguage() {
        String language =  PrefsUtils.getString("language");
        if (TextUtils.isEmpty(language)) {
            language = AppUtils.getSystemLocaleCode(instance);
        }
        BaseApplication.language = language;
        return language;
    }


    public static void setDeviceId(String id) {
        deviceId = id;
    }

    public static void setFlag(boolean value) {
        flag = value;
    }

    /**
     * An empty map is ignored. A different map first clears the old one, so anyone still holding
     * the old map sees it emptied; passing the current map again keeps it.
     */
    public static void setExtras(Map<String, Object> extras) {
        if (!extras.isEmpty()) {
            if (BaseApplication.extras != extras) {
                BaseApplication.extras.clear();
            }
            BaseApplication.extras = extras;
        }
    }

    /**
     * An empty string is ignored and the previous value kept.
     */
    public static void setExtraInfo(String extraInfo) {
        if (!extraInfo.isEmpty()) {
            BaseApplication.extraInfo = extraInfo;
        }
    }

    /**
     * Saved under "language", the key that getLanguage and getLanguageCode read first.
     */
    public static void setLanguage(String language) {
        BaseApplication.language = language;
        PrefsUtils.putString("language", language);
    }

    /**
     * Example: the first call with type "A" builds a sender, later calls with "A" return the same
     * object, and a switch to "B" builds a new one. On the first call lastEcuType is null, but
     * service is null too.
     */
    public static RequestSender getService() {
        final String connectToEcuType = getApStorageInfo().getConnectToEcuType();
        Log.i("twt", "getService: " + connectToEcuType);
        if (service == null || !connectToEcuType.equals(lastEcuType)) {
            service = DispatcherFactory.create(connectToEcuType);
            lastEcuType = connectToEcuType;
        }
        return service;
    }

    /**
     * Parses the saved JSON on every call and replaces the cached user with the result.
     */
    public static synchronized FullUser getLoginInfo() {
        return user = JsonUtils.fromJson(PrefsUtils.getString("user"), FullUser.class);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else because getLanguage, called a few lines below, reads instance.
        BaseApplication.instance = this;
        appContext = getApplicationContext();
        // The pages load their data when their entering animation is made (onCreateAnimation),
        // also the child pages a page adds while it appears itself (the data tabs' charts); the
        // fragment library's new state manager skips those animations, its first one does not.
        androidx.fragment.app.FragmentManager.enableNewStateManager(false);
        // Set before the first PrefsUtils read and write that follow.
        PrefsUtils.setPrefsName("EmaApp");
        // Writes the resolved code back, so on a first launch the system locale code becomes the
        // saved choice.
        setLanguage(getLanguage());
        // isLoggable always answers false, which mutes the logcat adapter, while the disk adapter
        // added next still records logs.
        Logger.addLogAdapter(new AndroidLogAdapter() {
            @Override
            public boolean isLoggable(int level, @Nullable String text) {
                return false;
            }
        });
        Logger.addLogAdapter(new DiskLogAdapter());
        ApiRequesterHolder.setRequester(new OkHttpRequester());
        SkinCompatManager
                .withoutActivity(this)
                .addInflater(new SkinAppCompatViewInflater())
                .addInflater(new SkinMaterialViewInflater())
                .addInflater(new ConstraintLayoutFactory())
                .addStrategy(new SkinAssetsLoader())
                .loadSkin();
        // densityDpi is read after DensityUtils.init, so it reflects whatever that call applied.
        DensityUtils.init(this, 0);
        screenDensity = getResources().getConfiguration().densityDpi;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {

            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                // Only a resume updates the reference. A pause or stop leaves it in place, so
                // getCurrentActivity can return an activity that is no longer in front until
                // another one resumes.
                currentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {

            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {

            }
        });
    }

}

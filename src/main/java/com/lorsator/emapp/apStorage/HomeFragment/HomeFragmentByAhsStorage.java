/*
 * A fragment that hosts a WebView showing one hash route of a remote web app, chosen by pagePath
 * and tagged with the current locale and a black or white skin. Page scripts call into native code
 * through five JavaScript interface objects. The HomeJsBridge object answers id requests, relays
 * HTTP posts, logs out, changes language and tracks an upgrade flag. Results return asynchronously
 * by calling global page functions through evaluateJavascript. Setup runs in lifecycle order:
 * onCreate reads pagePath, onCreateView inflates and captures the host activity, and onViewCreated
 * applies the theme before building the WebView, then looks up the Bluetooth adapter and user. The
 * shared upgrading flag blocks both back-navigation paths.
 */
package com.lorsator.emapp.apStorage.HomeFragment;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorsator.android_resource.view.BridgePageClient;
import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.activity.BatteryScanActivityNew;
import com.lorsator.emapp.activity.LoginActivity;
import com.lorsator.emapp.apStorage.MainActivityByStorage;
import com.lorsator.emapp.ecuModel.base.BaseFragmentByEcu;
import com.lorsator.emapp.po.Skin;
import com.lorsator.emapp.po.User;
import com.lorsator.emapp.view.WebView;

import app.locale.LocaleUtils;
import app.locale.PrefsUtils;
import app.util.ApiUrls;
import app.util.AppUtils;
import app.bluetooth.BlufiManager;
import app.bluetooth2.ActivityBridge;
import app.bluetooth2.BleScanCallback;
import app.bluetooth2.BluetoothScanBridge;
import app.bluetooth2.EcuWebBridge;
import app.bluetooth2.WebJsBridge;
import app.util2.PreferenceUtil;
import app.util2.CommUtils;
import network.AbstractResultCallback;
import network.ApiRequesterHolder;

import java.lang.reflect.Type;
import java.util.Map;
import com.google.gson.reflect.TypeToken;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class HomeFragmentByAhsStorage extends BaseFragmentByEcu {
    /**
     * Host activity captured in onCreateView; used to sync the bottom navigation with the loaded
     * route.
     */
    private MainActivityByStorage mainActivity;
    private String skin;
    private String locale;
    /**
     * Used both for the root layout and for the WebView itself, so the two match before the page
     * paints.
     */
    private int backgroundColor;
    /**
     * Passed to the page as the skin query parameter; it is only ever "black" or "white".
     */
    private String themeName;

    private WebView webView;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Shared with BluetoothScanBridge so scan callbacks can reach the same WebView.
     */
    private BleScanCallback webViewHelper;

    /**
     * Set from the page through setIsUpgrading; while true, both handleBack and handleBackPressed
     * refuse to navigate.
     */
    private boolean upgrading;

    /**
     * Route appended after "#/" in the page URL; stays null when the fragment was created without
     * arguments.
     */
    private String pagePath;

    private User user;

    private View rootView;

    /**
     * Creates a new instance of this fragment that opens the given page.
     *
     * @param pagePath Page path appended to the web app's route.
     * @return A new instance of fragment HomeFragmentByAhsStorage.
     */
    public static HomeFragmentByAhsStorage newInstance(String pagePath) {
        HomeFragmentByAhsStorage fragment = new HomeFragmentByAhsStorage();
        Bundle args = new Bundle();
        args.putString("param1", pagePath);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the "param1" argument written by newInstance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            pagePath = getArguments().getString("param1");
        }
    }

    /**
     * Prepares a value for the single-quoted string arguments built in evaluateJavascript calls.
     * Backslashes are doubled first, so the backslashes added later for single quotes are not
     * doubled again. Each single quote then gets a backslash, so a\b'c becomes a\\b\'c. Null
     * yields an empty string.
     */
    public static String escapeJs(String value) {
        if (value == null) return "";
        return value.replaceAll("\\\\", "\\\\\\\\")
                .replaceAll("\"", "\\\"")
                .replaceAll("'", "\\\\'");
    }

    /**
     * Must run after onCreateView, because it touches rootView. It sets locale, themeName and
     * backgroundColor, which initWebView reads to build the URL and paint the view. Only a stored
     * skin equal to Skin.Black gives the dark theme; any other value, including none, gives the
     * light one.
     */
    private void applyTheme() {
        locale = LocaleUtils.getCurrentLanguage(getActivity());
        skin = PrefsUtils.getString2("skin");
        if (Skin.Black.toString().equals(skin)) {
            backgroundColor = Color.rgb(18, 18, 18);
            themeName = "black";
        } else {
            backgroundColor = Color.rgb(250, 250, 250);
            themeName = "white";
        }
        rootView.findViewById(R.id.main_linear_layout).setBackgroundColor(backgroundColor);
    }

    /**
     * The WebView starts invisible and is shown 500 ms after a page finishes loading. The five
     * bridge objects are registered under the names the page scripts use. The page URL is then
     * built; for example, pagePath "home", locale "en" and the white skin give BASE_URL +
     * "/remote-ahs.html#/home?locale=en&skin=white".
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        webView = rootView.findViewById(R.id.webView);
        webViewHelper = new BleScanCallback(webView);
        webView.setVisibility(View.INVISIBLE);

        webView.setWebViewClient(new BridgePageClient() {

            // Returns quietly when the fragment is no longer attached, so a delayed post after
            // detach does nothing.
            private void makeVisibleOnUi(android.webkit.WebView view) {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(() -> {
                    view.setVisibility(View.VISIBLE);
                });
            }

            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i("twt","onPageFinished:=");

                // A URL containing "/home?" selects navigation item 1, and one containing
                // "/setting?" selects item 0. Any other route hides the navigation bar.
                if(url.contains("/home?") || url.contains("/setting?")){
                    mainActivity.selectNavItem(url.contains("/home?")?1:0);
                }else{
                    mainActivity.hideNavigation();
                }

                // Uses the fragment's handler, so the delay runs on the looper that built the
                // fragment.
                handler.postDelayed(() -> makeVisibleOnUi(view), 500);
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Every load goes to the network instead of the HTTP cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebChromeClient(new WebChromeClient());

        // The "android" name is served by HomeJsBridge below; the other four names delegate to
        // bridge classes given the activity, WebView or handler.
        webView.addJavascriptInterface(new HomeJsBridge(), "android");

        webView.addJavascriptInterface(new ActivityBridge(getActivity()), "installertool");
        webView.addJavascriptInterface(new EcuWebBridge(getActivity(), webView), "androidSystem");
        webView.addJavascriptInterface(new WebJsBridge(handler, getActivity(), webView), "androidConnect");
        webView.addJavascriptInterface(new BluetoothScanBridge(getActivity(), webViewHelper, webView), "androidBle");

        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.setBackgroundColor(backgroundColor);

        String pageUrl = ApiUrls.BASE_URL + "/remote-ahs.html#/" + pagePath + "?" + "locale=" + locale + "&skin=" + themeName;
        webView.loadUrl(pageUrl);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_home_by_ahs_storage, container, false);
        // Casting fails with ClassCastException if the fragment is attached to any other activity
        // type.
        mainActivity = (MainActivityByStorage) getActivity();

        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the WebView when its view hierarchy is torn down.
        if (webView != null) webView.destroy();
    }

    public class HomeJsBridge {
        @JavascriptInterface
        public void goBack() {
            Log.w("back...", "");
            getActivity().runOnUiThread(() -> {
                handleBack();
            });
        }

        private void logBack(String s) {
            Log.w("backResult...", s);
        }

        @JavascriptInterface
        public void setTitleText(final String text) {
            Log.w("setTitleText...", text);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The bar title is only changed when the host is MainActivityByStorage and the
                    // current URL does not contain "/home"; the home route keeps its own title.
                    if (requireActivity() instanceof MainActivityByStorage && null != webView
                            && null != webView.getUrl() && !webView.getUrl().contains("/home")){
                        ((MainActivityByStorage) requireActivity()).setBarTitle(text);
                    }
                }
            });
        }

        /**
         * The reply is asynchronous: the page must define getUserIdResult to receive the id.
         */
        @JavascriptInterface
        public void getUserId() {
            if (webView != null && webView.getContext() != null) {
                Log.i("twt", "getUserId...");
                getActivity().runOnUiThread(() -> {
                    sendUserId();
                });
            }
        }

        @JavascriptInterface
        public void getSystemId() {
            if (webView != null && webView.getContext() != null) {
                Log.i("twt", "getSystemId...");
                getActivity().runOnUiThread(() -> {
                    sendSystemId();
                });
            }
        }

        @JavascriptInterface
        public void getDeviceId() {
            if (webView != null && webView.getContext() != null) {
                getActivity().runOnUiThread(() -> {
                    sendDeviceId();
                });
            }
        }

        private void sendUserId() {
            // Reads the user assigned at the end of onViewCreated.
            String userId = user.getId();
            webView.evaluateJavascript("javascript:getUserIdResult('" + userId + "')", null);
        }

        private void sendSystemId() {
            // Reads the system id from the shared storage info held by BaseApplication.
            String systemId = BaseApplication.getApStorageInfo().getSystemId();
            webView.evaluateJavascript("javascript:getSystemIdResult('" + systemId + "')", null);
        }

        private void sendDeviceId() {
            String deviceId = BaseApplication.getApStorageInfo().getCurrentDeviceId();
            webView.evaluateJavascript("javascript:getDeviceIdResult('" + deviceId + "')", null);
        }

        @JavascriptInterface
        public void showAlarmBridge(String alarmText) {
            Log.w("showAlarmBridge", alarmText);
            // TextUtils.isEmpty covers both null and "", so an empty alarm text leaves the note
            // icon untouched.
            if (!TextUtils.isEmpty(alarmText)) {
                getActivity().runOnUiThread(() -> {
                    showAlarm(alarmText);
                });
            }
        }

        private void showAlarm(String alarmText) {
            if (requireActivity() instanceof MainActivityByStorage) {
                ((MainActivityByStorage) requireActivity()).setNoteIcon(alarmText);
            }
        }

        /**
         * Logs out: resets the storage info, marks it offline and clears the "meter" preferences.
         * It then clears the user and restarts at LoginActivity.
         */
        @JavascriptInterface
        public void loginBack() {
            BaseApplication.setApStorageInfo(null);
            BaseApplication.getApStorageInfo().clearLocalStorage();
            BaseApplication.getApStorageInfo().setOnlineFlag("offline");
            PrefsUtils.clear("meter");
            // The current user name is saved only when the demo flag is known and false and no
            // name is stored yet, whether absent or empty, so an existing saved name is kept.
            if (null != BaseApplication.getLoginInfo().getDemo_flag() && !BaseApplication.getLoginInfo().getDemo_flag()
                    && (null == PreferenceUtil.getPreference("userName", "userLoginInfoByEcu")
                    || "".equalsIgnoreCase(PreferenceUtil.getPreference("userName", "userLoginInfoByEcu")))) {
                PreferenceUtil.putPreference("userName", BaseApplication.getLoginInfo().getUserName(), "userLoginInfoByEcu");
            }
            BaseApplication.setUser(null);
            Intent loginIntetn = new Intent(getContext(), LoginActivity.class);
            // NEW_TASK with CLEAR_TASK removes every existing activity, so back cannot return to
            // this screen after logout.
            loginIntetn.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(loginIntetn);
            getActivity().finish();
        }

        @JavascriptInterface
        public void openBluetooth() {
            // Opens the system Bluetooth settings only when the adapter is off; when it is on, the
            // call does nothing.
            if (!bluetoothAdapter.isEnabled()) {
                Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                getActivity().startActivity(intent);
            }
        }

        @JavascriptInterface
        public void setBleCanReConnect(boolean flag) {
            BlufiManager.setRetryEnabled(flag);
        }

        @JavascriptInterface
        public void post(String url, String params) {
            // The params string must be a JSON object, because it is parsed into the request body.
            JSONObject requestParams = JSON.parseObject(params);
            ApiRequesterHolder.getRequester().request(getActivity(), url, requestParams,
                    new AbstractResultCallback<Map<String, Object>>() {
                        @Override
                        public void onSuccess(Map<String, Object> data) {
                            // The callback may arrive after the fragment is detached or its view
                            // is gone, so the reply is dropped in that case.
                            if (webView != null && webView.getContext() != null && getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    sendSuccess(url, data);
                                });
                            }
                        }

                        @Override
                        public Type getType() {
                            return new TypeToken<Map<String, Object>>() {
                            }.getType();
                        }

                        private void sendSuccess(String url, Map data) {
                            // The page receives requestResult(url, 'success', json), with the
                            // response map serialized to JSON and escaped.
                            webView.evaluateJavascript("javascript:requestResult('" + escapeJs(url) + "','success','" + escapeJs(JSON.toJSONString(data)) + "')", null);
                        }

                        @Override
                        public void onFailure(String code, int reason) {
                            if (webView != null && webView.getContext() != null && getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    sendFailure(url, code);
                                });
                            }
                        }

                        private void sendFailure(String url, String code) {
                            // Failure and error both report 'failed'. Here the payload is the code
                            // as a JSON string, so code 401 arrives as "401" with its quotes.
                            webView.evaluateJavascript("javascript:requestResult('" + escapeJs(url) + "','failed','" + escapeJs(JSON.toJSONString(code)) + "')", null);
                        }

                        @Override
                        public void onError(String code, int reason) {
                            if (webView != null && webView.getContext() != null && getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    sendError(url, reason);
                                });
                            }
                        }

                        private void sendError(String url, int code) {
                            // Unlike sendFailure, this sends the integer reason, so reason 500
                            // arrives as 500.
                            webView.evaluateJavascript("javascript:requestResult('" + escapeJs(url) + "','failed','" + escapeJs(JSON.toJSONString(code)) + "')", null);
                        }
                    });
        }

        @JavascriptInterface
        public void setLanguage(String language) {
            Log.w("setLanguage", language);
            // Persists the choice under "language" and then applies it to the current activity.
            PrefsUtils.putString("language", language);
            AppUtils.setLocale(language, getActivity());
        }

        @JavascriptInterface
        public void toBatteryScan(String data_params) {
            // Passes the page's parameter string through unchanged to the scan screen.
            BatteryScanActivityNew.launch(getActivity(), data_params);
        }

        @JavascriptInterface
        public void setIsUpgrading(boolean flag) {
            upgrading = flag;
        }

        /**
         * Steps run in order: a running upgrade blocks with a toast, then WebView history is
         * popped. With no history, a URL ending in "/alarm" lets the page handle it through
         * onClickLeft; otherwise the activity finishes.
         */
        private void handleBack() {
            if (upgrading) {
                //如果升级过程中，不能返回上一页
                Toast.makeText(getActivity(), CommUtils.getResString(R.string.upgrading_not_allow_back), Toast.LENGTH_SHORT).show();
                return;
            }
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                if (webView.getUrl() != null && webView.getUrl().endsWith("/alarm")) {
                    webView.evaluateJavascript("javascript:" + "onClickLeft()", result -> {
                        logBack(result);
                    });
                    return;
                } else {
                    getActivity().finish();
                }
            }
        }
    }

    /**
     * Logs the value returned by the page's goAlarm call in notifyAlarm.
     */
    private static void logNextResult(String s) {
        Log.w("NextResult...", s);
    }

    /**
     * Returns true when the back press was consumed here, and false to let the host handle it. The
     * home and settings routes return false before history is checked. For example,
     * ".../#/home?locale=en" gives false even if the WebView could go back. A URL containing
     * "/alarm" is handed to the page's onClickLeft.
     */
    public boolean handleBackPressed(){
        if (upgrading) {
            //如果升级过程中，不能返回上一页
            Toast.makeText(getActivity(), CommUtils.getResString(R.string.upgrading_not_allow_back), Toast.LENGTH_SHORT).show();
            return true;
        }
        if (null != webView && null!= webView.getUrl() && (webView.getUrl().contains("/setting?")
                || webView.getUrl().contains("/home?"))){
            return false;
        }else if (null != webView && null != webView.getUrl() && webView.getUrl().contains("/alarm")) {
            webView.evaluateJavascript("javascript:" + "onClickLeft()", result -> {
                logBackResult(result);
            });
            return true;
        }else if (null != webView && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onHiddenChanged (boolean hidden) {
        // Reloads from scratch each time the fragment becomes visible again.
        Log.i("twt","onHiddenChanged"+hidden);
        super.onHiddenChanged(hidden);
        if(!hidden){
            resetWebView();
        }
    }

    /**
     * Clears the cache, including disk files, and the history before reloading the current URL, so
     * canGoBack starts false after the reload.
     */
    private void resetWebView(){
        if(null != webView){
            Log.i("twt","resetWebView====");
            webView.clearCache(true);
            webView.clearHistory();
            webView.reload();
        }
    }

    private static void logBackResult(String s) {
        Log.w("backResult...", s);
    }

    /**
     * Asks the page to open its alarm view through its goAlarm function; it is skipped when no
     * WebView exists.
     */
    public void notifyAlarm() {
        if (null != webView && null != webView.getContext()){
            webView.evaluateJavascript("javascript:"+"goAlarm()", result -> {
                logNextResult(result);
            });
        }
    }

    public void   deliverScanResult(String result) {
        if (null != webView && null != webView.getContext()){
            // The scan text is escaped before it is inserted as the single-quoted argument of
            // onScanResult.
            webView.evaluateJavascript("javascript:onScanResult('"+escapeJs(result)+"')", null);
        }
    }
    /**
     * The callback returns false and the Handler subclass is not overridden, so sent messages do
     * nothing. The handler is used only for postDelayed runnables and is shared with WebJsBridge.
     */
    private Handler   handler     = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            return false;
        }
    });

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must precede initWebView, which reads the locale, theme name and background color set
        // here. The Bluetooth adapter and user are assigned only after the page load has started.
        applyTheme();
        initWebView();
        BluetoothManager bluetoothManager =
                (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        user = BaseApplication.getLoginInfo().getUser();
    }
}

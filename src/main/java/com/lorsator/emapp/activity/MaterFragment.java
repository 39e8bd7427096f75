/*
 * Hosts a page of the meter web app in a WebView and exposes native services to its scripts.
 * onViewCreated first picks the background color and skin name. It then builds the WebView, which
 * stays invisible until half a second after the page finishes loading. Only after that does it
 * look up the Bluetooth adapter and the logged-in user that JsBridge reads later. The page calls
 * in through five named interfaces, and JsBridge answers by evaluating JavaScript calls such as
 * getUserIdResult or requestResult on the UI thread. While the page reports an upgrade in
 * progress, the upgrading flag blocks the back action.
 */
package com.lorsator.emapp.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.lorsator.emapp.ecuModel.base.BaseFragmentByEcu;
import com.lorsator.emapp.po.Skin;
import com.lorsator.emapp.po.User;
import com.lorsator.emapp.view.WebView;

import app.util.ApiUrls;
import app.util.AppUtils;
import app.util2.PreferenceUtil;
import app.locale.LocaleUtils;
import app.locale.PrefsUtils;
import app.bluetooth.BlufiManager;
import app.bluetooth2.ActivityBridge;
import app.bluetooth2.BleScanCallback;
import app.bluetooth2.BluetoothScanBridge;
import app.bluetooth2.EcuWebBridge;
import app.bluetooth2.WebJsBridge;
import com.alibaba.fastjson.JSONObject;
import network.AbstractResultCallback;
import network.ApiRequesterHolder;

import java.lang.reflect.Type;
import java.util.Map;
import com.google.gson.reflect.TypeToken;
import com.alibaba.fastjson.JSON;

public class MaterFragment extends BaseFragmentByEcu {
    private View rootView;

    /**
     * Bundle key under which newInstance stores the route segment that onCreate copies into
     * pageParam.
     */
    private static final String ARG_PARAM1 = "param1";
    /**
     * Route segment placed after the hash in the page URL; it stays null if the fragment was
     * created without arguments.
     */
    private String pageParam;
    private WebView webView;
    private BluetoothAdapter bluetoothAdapter;
    private User user;

    private BleScanCallback nativeBridge;
    /**
     * Its Looper is taken from the thread that constructs the fragment. Its callback returns
     * false, so messages fall through to the Handler's default handling. Here it only delays
     * showing the WebView, and it is also handed to WebJsBridge.
     */
    private Handler pageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            return false;
        }
    });
    private int backgroundColor;
    private String locale;
    private String skin;
    private String skinName;


    public MaterFragment() {
        // Required empty public constructor
    }

    /**
     * The system re-creates fragments through the empty constructor and restores only the
     * arguments Bundle, so passing the parameter this way lets pageParam survive re-creation.
     */
    public static MaterFragment newInstance(String param1) {
        MaterFragment fragment = new MaterFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            pageParam = getArguments().getString(ARG_PARAM1);
        }
    }

    /**
     * Only inflates the layout; rootView is kept because applySkin and initWebView look up their
     * views through it later in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_home_by_ahs_storage, container, false);
        return rootView;
    }

    /**
     * The null check covers a view hierarchy torn down before initWebView assigned the field.
     */
    @Override
    public void onDestroyView() {

        super.onDestroyView();
        if (webView != null) {
            webView.destroy();
        }
    }

    /**
     * applySkin must run before initWebView, because the page URL and the WebView background use
     * locale, skinName and backgroundColor. bluetoothAdapter and user are assigned only after
     * loadUrl has been issued; openBluetooth and sendUserId read them.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        applySkin();
        initWebView();
        bluetoothAdapter = ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        user = BaseApplication.getLoginInfo().getUser();
    }

    /**
     * Prepares a string for a single-quoted JavaScript literal by doubling backslashes and putting
     * a backslash before each single quote; null becomes an empty string. For example, a\b'c
     * becomes a\\b\'c. Backslashes are handled first so the ones added before quotes are not
     * doubled again.
     */
    public static String escapeJs(String input) {
        if (input == null) return "";
        return input
                .replaceAll("\\\\", "\\\\\\\\")    // 转义反斜杠
                .replaceAll("\"", "\\\"")
                .replaceAll("'", "\\\\'");          // 转义单引号
    }

    /**
     * Any skin value other than Skin.Black, including a missing one, selects rgb 250,250,250 and
     * the name "white"; Black selects rgb 18,18,18 and "black". The same color is later set on the
     * WebView, so the layout and the page share one background.
     */
    private void applySkin() {
        locale = LocaleUtils.getCurrentLanguage(getActivity());
        skin = PrefsUtils.getString2("skin");
        if (Skin.Black.toString().equals(skin)) {
            this.backgroundColor = Color.rgb(18, 18, 18);
            this.skinName = "black";

        } else {
            this.backgroundColor = Color.rgb(250, 250, 250);
            this.skinName = "white";

        }
        rootView.findViewById(R.id.main_linear_layout).setBackgroundColor(this.backgroundColor);
    }

    /**
     * Keeps the WebView invisible until the page has loaded, enables scripts and DOM storage, and
     * turns off the cache so each load fetches the page again. It then registers the bridges and
     * loads the URL. Example: with pageParam "home", locale "en" and the black skin, the URL is
     * the base address followed by /ecuR-dual-meter.html#/home?locale=en&skin=black.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        webView = rootView.findViewById(R.id.webView);
        nativeBridge = new BleScanCallback(webView);

        webView.setVisibility(View.INVISIBLE);
        webView.setWebViewClient(new BridgePageClient() {
            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i("twt", "onPageFinished:=");

                // Shows the view 500 ms after onPageFinished; showWithDelay does nothing if the
                // fragment is no longer attached to an activity.
                pageHandler.postDelayed(() -> showWithDelay(view), 500);
            }

            private void showWithDelay(android.webkit.WebView view) {
                android.app.Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(() -> setViewVisible(view));
            }

            private static void setViewVisible(android.webkit.WebView view) {
                view.setVisibility(View.VISIBLE);
            }


        });


        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        //处理alert,comfirmation弹出问题
        webView.setWebChromeClient(new WebChromeClient());


        JsBridge jsBridge = new JsBridge();
        // Each object is reachable from page scripts under the given global name, for example
        // window.android.goBack(). Methods marked @JavascriptInterface run on a WebView background
        // thread, which is why JsBridge posts UI work and evaluateJavascript calls to the UI
        // thread.
        webView.addJavascriptInterface(jsBridge, "android");
        webView.addJavascriptInterface(new ActivityBridge(this.getActivity()), "installertool");
        webView.addJavascriptInterface(new EcuWebBridge(this.getActivity(), webView), "androidSystem");
        webView.addJavascriptInterface(new WebJsBridge(pageHandler, getActivity(), webView), "androidConnect");
        webView.addJavascriptInterface(new BluetoothScanBridge(getActivity(), nativeBridge, webView), "androidBle");


        webView.setOverScrollMode(android.webkit.WebView.OVER_SCROLL_NEVER);


        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.setBackgroundColor(this.backgroundColor);
        String ahsAppAddress = ApiUrls.webAppBaseUrl + "/ecuR-dual-meter.html#/";
        String targetUrl = ahsAppAddress + pageParam + "?locale=" + this.locale + "&skin=" + this.skinName;

        webView.loadUrl(targetUrl);

    }

    /**
     * Methods the page calls as window.android. Results are not returned directly: the send
     * methods call named page functions such as getDeviceIdResult, so the page must define those
     * functions globally before it asks.
     */
    public class JsBridge {

        @JavascriptInterface
        public void openBluetooth() {
            if (!bluetoothAdapter.isEnabled()) {
                Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                getActivity().startActivity(intent);
            }
        }

        /**
         * Clears the stored device info, marks it offline and clears the "meter" preferences. For
         * non-demo accounts it saves the user name for the login screen, and only when none is
         * saved yet; a null demo flag counts as demo, so nothing is saved. Finally it clears the
         * user and starts LoginActivity with flags that clear the current task.
         */
        @JavascriptInterface
        public void loginBack() {
            //退出登录
            BaseApplication.setApStorageInfo(null);
            BaseApplication.getApStorageInfo().clearLocalStorage();
            BaseApplication.getApStorageInfo().setOnlineFlag("offline");
            PrefsUtils.clear("meter");
            if (BaseApplication.getLoginInfo().getUser().getDemo_flag() != null && !BaseApplication.getLoginInfo().getUser().getDemo_flag()) {
                //如果不是体验账号，则记住账号到用户登录界面
                if (PreferenceUtil.getPreference("userName", "userLoginInfoByEcu") == null || "".equalsIgnoreCase(PreferenceUtil.getPreference("userName", "userLoginInfoByEcu"))) {
                    PreferenceUtil.putPreference("userName", BaseApplication.getLoginInfo().getUser().getUserName(), "userLoginInfoByEcu");
                }
            }
            BaseApplication.setUser(null);

            Intent in = new Intent(getContext(), LoginActivity.class);
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            //跳转到登录界面
            startActivity(in);
            getActivity().finish();
        }


        @JavascriptInterface
        public void goBack() {
            Log.w("back...", "");

            getActivity().runOnUiThread(() -> {
                handleBack();
            });

        }


        @JavascriptInterface
        public void getDeviceId() {

            getActivity().runOnUiThread(() -> {
                sendDeviceId();

            });

        }

        @JavascriptInterface
        public void getUserId() {
            Log.i("twt", "getUserId...");
            getActivity().runOnUiThread(() -> {
                sendUserId();
            });

        }

        @JavascriptInterface
        public void getSystemId() {
            Log.i("twt", "getSystemId...");
            getActivity().runOnUiThread(() -> {
                sendSystemId();
            });

        }

        /**
         * Each send method wraps the value in single quotes; a null id reaches the page as the
         * text null, since string concatenation turns null into "null".
         */
        private void sendSystemId() {
            String systemId = BaseApplication.getApStorageInfo().getSystemId();
            // 拼接 JS 并调用
            String js = "javascript:getSystemIdResult('" + systemId + "')";
            webView.evaluateJavascript(js, null);
        }

        private void sendUserId() {
            String userId = user.getId();
            // 拼接 JS 并调用
            String js = "javascript:getUserIdResult('" + userId + "')";
            webView.evaluateJavascript(js, null);
        }


        private void sendDeviceId() {
            String ecuId = BaseApplication.getApStorageInfo().getCurrentDeviceId();
            // 拼接 JS 并调用
            String js = "javascript:getDeviceIdResult('" + ecuId + "')";
            webView.evaluateJavascript(js, null);
        }

        /**
         * Stored on the fragment so that handleBack can refuse navigation while the page reports
         * an upgrade.
         */
        @JavascriptInterface
        public void setIsUpgrading(boolean upgrading) {
            MaterFragment.this.upgrading = upgrading;

        }

        @JavascriptInterface
        public void showAlarmBridge(String alarmUrlOrParams) {
            Log.w("showAlarmBridge", alarmUrlOrParams);
        }


        @JavascriptInterface
        public void setTitleText(String title) {
            Log.w("setTitleText...", title);
        }


        /**
         * Lets the page decide whether BlufiManager may retry Bluetooth reconnection.
         */
        @JavascriptInterface
        public void setBleCanReConnect(boolean value) {
            BlufiManager.setRetryEnabled(value);
        }

        /**
         * During an upgrade, a toast is shown and nothing else happens. Otherwise WebView history
         * is unwound first. With no history left, a page whose URL ends in /alarm gets its own
         * onClickLeft handler, and any other page closes the hosting activity.
         */
        private void handleBack() {
            if (upgrading) {
                Toast.makeText(getActivity(), getString(R.string.upgrading_not_allow_back), Toast.LENGTH_SHORT).show();
                return;
            }

            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                if (webView.getUrl() != null && webView.getUrl().endsWith("/alarm")) {
                    webView.evaluateJavascript("javascript:onClickLeft()", MaterFragment.JsBridge::logBackResult);

                } else {
                    getActivity().finish();
                }
            }
        }

        private static void logBackResult(String value) {
            Log.w("backResult...", value);
        }

        /**
         * Failure and success results share one page function, requestResult(prefix, status,
         * payload). The payload is serialized to JSON before escaping, so the message timeout
         * arrives as "timeout" with its quotes and error code 404 as 404. sendSuccess serializes
         * the whole result map as a JSON object.
         */
        private void sendFailure(String prefixResult, String message) {
            String js = "javascript:requestResult('" + escapeJs(prefixResult) + "','failed','" + escapeJs(JSON.toJSONString(message)) + "')";
            webView.evaluateJavascript(js, null);
        }

        private void sendFailureCode(String prefixResult, int errorCode) {
            String js = "javascript:requestResult('" + escapeJs(prefixResult) + "','failed','" + escapeJs(JSON.toJSONString(errorCode)) + "')";
            webView.evaluateJavascript(js, null);
        }


        private void sendSuccess(String prefixResult, Map data) {
            String js = "javascript:requestResult('" + escapeJs(prefixResult) + "','success','" + escapeJs(JSON.toJSONString(data)) + "')";
            webView.evaluateJavascript(js, null);
        }

        /**
         * The same string is saved under "language" and applied to the activity's locale at once.
         */
        @JavascriptInterface
        public void setLanguage(String serviceParams) {
            Log.w("setLanguage", serviceParams);
            PrefsUtils.putString("language", serviceParams);
            AppUtils.setLocale(serviceParams, MaterFragment.this.getActivity());

        }


        // 第一个参数既作为请求地址，也作为回传结果的前缀
        @JavascriptInterface
        public void post(String prefixResult, String params) {
            // params must be JSON object text; it is parsed before the request is sent. Each
            // callback checks for a detached fragment before posting to the UI thread, so
            // responses that arrive after the fragment has left its activity are dropped.
            JSONObject requestParams = JSON.parseObject(params);
            ApiRequesterHolder.getRequester().request(getActivity(), prefixResult, requestParams, new AbstractResultCallback<Map<String, Object>>() {

                @Override
                public void onFailure(String message, int errorCode) {
                    android.app.Activity activity = getActivity();
                    if (activity == null) return;
                    activity.runOnUiThread(() -> {
                        sendFailure(prefixResult, message);
                    });
                }

                @Override
                public void onError(String url, int errorCode) {
                    android.app.Activity activity = getActivity();
                    if (activity == null) return;
                    activity.runOnUiThread(() -> {
                        sendFailureCode(prefixResult, errorCode);
                    });
                }

                @Override
                public Type getType() {
                    return new TypeToken<Map<String, Object>>() {
                    }.getType(); // 获取类型
                }


                @Override
                public void onSuccess(Map<String, Object> result) {
                    android.app.Activity activity = getActivity();
                    if (activity == null) return;
                    activity.runOnUiThread(() -> {
                        sendSuccess(prefixResult, result);
                    });

                }

            });
        }

        /**
         * Opens the native battery scan screen and passes the page-supplied URL through unchanged.
         */
        @JavascriptInterface
        public void toBatteryScan(String autoPositionUrl) {
            BatteryScanActivityNew.launch(getActivity(), autoPositionUrl);

        }
    }


    /**
     * Starts false, is set only by the page through setIsUpgrading, and is read by handleBack.
     */
    private boolean upgrading;
}

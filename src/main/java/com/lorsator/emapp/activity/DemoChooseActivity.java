/*
 * Shows a web page of demo accounts and, when the page picks one through the JavaScript bridge,
 * signs into that account and opens the matching main screen. onCreate sets the skin colour and
 * locale, then loads the page. The page stays hidden until 1.5 s after it finishes loading. A pick
 * runs clickDemo, then loginDemoAccount, whose success stores the user in BaseApplication and
 * calls loadMeterInfo. That saves meter JSON to preferences and calls navigateToMain, which
 * finishes this activity. fullUser is shared between these steps and is set only by a successful
 * login.
 */
package com.lorsator.emapp.activity;

import app.locale.LocaleUtils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.lorsator.android_resource.view.BridgePageClient;
import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.MainActivityByStorage;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;
import com.lorsator.emapp.po.BaseData;
import com.lorsator.emapp.po.Environment;
import com.lorsator.emapp.po.FullMeter;
import com.lorsator.emapp.po.FullUser;
import com.lorsator.emapp.po.Skin;
import com.lorsator.emapp.po.User;

import app.util.JsonUtils;
import app.locale.PrefsUtils;
import app.util.ApiUrls;

import app.util2.CommUtils;

import network.AbstractResultCallback;
import network.ApiRequesterHolder;
import network.ResponseCodes;
import network.ResultCallback;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import com.google.gson.reflect.TypeToken;
import androidx.appcompat.app.SkinAppCompatDelegateImpl;
import androidx.appcompat.app.AppCompatDelegate;

//Demo login
public class DemoChooseActivity extends AppCompatActivity {

    private ActionBarByEcu actionBar;
    private WebView webView;
    private Context context;
    /**
     * Created while the activity is being built, so its delayed tasks run on that thread; it is
     * used to delay showing the page.
     */
    private Handler handler = new Handler();

    private String locale;
    private String skin;
    private String skinName;
    private int backgroundColor;

    /**
     * Set by a successful login and read by loadMeterInfo and navigateToMain, which both run only
     * after that assignment.
     */
    private FullUser fullUser;

    /**
     * A storage flag of 1 copies the storage and PV flags into the shared storage info, marks it
     * online and opens MainActivityByStorage; any other value opens MainActivity. This activity is
     * then finished, so back does not return to the demo list.
     */
    private void navigateToMain() {
        Intent intent;
        if (1 == (fullUser.getStorageFlag())) {
            BaseApplication.getApStorageInfo().setStorageFlag(fullUser.getStorageFlag());
            BaseApplication.getApStorageInfo().setPvFlag(fullUser.getPvFlag());
            BaseApplication.getApStorageInfo().setOnlineFlag("online");
            intent = new Intent(DemoChooseActivity.this, MainActivityByStorage.class);
        } else {
            intent = new Intent(DemoChooseActivity.this, MainActivity.class);
        }
        startActivity(intent);
        DemoChooseActivity.this.finish();
    }

    private void initTitleAndSkin() {
        actionBar.setTitle(CommUtils.getResStringOrDefault(R.string.ema_demo, ""));

        locale = LocaleUtils.getCurrentLanguage(context);
        skin = PrefsUtils.getString("skin");
        // Any skin value other than Skin.Black's text, an unset one included, gives the light
        // colour 250,250,250 and the name white; skinName is later sent to the page as its skin
        // parameter.
        if (Skin.Black.toString().equals(skin)) {
            backgroundColor = Color.rgb(18, 18, 18);
            skinName = "black";
        } else {
            backgroundColor = Color.rgb(250, 250, 250);
            skinName = "white";
        }
        findViewById(R.id.main_linear_layout).setBackgroundColor(backgroundColor);
    }

    private void initWebView() {
        String locale = LocaleUtils.getCurrentLanguage(context);

        webView = findViewById(R.id.webView);
        webView.setVisibility(View.GONE);
        webView.setVisibility(View.INVISIBLE);
        webView.setWebViewClient(new BridgePageClient() {
            private void showOnUi(WebView webView){
                runOnUiThread(() -> {
                    webView.setVisibility(View.VISIBLE);
                });
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The page is revealed 1500 ms (500 × 3) after it finishes loading, through the
                // activity's handler, and the reveal itself is posted to the UI thread.
                handler.postDelayed(() -> {
                    showOnUi(view);
                }, 500 * 3);
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebChromeClient(new WebChromeClient());
        // The page reaches DemoJsBridge as the global object android, so its script calls
        // android.clickDemo(type).
        webView.addJavascriptInterface(new DemoJsBridge(), "android");
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setBackgroundColor(backgroundColor);

        // Example: locale en and the black skin give
        // webBaseUrl/demo.html#/?locale=en&skin=black&api= followed by apiBaseUrl; the values come
        // after the # and so are not part of the HTTP request.
        webView.loadUrl(ApiUrls.webBaseUrl + "/demo.html#/?locale=" + locale + "&skin=" + skinName
                + "&api=" + ApiUrls.apiBaseUrl);
    }

    /**
     * Maps each demo type to a fixed account and selects the CN environment before requesting the
     * login URL; APStorage also sets the storage app area to CN. A type not listed adds no
     * credentials and leaves the environment unchanged, and the request is still sent. type must
     * not be null.
     */
    private void loginDemoAccount(String type) {
        Map<String, Object> params = new HashMap<>();
        if (type.equals("APStorage")) {
            ApiUrls.setEnvironment(Environment.CN);
            params.put("username", "user_alpha");
            params.put("password", "YOUR_DEMO_PASSWORD");
            BaseApplication.getApStorageInfo().setAppArea("CN");
        } else if (type.equals("DS3")) {

            ApiUrls.setEnvironment(Environment.CN);
            params.put("username", "user_bravo");
            params.put("password", "YOUR_DEMO_PASSWORD");
        } else if (type.equals("DS3D")) {
            ApiUrls.setEnvironment(Environment.CN);
            params.put("username", "user_charlie");
            params.put("password", "YOUR_DEMO_PASSWORD");
        } else if (type.equals("QT2")) {
            ApiUrls.setEnvironment(Environment.CN);

            params.put("username", "user_delta");
            params.put("password", "YOUR_DEMO_PASSWORD");
        } else if (type.equals("QT2D")) {
            ApiUrls.setEnvironment(Environment.CN);
            params.put("username", "user_echo");
            params.put("password", "YOUR_DEMO_PASSWORD");
        } else if (type.equals("QS1")) {
            ApiUrls.setEnvironment(Environment.CN);
            params.put("username", "user_foxtrot");
            params.put("password", "YOUR_DEMO_PASSWORD");
        }

        ApiRequesterHolder.getRequester().request(this, ApiUrls.loginUrl, params,
                new ResultCallback<BaseData<FullUser>>() {


                    @Override
                    public void onFailure(String code, int showOrDefault) {

                    }

                    @Override
                    public void onError(String code, int showOrDefault) {

                    }

                    // Shows the incorrect-login toast, then runs onBackPressed, which goes back in
                    // the page history or finishes the activity; it is posted to the UI thread by
                    // its caller.
                    private void showLoginError() {
                        Toast.makeText(context, getResources().getString(R.string.login_incorrect), Toast.LENGTH_SHORT).show();
                        DemoChooseActivity.this.onBackPressed();
                    }

                    @Override
                    public Type getType() {
                        // The anonymous TypeToken subclass keeps the full generic type
                        // BaseData<FullUser> available at runtime.
                        return new TypeToken<BaseData<FullUser>>() {
                        }.getType();
                    }

                    @Override
                    public void onFinish(String code) {
                    }

                    @Override
                    public void onSuccess(BaseData<FullUser> result) {
                        // A response with a non-success code does nothing, so the page stays as it
                        // is; with a success code, flag 1 accepts the login and any other flag
                        // shows the error.
                        if (ResponseCodes.isSuccess(result.getCode())) {
                            if (result.getData().getFlag() == 1) {
                                fullUser = result.getData();
                                User demoUser = fullUser.getUser();
                                // The returned user is marked as a demo login and given fixed
                                // credentials before the whole FullUser is stored in
                                // BaseApplication.
                                demoUser.setDemo_flag(Boolean.TRUE); // demo 账号登录
                                demoUser.setUserName("user_golf");
                                demoUser.setPassword("YOUR_USER_PASSWORD");
                                fullUser.setUser(demoUser);
                                BaseApplication.setUser(fullUser);
                                loadMeterInfo();
                            } else {
                                runOnUiThread(() -> showLoginError());
                            }
                        }
                    }
                });
    }

    /**
     * Requests meter info for the logged-in user id. Both success and error end in navigateToMain,
     * so the user reaches the main screen even when meter info fails; only a success code writes
     * the meter preference.
     */
    private void loadMeterInfo() {

        Map<String, Object> params = new HashMap<>();
        params.put("userId", fullUser.getUser().getId());

        ApiRequesterHolder.getRequester().request(this, ApiUrls.meterInfoUrl, params,
                new AbstractResultCallback<BaseData<FullMeter>>() {


                    @Override
                    public void onError(String code, int showOrDefault) {
                        navigateToMain();
                    }

                    @Override
                    public Type getType() {
                        return new TypeToken<BaseData<FullMeter>>() {
                        }.getType();
                    }

                    @Override
                    public void onSuccess(BaseData<FullMeter> result) {
                        if (ResponseCodes.isSuccess(result.getCode())) {
                            int flag = result.getData().getFlag();
                            // Flags 1 and 2 store the returned meter as JSON; any other flag, such
                            // as 0, stores the JSON of an empty FullMeter, so the meter preference
                            // is replaced either way.
                            String meter =
                                    (flag != 1 && flag != 2) ? JsonUtils.toJson(new FullMeter())
                                            : JsonUtils.toJson(result.getData());
                            PrefsUtils.putString("meter", meter);
                        }
                        navigateToMain();
                    }
                });
    }


    public class DemoJsBridge {

        @JavascriptInterface
        public void clickDemo(String type) {
            // The page value QS1-SH logs in as type QS1; any value not listed is ignored, and a
            // null value throws in the switch.
            switch (type) {
                case "DS3":
                    // DS3 demo account
                    loginDemoAccount("DS3");
                    break;
                case "QT2":// QT2 demo account
                    loginDemoAccount("QT2");
                    break;
                case "DS3D":
                    // DS3-D demo account
                    loginDemoAccount("DS3D");
                    break;
                case "QT2D":
                    //QT2 - D demo account
                    loginDemoAccount("QT2D");
                    break;
                case "QS1-SH":
                    //QS1-SH demo account
                    loginDemoAccount("QS1");
                    break;
                case "APStorage":
                    // AP Storage demo account login
                    loginDemoAccount("APStorage");
                    break;
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Back walks the page's own history first and leaves the activity only when there is none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lay out the content behind the status bar
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // context must be set before initTitleAndSkin and initWebView, which read the locale
        // through it.
        context = DemoChooseActivity.this;
        setContentView(R.layout.activity_demo_choose);

        actionBar = findViewById(R.id.action_bar);

        // initTitleAndSkin must run before initWebView, which uses backgroundColor and skinName.
        initTitleAndSkin();

        initWebView();
    }

    @NonNull
    @Override
    public AppCompatDelegate getDelegate() {
        // Returns the delegate from SkinAppCompatDelegateImpl so the activity uses its skin
        // handling in place of the default AppCompat delegate.
        return SkinAppCompatDelegateImpl.get(this, this);
    }
}

/*
 * Sends the app's API calls with OkHttp, either as a form POST or as a GET with query parameters.
 * Both paths build the same signed parameter set in place on the caller's map. That set holds
 * encrypted login fields, apiuser, and for a logged-in user on non-login calls the operator's id,
 * access token and openId, then the language, and last a checkcode signed over all of them. Each
 * call builds a fresh client and hands the response to PostCallback or GetCallback. It also passes
 * a copy of the unmodified parameters, which the re-login retry resends.
 */
package network;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.activity.LoginActivity;
import com.lorsator.emapp.po.FullUser;

import app.util.ApiUrls;
import app.util.CryptoUtils;
import app.util.SignUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public class OkHttpRequester extends ApiRequester<OkHttpClient> {
    public OkHttpRequester() {
        // Each post() or get() replaces this client with one using a 10 s connect timeout and a
        // 120 s read timeout.
        super(new OkHttpClient.Builder()
                .readTimeout(20L, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false).build());
    }

    @Override
    public void post(Activity activity, String url, Map prms, ResultCallback callback) {
        // Copied before any change, because a retry after re-login starts from these; the fresh
        // access token and a new checkcode are then added again rather than reused.
        Map originalParams = new HashMap<>();
        for (Object o : prms.keySet()) {
            originalParams.put(o, prms.get(o));
        }

        // A login request is any URL containing Encrypt with either credential key; for example, a
        // map holding only username qualifies.
        boolean loginReq = url.contains("Encrypt") &&
                (prms.containsKey("username") || prms.containsKey("password"));
        FullUser user = BaseApplication.getLoginInfo();
        final String link;
        // demo accounts read the dashboard production info from a separate endpoint
        if (user != null && user.getUser().getDemo_flag() != null
                && user.getUser().getDemo_flag() &&
                url.endsWith("production/user/getDashboardProductionInfo")) {
            link = ApiUrls.DEMO_PRODUCTION_INFO_URL;
        } else {
            link = url;
        }
        if (loginReq) {
            try {
                // If encryption throws, the trace is printed and the request goes on with the map
                // as it was.
                prms.putAll(CryptoUtils.buildLoginParams(
                        (String) prms.get("username"), (String) prms.get("password")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        prms.put("apiuser", SignUtils.appId);
        // Compared with link, so a redirected demo URL still gets the user's fields.
        if (!ApiUrls.LOGIN_URL.equals(link)) {
            user = BaseApplication.getLoginInfo();
            if (user != null) {
                prms.put("operateId", user.getUser().getId());
                // With no stored password the session is cleared and LoginActivity opens as a new
                // task over a cleared stack; the request is never sent and the callback hears
                // nothing.
                if (user.getUser().getPassword() == null) {
                    //退出登录并跳转到登录界面
                    BaseApplication.setUser(null);
                    Intent intent = new Intent(BaseApplication.getInstance(), LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    BaseApplication.getInstance().startActivity(intent);
                    return;
                }
                // A token or openId that the caller put in the map takes precedence over the
                // stored one.
                if (!prms.containsKey("access_token")) {
                    prms.put("access_token", user.getAccess_token());
                }
                if (!prms.containsKey("openId")) {
                    prms.put("openId", user.getOpenId());
                }
            }
        }
        // A timestamp in the URL's query is copied into the parameters so the checkcode covers it;
        // a URL without one adds nothing.
        String timestamp = Uri.parse(link).getQueryParameter("timestamp");
        if (timestamp != null) {
            prms.put("timestamp", timestamp);
        }
        prms.put("language",
                BaseApplication.getLanguageCode());//设置网络访问使用的语言
        // Removed first so that a checkcode already in the map is not part of the string being
        // signed.
        prms.remove("checkcode");
        prms.put("checkcode", SignUtils.hmacSha1Hex(SignUtils.buildSignString(prms)));

        // the parameters are sent as a form body
        FormBody.Builder formBuilder = new FormBody.Builder();
        for (Map.Entry<String, String> stringStringEntry : ((Map<String, String>) prms).entrySet()) {
            formBuilder.add(stringStringEntry.getKey(), "" + stringStringEntry.getValue());
        }
        FormBody formBody = formBuilder.build();
        Request request = new Request.Builder().url(link).post(formBody).build();
        client = new OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(120L, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();
        final long start = System.currentTimeMillis();
        // enqueue() returns at once; PostCallback runs later on an OkHttp thread and receives
        // link, so a retry keeps the demo redirect.
        client.newCall(request).enqueue(new PostCallback(this, callback, start, prms, activity, link, originalParams));
    }

    @Override
    public void get(Activity activity, String url, Map<String, Object> prms, ResultCallback callback) {
        Map originalParams = new HashMap<>(prms);

        boolean loginReq = url.contains("Encrypt") &&
                (prms.containsKey("username") || prms.containsKey("password"));
        if (loginReq) {
            try {
                prms.putAll(CryptoUtils.buildLoginParams(
                        (String) prms.get("username"), (String) prms.get("password")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        prms.put("apiuser", SignUtils.appId);
        if (!ApiUrls.LOGIN_URL.equals(url)) {
            FullUser user = BaseApplication.getLoginInfo();
            if (user != null) {
                prms.put("operateId", user.getUser().getId());
                if (user.getUser().getPassword() == null) {
                    //退出登录并跳转到登录界面
                    BaseApplication.setUser(null);
                    Intent intent = new Intent(BaseApplication.getInstance(), LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    BaseApplication.getInstance().startActivity(intent);
                    return;
                }
                if (!prms.containsKey("access_token")) {
                    prms.put("access_token", user.getAccess_token());
                }
                if (!prms.containsKey("openId")) {
                    prms.put("openId", user.getOpenId());
                }
            }
        }
        prms.put("language",
                BaseApplication.getLanguageCode());//设置网络访问使用的语言
        prms.remove("checkcode");
        prms.put("checkcode", SignUtils.hmacSha1Hex(SignUtils.buildSignString(prms)));

        // The GET path sends every signed parameter as a query parameter, encoded by HttpUrl;
        // unlike post(), it applies no demo redirect and no URL timestamp.
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, Object> entry : prms.entrySet()) {
            urlBuilder.addQueryParameter(entry.getKey(), (String) entry.getValue());
        }
        String requestUrl = urlBuilder.build().toString();
        Request request = new Request.Builder()
                .url(requestUrl)
                .get()
                .build();

        client = new OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(120L, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();
        final long start = System.currentTimeMillis();
        client.newCall(request).enqueue(new GetCallback(this, callback, start, prms, activity, url, originalParams));
    }
}

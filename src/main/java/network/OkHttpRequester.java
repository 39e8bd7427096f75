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

import pa.a0_2;
import pa.s_2;
import pa.v_2;
import pa.y_2;

public class OkHttpRequester extends ApiRequester<y_2> {
    public OkHttpRequester() {
        super(new y_2.a_2()
                .H(20L, TimeUnit.SECONDS)
                .I(false).a());
    }

    @Override
    public void post(Activity activity, String url, Map prms, ResultCallback callback) {
        Map originalParams = new HashMap<>();
        for (Object o : prms.keySet()) {
            originalParams.put(o, prms.get(o));
        }

        boolean loginReq = url.contains("Encrypt") &&
                (prms.containsKey("username") || prms.containsKey("password"));
        FullUser user = BaseApplication.getUser();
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
                prms.putAll(CryptoUtils.buildLoginParams(
                        (String) prms.get("username"), (String) prms.get("password")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        prms.put("apiuser", SignUtils.appId);
        if (!ApiUrls.LOGIN_URL.equals(link)) {
            user = BaseApplication.getUser();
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
        String timestamp = Uri.parse(link).getQueryParameter("timestamp");
        if (timestamp != null) {
            prms.put("timestamp", timestamp);
        }
        prms.put("language",
                BaseApplication.getLanguageCode());//设置网络访问使用的语言
        prms.remove("checkcode");
        prms.put("checkcode", SignUtils.hmacSha1Hex(SignUtils.buildSignString(prms)));

        // the parameters are sent as request headers
        s_2.a_2 builder1 = new s_2.a_2();
        for (Map.Entry<String, String> stringStringEntry : ((Map<String, String>) prms).entrySet()) {
            builder1.a(stringStringEntry.getKey(), "" + stringStringEntry.getValue());
        }
        s_2 headers = builder1.b();
        a0_2 request = new a0_2.a_2().i(link).g(headers).b();
        client = new y_2.a_2()
                .b(10L, TimeUnit.SECONDS)
                .H(120L, TimeUnit.SECONDS)
                .I(false)
                .a();
        final long start = System.currentTimeMillis();
        client.v(request).Z(new PostCallback(this, callback, start, prms, activity, link, originalParams));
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
            FullUser user = BaseApplication.getUser();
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

        v_2.a_2 urlBuilder = v_2.l(url).j();
        for (Map.Entry<String, Object> entry : prms.entrySet()) {
            urlBuilder.a(entry.getKey(), (String) entry.getValue());
        }
        String requestUrl = urlBuilder.b().toString();
        a0_2 request = new a0_2.a_2()
                .i(requestUrl)
                .c()
                .b();

        client = new y_2.a_2()
                .b(10L, TimeUnit.SECONDS)
                .H(120L, TimeUnit.SECONDS)
                .I(false)
                .a();
        final long start = System.currentTimeMillis();
        client.v(request).Z(new GetCallback(this, callback, start, prms, activity, url, originalParams));
    }
}

package network;

import android.app.Activity;

import app.log.Logger2;
import app.util.ApiUrls;
import app.util.JsonUtils;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.po.BaseData;

import pa.c0_2;
import pa.e_2;
import pa.f_2;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

class PostCallback implements f_2 {
    final OkHttpRequester outer;
    final ResultCallback callback;
    final long startTime;
    final Map params;
    final Activity activity;
    final String requestUrl;
    final Map originalParams;

    PostCallback(OkHttpRequester outer, ResultCallback callback, long startTime, Map params, Activity activity, String requestUrl, Map originalParams) {
        this.outer = outer;
        this.callback = callback;
        this.startTime = startTime;
        this.params = params;
        this.activity = activity;
        this.requestUrl = requestUrl;
        this.originalParams = originalParams;
    }

    @Override
    public void a(e_2 call, IOException e) {
        Logger2.error(e, call.g().i().toString());
        int errorCode = 300;
        if (e instanceof SocketTimeoutException) {
            errorCode = 301;
        }
        callback.onError(call.g().i().toString(), errorCode);
        callback.onFinish(call.g().i().toString());
    }

    @Override
    public void b(e_2 call, c0_2 response) {
        try {
            String data = response.a().l();
            // credentials stay out of the log
            Map loggedParams = new HashMap(params);
            loggedParams.remove("password");
            loggedParams.remove("access_token");
            Logger2.info(call.g().i() + " == "
                    + (System.currentTimeMillis() - startTime)
                    + " == " + response.l() + " == \n"
                    + JsonUtils.toJson(loggedParams) + " ==\n " + data);

            if (response.L()) {
                BaseData baseData = (BaseData) JsonUtils.fromJson(data, new PostTypeToken(this).d());
                if (ResponseCodes.isTokenInvalid(baseData.getCode())) {
                    // log in again with the stored credentials, then repeat the request
                    if (BaseApplication.getUser() != null) {
                        Map map = new HashMap();
                        map.put("username", BaseApplication.getUser().getUser().getUserName());
                        map.put("password", BaseApplication.getUser().getUser().getPassword());
                        map.put("type", "0");
                        ApiRequesterHolder.getRequester().post(activity, ApiUrls.LOGIN_URL, map, new PostLoginCallback(this, call));
                    }
                } else if (ResponseCodes.isForceLogout(baseData.getCode())) {
                    new Thread(new PostToastRunnable(this, baseData)).start();
                } else {
                    if (callback.getType() == null) {
                        throw new Exception("结果数据类型未设置");
                    }
                    callback.onSuccess(JsonUtils.fromJson(data, callback.getType()));
                }
            } else {
                // a 503 reports the response body instead of the URL
                if (response.l() == 503) {
                    callback.onFailure(data, response.l());
                } else {
                    callback.onFailure(call.g().i().toString(), response.l());
                }
            }
        } catch (Exception e) {
            Logger2.error(e, getClass().getName());
        } finally {
            callback.onFinish(call.g().i().toString());
        }
    }
}

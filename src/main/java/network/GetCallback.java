package network;

import android.app.Activity;
import android.os.Looper;
import android.widget.Toast;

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

class GetCallback implements f_2 {
    final OkHttpRequester outer;
    final ResultCallback callback;
    final long startTime;
    final Map params;
    final Activity activity;
    final String url;
    final Map originalParams;

    GetCallback(OkHttpRequester outer, ResultCallback callback, long startTime, Map params, Activity activity, String url, Map originalParams) {
        this.outer = outer;
        this.callback = callback;
        this.startTime = startTime;
        this.params = params;
        this.activity = activity;
        this.url = url;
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
            String str = response.a().l();
            // credentials stay out of the log
            Map loggedParams = new HashMap(params);
            loggedParams.remove("password");
            loggedParams.remove("access_token");
            Logger2.info(call.g().i() + " == "
                    + (System.currentTimeMillis() - startTime)
                    + " == " + response.l() + " == \n"
                    + JsonUtils.toJson(loggedParams) + " ==\n " + str);

            if (response.L()) {
                BaseData baseData = (BaseData) JsonUtils.fromJson(str, new GetTypeToken(this).d());
                if (ResponseCodes.isTokenInvalid(baseData.getCode())) {
                    // log in again with the stored credentials, then repeat the request
                    if (BaseApplication.getUser() != null) {
                        Map map = new HashMap();
                        map.put("username", BaseApplication.getUser().getUser().getUserName());
                        map.put("password", BaseApplication.getUser().getUser().getPassword());
                        map.put("type", "0");
                        ApiRequesterHolder.getRequester().post(activity, ApiUrls.LOGIN_URL, map, new GetLoginCallback(this, call));
                    }
                } else if (ResponseCodes.isForceLogout(baseData.getCode())) {
                    new Thread(() -> showToast(baseData)).start();
                } else {
                    if (callback.getType() == null) {
                        throw new Exception("结果数据类型未设置");
                    }
                    callback.onSuccess(JsonUtils.fromJson(str, callback.getType()));
                }
            } else {
                callback.onFailure(call.g().i().toString(), response.l());
            }
        } catch (Exception e) {
            Logger2.error(e, getClass().getName());
        } finally {
            callback.onFinish(call.g().i().toString());
        }
    }

    private static void showToast(BaseData baseData) {
        Looper.prepare();
        Toast.makeText(BaseApplication.getAppContext(), baseData.getMessage(), Toast.LENGTH_SHORT).show();
        Looper.loop();
    }
}

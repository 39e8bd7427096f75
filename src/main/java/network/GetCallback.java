/*
 * Handles the response of a GET sent by OkHttpRequester.get(). The body is logged with credentials
 * removed and read once as BaseData to check its code. It then either triggers a re-login that
 * repeats the request, shows a toast, or is parsed again into the caller's getType() for
 * onSuccess(). HTTP errors and thrown exceptions become onFailure() with the HTTP code, and
 * transport failures become onError(). onFinish() runs once for every attempt, so a retried
 * request reports it twice.
 */
package network;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import app.util.ApiUrls;
import app.util.JsonUtils;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.po.BaseData;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

class GetCallback implements Callback {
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
    public void onFailure(Call call, IOException e) {
        Logger.e(e, call.request().url().toString());
        // Any transport failure is code 300 and a socket timeout is 301; a callback extending
        // AbstractResultCallback passes these codes to its ErrorToastHandler.
        int errorCode = 300;
        if (e instanceof SocketTimeoutException) {
            errorCode = 301;
        }
        callback.onError(call.request().url().toString(), errorCode);
        callback.onFinish(call.request().url().toString());
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Set just before a result callback fires, so the catch block adds no second outcome; if
        // onSuccess() itself throws, no onFailure() follows.
        boolean answered = false;
        try {
            String str = response.body().string();
            // credentials stay out of the log
            Map loggedParams = new HashMap(params);
            loggedParams.remove("password");
            loggedParams.remove("access_token");
            Logger.i(call.request().url() + " == "
                    + (System.currentTimeMillis() - startTime)
                    + " == " + response.code() + " == \n"
                    + JsonUtils.toJson(loggedParams) + " ==\n " + str);

            if (response.isSuccessful()) {
                // This first pass only reads the code; the body is parsed into the caller's type
                // later.
                BaseData baseData = (BaseData) JsonUtils.fromJson(str, new GetTypeToken(this).getType());
                if (ResponseCodes.isTokenInvalid(baseData.getCode())) {
                    // log in again with the stored credentials, then repeat the request
                    if (BaseApplication.getLoginInfo() != null) {
                        Map map = new HashMap();
                        map.put("username", BaseApplication.getLoginInfo().getUser().getUserName());
                        map.put("password", BaseApplication.getLoginInfo().getUser().getPassword());
                        map.put("type", "0");
                        // GetLoginCallback now owns the outcome, so answered stays false here and
                        // this attempt only reports onFinish().
                        ApiRequesterHolder.getRequester().post(activity, ApiUrls.LOGIN_URL, map, new GetLoginCallback(this, call));
                    } else {
                        answered = true;
                        callback.onError(call.request().url().toString(), 401);
                    }
                } else if (ResponseCodes.isForceLogout(baseData.getCode())) {
                    new Handler(Looper.getMainLooper()).post(() -> showToast(baseData));
                } else {
                    if (callback.getType() == null) {
                        // Thrown on purpose so the catch block reports onFailure() with the HTTP
                        // code, e.g. 200, to a callback that named no result type.
                        throw new Exception("结果数据类型未设置");
                    }
                    Object result = JsonUtils.fromJson(str, callback.getType());
                    answered = true;
                    callback.onSuccess(result);
                }
            } else {
                answered = true;
                callback.onFailure(call.request().url().toString(), response.code());
            }
        } catch (Exception e) {
            Logger.e(e, getClass().getName());
            if (!answered) {
                callback.onFailure(call.request().url().toString(), response.code());
            }
        } finally {
            callback.onFinish(call.request().url().toString());
        }
    }

    private static void showToast(BaseData baseData) {
        Toast.makeText(BaseApplication.getAppContext(), baseData.getMessage(), Toast.LENGTH_SHORT).show();
    }
}

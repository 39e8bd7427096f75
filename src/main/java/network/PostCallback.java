/*
 * Handles the response of a form POST sent by OkHttpRequester.post(), following the same steps as
 * GetCallback. It logs the response with credentials removed and reads the BaseData code. On a
 * token-invalid code it logs in again and repeats the POST, on a force-logout code it shows a
 * toast, and otherwise it parses the body into the caller's getType() for onSuccess(). Non-2xx
 * responses and thrown exceptions become onFailure(), and transport failures become onError() with
 * 300, or 301 for a socket timeout. onFinish() runs once per attempt.
 */
package network;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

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

class PostCallback implements Callback {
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
    public void onFailure(Call call, IOException e) {
        Logger.e(e, call.request().url().toString());
        int errorCode = 300;
        if (e instanceof SocketTimeoutException) {
            errorCode = 301;
        }
        callback.onError(call.request().url().toString(), errorCode);
        callback.onFinish(call.request().url().toString());
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Marks that a result callback has fired, so an exception thrown afterwards, e.g. from
        // onSuccess(), is logged but not also reported as onFailure().
        boolean answered = false;
        try {
            String data = response.body().string();
            // credentials stay out of the log
            Map loggedParams = new HashMap(params);
            loggedParams.remove("password");
            loggedParams.remove("access_token");
            Logger.i(call.request().url() + " == "
                    + (System.currentTimeMillis() - startTime)
                    + " == " + response.code() + " == \n"
                    + JsonUtils.toJson(loggedParams) + " ==\n " + data);

            if (response.isSuccessful()) {
                // Parsed as BaseData<Object> only to read the code before the caller's type is
                // used.
                BaseData baseData = (BaseData) JsonUtils.fromJson(data, new PostTypeToken(this).getType());
                if (ResponseCodes.isTokenInvalid(baseData.getCode())) {
                    // log in again with the stored credentials, then repeat the request
                    if (BaseApplication.getLoginInfo() != null) {
                        Map map = new HashMap();
                        map.put("username", BaseApplication.getLoginInfo().getUser().getUserName());
                        map.put("password", BaseApplication.getLoginInfo().getUser().getPassword());
                        map.put("type", "0");
                        // PostLoginCallback reports the outcome of the repeated request; this
                        // attempt ends with onFinish() alone.
                        ApiRequesterHolder.getRequester().post(activity, ApiUrls.LOGIN_URL, map, new PostLoginCallback(this, call));
                    } else {
                        answered = true;
                        callback.onError(call.request().url().toString(), 401);
                    }
                } else if (ResponseCodes.isForceLogout(baseData.getCode())) {
                    // OkHttp calls back off the main thread, so the toast is posted to the main
                    // looper; the result callback gets only onFinish().
                    new Handler(Looper.getMainLooper()).post(new PostToastRunnable(this, baseData));
                } else {
                    if (callback.getType() == null) {
                        // Thrown so the catch block reports onFailure() with the HTTP code when
                        // the callback named no result type.
                        throw new Exception("结果数据类型未设置");
                    }
                    Object result = JsonUtils.fromJson(data, callback.getType());
                    answered = true;
                    callback.onSuccess(result);
                }
            } else {
                answered = true;
                // a 503 reports the response body instead of the URL
                if (response.code() == 503) {
                    callback.onFailure(data, response.code());
                } else {
                    callback.onFailure(call.request().url().toString(), response.code());
                }
            }
        } catch (Exception e) {
            Logger.e(e, getClass().getName());
            // Covers failures that happen before any outcome is sent, such as a body that is not
            // JSON, and reports them with the HTTP code.
            if (!answered) {
                callback.onFailure(call.request().url().toString(), response.code());
            }
        } finally {
            callback.onFinish(call.request().url().toString());
        }
    }
}

package com.lorsator.emapp.communication.request;

import com.alibaba.fastjson.JSON;
import com.lorsator.emapp.communication.bean.Request;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.util.ApiUrls;
import app.util.SignUtils;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Client type "HTTP": a storage-device request sent through the cloud. The request's mapHttp
 * (its JSON fields; nested maps and lists as JSON text) is POSTed as a form, signed like every
 * cloud call (checkcode = SignUtils HMAC over the sorted parameters), to ApiUrls.apiUrl +
 * "storage/device", or to the URL given to the constructor. Returns the response body, null on
 * a network error or an HTTP status other than 2xx.
 */
public class HttpDataRequest implements IDataRequest<String, String> {

    private final String url;

    public HttpDataRequest() {
        this(ApiUrls.apiUrl + "storage/device");
    }

    public HttpDataRequest(String url) {
        this.url = url;
    }

    @Override
    public String sendData(Request request) {
        Map<String, String> params = new HashMap<>();
        for (Map.Entry<String, Object> entry : request.getMapHttp().entrySet()) {
            Object value = entry.getValue();
            params.put(entry.getKey(), value instanceof String ? (String) value : JSON.toJSONString(value));
        }
        params.remove("checkcode");
        params.put("checkcode", SignUtils.hmacSha1Hex(SignUtils.buildSignString(params)));
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            form.add(entry.getKey(), entry.getValue());
        }
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .build();
        okhttp3.Request httpRequest = new okhttp3.Request.Builder().url(url).post(form.build()).build();
        try (Response response = client.newCall(httpRequest).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            return response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String receiveData(String reply, Request request) {
        return reply;
    }
}

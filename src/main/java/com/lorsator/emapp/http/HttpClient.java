package com.lorsator.emapp.http;

import java.util.HashMap;

import network.ApiRequesterHolder;

/**
 * Cloud calls without an activity, sent through the app's requester (network.ApiRequesterHolder).
 */
public class HttpClient {
    private static final HttpClient INSTANCE = new HttpClient();

    public static HttpClient getInstance() {
        return INSTANCE;
    }

    public <T> void request(String url, HashMap<String, String> params, HttpCallback<T> callback) {
        ApiRequesterHolder.getRequester().request(null, url, params, callback);
    }
}

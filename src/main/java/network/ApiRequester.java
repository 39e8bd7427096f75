package network;

import android.app.Activity;

import java.net.URI;
import java.util.Map;

import app.util.ApiUrls;

public abstract class ApiRequester<T> {
    public T client;

    public ApiRequester(T client) {
        this.client = client;
    }

    public abstract void post(Activity activity, String url, Map prms, ResultCallback callback);

    public abstract void get(Activity activity, String url, Map<String, Object> prms, ResultCallback callback);

    /**
     * A cloud API call. Every API of the app takes a form POST, so this is post(); a relative URL
     * (web pages may pass one) is taken under ApiUrls.apiUrl.
     */
    public void request(Activity activity, String url, Map prms, ResultCallback callback) {
        post(activity, URI.create(ApiUrls.apiUrl).resolve(url).toString(), prms, callback);
    }
}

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
     * (web pages may pass one) is taken under ApiUrls.apiUrl; one that leads to another host is
     * answered as failed with an empty message.
     */
    public void request(Activity activity, String url, Map prms, ResultCallback callback) {
        URI base = URI.create(ApiUrls.apiUrl);
        URI target = base.resolve(url);
        if (!base.getScheme().equalsIgnoreCase(String.valueOf(target.getScheme()))
                || !base.getRawAuthority().equalsIgnoreCase(String.valueOf(target.getRawAuthority()))) {
            callback.onFailure("", 0);
            callback.onFinish(url);
            return;
        }
        post(activity, target.toString(), prms, callback);
    }
}

package network;

import android.app.Activity;

import java.util.Map;

public abstract class ApiRequester<T> {
    public T client;

    public ApiRequester(T client) {
        this.client = client;
    }

    public abstract void post(Activity activity, String url, Map prms, ResultCallback callback);

    public abstract void get(Activity activity, String url, Map<String, Object> prms, ResultCallback callback);
}

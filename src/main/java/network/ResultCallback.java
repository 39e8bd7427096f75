/*
 * Receives a request's outcome; getType() names the type the response is parsed into for
 * onSuccess().
 */
package network;

import java.lang.reflect.Type;

public interface ResultCallback<T> {
    void onFailure(String url, int errorCode);

    void onError(String url, int errorCode);

    void onSuccess(T data);

    Type getType();

    void onFinish(String url);
}

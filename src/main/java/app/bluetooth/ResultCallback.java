package app.bluetooth;

/**
 * Answer of a BluetoothClient request. status: 1 reply received, 2/3 sending failed (3 = not
 * connected), 4 timeout. response is JSON with "code" (device.protocol.StatusCode) and, on
 * success, "data" (the reply bytes as hex).
 */
public interface ResultCallback<T> {
    void onResponse(T response, int status);
}

// Stand-in for the hannesa2 MQTT Android client (not served here): hands the work on to Eclipse
// Paho's MqttAsyncClient (in-memory persistence, no Android service). The Paho client is made on
// the first connect(), so a bad server URI fails there (as the Android client does), not in the
// constructor. Action-listener and MqttCallback calls arrive on the main thread, as with the
// Android client.
package info.mqtt.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import app.ack.AckMode;

public class MqttAndroidClient {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String serverURI;
    private final String clientId;
    private MqttAsyncClient client;
    private MqttCallback callback;

    public MqttAndroidClient(Context context, String serverURI, String clientId, AckMode ackType) {
        this.serverURI = serverURI;
        this.clientId = clientId;
    }

    public void setCallback(MqttCallback callback) {
        this.callback = callback;
    }

    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    public IMqttToken connect(MqttConnectOptions options, Object userContext, final IMqttActionListener callback)
            throws MqttException {
        if (client == null) {
            client = new MqttAsyncClient(serverURI, clientId, new MemoryPersistence());
            client.setCallback(new MainThreadCallback());
        }
        return client.connect(options, userContext, new IMqttActionListener() {
            @Override
            public void onSuccess(final IMqttToken token) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(token);
                    }
                });
            }

            @Override
            public void onFailure(final IMqttToken token, final Throwable exception) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(token, exception);
                    }
                });
            }
        });
    }

    public IMqttToken subscribe(String topic, int qos) throws MqttException {
        return client.subscribe(topic, qos);
    }

    public IMqttDeliveryToken publish(String topic, byte[] payload, int qos, boolean retained) throws MqttException {
        return client.publish(topic, payload, qos, retained);
    }

    public IMqttToken disconnect() throws MqttException {
        return client.disconnect();
    }

    /** The Android client unregisters its service receiver here; there is none in this stand-in. */
    public void unregisterResources() {
    }

    /** Passes Paho's callbacks to the current MqttCallback on the main thread. */
    private class MainThreadCallback implements MqttCallback {

        @Override
        public void connectionLost(final Throwable cause) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.connectionLost(cause);
                    }
                }
            });
        }

        @Override
        public void messageArrived(final String topic, final MqttMessage message) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        try {
                            callback.messageArrived(topic, message);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            });
        }

        @Override
        public void deliveryComplete(final IMqttDeliveryToken token) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.deliveryComplete(token);
                    }
                }
            });
        }
    }
}

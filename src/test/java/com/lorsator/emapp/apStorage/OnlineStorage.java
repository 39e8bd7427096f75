package com.lorsator.emapp.apStorage;

import static com.lorsator.emapp.AppTestSupport.loginTo;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.lorsator.emapp.apStorage.mqtt.MyMQTTService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import app.util.ApiUrls;
import io.moquette.broker.Server;
import standin.cloud.CloudServer;
import standin.storage.StorageDevice;

/**
 * Test helpers for storage devices reached online: an MQTT broker (Moquette, TLS with the test
 * certificate the app pins, assets/xxxx.crt) that the app is pointed at, the storage stand-in
 * connected to it as the cloud's device, and the demo account owning it.
 */
public final class OnlineStorage {
    /** The demo account's system (stand-in seed). */
    public static final String DEMO_SYSTEM = "c3d4e5f60718293a4b5c6d7e8f010203";
    private static final String KEYSTORE = "/standin/mqtt-broker.jks";
    private static final String PASSWORD = "standin";

    private OnlineStorage() {
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the broker on this machine and points the app's MQTT setting ("emapp.mqtt.url") at it. */
    public static Server startBroker(CloudServer cloud) throws Exception {
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", String.valueOf(freePort()));
        int sslPort = freePort();
        config.setProperty("ssl_port", String.valueOf(sslPort));
        config.setProperty("jks_path", OnlineStorage.class.getResource(KEYSTORE).getPath());
        config.setProperty("key_store_password", PASSWORD);
        config.setProperty("key_manager_password", PASSWORD);
        config.setProperty("allow_anonymous", "true");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("websocket_port", "disabled");
        Server broker = new Server();
        broker.startServer(config);
        System.setProperty("emapp.mqtt.url", "ssl://127.0.0.1:" + sslPort);
        ApiUrls.setBaseUrl(cloud.baseUrl());
        return broker;
    }

    /** A TLS socket factory trusting the broker's certificate. */
    public static SSLSocketFactory brokerTrust() throws Exception {
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = OnlineStorage.class.getResourceAsStream(KEYSTORE)) {
            store.load(in, PASSWORD.toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    /** The seeded storage device with this id, in the demo account's system, connected to the broker. */
    public static StorageDevice onlineDevice(CloudServer cloud, String deviceId) throws Exception {
        StorageDevice device = StorageDevice.startWithDefaults(0, 0);
        device.setDeviceId(deviceId);
        cloud.addStorageDevice(DEMO_SYSTEM, deviceId);
        cloud.connectStorageDevice(device, System.getProperty("emapp.mqtt.url"), brokerTrust());
        return device;
    }

    /** The demo account logs in; its system has a storage device: the storage main screen. */
    public static MainActivityByStorage logInToStorageHome() throws Exception {
        return loginTo(MainActivityByStorage.class, "demo", "demo123");
    }

    /**
     * The MQTT service as the system would run it for a screen that binds to it: its binder is
     * handed to the binding screen; call startService when the screen has bound (BIND_AUTO_CREATE).
     */
    public static ServiceController<MyMQTTService> mqttService() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyMQTTService.class);
        ServiceController<MyMQTTService> service = Robolectric.buildService(MyMQTTService.class, intent);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MyMQTTService.class), service.get().onBind(intent));
        return service;
    }

    /** Once a screen bound to the service, the system creates it. */
    public static MyMQTTService startService(ServiceController<MyMQTTService> service) throws Exception {
        assertTrue(waitFor(() -> !shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty()));
        return service.create().get();
    }
}

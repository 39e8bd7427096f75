package com.lorsator.emapp.apStorage;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lorsator.emapp.activity.LoginActivity;
import com.lorsator.emapp.ecuModel.MainActivityByEcu;
import com.meltato.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

import standin.storage.StorageDevice;

/** Test helpers: the storage stand-in at the device's fixed addresses, and the phone on its Wi-Fi. */
public final class LocalStorage {
    private LocalStorage() {
    }

    /** The seeded device; 172.30.1.1 (its AP), 127.0.0.1 (LAN) and the broadcast lead to it. */
    public static StorageDevice startDevice() throws Exception {
        StorageDevice device = StorageDevice.startWithDefaults(0, 0);
        System.setProperty("emapp.device.172.30.1.1", "127.0.0.1:" + device.tcpPort());
        System.setProperty("emapp.device.127.0.0.1", "127.0.0.1:" + device.tcpPort());
        System.setProperty("emapp.device.255.255.255.255", "127.0.0.1:" + device.udpPort());
        return device;
    }

    /** The phone joins a Wi-Fi network and gets this address. */
    public static void phoneIp(String ip) throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** On the device's own Wi-Fi, the login screen's device icon: the local main screen it opens. */
    public static MainActivityByEcu connectFromLogin() throws Exception {
        phoneIp("172.30.1.5");
        LoginActivity login = launch(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        login.findViewById(R.id.iv_ecu_model).performClick();
        Intent main = nextStarted(MainActivityByEcu.class);
        assertNotNull(main);
        return launch(MainActivityByEcu.class, main);
    }
}

package com.lorsator.emapp.apStorage.Initialization;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.DeviceTestSupport;
import com.lorsator.emapp.activity.LoginActivity;
import com.lorsator.emapp.apStorage.LocalStorageTest;
import com.lorsator.emapp.ecuModel.MainActivityByEcu;
import com.meltato.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.ApiUrls;

@RunWith(RobolectricTestRunner.class)
public class WebWizardTest extends LocalStorageTest {

    @Test
    public void wizardConnectsToTheDeviceHotspotAndEntersItsMainScreen() throws Exception {
        // the phone is on another network: the login screen's device icon opens the wizard
        DeviceTestSupport.phoneWifiAddress("192.168.5.20");
        LoginActivity login = launch(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        login.findViewById(R.id.iv_ecu_model).performClick();
        Intent wizardIntent = nextStarted(EcuActivity.class);
        assertNotNull(wizardIntent);
        EcuActivity wizard = launch(EcuActivity.class, wizardIntent);
        WebView page = wizard.findViewById(R.id.webView);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(ApiUrls.WEB_BASE_URL + "/connect-ecu.html#/?"));
        EcuActivity.EcuJsBridge android = DeviceTestSupport.bridge(page, "android");
        // the page sends the user to the Wi-Fi settings to join the device's hotspot
        android.connectAp();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(wizard).getNextStartedActivityForResult().intent.getAction());
        DeviceTestSupport.phoneWifiAddress("172.30.1.7");
        android.goToMain();
        Intent main = nextStarted(MainActivityByEcu.class);
        assertNotNull(main);
        assertEquals(device.getDeviceId(), BaseApplication.getApStorageInfo().getCurrentDeviceId());
        assertEquals("AP", BaseApplication.getApStorageInfo().getConnectToEcuType());
    }
}

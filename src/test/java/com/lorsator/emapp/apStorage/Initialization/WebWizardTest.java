/*
 * Robolectric tests of the web wizard screen, EcuActivity, reached from the login screen's device
 * icon when the phone is not on the device's network. The tests play the page's part by calling
 * the JavaScript bridge objects the activity registers on its WebView, then check the intents, the
 * stored connection info and the JavaScript the wizard evaluates in reply. The fixtures from
 * LocalStorageTest keep a cloud server and a StorageDevice running for each test, so bridge calls
 * that reach the device change its state, and the tests read that state back.
 */
package com.lorsator.emapp.apStorage.Initialization;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.shadows.ShadowToast;

import app.bluetooth2.WebJsBridge;
import app.util.ApiUrls;

@RunWith(RobolectricTestRunner.class)
public class WebWizardTest extends LocalStorageTest {

    /** The phone is on another network: the login screen's device icon opens the wizard. */
    private static EcuActivity wizard() throws Exception {
        // An address outside the device's own networks, so the icon tap starts the wizard instead
        // of connecting directly as LocalStorage.connectFromLogin does.
        DeviceTestSupport.phoneWifiAddress("192.168.5.20");
        LoginActivity login = launch(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        login.findViewById(R.id.iv_ecu_model).performClick();
        // nextStarted takes the intent the tap queued for EcuActivity, and launching from it
        // passes the login screen's extras on to the wizard.
        Intent wizardIntent = nextStarted(EcuActivity.class);
        assertNotNull(wizardIntent);
        return launch(EcuActivity.class, wizardIntent);
    }

    /** The page sends the user to the Wi-Fi settings, where the phone joins the device's hotspot. */
    private static Intent joinHotspot(EcuActivity wizard) throws Exception {
        // The bridge is looked up under the JavaScript interface name the page uses, "android".
        EcuActivity.EcuJsBridge android = DeviceTestSupport.bridge(wizard.findViewById(R.id.webView), "android");
        android.connectAp();
        // The wizard starts the settings screen for a result, and the intent is returned so a test
        // can feed it back through receiveResult.
        Intent settings = shadowOf(wizard).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
        // Moving the phone into the hotspot's range while the settings screen is open simulates
        // the join before control returns to the wizard.
        DeviceTestSupport.phoneWifiAddress("172.30.1.7");
        return settings;
    }

    @Test
    public void wizardConnectsToTheDeviceHotspotAndEntersItsMainScreen() throws Exception {
        EcuActivity wizard = wizard();
        WebView page = wizard.findViewById(R.id.webView);
        // Only the prefix is compared, because the wizard builds the query after "#/?" itself.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(ApiUrls.WEB_BASE_URL + "/connect-ecu.html#/?"));
        EcuActivity.EcuJsBridge android = DeviceTestSupport.bridge(page, "android");
        joinHotspot(wizard);
        // goToMain runs after the join, so the wizard records an AP connection to this device
        // before it starts the main screen.
        android.goToMain();
        Intent main = nextStarted(MainActivityByEcu.class);
        assertNotNull(main);
        // The app-wide ApStorageInfo, not the intent, carries the chosen device and the connection
        // type "AP".
        assertEquals(device.getDeviceId(), BaseApplication.getApStorageInfo().getCurrentDeviceId());
        assertEquals("AP", BaseApplication.getApStorageInfo().getConnectToEcuType());
    }

    @Test
    public void wizardSetsTheDevicesWifiOverItsHotspot() throws Exception {
        // Seeds the network the page will ask the device to join, before the wizard starts.
        device.addWifiNetwork("Cafe", "cafe1234", 60, "c8:3a:35:44:55:66");
        EcuActivity wizard = wizard();
        WebView page = wizard.findViewById(R.id.webView);
        // back from the Wi-Fi settings on the device's hotspot: the page is told, and asks the device
        shadowOf(wizard).receiveResult(joinHotspot(wizard), Activity.RESULT_CANCELED, null);
        assertEquals("javascript:connectResult('success')", shadowOf(page).getLastEvaluatedJavascript());
        WebJsBridge connect = DeviceTestSupport.bridge(page, "androidConnect");
        // A set request of type wifiConnection with operation "0" and the network's name and key;
        // messageid 7 comes back in the reply so the page can match it.
        connect.request("{\"messageid\":\"7\",\"messagetype\":\"set\",\"datatype\":\"wifiConnection\","
                + "\"messagedata\":{\"operation\":\"0\",\"ssid\":\"Cafe\",\"psk\":\"cafe1234\"}}");
        // The reply arrives asynchronously from the device, so waitFor polls; String.valueOf turns
        // a null (no script evaluated yet) into text that does not match.
        assertTrue(waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith("javascript:requestResult('7','success'")));
        // The device itself is now on the named network, which shows the request reached it.
        assertEquals("Cafe", device.getConnectedSsid());
    }

    @Test
    public void backIsRefusedWhileThePageUpgradesTheDevice() throws Exception {
        EcuActivity wizard = wizard();
        EcuActivity.EcuJsBridge android = DeviceTestSupport.bridge(wizard.findViewById(R.id.webView), "android");
        // While the page reports an upgrade, back is refused and a toast explains why.
        android.setIsUpgrading(true);
        wizard.onBackPressed();
        assertFalse(wizard.isFinishing());
        assertEquals(wizard.getString(R.string.upgrading_not_allow_back), String.valueOf(ShadowToast.getTextOfLatestToast()));
        android.setIsUpgrading(false);
        // Once the flag is cleared, back behaves normally again and finishes the wizard.
        wizard.onBackPressed();
        assertTrue(wizard.isFinishing());
    }
}

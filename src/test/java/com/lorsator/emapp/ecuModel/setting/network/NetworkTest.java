/*
 * Tests the network screens: the wired LAN page with its static address form, and the Wi-Fi page
 * that joins the ECU to a router or takes it off. Each test builds its own device, most with
 * startWithDefaults and some by hand with chosen Wi-Fi networks. It then reaches the page through
 * the network menu and checks what the device stored or which network it reports as joined.
 * Because each test prepares a different device there is no @Before, and tearDown stops whichever
 * device the test assigned.
 */
package com.lorsator.emapp.ecuModel.setting.network;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.click;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.clickRow;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.connected;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.dialog;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.onHotspotOf;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.openSetting;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meltato.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.ecu.EcuDevice;

/** E16 the ECU's wired LAN, E17 joining the ECU to a Wi-Fi router or leaving it. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * Assigned inside each test, since the tests need differently prepared devices. tearDown
     * relies on every test setting it.
     */
    private EcuDevice ecu;

    @After
    public void tearDown() throws Exception {
        ecu.stop();
    }

    /**
     * Opens the network menu from the settings, clicks the given button and launches the screen
     * that click started, so a test receives the sub page ready to use.
     */
    private <T extends Activity> T open(int button, Class<T> screen) throws Exception {
        NetworkActivityByEcu network = launch(NetworkActivityByEcu.class,
                openSetting(connected(), R.string.ecu_setup_network, NetworkActivityByEcu.class));
        click(network.findViewById(button));
        return launch(screen, nextStarted(screen));
    }

    /**
     * Sets the text directly. TextWatchers on the field still fire, which the range test relies
     * on.
     */
    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    @Test
    public void staticLanAddressesAreStoredOnTheEcu() throws Exception {
        ecu = onHotspotOf(EcuDevice.startWithDefaults(0));
        LanNetworkActivityByEcu lan = open(R.id.btn_lan, LanNetworkActivityByEcu.class);
        // Waits until the device's current address is shown, so the form is loaded before it is
        // edited.
        assertTrue(waitFor(() -> "192.168.1.50".equals(((TextView) lan.findViewById(R.id.textView_ip)).getText().toString())));
        assertEquals("80:97:1b:21:60:45", ((TextView) lan.findViewById(R.id.textView_mac)).getText().toString());
        // Switches the form to static addressing, which the device records as mode 01 in the check
        // below.
        touch(lan.findViewById(R.id.ip_switch));
        type(lan, R.id.ip_addr, "192.168.1.77");
        type(lan, R.id.default_gateway, "192.168.1.254");
        type(lan, R.id.dns_server2, "1.1.1.1");
        click(lan.findViewById(R.id.btn_ok));
        // The mode, address, gateway and second DNS server must all reach the device as typed.
        assertTrue(waitFor(() -> "01".equals(ecu.getLan().get("mode"))));
        assertEquals("192.168.1.77", ecu.getLan().get("ip"));
        assertEquals("192.168.1.254", ecu.getLan().get("gateway"));
        assertEquals("1.1.1.1", ecu.getLan().get("dns2"));
    }

    @Test
    public void anAddressPartAbove255CannotBeSent() throws Exception {
        ecu = onHotspotOf(EcuDevice.startWithDefaults(0));
        LanNetworkActivityByEcu lan = open(R.id.btn_lan, LanNetworkActivityByEcu.class);
        assertTrue(waitFor(() -> ((TextView) lan.findViewById(R.id.textView_ip)).getText().length() > 0));
        touch(lan.findViewById(R.id.ip_switch));
        // 300 exceeds 255 in the last part. The toast appears as soon as the text is set, with no
        // button press, and OK stays disabled.
        type(lan, R.id.ip_addr, "192.168.1.300");
        assertEquals(lan.getString(R.string.ip_not_allow), ShadowToast.getTextOfLatestToast());
        assertFalse(lan.findViewById(R.id.btn_ok).isEnabled());
    }

    @Test
    public void theEcuJoinsARouterWithItsPassword() throws Exception {
        // Built by hand with two networks, one with a password and one open, so the list must show
        // exactly two rows.
        ecu = EcuDevice.start(0);
        ecu.setEcuId("216000012345");
        ecu.setSoftwareVersion("ECU_R_PRO_2.1.0");
        ecu.addWifiNetwork("HomeNet", "homenet123", 78, "a4:2b:b0:11:22:33");
        ecu.addWifiNetwork("Cafe-Guest", "", 35, "c8:3a:35:44:55:66");
        onHotspotOf(ecu);
        WlanNetworkActivityByEcu wlan = open(R.id.btn_wlan, WlanNetworkActivityByEcu.class);
        // settle runs before the switch is touched so the page has finished loading.
        com.lorsator.emapp.ecuModel.EcuTestSupport.settle();
        touch(wlan.findViewById(R.id.wlan_switch));
        RecyclerView list = wlan.findViewById(R.id.recyclerView);
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 2));
        clickRow(list, "HomeNet");
        // The password dialog's message is the SSID of the row that was clicked.
        assertEquals("HomeNet", ((TextView) dialog().findViewById(R.id.message)).getText().toString());
        ((EditText) dialog().findViewById(R.id.et_input)).setText("homenet123");
        click(dialog().findViewById(R.id.positive));
        assertTrue(waitFor(() -> "HomeNet".equals(ecu.getConnectedSsid())));
    }

    @Test
    public void switchingWlanOffTakesTheEcuOffTheRouter() throws Exception {
        ecu = onHotspotOf(EcuDevice.startWithDefaults(0));
        WlanNetworkActivityByEcu wlan = open(R.id.btn_wlan, WlanNetworkActivityByEcu.class);
        // startWithDefaults leaves the device joined to HomeNet. Waiting for that name confirms
        // the page has loaded the joined state before it is switched off.
        assertTrue(waitFor(() -> "HomeNet".equals(((TextView) wlan.findViewById(R.id.tv_ssid)).getText().toString())));
        touch(wlan.findViewById(R.id.wlan_switch));
        // An empty SSID from the device means it has left the router.
        assertTrue(waitFor(() -> ecu.getConnectedSsid().isEmpty()));
        assertTrue(waitFor(() -> wlan.getString(R.string.disconnect_hint2).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void anEcuWithTheWebConfiguredModuleJoinsARouterToo() throws Exception {
        ecu = EcuDevice.start(0);
        ecu.setEcuId("216000012345");
        ecu.setSoftwareVersion("ECU_R_PRO_2.1.0");
        // With setWifiModule set to 01, the same row click and password dialog must still join the
        // router.
        ecu.setWifiModule("01");
        ecu.addWifiNetwork("HomeNet", "homenet123", 78, "a4:2b:b0:11:22:33");
        onHotspotOf(ecu);
        WlanNetworkActivityByEcu wlan = open(R.id.btn_wlan, WlanNetworkActivityByEcu.class);
        RecyclerView list = wlan.findViewById(R.id.recyclerView);
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 1));
        clickRow(list, "HomeNet");
        ((EditText) dialog().findViewById(R.id.et_input)).setText("homenet123");
        click(dialog().findViewById(R.id.positive));
        assertTrue(waitFor(() -> "HomeNet".equals(ecu.getConnectedSsid())));
    }
}

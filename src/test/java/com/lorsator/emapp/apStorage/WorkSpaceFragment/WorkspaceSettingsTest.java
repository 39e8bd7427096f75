package com.lorsator.emapp.apStorage.WorkSpaceFragment;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static com.lorsator.emapp.AppTestSupport.startCloud;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static com.lorsator.emapp.apStorage.LocalStorage.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.lorsator.emapp.apStorage.LocalStorage;
import com.lorsator.emapp.ecuModel.MainActivityByEcu;
import com.meltato.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;
import standin.storage.StorageDevice;

@RunWith(RobolectricTestRunner.class)
public class WorkspaceSettingsTest {
    private CloudServer cloud;
    private StorageDevice device;

    @Before
    public void setUp() throws Exception {
        cloud = startCloud();
        device = LocalStorage.startDevice();
    }

    @After
    public void tearDown() throws Exception {
        device.stop();
        cloud.stop();
    }

    /**
     * setText notifies the field's TextWatchers synchronously, so the enabled state of btn_ok
     * checked right after reflects the new text.
     */
    private static void type(android.app.Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    @Test
    public void lanPortGetsStaticAddressesAndRefusesBadOnes() throws Exception {
        MainActivityByEcu main = LocalStorage.connectFromLogin();
        NetworkTableActivityByStorage table = launch(NetworkTableActivityByStorage.class,
                LocalStorage.tapWorkspaceButton(main, R.string.ess_setup_network, NetworkTableActivityByStorage.class));
        table.findViewById(R.id.btn_lan).performClick();
        Intent next = nextStarted(NetWorkActivityByStorage.class);
        assertNotNull(next);
        NetWorkActivityByStorage lan = launch(NetWorkActivityByStorage.class, next);
        assertTrue(waitFor(() -> "192.168.1.60".contentEquals(((TextView) lan.findViewById(R.id.textView_ip)).getText())));
        assertTrue(((Switch) lan.findViewById(R.id.ip_switch)).isChecked());
        // The switch starts checked; tapping it reveals view_address, the fields for a fixed
        // address.
        tap(lan.findViewById(R.id.ip_switch));
        assertTrue(lan.findViewById(R.id.view_address).isShown());
        // Three malformed addresses each keep OK disabled: an octet above 255 (300), only three
        // octets, and a non-digit octet.
        type(lan, R.id.ip_addr, "192.168.1.300");
        assertFalse(lan.findViewById(R.id.btn_ok).isEnabled());
        type(lan, R.id.ip_addr, "192.168.1");
        assertFalse(lan.findViewById(R.id.btn_ok).isEnabled());
        type(lan, R.id.ip_addr, "192.168.1.a");
        assertFalse(lan.findViewById(R.id.btn_ok).isEnabled());
        type(lan, R.id.ip_addr, "192.168.1.77");
        type(lan, R.id.default_gateway, "192.168.1.254");
        // OK becomes enabled only once both a well-formed address and a gateway are filled in.
        assertTrue(lan.findViewById(R.id.btn_ok).isEnabled());
        lan.findViewById(R.id.btn_ok).performClick();
        // On saving, the device's LAN map gets TY set to "1", IA set to the typed address and IG
        // set to the gateway.
        assertTrue(waitFor(() -> "1".equals(device.getLan().get("TY"))));
        assertEquals("192.168.1.77", device.getLan().get("IA"));
        assertEquals("192.168.1.254", device.getLan().get("IG"));
    }

    @Test
    public void hotspotPasswordIsChangedWhenConfirmed() throws Exception {
        MainActivityByEcu main = LocalStorage.connectFromLogin();
        WLANAPActivityByStorage ap = launch(WLANAPActivityByStorage.class,
                LocalStorage.tapWorkspaceButton(main, R.string.ess_setup_ap, WLANAPActivityByStorage.class));
        type(ap, R.id.old_password, "88888888");
        type(ap, R.id.new_password, "sunny2024");
        type(ap, R.id.new_password2, "sunny2025");
        ap.findViewById(R.id.btn_ok).performClick();
        // Checked without waitFor: when the two new passwords differ, the wrong_new_password toast
        // is already shown by the time performClick returns.
        assertEquals(ap.getString(R.string.wrong_new_password), String.valueOf(ShadowToast.getTextOfLatestToast()));
        type(ap, R.id.new_password2, "sunny2024");
        ap.findViewById(R.id.btn_ok).performClick();
        assertTrue(waitFor(() -> ap.getString(R.string.setting_success).equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertEquals("sunny2024", device.getApPassword());
    }

    @Test
    public void baseInformationShowsTheDevice() throws Exception {
        MainActivityByEcu main = LocalStorage.connectFromLogin();
        BaseInfoActivityByStorage info = launch(BaseInfoActivityByStorage.class,
                LocalStorage.tapWorkspaceButton(main, R.string.ess_base_info, BaseInfoActivityByStorage.class));
        TextView id = info.findViewById(R.id.tv_id);
        // Only the id is awaited; the type, capacity, Wi-Fi and IP fields are asserted straight
        // after, so they are expected to be filled from the same read.
        assertTrue(waitFor(() -> device.getDeviceId().contentEquals(id.getText())));
        assertEquals("ESS-5K", ((TextView) info.findViewById(R.id.tv_type)).getText().toString());
        assertEquals("10.24 kWh", ((TextView) info.findViewById(R.id.tv_capacity)).getText().toString());
        assertEquals("HomeNet", ((TextView) info.findViewById(R.id.tv_wifi)).getText().toString());
        assertEquals("192.168.1.60", ((TextView) info.findViewById(R.id.tv_ip)).getText().toString());
    }

    @Test
    public void batterySaverSwitchSetsEps() throws Exception {
        MainActivityByEcu main = LocalStorage.connectFromLogin();
        BatterySaverActivityByStorage saver = launch(BatterySaverActivityByStorage.class,
                LocalStorage.tapWorkspaceButton(main, R.string.ess_battery_saver, BatterySaverActivityByStorage.class));
        Switch eps = saver.findViewById(R.id.battery_saver_switch);
        // Settling first lets the switch take the device's current EPS state, which starts off.
        LocalStorage.settle();
        assertFalse(eps.isChecked());
        tap(eps);
        // Turning the switch on writes "1" under EPS in the device's EPS setting, and the switch
        // stays checked afterwards.
        assertTrue(waitFor(() -> "1".equals(device.getSetting("EPS").get("EPS"))));
        assertTrue(eps.isChecked());
    }
}

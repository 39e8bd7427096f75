/*
 * Robolectric tests of reaching a storage device locally: on its own Wi-Fi from the login screen,
 * by LAN search from the local connection screen, and by Bluetooth from the main screen. Each test
 * checks what the app-wide ApStorageInfo records and what the main screen then shows. A fresh
 * cloud server and StorageDevice are started per test; LocalStorage.startDevice maps the device's
 * addresses to this instance's local ports. Device values such as charge, initialisation and
 * buzzer are set or read on the StorageDevice object, so the screens' readings can be compared
 * against them.
 */
package com.lorsator.emapp.apStorage;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static com.lorsator.emapp.AppTestSupport.startCloud;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.BlufiPeer;
import com.lorsator.emapp.DeviceTestSupport;
import com.lorsator.emapp.ecuModel.LocalConnectionActivityByEcu;
import com.lorsator.emapp.ecuModel.MainActivityByEcu;
import com.meltato.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.bluetooth.BlufiManager;
import standin.cloud.CloudServer;
import standin.storage.StorageDevice;

@RunWith(RobolectricTestRunner.class)
public class LocalConnectTest {
    private CloudServer cloud;
    /**
     * Started in setUp and stopped in tearDown, one instance per test.
     */
    private StorageDevice device;

    @Before
    public void setUp() throws Exception {
        cloud = startCloud();
        // startDevice also points the app's device addresses at this instance's ports, so it must
        // run before any screen connects.
        device = LocalStorage.startDevice();
    }

    @After
    public void tearDown() throws Exception {
        // the app's state outlives a test in this class, as it would a screen
        BaseApplication.setApStorageInfo(null);
        // Stops the device before the cloud, the reverse of setUp's order.
        device.stop();
        cloud.stop();
    }

    @Test
    public void connectOnDeviceWifiLogsInAndShowsLiveHome() throws Exception {
        // connectFromLogin puts the phone on the device's own Wi-Fi, taps the device icon and
        // launches the main screen that tap starts.
        MainActivityByEcu main = LocalStorage.connectFromLogin();
        assertEquals(device.getDeviceId(), BaseApplication.getApStorageInfo().getCurrentDeviceId());
        assertEquals(device.getDeviceId(), ((TextView) main.findViewById(R.id.tv_title_id)).getText().toString());
        TextView soc = main.findViewById(R.id.tv_battery_soc);
        // The reading comes from the screen's real-time timer, so waitLong polls for up to ten
        // seconds until the text ends in a percent sign.
        assertTrue(LocalStorage.waitLong(10, () -> soc.getText().toString().endsWith("%")));
        // Compared as a number within 0.05, so a charge shown rounded to one decimal still passes;
        // for example 57.33 shown as "57.3%" differs by 0.03.
        assertEquals(device.getSoc(), Double.parseDouble(soc.getText().toString().replace("%", "")), 0.05);
        assertEquals(main.getString(R.string.redundant_energy_control_mode), ((TextView) main.findViewById(R.id.tv_system_mode)).getText().toString());
        // The label is the capacity string followed by the value the seeded device reports, 10.24
        // kWh.
        assertEquals(main.getString(R.string.capacity) + ":10.24kWh", ((TextView) main.findViewById(R.id.tv_battery_capacity)).getText().toString());
    }

    @Test
    public void searchOnHomeNetworkFindsDeviceAndConnectsOverLan() throws Exception {
        // A home-network address puts the phone on the device's LAN rather than its hotspot, so
        // the screen has to find the device by searching.
        DeviceTestSupport.phoneWifiAddress("192.168.1.23");
        Bundle bundle = new Bundle();
        // With toActivity "0", the screen continues to the main screen once the search has
        // connected.
        bundle.putString("toActivity", "0");
        launch(LocalConnectionActivityByEcu.class, new Intent(RuntimeEnvironment.getApplication(), LocalConnectionActivityByEcu.class).putExtras(bundle));
        Intent main = nextStarted(MainActivityByEcu.class);
        assertNotNull(main);
        assertEquals("LAN", BaseApplication.getApStorageInfo().getConnectToEcuType());
        assertEquals(device.getDeviceId(), BaseApplication.getApStorageInfo().getCurrentDeviceId());
        // Launching the main screen from its intent checks that live values also arrive over the
        // LAN connection.
        MainActivityByEcu screen = launch(MainActivityByEcu.class, main);
        TextView soc = screen.findViewById(R.id.tv_battery_soc);
        assertTrue(LocalStorage.waitLong(10, () -> soc.getText().toString().endsWith("%")));
    }

    @Test
    public void switchingDevicesOnTheLanChecksTheChosenOnesInitialisation() throws Exception {
        DeviceTestSupport.phoneWifiAddress("192.168.1.23");
        // No extras here; the test only needs the main screen the search leads to.
        launch(LocalConnectionActivityByEcu.class, new Intent(RuntimeEnvironment.getApplication(), LocalConnectionActivityByEcu.class));
        MainActivityByEcu screen = launch(MainActivityByEcu.class, nextStarted(MainActivityByEcu.class));
        // Marked uninitialised after the first connection, so only the check made when the device
        // is chosen again can notice it.
        device.setInitialized(false);
        screen.findViewById(R.id.layout_ecu_id).performClick();
        // The picker fills its device list asynchronously, so the test waits for a dialog whose
        // decor holds a view tagged "submit".
        assertTrue(LocalStorage.waitLong(10, () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("submit") != null));
        // Turns the first wheel to the first item, the only device, and taps submit.
        LocalStorage.pick(0);
        assertEquals("LAN", BaseApplication.getApStorageInfo().getConnectToEcuType());
        // Choosing the device keeps the LAN connection type, and the initialisation check then
        // shows its warning.
        assertTrue(waitFor(() -> LocalStorage.showsDialog(screen.getString(R.string.device_without_initializationInfo))));
        LocalStorage.dialogShowing(screen.getString(R.string.device_without_initializationInfo)).findViewById(R.id.dialog_builder_positive).performClick();
        // Confirming the warning sends the user back to the login screen.
        assertNotNull(nextStarted(com.lorsator.emapp.activity.LoginActivity.class));
    }

    @Test
    public void bluetoothLinkLogsInToTheDeviceAndTheTitleFollowsTheLink() throws Exception {
        MainActivityByEcu main = LocalStorage.connectFromLogin();
        // Bluetooth must be reported as on before BlufiManager tries to reconnect.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The peer advertises a name built from the device id and is linked to the same
        // StorageDevice, so a login over Bluetooth sees that id.
        BlufiPeer peer = BlufiPeer.advertise("24:0A:C4:00:00:02", "ESS_" + device.getDeviceId() + "_01", device);
        // what the device picker does for a Bluetooth device (connectBluetoothDevice)
        BlufiManager.setDevice(peer.device());
        // reconnectWithContext starts the link attempt from the app, and acceptLink completes it
        // from the device side.
        BlufiManager.reconnectWithContext(main);
        peer.acceptLink();
        // The type becomes BltConnected only after the login over Bluetooth finishes in real time,
        // hence waitLong.
        assertTrue(LocalStorage.waitLong(10, () -> "BltConnected".equals(BaseApplication.getApStorageInfo().getConnectToEcuType())));
        assertEquals(device.getDeviceId(), BaseApplication.getApStorageInfo().getCurrentDeviceId());
        TextView state = main.findViewById(R.id.tv_title_connected);
        assertEquals(main.getString(R.string.ess_bt_connected), state.getText().toString());
        // Dropping the link must switch the title's state text to disconnected.
        peer.dropLink();
        assertTrue(waitFor(() -> main.getString(R.string.ess_bt_disconnected).equals(state.getText().toString())));
    }

    @Test
    public void buzzerAlarmShowsBarUntilStopped() throws Exception {
        // Set before connecting, so the screen's first reading already carries the alarm.
        device.setBuzzerAlarm(1);
        MainActivityByEcu main = LocalStorage.connectFromLogin();
        View bar = main.findViewById(R.id.layout_close_buzzer);
        TextView hint = main.findViewById(R.id.tv_close_buzzer_hint);
        // Waits up to twenty seconds, since the bar appears only after the screen's timed read
        // delivers the alarm.
        assertTrue(LocalStorage.waitLong(20, () -> bar.getVisibility() == View.VISIBLE));
        assertEquals(main.getString(R.string.ess_alarm_24), hint.getText().toString().trim());
        // Stopping reaches the device: the bar hides and the device stops buzzing.
        main.findViewById(R.id.btn_stop).performClick();
        assertTrue(waitFor(() -> bar.getVisibility() == View.GONE));
        assertFalse(device.isBuzzing());
    }
}

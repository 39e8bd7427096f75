/*
 * Follows a home storage device reached over Bluetooth, from the login screen through the connect
 * page's scan and link to AhsActivity. AhsActivity's JavaScript bridge sends a setting to the
 * StorageDevice and reports the result back to the page. Pages are driven by calling their bridge
 * objects directly, and pageCall reads the javascript: call the app makes in return. The other
 * tests check what the page is told when there is no link or Bluetooth turns off, and that the
 * screen's state receiver is removed when it is destroyed.
 */
package com.lorsator.emapp.activity;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static com.lorsator.emapp.AppTestSupport.startCloud;
import static com.lorsator.emapp.DeviceTestSupport.bridge;
import static com.lorsator.emapp.DeviceTestSupport.pageCall;
import static com.lorsator.emapp.DeviceTestSupport.phoneWifiAddress;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.webkit.WebView;

import com.lorsator.emapp.BlufiPeer;
import com.lorsator.emapp.apStorage.Initialization.EcuActivity;
import com.meltato.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.bluetooth2.BluetoothScanBridge;
import app.bluetooth2.WebJsBridge;
import bluetooth.BluetoothStateReceiver;
import standin.cloud.CloudServer;
import standin.storage.StorageDevice;

/** C34 home storage over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class HomeStorageBluetoothTest {
    private CloudServer cloud;
    private StorageDevice storage;

    @Before
    public void setUp() throws Exception {
        cloud = startCloud();
        // Started fresh for each test and given to the advertised peer in the first test.
        storage = StorageDevice.startWithDefaults(0, 0);
        // Bluetooth starts as on in every test.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() throws Exception {
        cloud.stop();
        storage.stop();
    }

    @Test
    public void homeStoragePagesTalkToTheDeviceOverBluetooth() throws Exception {
        String id = storage.getDeviceId();
        // The advertised name puts the device id between ESS_ and _01, and the connect result
        // echoes that name back.
        BlufiPeer peer = BlufiPeer.advertise("24:0A:C4:00:00:01", "ESS_" + id + "_01", storage);
        // at home, not on a device's hotspot: the login screen's device icon opens the connect pages
        phoneWifiAddress("192.168.1.23");
        launch(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class))
                .findViewById(R.id.iv_ecu_model).performClick();
        Intent connect = nextStarted(EcuActivity.class);
        assertNotNull(connect);
        WebView connectPage = launch(EcuActivity.class, connect).findViewById(R.id.webView);
        BluetoothScanBridge ble = bridge(connectPage, "androidBle");
        ble.startScan();
        assertNotNull(pageCall(connectPage, "bleScanResult"));
        // connect only starts the link; the peer must accept it before the page gets
        // bleConnectResult.
        ble.connect(peer.mac());
        peer.acceptLink();
        assertEquals("javascript:bleConnectResult('success','ESS_" + id + "_01')", pageCall(connectPage, "bleConnectResult"));
        ((EcuActivity.EcuJsBridge) bridge(connectPage, "android")).startAHStorageActivity();

        // The connect page's bridge has asked for the storage screen; the intent it started is
        // launched by hand.
        Intent ahs = nextStarted(AhsActivity.class);
        assertNotNull(ahs);
        WebView page = launch(AhsActivity.class, ahs).findViewById(R.id.webView);
        WebJsBridge device = bridge(page, "androidConnect");
        // The page learns the connected device's id, the same one the StorageDevice reports.
        device.getDeviceId();
        assertEquals("javascript:getDeviceIdResult('" + id + "')", pageCall(page, "getDeviceIdResult"));
        // Set before any request, as in both tests, so requests use the AHS channel.
        device.setCommunicationType("AHS");
        // A set request for EPS; its result is found by its identifier, setEPS, and must carry
        // success and code 200.
        device.request("{\"ecuid\":\"" + id + "\",\"messageid\":\"m1\",\"messagetype\":\"set\",\"datatype\":\"EPS\","
                + "\"identifier\":\"setEPS\",\"messagedata\":{\"EPS\":\"1\"}}");
        String set = pageCall(page, "requestResult", "setEPS");
        assertTrue(set, set.contains("'success'") && set.contains("\"code\":200"));
        // The device itself now holds EPS = 1, so the setting went all the way through.
        assertEquals("1", storage.getSetting("EPS").get("EPS"));
    }

    @Test
    public void pageIsToldWhenBluetoothIsOffOrTheLinkIsDown() throws Exception {
        WebView page = launch(AhsActivity.class, new Intent(RuntimeEnvironment.getApplication(), AhsActivity.class))
                .findViewById(R.id.webView);
        WebJsBridge device = bridge(page, "androidConnect");
        // Drops any link first, so the request below has no device to reach.
        device.disconnect();
        device.setCommunicationType("AHS");
        device.request("{\"messagetype\":\"get\",\"datatype\":\"EPS\",\"identifier\":\"getEPS\"}");
        // A failed request still answers the page, with an empty payload.
        assertEquals("javascript:requestResult('getEPS','failed','')", pageCall(page, "requestResult", "getEPS"));
        // Bluetooth switching off reaches the screen as a system broadcast, and the page must then
        // get bleClosed.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertNotNull(pageCall(page, "bleClosed"));
    }

    @Test
    public void leavingTheScreenStopsItsBluetoothStateReceiver() {
        // setup runs the whole start of the lifecycle, and destroy runs its end.
        Robolectric.buildActivity(AhsActivity.class, new Intent(RuntimeEnvironment.getApplication(), AhsActivity.class))
                .setup().destroy();
        // No BluetoothStateReceiver may stay registered with the application once the screen is
        // gone.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(r -> r.getBroadcastReceiver() instanceof BluetoothStateReceiver));
    }
}

/*
 * Checks what the login screen's device icon does when the phone is on a device's own Wi-Fi, and
 * the local commands the app then sends to that device. pointDevice maps a device address to the
 * port of an EcuDevice, a StorageDevice or a raw socket on loopback. phoneWifiAddress puts the
 * phone on the same subnet, so tapLocalDevice reaches the device through the app's own connection
 * code. The last tests call the command classes directly and check the parsed replies, including
 * one from a raw socket that writes its reply frame in parts.
 */
package com.lorsator.emapp.activity;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static com.lorsator.emapp.AppTestSupport.startCloud;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static com.lorsator.emapp.DeviceTestSupport.alertMessage;
import static com.lorsator.emapp.DeviceTestSupport.bridge;
import static com.lorsator.emapp.DeviceTestSupport.pageCall;
import static com.lorsator.emapp.DeviceTestSupport.phoneWifiAddress;
import static com.lorsator.emapp.DeviceTestSupport.pointDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.DeviceTestSupport;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationResolve;
import com.lorsator.emapp.ecuModel.MainActivityByEcu;
import com.meltato.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import app.util2.EcuApi;
import standin.cloud.CloudServer;
import standin.ecu.EcuDevice;
import standin.storage.StorageDevice;

/** C8 connect directly to a local device from the login screen; C38 send it a command. */
@RunWith(RobolectricTestRunner.class)
public class LocalDeviceTest {
    private CloudServer cloud;
    /**
     * Set only by tests that start a device, so tearDown stops each device only if it is present.
     */
    private EcuDevice ecu;
    private StorageDevice storage;

    @Before
    public void setUp() throws Exception {
        cloud = startCloud();
    }

    @After
    public void tearDown() throws Exception {
        cloud.stop();
        if (ecu != null) ecu.stop();
        if (storage != null) storage.stop();
        // Drops the address mappings made by pointDevice so that none leak into the next test.
        DeviceTestSupport.forgetDevices();
    }

    private void tapLocalDevice() {
        LoginActivity login = launch(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        // The device icon starts the local flow; what opens depends on the device found at the
        // mapped address.
        login.findViewById(R.id.iv_ecu_model).performClick();
    }

    private WebView directEcuHomeOnHotspot() throws Exception {
        // A default EcuDevice; the id 216000012345 checked below is the one it reports.
        ecu = EcuDevice.startWithDefaults(0);
        pointDevice("10.10.100.254", ecu.port());
        // The phone and the ECU share the 10.10.100.x subnet.
        phoneWifiAddress("10.10.100.2");
        tapLocalDevice();
        Intent home = nextStarted(DirectEcuHomeActivity.class);
        assertNotNull(home);
        return launch(DirectEcuHomeActivity.class, home).findViewById(R.id.webView);
    }

    private void connectToStorageHotspot(boolean initialised) throws Exception {
        storage = StorageDevice.startWithDefaults(0, 0);
        // Whether the device reports itself as initialised decides between opening its home and
        // showing the alert in uninitialisedStorageDeviceKeepsUserOnLogin.
        storage.setInitialized(initialised);
        pointDevice("172.30.1.1", storage.tcpPort());
        phoneWifiAddress("172.30.1.20");
        tapLocalDevice();
    }

    @Test
    public void onEcuHotspotLoginOpensDirectEcuHome() throws Exception {
        WebView page = directEcuHomeOnHotspot();
        DirectEcuHomeActivity.JavascriptBridge android = bridge(page, "android");
        android.getEcuData();
        String result = pageCall(page, "getEcuDataResult");
        assertNotNull(result);
        assertTrue(result, result.contains("216000012345"));
        // Reading the ECU also records its id as the current device.
        assertEquals("216000012345", BaseApplication.getApStorageInfo().getCurrentDeviceId());
    }

    @Test
    public void onStorageHotspotLoginOpensDeviceHomeWithItsId() throws Exception {
        connectToStorageHotspot(true);
        Intent home = nextStarted(MainActivityByEcu.class);
        assertNotNull(home);
        // The storage device's id and the AP connection type are kept in BaseApplication for later
        // commands.
        assertEquals(storage.getDeviceId(), BaseApplication.getApStorageInfo().getCurrentDeviceId());
        assertEquals("AP", BaseApplication.getApStorageInfo().getConnectToEcuType());
    }

    @Test
    public void uninitialisedStorageDeviceKeepsUserOnLogin() throws Exception {
        connectToStorageHotspot(false);
        assertTrue(waitFor(() -> alertMessage() != null));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.device_without_initializationInfo), alertMessage());
    }

    @Test
    public void noDeviceOnHotspotOffersToConnect() throws Exception {
        // A loopback port taken and freed at once, so nothing listens there when the app tries to
        // connect.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        pointDevice("10.10.100.254", closed.getLocalPort());
        closed.close();
        phoneWifiAddress("10.10.100.2");
        tapLocalDevice();
        assertTrue(waitFor(() -> alertMessage() != null));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ess_not_connect_device), alertMessage());
    }

    @Test
    public void commandToConnectedDeviceComesBackParsed() throws Exception {
        connectToStorageHotspot(true);
        assertNotNull(nextStarted(MainActivityByEcu.class));
        StorageCommunication device = new StorageCommunication();
        Map<String, Object> body = new HashMap<>();
        body.put("EPS", "1");
        // setStorageEPS goes to the device from the hotspot login; its reply, passed through
        // dealWithCode(false), has result "true".
        assertEquals("true", device.setStorageEPS(new HashMap<>(), body).dealWithCode(false).get("result"));
        StorageCommunicationResolve eps = device.getStorageEPS(new HashMap<>());
        assertEquals("1", String.valueOf(eps.getReplyDataNew().get("EPS")));
        // After a good reply the app's extras hold flag "true"; the raw-frame test checks "false"
        // after a bad one.
        assertEquals("true", BaseApplication.getExtras().get("flag"));
    }

    @Test
    public void ecuWithAnotherIdAnswersIdMismatch() throws Exception {
        WebView page = directEcuHomeOnHotspot();
        DirectEcuHomeActivity.JavascriptBridge android = bridge(page, "android");
        android.getEcuData();
        assertNotNull(pageCall(page, "getEcuDataResult"));
        // the phone is now on another ECU's hotspot
        ecu.setEcuId("216000099999");
        // Asked with the old id while the device now reports another, the reply must carry code
        // "3".
        android.getInverterUidList("216000012345");
        String result = pageCall(page, "getInverterUidListResult");
        assertNotNull(result);
        assertTrue(result, result.contains("\"code\":\"3\""));
    }

    /** A device that answers one request with these writes, 200 ms apart, then hangs up. */
    private static int rawDevice(String... writes) throws Exception {
        // A backlog of one on loopback; the socket is bound before the port is returned, so the
        // app can connect even before the thread reaches accept.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket s = server; Socket c = s.accept()) {
                // Waits for the app's request line before it answers.
                new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).readLine();
                for (String w : writes) {
                    c.getOutputStream().write(w.getBytes(StandardCharsets.UTF_8));
                    c.getOutputStream().flush();
                    // The writes are spaced 200 ms apart so the parts are not sent together.
                    Thread.sleep(200);
                }
            } catch (Exception ignored) {
                // the app hung up
            }
        }).start();
        return server.getLocalPort();
    }

    @Test
    public void replyFrameMayComeInPartsButMustEndWithNewline() throws Exception {
        // Sets the local IP and AP link that EcuApi uses; pointDevice below maps that address to a
        // raw socket.
        BaseApplication.getApStorageInfo().setLocalIp("10.10.100.254");
        BaseApplication.getApStorageInfo().setConnectToEcuType("AP");
        String json = "[{\"Command_Id\":\"03\",\"error\":\"0\",\"time\":\"20250102030405\"}]";
        // The header is APS11 plus a 4-digit length, 9 characters in all, so the length field
        // counts header and JSON together.
        String frame = String.format("APS11%04d", json.length() + 9) + json;
        // The first 20 characters, then the rest with a newline: the two parts together make one
        // frame, and the time is parsed from it.
        pointDevice("10.10.100.254", rawDevice(frame.substring(0, 20), frame.substring(20) + "\n"));
        assertEquals("20250102030405", new EcuApi().getEcuTime());
        // The same frame with a trailing space and no newline, after which the socket closes, so
        // no reply is accepted and getEcuTime returns null.
        pointDevice("10.10.100.254", rawDevice(frame + " "));
        assertNull(new EcuApi().getEcuTime());
        assertEquals("false", BaseApplication.getExtras().get("flag"));
    }
}

package com.lorsator.emapp.activity;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static com.lorsator.emapp.AppTestSupport.startCloud;
import static com.lorsator.emapp.DeviceTestSupport.bridge;
import static com.lorsator.emapp.DeviceTestSupport.confirmAlert;
import static com.lorsator.emapp.DeviceTestSupport.pageCall;
import static com.lorsator.emapp.DeviceTestSupport.phoneWifiAddress;
import static com.lorsator.emapp.DeviceTestSupport.pointDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.DeviceTestSupport;
import com.meltato.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

import standin.cloud.CloudServer;
import standin.ecu.EcuDevice;

/** C9 commission an ECU on site; C10 the direct ECU home. */
@RunWith(RobolectricTestRunner.class)
public class CommissionTest {
    private static final String ECU_ID = "216000012345";
    private CloudServer cloud;
    /**
     * Assigned by each test and stopped in tearDown.
     */
    private EcuDevice ecu;

    @Before
    public void setUp() throws Exception {
        cloud = startCloud();
        // Puts the phone on the 10.10.100.x network of the hotspot address the tests route below.
        phoneWifiAddress("10.10.100.2");
    }

    @After
    public void tearDown() throws Exception {
        cloud.stop();
        ecu.stop();
        DeviceTestSupport.forgetDevices();
    }

    /** A new ECU on site: no inverters bound yet, the home router in reach. */
    private void newEcu() throws Exception {
        // ecu.port() reports the port it listens on, and pointDevice maps the hotspot address to
        // it.
        ecu = EcuDevice.start(0);
        ecu.setEcuId(ECU_ID);
        // One network in reach; its name and password are sent back later through setEcuConnectAp.
        ecu.addWifiNetwork("HomeNet", "homenet123", 78, "a4:2b:b0:11:22:33");
        pointDevice("10.10.100.254", ecu.port());
    }

    /**
     * Backslashes are removed so that JSON escaped inside a script still matches. For example, a
     * result containing {\"code\":\"1\"} becomes "ok". Any other answer is returned whole so a
     * failed assertion shows it, and null becomes "no answer".
     */
    private static String ok(String result) {
        return result == null ? "no answer" : result.replace("\\", "").contains("\"code\":\"1\"") ? "ok" : result;
    }

    @Test
    public void registeredEcuIsCommissionedFromTheConnectPage() throws Exception {
        newEcu();
        // the registration page hands over to the login screen to connect directly
        Intent direct = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("needToDo", "direct").putExtra("registerEcuUid", "[\"" + ECU_ID + "\"]");
        // needToDo "direct" with the registered uid makes the login screen show an alert. It must
        // be confirmed before ConnectEcuActivity starts.
        launch(LoginActivity.class, direct);
        confirmAlert();
        Intent connect = nextStarted(ConnectEcuActivity.class);
        assertNotNull(connect);
        WebView page = launch(ConnectEcuActivity.class, connect).findViewById(R.id.webView);
        ConnectEcuActivity.EcuJsBridge android = bridge(page, "android");
        android.getEcuData();
        assertNotNull(pageCall(page, "getEcuDataResult"));
        // Reading the ECU data stores its id as the current device, which the later writes use.
        assertEquals(ECU_ID, BaseApplication.getApStorageInfo().getCurrentDeviceId());
        // Each write is awaited before the next, so the three requests reach the ECU one at a
        // time.
        android.setInverterUidList(ECU_ID, "[\"806000012341\",\"704000012342\"]");
        assertEquals("ok", ok(pageCall(page, "setInverterUidListResult")));
        android.setEcuConnectAp(ECU_ID, "HomeNet", "3", "homenet123");
        assertEquals("ok", ok(pageCall(page, "setEcuConnectApResult")));
        android.setEcuTime(ECU_ID, "20250102030405");
        assertEquals("ok", ok(pageCall(page, "setEcuTimeResult")));
        assertEquals(Arrays.asList("806000012341", "704000012342"), ecu.getUids());
        assertEquals("HomeNet", ecu.getConnectedSsid());
        // Only "20250102030" is compared, up to the tens digit of minutes, so a stored time a few
        // seconds later still passes; the ECU's time is the failure message.
        assertTrue(ecu.getTime(), ecu.getTime().startsWith("20250102030"));
    }

    @Test
    public void newEcuGetsScannedInverterBound() throws Exception {
        newEcu();
        launch(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class))
                .findViewById(R.id.iv_ecu_model).performClick();
        confirmAlert();
        Intent init = nextStarted(InitNormalEcuActivity.class);
        assertNotNull(init);
        InitNormalEcuActivity screen = launch(InitNormalEcuActivity.class, init);
        WebView page = screen.findViewById(R.id.webView);
        InitNormalEcuActivity.JsBridge android = bridge(page, "android");
        android.getEcuData();
        assertNotNull(pageCall(page, "getEcuDataResult"));
        // the page opens the scanner; the camera reads an inverter's label
        android.gotoManualScanUid(ECU_ID);
        // The scanner is started for a result; its intent is kept to return that result to the
        // screen.
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        InitNormalEcuScanUidActivity scanner = launch(InitNormalEcuScanUidActivity.class, scan);
        WebView scanPage = scanner.findViewById(R.id.webView);
        // The scan page must be reported loaded and the looper advanced a second before a decoded
        // code reaches it as scanResult.
        shadowOf(scanPage).getWebViewClient().onPageFinished(scanPage, shadowOf(scanPage).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        scanner.getCaptureHelper().onDecoded("806000012341");
        assertEquals("javascript:scanResult('806000012341')", shadowOf(scanPage).getLastEvaluatedJavascript());
        ((InitNormalEcuScanUidActivity.JsBridge) bridge(scanPage, "android")).back();
        // Returns RESULT_OK with the scanner's result intent, after which the screen calls the
        // page's refresh.
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        assertNotNull(pageCall(page, "refresh"));
        android.setInverterUidList(ECU_ID, "[\"806000012341\"]");
        assertEquals("ok", ok(pageCall(page, "setInverterUidListResult")));
        assertEquals(Arrays.asList("806000012341"), ecu.getUids());
    }

    @Test
    public void directEcuHomeChangesHotspotPasswordAndShowsInverters() throws Exception {
        // Unlike newEcu, no id or network is set here. Tapping the ECU model opens
        // DirectEcuHomeActivity with no alert to confirm.
        ecu = EcuDevice.startWithDefaults(0);
        pointDevice("10.10.100.254", ecu.port());
        launch(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class))
                .findViewById(R.id.iv_ecu_model).performClick();
        Intent home = nextStarted(DirectEcuHomeActivity.class);
        assertNotNull(home);
        WebView page = launch(DirectEcuHomeActivity.class, home).findViewById(R.id.webView);
        DirectEcuHomeActivity.JavascriptBridge android = bridge(page, "android");
        android.getEcuData();
        assertNotNull(pageCall(page, "getEcuDataResult"));
        android.getInverterSignalData(ECU_ID);
        String signals = pageCall(page, "getInverterSignalDataResult");
        // The inverter signal list the ECU returns includes this inverter with level "210".
        assertTrue(signals, signals.contains("\"uid\":\"806000012341\",\"level\":\"210\""));
        android.setEcuApPassword(ECU_ID, "88888888", "secret-2025");
        assertEquals("ok", ok(pageCall(page, "setEcuApPasswordResult")));
        // The second password argument becomes the ECU's hotspot password.
        assertEquals("secret-2025", ecu.getApPassword());
    }
}

/*
 * Covers three flows: the remote home storage screens a storage owner lands on after login, adding
 * a device found by scanning its code, and scanning battery serials with the camera. The web pages
 * are replaced by direct calls on each screen's JavaScript bridge, and pageCall returns the
 * javascript: call the app answers with. Screens started for a result are launched by hand, and
 * their result code and intent are fed back to the caller through receiveResult. CameraFrames,
 * installed as a shadow, hands a serial to the scanner's analyzer as if a frame showed it.
 */
package com.lorsator.emapp.activity;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.loginTo;
import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static com.lorsator.emapp.AppTestSupport.startCloud;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static com.lorsator.emapp.DeviceTestSupport.bridge;
import static com.lorsator.emapp.DeviceTestSupport.pageCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsator.emapp.CameraFrames;
import com.lorsator.emapp.apStorage.MainActivityByStorage;
import com.meltato.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.BiConsumer;

import app.util.ApiUrls;
import standin.cloud.CloudServer;

/** C32 remote home storage; C33 add a home-storage device; C35 scan battery serial numbers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraFrames.class, instrumentedPackages = "androidx.camera.core")
public class HomeStorageTest {
    private CloudServer cloud;
    private String userId;

    @Before
    public void setUp() throws Exception {
        // A fresh cloud per test with one user who owns one AHS device, A10000000001; tests add a
        // second device or serials on top of it.
        cloud = startCloud();
        userId = cloud.addUser("home", "home123", "home@example.com");
        cloud.addAhsDevice(userId, "A10000000001");
        // the phone plays the scanner's beep
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** The owner of a home storage system logs in and lands on the remote AHS pages. */
    private RemoteAhsActivity loggedIn() throws Exception {
        // Goes through the login screen with these credentials and returns the RemoteAhsActivity
        // it ends on.
        return loginTo(RemoteAhsActivity.class, "home", "home123");
    }

    /** The page asks the cloud for the user's devices; the answer it gets. */
    private static String devicesOf(WebView page, String userId, BiConsumer<String, String> post) throws Exception {
        // The same URL is both the target of the post and the key pageCall uses to find the
        // matching requestResult.
        String url = ApiUrls.apiUrl + "storage/getStorageInfoList";
        // post is passed in so that the helper works with either screen's bridge.
        post.accept(url, "{\"userId\":\"" + userId + "\"}");
        return pageCall(page, "requestResult", url);
    }

    @Test
    public void remotePagesListTheDevicesAndOpenOne() throws Exception {
        WebView page = loggedIn().findViewById(R.id.webView);
        RemoteAhsActivity.JsBridge android = bridge(page, "android");
        // The page is told the logged-in user's id, the one addUser returned.
        android.getUserId();
        assertEquals("javascript:getUserIdResult('" + userId + "')", pageCall(page, "getUserIdResult"));
        String devices = devicesOf(page, userId, android::post);
        assertTrue(devices, devices.contains("'success'") && devices.contains("A10000000001"));
        // Opening a device starts MainActivityByStorage with the device id in the deviceId extra.
        android.toAhsDetailPage("A10000000001");
        Intent detail = nextStarted(MainActivityByStorage.class);
        assertNotNull(detail);
        assertEquals("A10000000001", detail.getStringExtra("deviceId"));
    }

    @Test
    public void scannedDeviceIsAddedToTheAccount() throws Exception {
        RemoteAhsActivity remote = loggedIn();
        WebView remotePage = remote.findViewById(R.id.webView);
        // the device list shows the add icon
        shadowOf(remotePage).getWebViewClient().onPageFinished(remotePage, ApiUrls.webBaseUrl + "/remote-ahs.html#/deviceList");
        remote.findViewById(R.id.iv_next).performClick();
        Intent add = nextStarted(AddAhsActivity.class);
        assertNotNull(add);
        AddAhsActivity screen = launch(AddAhsActivity.class, add);
        WebView page = screen.findViewById(R.id.webView);
        AddAhsActivity.AddAhsJsBridge android = bridge(page, "android");
        // Starts the ECU scanner for a result.
        android.gotoScanEcu("1");
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        RegisterChooseScanEcuActivity scanner = launch(RegisterChooseScanEcuActivity.class, scan.intent);
        // Gives the scanner a decoded code, which it sets as its result.
        scanner.getCaptureHelper().onDecoded("A10000000002");
        // Hands the scanner's result back to the add screen, which passes the code to its page as
        // scanEcuResult.
        shadowOf(screen).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("javascript:scanEcuResult('A10000000002')", pageCall(page, "scanEcuResult"));
        // The page then adds the scanned id to the user; the list that follows must hold both
        // devices.
        android.post(ApiUrls.apiUrl + "storage/addAhsDevice", "{\"userId\":\"" + userId + "\",\"deviceId\":\"A10000000002\"}");
        String added = pageCall(page, "requestResult", ApiUrls.apiUrl + "storage/addAhsDevice");
        assertTrue(added, added.contains("'success'"));
        String devices = devicesOf(page, userId, android::post);
        assertTrue(devices, devices.contains("A10000000001") && devices.contains("A10000000002"));
    }

    private BatteryScanActivityNew scanner(Intent intent) throws Exception {
        BatteryScanActivityNew scanner = launch(BatteryScanActivityNew.class, intent);
        // Frames can be delivered only once the scanner has bound its analyzer, so the test waits
        // for that first.
        assertTrue(waitFor(CameraFrames::hasAnalyzer));
        return scanner;
    }

    /** The camera sees a label; returns the warning shown for it, or null. */
    private static String scanLabel(String serial) throws Exception {
        CameraFrames.deliver(serial);
        // The condition is already true, and the result of this call is ignored.
        waitFor(() -> true);
        Dialog warning = ShadowDialog.getLatestDialog();
        // A warning counts only while it is showing; earlier ones are dismissed below, so an
        // accepted serial gives null.
        if (warning == null || !warning.isShowing()) {
            return null;
        }
        String text = ((TextView) warning.findViewById(R.id.content)).getText().toString();
        // Dismisses the warning so that a later accepted serial is not read as this same warning.
        warning.findViewById(R.id.ok).performClick();
        return text;
    }

    @Test
    public void scannedBatterySerialsGoBackToThePage() throws Exception {
        RemoteAhsActivity remote = loggedIn();
        WebView page = remote.findViewById(R.id.webView);
        ((RemoteAhsActivity.JsBridge) bridge(page, "android")).toBatteryScan("[\"BAT0001\"]");
        ShadowActivity.IntentForResult scan = shadowOf(remote).getNextStartedActivityForResult();
        BatteryScanActivityNew scanner = scanner(scan.intent);
        assertNull(scanLabel("BAT0002"));
        scanner.findViewById(R.id.bt_submit).performClick();
        shadowOf(remote).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // Only the newly scanned serial goes back; BAT0001, which the page already had, is not in
        // the result.
        assertEquals("javascript:onScanResult('[\"BAT0002\"]')", pageCall(page, "onScanResult"));
    }

    @Test
    public void duplicateOddOrEmptySerialIsRefused() throws Exception {
        BatteryScanActivityNew scanner = scanner(new Intent(RuntimeEnvironment.getApplication(), BatteryScanActivityNew.class)
                .putExtra(BatteryScanActivityNew.batteryListExtra, "[\"BAT0001\"]"));
        // BAT0001 is refused as a repeat of the serial passed in; BAT-0003 is refused for its
        // form.
        assertEquals(scanner.getString(R.string.scan_battery_error_repeat), scanLabel("BAT0001"));
        assertEquals(scanner.getString(R.string.msg_battery_scan_error), scanLabel("BAT-0003"));
        assertNull(scanLabel("BAT0002"));
        RecyclerView list = scanner.findViewById(R.id.rv_battery_list);
        // after a serial is taken the scanner rests 2 s (ScanResetTask) before it reads the next label
        assertNull(scanLabel("BAT0004"));
        // One item, BAT0002: the serial passed in is not listed, and BAT0004 arrived during the
        // rest.
        assertEquals(1, list.getAdapter().getItemCount());
        // 2.1 s outlasts the 2 s rest, so the same label is taken this time.
        Thread.sleep(2100);
        assertNull(scanLabel("BAT0004"));
        assertEquals(2, list.getAdapter().getItemCount());
        // the user clears the scanned serial and submits
        ((EditText) list.getChildAt(0).findViewById(R.id.et_sn)).setText("");
        // Submitting with an empty serial shows the empty-serial error and keeps the screen open.
        scanner.findViewById(R.id.bt_submit).performClick();
        assertEquals(scanner.getString(R.string.scan_battery_error_null),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString());
        assertFalse(scanner.isFinishing());
    }
}

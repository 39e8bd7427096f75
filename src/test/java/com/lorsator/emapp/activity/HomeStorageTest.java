package com.lorsator.emapp.activity;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static com.lorsator.emapp.AppTestSupport.startCloud;
import static com.lorsator.emapp.DeviceTestSupport.bridge;
import static com.lorsator.emapp.DeviceTestSupport.pageCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.lorsator.emapp.apStorage.MainActivityByStorage;
import com.meltato.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BiConsumer;

import app.util.ApiUrls;
import standin.cloud.CloudServer;

/** C32 remote home storage; C33 add a home-storage device. */
@RunWith(RobolectricTestRunner.class)
public class HomeStorageTest {
    private CloudServer cloud;
    private String userId;

    @Before
    public void setUp() throws Exception {
        cloud = startCloud();
        userId = cloud.addUser("home", "home123", "home@example.com");
        cloud.addAhsDevice(userId, "A10000000001");
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** The owner of a home storage system logs in and lands on the remote AHS pages. */
    private RemoteAhsActivity loggedIn() throws Exception {
        LoginActivity login = launch(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.email)).setText("home");
        ((EditText) login.findViewById(R.id.password)).setText("home123");
        login.findViewById(R.id.email_sign_in_button).performClick();
        Intent remote = nextStarted(RemoteAhsActivity.class);
        assertNotNull(remote);
        return launch(RemoteAhsActivity.class, remote);
    }

    /** The page asks the cloud for the user's devices; the answer it gets. */
    private static String devicesOf(WebView page, String userId, BiConsumer<String, String> post) throws Exception {
        String url = ApiUrls.apiUrl + "storage/getStorageInfoList";
        post.accept(url, "{\"userId\":\"" + userId + "\"}");
        return pageCall(page, "requestResult", url);
    }

    @Test
    public void remotePagesListTheDevicesAndOpenOne() throws Exception {
        WebView page = loggedIn().findViewById(R.id.webView);
        RemoteAhsActivity.JsBridge android = bridge(page, "android");
        android.getUserId();
        assertEquals("javascript:getUserIdResult('" + userId + "')", pageCall(page, "getUserIdResult"));
        String devices = devicesOf(page, userId, android::post);
        assertTrue(devices, devices.contains("'success'") && devices.contains("A10000000001"));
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
        android.gotoScanEcu("1");
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        RegisterChooseScanEcuActivity scanner = launch(RegisterChooseScanEcuActivity.class, scan.intent);
        scanner.getCaptureHelper().onDecoded("A10000000002");
        shadowOf(screen).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("javascript:scanEcuResult('A10000000002')", pageCall(page, "scanEcuResult"));
        android.post(ApiUrls.apiUrl + "storage/addAhsDevice", "{\"userId\":\"" + userId + "\",\"deviceId\":\"A10000000002\"}");
        String added = pageCall(page, "requestResult", ApiUrls.apiUrl + "storage/addAhsDevice");
        assertTrue(added, added.contains("'success'"));
        String devices = devicesOf(page, userId, android::post);
        assertTrue(devices, devices.contains("A10000000001") && devices.contains("A10000000002"));
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
    }
}

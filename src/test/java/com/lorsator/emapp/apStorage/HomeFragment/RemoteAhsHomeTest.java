/*
 * Tests the remote pages of one home-storage device, served as web pages inside
 * MainActivityByStorage. setUp starts the cloud and adds a user owning device A10000000001.
 * devicePages logs in to the device list, asks its bridge to open the device and launches the
 * started activity. The test then checks the home route, the bridge answers for the device id and
 * a cloud POST, the settings route on the other tab, and log-out from that page.
 */
package com.lorsator.emapp.apStorage.HomeFragment;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.loginTo;
import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static com.lorsator.emapp.AppTestSupport.startCloud;
import static com.lorsator.emapp.DeviceTestSupport.bridge;
import static com.lorsator.emapp.DeviceTestSupport.pageCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.activity.LoginActivity;
import com.lorsator.emapp.activity.RemoteAhsActivity;
import com.lorsator.emapp.apStorage.LocalStorage;
import com.lorsator.emapp.apStorage.MainActivityByStorage;
import com.meltato.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.ApiUrls;
import standin.cloud.CloudServer;

/** S11: the remote home-storage pages of one device (home and settings tabs). */
@RunWith(RobolectricTestRunner.class)
public class RemoteAhsHomeTest {
    private CloudServer cloud;
    /**
     * Returned by the cloud when the user is added; sent as the body of the POST the page makes.
     */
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

    /** Log-in, the device list page, and the device's own pages. */
    private MainActivityByStorage devicePages() throws Exception {
        WebView list = loginTo(RemoteAhsActivity.class, "home", "home123").findViewById(R.id.webView);
        ((RemoteAhsActivity.JsBridge) bridge(list, "android")).toAhsDetailPage("A10000000001");
        // The list page's bridge opens the device by starting MainActivityByStorage.
        Intent detail = nextStarted(MainActivityByStorage.class);
        assertNotNull(detail);
        return launch(MainActivityByStorage.class, detail);
    }

    @Test
    public void homeAndSettingsPagesServeTheDevice() throws Exception {
        MainActivityByStorage main = devicePages();
        LocalStorage.idle(500);
        WebView home = main.findViewById(R.id.webView);
        // The home tab loads remote-ahs.html at the home route with a query string.
        assertTrue(shadowOf(home).getLastLoadedUrl().startsWith(ApiUrls.BASE_URL + "/remote-ahs.html#/home?"));
        HomeFragmentByAhsStorage.HomeJsBridge android = bridge(home, "android");
        // The answer comes back as a script calling getDeviceIdResult on the page.
        android.getDeviceId();
        assertEquals("javascript:getDeviceIdResult('A10000000001')", pageCall(home, "getDeviceIdResult"));
        // the page reads the device's data from the cloud through the bridge
        String url = ApiUrls.apiUrl + "storage/getStorageInfoList";
        // The request goes through the app with a JSON body, and the reply is a requestResult call
        // naming this URL.
        android.post(url, "{\"userId\":\"" + userId + "\"}");
        // The URL argument picks the requestResult call for this request.
        String answer = pageCall(home, "requestResult", url);
        // The status is passed to the page as the quoted literal 'success'.
        assertTrue(answer, answer.contains("'success'") && answer.contains("A10000000001"));
        // the settings tab is the settings page of the same app
        main.findViewById(R.id.navigation_about).performClick();
        LocalStorage.idle(500);
        WebView setting = null;
        // The settings tab is another HomeFragmentByAhsStorage; only a visible one counts, and if
        // several were visible the last would win.
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFragmentByAhsStorage && f.isVisible()) setting = f.getView().findViewById(R.id.webView);
        }
        assertNotNull(setting);
        assertTrue(shadowOf(setting).getLastLoadedUrl().startsWith(ApiUrls.BASE_URL + "/remote-ahs.html#/setting?"));
        // logging out from the page
        ((HomeFragmentByAhsStorage.HomeJsBridge) bridge(setting, "android")).loginBack();
        assertNotNull(nextStarted(LoginActivity.class));
        assertNull(BaseApplication.getLoginInfo());
    }
}

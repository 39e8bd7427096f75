/*
 * Starts account screens by explicit intent, as the host would, after logging in as demo against a
 * CloudServer created for each test. It then checks what each screen loads from that server. setUp
 * starts the cloud before logging in, and tearDown stops it. Each check first waits with waitFor,
 * because the data arrives after the screen has started. The pricing page's request is made by
 * calling its bridge, as the page's script would.
 */
package com.lorsator.emapp.activity;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.startCloud;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static com.lorsator.emapp.activity.LoginEntriesTest.bridge;
import static com.lorsator.emapp.activity.LoginEntriesTest.lastScript;
import static com.lorsator.emapp.activity.LoginEntriesTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meltato.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.lorsator.emapp.BaseApplication;

import app.util.ApiUrls;
import standin.cloud.CloudServer;

/** Account screens nothing in the app starts, started by their intent as the host would, after a log-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountOrphanScreensTest {
    /**
     * A fresh server for each test, stopped in tearDown.
     */
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = startCloud();
        // Runs after startCloud, so the log-in has a server to answer it, and the screens below
        // find a logged-in user.
        login("demo", "demo123", MainActivity.class);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * An explicit intent with no extras, so each screen must get everything it needs on its own.
     */
    private static <T extends android.app.Activity> T start(Class<T> screen) {
        return launch(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /**
     * row is the id of a setting row; its value text sits in that row's
     * two_info_setting_unit_value child.
     */
    private static String value(android.app.Activity activity, int row) {
        return ((TextView) activity.findViewById(row).findViewById(R.id.two_info_setting_unit_value)).getText().toString();
    }

    @Test
    public void accountScreenShowsTheUserTheInstallerAndTheEcus() throws Exception {
        SettingCountActivity account = start(SettingCountActivity.class);
        // Waits on both the installer name and the ECU adapter, because both are filled only after
        // the cloud answers. The later assertions then read settled views.
        assertTrue(waitFor(() -> "installer".equals(value(account, R.id.installerName))
                && ((RecyclerView) account.findViewById(R.id.ecu_recycler_view)).getAdapter() != null));
        assertEquals("demo", value(account, R.id.userName));
        assertEquals("Berlin", value(account, R.id.city));
        assertEquals(1, ((RecyclerView) account.findViewById(R.id.ecu_recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void pvDynamicPricingPageGetsTheEnergyFunctionsOfTheUser() throws Exception {
        PvDynamicPricingActivity pricing = start(PvDynamicPricingActivity.class);
        // Only the page and the start of its query after "#/?" are checked; the parameters that
        // follow are not.
        assertTrue(shadowOf((WebView) pricing.findViewById(R.id.webView)).getLastLoadedUrl().startsWith(ApiUrls.webUrl + "/pv-dynamic-pricing.html#/?"));
        ((PvDynamicPricingActivity.JavascriptBridge) bridge(pricing, "android")).post(ApiUrls.energyManagementMenuUrl,
                "{\"userId\":\"" + BaseApplication.getLoginInfo().getUser().getId() + "\"}");
        // The answer reaches the page as a requestResult( call. String.valueOf turns a null script
        // into "null", so polling before any script is harmless.
        assertTrue(waitFor(() -> String.valueOf(lastScript(pricing)).startsWith("javascript:requestResult(")));
        assertTrue(lastScript(pricing).contains("'success'") && lastScript(pricing).contains("dynamicPricing"));
    }

    @Test
    public void afterSalesContactsAreListedAndATapWritesAnEmail() throws Exception {
        ContactAfterSalesActivity contacts = start(ContactAfterSalesActivity.class);
        RecyclerView list = contacts.findViewById(R.id.history);
        // The list holds three contacts once the cloud has answered.
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 3));
        // Gives the RecyclerView a size so it creates child views; without the layout,
        // getChildAt(0) would be null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        TextView first = list.getChildAt(0).findViewById(androidx.core.R.id.title);
        assertEquals("Europe", first.getText().toString());
        // Tapping the first contact (Europe) starts an ACTION_SENDTO intent to that contact's
        // mailto address.
        list.getChildAt(0).performClick();
        Intent mail = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support.eu@example.com", mail.getDataString());
    }
}

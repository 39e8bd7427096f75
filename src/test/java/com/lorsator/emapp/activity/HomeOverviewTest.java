/*
 * Checks which home page MainActivity shows after login, based on what the CloudServer reports
 * about the user's system, and what that page displays. The meter case reads the lifetime totals,
 * adds readings and pulls to refresh. The other cases change a cloud setting before login, so the
 * first fragment, tagged "f0", is of another class. The flow page's JavaScript bridge is called
 * directly to reach the cloud.
 */
package com.lorsator.emapp.activity;

import static com.lorsator.emapp.AppTestSupport.loginToMain;
import static com.lorsator.emapp.AppTestSupport.startCloud;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static com.lorsator.emapp.activity.DataFragmentTest.ECU;
import static com.lorsator.emapp.activity.DataFragmentTest.berlin;
import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.lorsator.emapp.BaseApplication;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.meltato.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.ApiUrls;
import standin.cloud.CloudServer;

/** C13: the home overview of the user's system, in the variant the system calls for. */
@RunWith(RobolectricTestRunner.class)
public class HomeOverviewTest {
    /**
     * The system id whose flow flag the flow-page test sets.
     */
    static final String SYSTEM = "c3d4e5f60718293a4b5c6d7e8f010203";
    private CloudServer cloud;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own cloud, so settings changed before one login do not carry into the
        // next test.
        cloud = startCloud();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private float number(int id) {
        // Reads from the decor view so that views of whichever fragment is attached are found; the
        // text must parse as a float, or the test fails.
        return Float.parseFloat(text(main.getWindow().getDecorView(), id));
    }

    @Test
    public void meterHomeShowsLifetimeOfStoredReadingsAndRefreshes() throws Exception {
        main = loginToMain("demo", "demo123");
        // The totals load after login, so the test waits until the value view exists and has text
        // before it takes the baseline.
        assertTrue(waitFor(() -> main.findViewById(R.id.tv_power_saved_value) != null
                && !text(main.getWindow().getDecorView(), R.id.tv_power_saved_value).isEmpty()));
        float produced = number(R.id.tv_power_saved_value);
        float consumed = number(R.id.tv_total_consumed_value);

        // one more hour of readings: 2 kWh produced, 0.5 kWh consumed
        cloud.addMeterReading(ECU, berlin("2024-06-01T10:00"), 2000, 500);
        cloud.addMeterReading(ECU, berlin("2024-06-01T11:00"), 2000, 500);
        ((SmartRefreshLayout) main.findViewById(R.id.smart_refresh_layout)).autoRefresh();
        // Compares against the baseline rather than an absolute value, since the cloud already
        // holds readings at login; the 0.01 margin absorbs float rounding.
        assertTrue(waitFor(() -> Math.abs(number(R.id.tv_power_saved_value) - produced - 2) < 0.01));
        assertEquals(consumed + 0.5, number(R.id.tv_total_consumed_value), 0.01);
        assertEquals("kWh", text(main.getWindow().getDecorView(), R.id.tv_power_saved_unit));
    }

    @Test
    public void systemWithoutMeterGetsSummaryHome() throws Exception {
        // Set before login, so the main screen already sees a system without a meter.
        cloud.setMeter(ECU, false);
        main = loginToMain("demo", "demo123");
        assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("f0") instanceof HomeFragment));
        View capacity = main.findViewById(R.id.home_capacity);
        // four modules of 400 W
        assertTrue(waitFor(() -> "1.6".equals(text(capacity, R.id.card_index_view_value))));
    }

    @Test
    public void powerFlowSystemGetsFlowPageWithItsBridge() throws Exception {
        cloud.setFlowShowFlag(SYSTEM, "1");
        main = loginToMain("demo", "demo123");
        // With flow flag "1", the first fragment is a MaterFragment that holds the flow web page.
        assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("f0") instanceof MaterFragment));
        android.webkit.WebView page = main.findViewById(R.id.webView);
        assertThat(shadowOf(page).getLastLoadedUrl(), containsString(ApiUrls.webAppBaseUrl + "/ecuR-dual-meter.html#/home?locale="));

        // the page asks the cloud through the app
        MaterFragment.JsBridge bridge = (MaterFragment.JsBridge) shadowOf(page).getJavascriptInterface("android");
        // The body names the logged-in user's id, read from BaseApplication after login.
        bridge.post(ApiUrls.USER_SUMMARY, "{\"userId\":\"" + BaseApplication.getLoginInfo().getId() + "\"}");
        // The answer comes back as evaluated JavaScript, requestResult(url, 'success', ...), which
        // the test polls for.
        assertTrue(waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript())
                .startsWith("javascript:requestResult('" + ApiUrls.USER_SUMMARY + "','success'")));
        // The summary the page receives carries the same 1.6 capacity that the summary home shows.
        assertThat(shadowOf(page).getLastEvaluatedJavascript(), containsString("\"capacity\":1.6"));
    }
}

/*
 * Tests the performance page, drawer entry 1, which draws its charts in a WebView by loading
 * javascript: URLs that call functions of chart.html. The tests read the URL loaded last to see
 * which chart was called and with which series. They step back through days, switch to month
 * energy, open the full-screen chart, and reach a day with no readings.
 */
package com.meltato.main.data.access;

import static com.lorsator.emapp.AppTestSupport.assertPageDefines;
import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static com.meltato.LegacyTestSupport.PASSWORD;
import static com.meltato.LegacyTestSupport.USER;
import static com.meltato.LegacyTestSupport.logIn;
import static com.meltato.LegacyTestSupport.openPage;
import static com.meltato.LegacyTestSupport.startLegacy;
import static com.meltato.LegacyTestSupport.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.meltato.R;
import com.meltato.main.menu.MenuActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.legacy.LegacyCloudServer;

@RunWith(RobolectricTestRunner.class)
public class PerformanceFragmentTest {
    private LegacyCloudServer legacy;

    @Before
    public void setUp() throws Exception {
        legacy = startLegacy();
    }

    @After
    public void tearDown() {
        legacy.stop();
    }

    /** Waits until the page's chart is called with the script that starts with call. */
    private static boolean chartCalled(WebView chart, String call) throws InterruptedException {
        // Before any load, the last URL is null; String.valueOf turns it into "null", so the check
        // fails and the test keeps waiting instead of throwing.
        return waitFor(() -> String.valueOf(shadowOf(chart).getLastLoadedUrl()).startsWith("javascript:" + call));
    }

    private static MenuActivity performancePage() throws Exception {
        MenuActivity menu = logIn(USER, PASSWORD);
        openPage(menu, 1);
        return menu;
    }

    @Test
    public void chartsShowTheEcusPowerOfADayAndEnergyOfItsMonth() throws Exception {
        MenuActivity menu = performancePage();
        WebView chart = menu.findViewById(R.id.chatview);
        // Today's series has one point, 00:00, at 200 + 100 = 300 W summed over both modules.
        assertTrue(chartCalled(chart, "ViewDayPower([\"00:00\"],[300],"));
        menu.findViewById(R.id.backTimeButton).performClick();
        String yesterday = today().minusDays(1).toString();
        // Yesterday sums to 100+50, 300+150 and 150+80 W at its three times, and the date button
        // shows that day.
        assertTrue(chartCalled(chart, "ViewDayPower([\"08:00\",\"12:00\",\"16:00\"],[150,450,230],"));
        assertEquals(yesterday, ((TextView) menu.findViewById(R.id.timebutton)).getText().toString());
        menu.findViewById(R.id.monthEnergy).performClick();
        assertTrue(chartCalled(chart, "ViewMonthEnergy(["));
        // The month series includes yesterday's 0.4 + 0.2 + 1.2 + 0.6 + 0.6 + 0.3 = 3.3 kWh.
        assertTrue(shadowOf(chart).getLastLoadedUrl().contains("3.3"));

        // the full-screen chart shows the same series once its page has loaded
        menu.findViewById(R.id.totalChatButton).performClick();
        Intent intent = nextStarted(TotalChatViewActivity.class);
        TotalChatViewActivity full = launch(TotalChatViewActivity.class, intent);
        WebView big = full.findViewById(R.id.chatTotalview);
        // The full-screen view first loads chart.html, and assertPageDefines checks that this page
        // defines every function that the app calls on it.
        assertEquals("file:///android_asset/chart.html", shadowOf(big).getLastLoadedUrl());
        assertPageDefines("file:///android_asset/chart.html",
                "ViewDayPower", "ViewMonthEnergy", "ViewYearEnergy", "ViewAllEnergy", "noData");
        // The test fires onPageFinished itself; the series is sent to the big chart only after
        // that event.
        shadowOf(big).getWebViewClient().onPageFinished(big, "file:///android_asset/chart.html");
        assertTrue(shadowOf(big).getLastLoadedUrl().startsWith("javascript:ViewMonthEnergy(["));
        assertTrue(shadowOf(big).getLastLoadedUrl().contains("3.3"));
    }

    @Test
    public void dayWithoutReadingsShowsNoData() throws Exception {
        MenuActivity menu = performancePage();
        WebView chart = menu.findViewById(R.id.chatview);
        assertTrue(chartCalled(chart, "ViewDayPower("));
        menu.findViewById(R.id.backTimeButton).performClick();
        assertTrue(chartCalled(chart, "ViewDayPower([\"08:00\""));
        menu.findViewById(R.id.backTimeButton).performClick();
        // Two days back there are no readings, so noData() is called and the full-screen button is
        // hidden.
        assertTrue(chartCalled(chart, "noData()"));
        assertEquals(View.GONE, menu.findViewById(R.id.totalChatButton).getVisibility());
    }
}

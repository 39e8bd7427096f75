package com.lorsator.emapp.apStorage.DataFragment;

import static com.lorsator.emapp.AppTestSupport.assertPageDefines;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.lorsator.emapp.apStorage.LocalStorage;
import com.lorsator.emapp.apStorage.LocalStorageTest;
import com.lorsator.emapp.ecuModel.MainActivityByEcu;
import com.meltato.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** History charts of a local storage device (Data tab): the script the chart page is given. */
@RunWith(RobolectricTestRunner.class)
public class LocalHistoryTest extends LocalStorageTest {

    /**
     * The chart page finished loading and ran initView: the data script the screen hands it next.
     * The page is in the app and defines initView, the data function and echartsClean.
     */
    static String chartScript(WebView chart, String page) throws Exception {
        assertTrue(waitFor(() -> shadowOf(chart).getLastLoadedUrl() != null && shadowOf(chart).getLastLoadedUrl().endsWith(page)));
        String url = shadowOf(chart).getLastLoadedUrl();
        shadowOf(chart).getWebViewClient().onPageFinished(chart, url);
        assertTrue(shadowOf(chart).getLastEvaluatedJavascript().startsWith("javascript:initView("));
        shadowOf(chart).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        String script = shadowOf(chart).getLastEvaluatedJavascript();
        assertPageDefines(url, "initView", script.substring("javascript:".length(), script.indexOf('(')), "echartsClean");
        return script;
    }

    /** Taps a period tab and waits for its read (the loading dialog gone), which the screen draws with the tab then chosen. */
    private static void tapPeriodTab(android.app.Activity screen, int tab) throws InterruptedException {
        ViewGroup tabs = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.tablayout)).getChildAt(0);
        tabs.getChildAt(tab).performClick();
        LocalStorage.settle();
    }

    @Test
    public void overviewShowsTodaysPowerAndEnergyOfEveryYear() throws Exception {
        device.addReading("20230601100000", 2000, 500, 1000, -500, 60);
        device.addReading("20230601110000", 0, 500, 0, 500, 70);
        MainActivityByEcu main = LocalStorage.connectFromLogin();
        main.findViewById(R.id.navigation_data).performClick();
        LocalStorage.idle(500);
        WebView chart = main.findViewById(R.id.aaChartView_down);
        assertNotNull(chart);
        tapPeriodTab(main, 0);
        String today = chartScript(chart, "producedAndConsumedChart.html");
        assertTrue(today, today.startsWith("javascript:dataView(0,[\"00:00\",\"00:15\""));
        tapPeriodTab(main, 3);
        String years = chartScript(chart, "powerDistributionChart.html");
        // 2023: 2 kWh produced, 1 kWh charged, 0.5 kWh exported, 0.5 kWh consumed
        assertTrue(years, years.startsWith("javascript:dataView(3,[\"2023\","));
        assertTrue(years, years.contains("[\"2.00\","));
    }

    @Test
    public void batteryHistoryShowsChargeAndDischarge() throws Exception {
        MainActivityByEcu main = LocalStorage.connectFromLogin();
        main.findViewById(R.id.navigation_data).performClick();
        LocalStorage.idle(500);
        main.findViewById(R.id.data_title_change).performClick();
        LocalStorage.pick(1);
        WebView chart = main.findViewById(R.id.aaChartView);
        String today = chartScript(chart, "storageChart.html");
        assertTrue(today, today.startsWith("javascript:dataView(0,"));
    }
}

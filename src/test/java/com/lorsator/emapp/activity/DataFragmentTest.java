/*
 * Drives the data tab of MainActivity against a CloudServer seeded with readings, then checks the
 * day chart call, the totals and the dialog for a tapped point. Robolectric runs no JavaScript, so
 * pageFinishesAndCharts plays the browser: it ends each page load by hand and watches for the
 * app's javascript:dataView call, which dayChart then returns. openDataTab must run before
 * chooseDate and dayChart, because it sets main and tabs. Its settle step lets the loads started
 * on opening end, so the chosen date's load is the one that reaches the chart.
 */
package com.lorsator.emapp.activity;

import static com.lorsator.emapp.AppTestSupport.assertPageDefines;
import static com.lorsator.emapp.AppTestSupport.loginToMain;
import static com.lorsator.emapp.AppTestSupport.pick;
import static com.lorsator.emapp.AppTestSupport.startCloud;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsator.emapp.view.DataSlidingTabsView;
import com.lorsator.emapp.view.DataThreeUnitView;
import com.meltato.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;

import app.util.JsCallback;
import standin.cloud.CloudServer;

/** C15: power/energy charts of the meter or ECU on the data tab. */
@RunWith(RobolectricTestRunner.class)
public class DataFragmentTest {
    /**
     * Package-visible so that HomeOverviewTest seeds its meter readings under the same id.
     */
    static final String ECU = "d4e5f60718293a4b5c6d7e8f01020304";
    private CloudServer cloud;
    private MainActivity main;
    private DataSlidingTabsView tabs;
    /**
     * The WebViewClient that was last given onPageFinished; a different client on the page means a
     * new load has begun.
     */
    private WebViewClient finished;
    /**
     * The last file: URL loaded on the chart page, kept because later loads replace the last
     * loaded URL with javascript: calls.
     */
    private String pageUrl;

    @Before
    public void setUp() throws Exception {
        // A fresh cloud for every test, so readings added in one test never show up in another.
        cloud = startCloud();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * Reads an ISO local date-time as Berlin wall-clock time; "2024-06-01T10:00" falls in summer
     * time, UTC+2, so it gives the epoch millis of 08:00 UTC.
     */
    static long berlin(String localTime) {
        return LocalDateTime.parse(localTime).atZone(ZoneId.of("Europe/Berlin")).toInstant().toEpochMilli();
    }

    /**
     * Plays the browser for the day chart (no JavaScript runs here): each load of the page (the app
     * gives every load a new WebViewClient) finishes once. True once the app has called the chart.
     */
    private boolean pageFinishesAndCharts() {
        WebView page = tabs.getChartViewMap().get("0");
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Compares by identity: only a new client marks a new load, so each load is finished
        // exactly once.
        if (client != finished) {
            finished = client;
            String url = shadowOf(page).getLastLoadedUrl();
            // The URL passed to onPageFinished stays the page's file: URL even after the last load
            // was a javascript: call.
            if (url.startsWith("file:")) pageUrl = url;
            client.onPageFinished(page, pageUrl);
        }
        // True only once the app has pushed its data to the page as a javascript:dataView( call.
        return shadowOf(page).getLastLoadedUrl().startsWith("javascript:dataView(");
    }

    /** The chart call the app makes on the day chart page once its data is in; the page defines what it calls. */
    private String dayChart() throws Exception {
        assertTrue(waitFor(this::pageFinishesAndCharts));
        // Checks that the page file itself defines the JavaScript functions the app calls on it.
        assertPageDefines(pageUrl, "initView", "dataView", "getOptionToJava");
        return shadowOf(tabs.getChartViewMap().get("0")).getLastLoadedUrl();
    }

    /** Lets the screen's loads in flight (the first one and the meter pre-selection) finish before the user acts. */
    private void settle() throws InterruptedException {
        // Twenty rounds of 200 ms looper time and 100 ms real sleep, about 4 s on the looper and 2
        // s of wall time, so background loads and their main-thread callbacks can both land.
        for (int i = 0; i < 20; i++) {
            pageFinishesAndCharts();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
        }
    }

    private void openDataTab() throws Exception {
        main = loginToMain("demo", "demo123");
        main.findViewById(R.id.navigation_data).performClick();
        // The fragment's view appears only after the navigation click is handled, so the test
        // polls for it before it sets tabs.
        assertTrue(waitFor(() -> main.findViewById(R.id.sample_content_fragment) != null));
        tabs = main.findViewById(R.id.sample_content_fragment);
        settle();
    }

    private void chooseDate(String year, String month, String day) {
        main.findViewById(R.id.data_calendar).performClick();
        // pick fills in the date dialog that the calendar click just opened, which must be the
        // latest dialog.
        pick(ShadowDialog.getLatestDialog(), year, month, day);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void meterDayChartAndTotalsOfChosenDay() throws Exception {
        // Two readings an hour apart; the asserted totals equal the mean power over that hour:
        // (2000 + 1000) / 2 W for one hour is 1.5 kWh, and (500 + 1000) / 2 W is 0.75 kWh.
        cloud.addMeterReading(ECU, berlin("2024-06-01T10:00"), 2000, 500);
        cloud.addMeterReading(ECU, berlin("2024-06-01T11:00"), 1000, 1000);
        openDataTab();
        chooseDate("2024", "06", "01");

        assertEquals("2024-06-01", text(R.id.data_calendar));
        // The meter chart call carries the hour labels, then true and the first values of each
        // reading as decimal strings.
        assertThat(dayChart(), startsWith("javascript:dataView(0,[\"10:00\",\"11:00\"],true,[\"2000.0\",\"1000.0\"]"));
        // produced 1.5 kWh and used 0.75 kWh between the two readings
        assertTrue(waitFor(() -> "1.50".equals(text(R.id.data_meter_top_left_data))));
        assertEquals("0.75", text(R.id.data_meter_top_right_data));

        // a tapped point: the page hands its values to the app, which lists them
        JsCallback point = (JsCallback) shadowOf(tabs.getChartViewMap().get("0")).getJavascriptInterface("dataChartFunction");
        // The callback string holds key%%value pairs joined by &&; the two pairs here become the
        // dialog's two rows, with Usage second.
        point.callBack("Time%%10:00&&Usage%%500.0 W");
        // Runs the pending main-thread work before the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.data_dialog_recycle);
        assertEquals(2, rows.getChildCount());
        assertEquals("Usage", ((TextView) rows.getChildAt(1).findViewById(R.id.data_dialog_title)).getText().toString());
        assertEquals("500.0 W", ((TextView) rows.getChildAt(1).findViewById(R.id.data_dialog_body)).getText().toString());

        // closed with Back, the next tapped point (one without a value) opens a dialog again
        ShadowDialog.getLatestDialog().onBackPressed();
        // An empty value after %% still gives a row, whose body is empty.
        point.callBack("Time%%11:00&&Usage%%");
        shadowOf(Looper.getMainLooper()).idle();
        rows = ShadowDialog.getLatestDialog().findViewById(R.id.data_dialog_recycle);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", ((TextView) rows.getChildAt(1).findViewById(R.id.data_dialog_body)).getText().toString());
    }

    @Test
    public void choosingEcuShowsItsPowerCurve() throws Exception {
        // ECU readings of 300 W and 100 W an hour apart: their mean, 200 W for one hour, is the
        // 0.20 kWh asserted below, and 300.0 is the larger of the two.
        cloud.addReading("e5f60718293a4b5c6d7e8f0102030401", berlin("2024-06-01T10:00"), 300);
        cloud.addReading("e5f60718293a4b5c6d7e8f0102030401", berlin("2024-06-01T11:00"), 100);
        openDataTab();
        main.findViewById(R.id.data_title_change).performClick();
        ListView types = ShadowDialog.getLatestDialog().findViewById(R.id.option_list);
        // Item 0 of the type list has to be the ECU type, as the title check below requires.
        shadowOf(types).performItemClick(0);
        assertTrue(waitFor(() -> text(R.id.data_title).equals(main.getString(R.string.ecu_type))));
        // Switching the type starts new loads; settling again keeps them from overtaking the
        // chosen date's chart call.
        settle();
        chooseDate("2024", "06", "01");

        // For an ECU the first series is false and empty, and the power values follow after true
        // as integer strings.
        assertThat(dayChart(), startsWith("javascript:dataView(0,[\"10:00\",\"11:00\"],false,[],true,[\"300\",\"100\"]"));
        assertTrue(waitFor(() -> "0.20".equals(text(R.id.data_left_data))));
        assertEquals("300.0", text(R.id.data_right_data));
    }

    @Test
    public void meterTotalWithoutAValueShowsDashes() {
        // Built in a bare activity, so only the view's own handling of the values is under test.
        DataThreeUnitView three = new DataThreeUnitView(Robolectric.buildActivity(Activity.class).setup().get(), null);
        three.setValues("1.50", "kWh", "0.75", "kWh", "--", "kWh", "Production", "Usage", "Sell");
        assertEquals("--", ((TextView) three.findViewById(R.id.data_meter_right_data)).getText().toString());
    }
}

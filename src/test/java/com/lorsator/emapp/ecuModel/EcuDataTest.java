package com.lorsator.emapp.ecuModel;

import static com.lorsator.emapp.AppTestSupport.waitFor;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.click;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.clickText;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.connected;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.onHotspotOf;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.pick;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lorsator.emapp.ecuModel.AAChartCoreLib.AAChartCreator.AAChartView;
import com.lorsator.emapp.ecuModel.AAChartCoreLib.AAChartCreator.AASeriesElement;
import com.meltato.R;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import standin.ecu.EcuDevice;

/** E06 each inverter live, E07 the ECU's production history, E08 the meter history. */
@RunWith(RobolectricTestRunner.class)
public class EcuDataTest {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private EcuDevice ecu;
    /**
     * Readings stamped with today's date plus a time fall on the day the data tab shows first.
     */
    private final String today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));

    @Before
    public void setUp() throws Exception {
        ecu = EcuDevice.start(0);
        ecu.setEcuId("215000011111");
        ecu.setSoftwareVersion("ECU-C-Z_C1.2.5");
        ecu.addInverter("806000012341");
        onHotspotOf(ecu);
    }

    @After
    public void tearDown() throws Exception {
        ecu.stop();
    }

    /**
     * The result of waitFor is not asserted here; if the fragment never appears, the getView call
     * fails instead.
     */
    private static View page(MainActivityByEcu main, int tab, String tag) throws InterruptedException {
        // click waits out the app's one-second click debounce before tapping, so consecutive tab
        // switches are not swallowed.
        click(main.findViewById(tab));
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static Object[] values(AAChartView chart, int series) {
        return ((AASeriesElement) chart.chartModel.series[series]).data;
    }

    @Test
    public void componentTabShowsEachPanelOfEachInverter() throws Exception {
        // Stamped three minutes ago so it counts as a live reading; each of the four values is one
        // panel's power in watts.
        ecu.addReading("806000012341", LocalDateTime.now().minusMinutes(3).format(TIME), 101, 102, 103, 104);
        MainActivityByEcu main = connected();
        View page = page(main, R.id.navigation_component, "f1");
        RecyclerView list = page.findViewById(R.id.recyclerView);
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() > 0));
        // The RecyclerView only creates row views after layout, so it is laid out before
        // rowShowing scans its children.
        EcuTestSupport.layOut(list);
        View row = EcuTestSupport.rowShowing(list, "806000012341");
        assertEquals("101", ((TextView) row.findViewById(R.id.tv4_power1)).getText().toString());
        assertEquals("104", ((TextView) row.findViewById(R.id.tv4_power4)).getText().toString());
    }

    @Test
    public void componentTabOfAModel02EcuShowsWholeWattsOfEachPanel() throws Exception {
        // A model "02" ECU shows two whole-watt panel values per row, in tv2_power1 and
        // tv2_power2.
        ecu.setEcuModel("02");
        ecu.addInverter("406000012342");
        ecu.addReading("406000012342", LocalDateTime.now().minusMinutes(3).format(TIME), 233, 120);
        MainActivityByEcu main = connected();
        RecyclerView list = page(main, R.id.navigation_component, "f1").findViewById(R.id.recyclerView);
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() > 0));
        EcuTestSupport.layOut(list);
        // findViewsWithText matches text that contains the string, so the last six digits find the
        // row however much of the id it shows.
        View row = EcuTestSupport.rowShowing(list, "012342");
        assertEquals("233", ((TextView) row.findViewById(R.id.tv2_power1)).getText().toString());
        assertEquals("120", ((TextView) row.findViewById(R.id.tv2_power2)).getText().toString());
    }

    @Test
    public void failedModuleFetchEndingAfterTheUserLeftTheTabIsDropped() throws Exception {
        MainActivityByEcu main = connected();
        // the ECU goes out of reach: the module fetch fails
        ecu.stop();
        click(main.findViewById(R.id.navigation_component));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("f1");
        RefreshLayout refresh = tab.requireView().findViewById(R.id.smart_refresh_layout);
        // the tab asks the ECU for the modules once its refresh indicator runs; the reply then waits
        for (int i = 0; i < 1000 && !refresh.isRefreshing(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(refresh.isRefreshing());
        // commitNow removes the tab synchronously while the fetch is outstanding; settle then lets
        // the failed reply arrive, and the test passes as long as nothing throws.
        main.getSupportFragmentManager().beginTransaction().remove(tab).commitNow();
        EcuTestSupport.settle();
    }

    @Test
    public void dataTabDrawsTodaysPowerCurveAndTheWeeksEnergy() throws Exception {
        // The curve sums the four panels: 4 × 100 = 400 W at 09:00 and 4 × 200 = 800 W at 09:30.
        ecu.addReading("806000012341", today + "090000", 100, 100, 100, 100);
        ecu.addReading("806000012341", today + "093000", 200, 200, 200, 200);
        MainActivityByEcu main = connected();
        View page = page(main, R.id.navigation_data, "f2");
        AAChartView chart = page.findViewById(R.id.aaChartView);
        assertTrue(waitFor(() -> chart.chartModel.categories.length == 2));
        assertArrayEquals(new String[]{"09:00", "09:30"}, chart.chartModel.categories);
        assertArrayEquals(new Object[]{400.0, 800.0}, values(chart, 0));

        clickText(page, main.getString(R.string.ecu_weekly));
        // The week switches the chart to columns; today's slot is 400 W × 0.5 h = 200 Wh = 0.2
        // kWh.
        assertTrue(waitFor(() -> "column".equals(chart.chartModel.chartType)));
        // 400 W for half an hour today; the other six days of the week are filled in with 0
        assertEquals(0.2, (Double) values(chart, 0)[values(chart, 0).length - 1], 0.001);

        // the year: twelve months in order, this month's energy in the last slot
        clickText(page, main.getString(R.string.ecu_yearly));
        // Month categories are yyyy/MM; the twelve run from eleven months back to this month, so
        // the day's 0.2 kWh is the whole of slot 11.
        String thisMonth = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/MM"));
        assertTrue(waitFor(() -> chart.chartModel.categories.length == 12 && thisMonth.equals(chart.chartModel.categories[11])));
        assertEquals(LocalDate.now().minusMonths(11).format(DateTimeFormatter.ofPattern("yyyy/MM")), chart.chartModel.categories[0]);
        assertEquals(0.2, (Double) values(chart, 0)[11], 0.001);
    }

    @Test
    public void anotherEcuOnTheHotspotIsNotShownAsThisOne() throws Exception {
        ecu.addReading("806000012341", today + "090000", 100, 100, 100, 100);
        MainActivityByEcu main = connected();
        // connected already recorded 215000011111 as the current device; changing the id before
        // the data tab reads the ECU makes that read see a different ECU.
        ecu.setEcuId("215000022222");
        page(main, R.id.navigation_data, "f2");
        assertTrue(waitFor(() -> main.getString(R.string.ecunotcomparedetail).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void meterHistoryShowsEachPhaseOfTheDay() throws Exception {
        ecu.addMeterReading(today + "120000", 300, 310, 320, -100, 50, 60);
        MainActivityByEcu main = connected();
        View page = page(main, R.id.navigation_data, "f2");
        click(page.findViewById(R.id.btn_data_list));
        // The data list picker's entry 1 switches the tab to meter history, which the title then
        // shows.
        pick(1);
        // The meter chart belongs to a child fragment of "f2", tagged "meterFragment", not to the
        // data tab's own view.
        AAChartView chart = main.getSupportFragmentManager().findFragmentByTag("f2").getChildFragmentManager()
                .findFragmentByTag("meterFragment").requireView().findViewById(R.id.aaChartView);
        assertTrue(waitFor(() -> chart.chartModel.categories.length == 1));
        assertEquals(main.getString(R.string.meter_history_data), ((TextView) page.findViewById(R.id.tv_choose_title)).getText().toString());
        assertArrayEquals(new String[]{"12:00"}, chart.chartModel.categories);
        // phase A: produced 300 W, exported 100 W, so the house used 200 W
        assertArrayEquals(new Object[]{300.0}, values(chart, 0));
        assertArrayEquals(new Object[]{-100.0}, values(chart, 1));
        assertArrayEquals(new Object[]{200.0}, values(chart, 2));
    }
}

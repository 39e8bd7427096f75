package com.lorsator.emapp.apStorage.DataFragment;

import static com.lorsator.emapp.AppTestSupport.startCloud;
import static com.lorsator.emapp.apStorage.DataFragment.LocalHistoryTest.chartScript;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.lorsator.emapp.apStorage.LocalStorage;
import com.lorsator.emapp.apStorage.MainActivityByStorage;
import com.lorsator.emapp.apStorage.OnlineStorage;
import com.meltato.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudServer;

/** History charts of an online storage system with PV (the demo account with a storage device). */
@RunWith(RobolectricTestRunner.class)
public class OnlineHistoryTest {
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = startCloud();
        cloud.addStorageDevice(OnlineStorage.DEMO_SYSTEM, "B0000000001");
        OnlineStorage.mqttService();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * The fragment's view exists only once it has been created, so this is called after its page
     * is shown.
     */
    private static WebView chartOf(Fragment page, int id) {
        return page.getView().findViewById(id);
    }

    @Test
    public void pvHistoryShowsTheSystemsEcuFromTheCloud() throws Exception {
        MainActivityByStorage main = OnlineStorage.logInToStorageHome();
        main.findViewById(R.id.navigation_data).performClick();
        LocalStorage.idle(500);
        main.findViewById(R.id.data_title_change).performClick();
        // Index 2 of the chooser is the PV chart in this test.
        LocalStorage.pick(2);
        // The PV chart is a child fragment of one of the main screen's fragments, so all their
        // child managers are searched; get() throws if none is an EcuChartFragmentByStorage.
        Fragment pv = main.getSupportFragmentManager().getFragments().stream()
                .flatMap(f -> f.getChildFragmentManager().getFragments().stream())
                .filter(f -> f instanceof EcuChartFragmentByStorage).findFirst().get();
        String today = chartScript(chartOf(pv, R.id.aaChartView), "ecu/chart.html");
        assertTrue(today, today.startsWith("javascript:dataView("));
    }

    @Test
    public void batteryHistoryShowsTheDeviceFromTheCloud() throws Exception {
        // One minute old, so the reading falls in today's range.
        cloud.addStorageReading("B0000000001", System.currentTimeMillis() - 60_000, 2000, 500, -1000, -500, 60);
        MainActivityByStorage main = OnlineStorage.logInToStorageHome();
        main.findViewById(R.id.navigation_data).performClick();
        LocalStorage.idle(500);
        main.findViewById(R.id.data_title_change).performClick();
        LocalStorage.pick(1);
        String today = chartScript(main.findViewById(R.id.aaChartView), "storageChart.html");
        assertTrue(today, today.startsWith("javascript:dataView(0,"));
    }

    @Test
    public void meterHistoryPageShowsTheMeterFromTheCloud() throws Exception {
        MainActivityByStorage main = OnlineStorage.logInToStorageHome();
        // nothing starts this page: the host adds it to the main screen
        DataFragmentForEma page = new DataFragmentForEma();
        main.getSupportFragmentManager().beginTransaction().add(R.id.menu_content, page).commitNow();
        page.getView().findViewById(R.id.btn_data_list).performClick();
        LocalStorage.pick(1);
        // The meter chart is found by its tag in the page's child fragments.
        Fragment meter = page.getChildFragmentManager().findFragmentByTag("meterFragment");
        String today = chartScript(chartOf(meter, R.id.aaChartView), "meter/chart.html");
        assertTrue(today, today.startsWith("javascript:dataView("));
    }
}

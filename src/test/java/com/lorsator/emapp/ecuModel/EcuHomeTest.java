package com.lorsator.emapp.ecuModel;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.connect;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.onHotspotOf;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.ecuModel.myView.CardIndexViewFromEMA;
import com.meltato.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import standin.ecu.EcuDevice;

/** E01 connect on the ECU's hotspot, E04 the real-time summary, E05 the ECU clock. */
@RunWith(RobolectricTestRunner.class)
public class EcuHomeTest {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private EcuDevice ecu;

    @Before
    public void setUp() throws Exception {
        ecu = EcuDevice.start(0);
        ecu.setEcuId("216000012345");
        ecu.setSoftwareVersion("ECU_R_PRO_2.1.0");
        ecu.addInverter("704000012342");
        ecu.addInverter("806000012341");
        // Captured once, so both readings are placed relative to the same instant.
        LocalDateTime now = LocalDateTime.now();
        // 250 W for 12 minutes = 0.05 kWh; only the first inverter reported in the last 30 minutes
        ecu.addReading("704000012342", now.minusMinutes(14).format(TIME), 120, 130);
        ecu.addReading("704000012342", now.minusMinutes(2).format(TIME), 150, 100);
        onHotspotOf(ecu);
    }

    @After
    public void tearDown() throws Exception {
        ecu.stop();
    }

    /**
     * Each card is a container whose value text sits in its card_index_view_value child.
     */
    private static String card(MainActivityByEcu main, int id) {
        return ((TextView) main.findViewById(id).findViewById(R.id.card_index_view_value)).getText().toString();
    }

    @Test
    public void connectingOnTheEcuHotspotShowsItsSummary() throws Exception {
        MainActivityByEcu main = connect();
        assertEquals(main.getString(R.string.ess_connect_ap), ((TextView) main.findViewById(R.id.tv_title_connected)).getText().toString());
        // "1/2" means one of the two inverters reported within the window; today and total are
        // equal because all seeded energy is from today.
        assertTrue(waitFor(() -> "1/2".equals(card(main, R.id.home_capacity))));
        assertEquals("0.05", card(main, R.id.home_today));
        assertEquals("0.05", card(main, R.id.home_total));
        assertEquals("216000012345", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        // The internet line reports internet_unconnected even though the ECU itself answers.
        assertTrue(waitFor(() -> ((TextView) main.findViewById(R.id.tv_internet_communication)).getText().toString()
                .contains(main.getString(R.string.internet_unconnected))));
    }

    @Test
    public void anEcuClockMoreThanFiveMinutesOffIsSetToThePhoneTime() throws Exception {
        // Two hours behind is past the five-minute limit; after connecting, the ECU's clock must
        // be within 60 s of the phone's.
        ecu.setTime(LocalDateTime.now().minusHours(2).format(TIME));
        connect();
        assertTrue(waitFor(() -> Math.abs(java.time.Duration.between(LocalDateTime.parse(ecu.getTime(), TIME), LocalDateTime.now()).getSeconds()) < 60));
    }

    @Test
    public void anEcuClockFewMinutesOffIsLeftAlone() throws Exception {
        ecu.setTime(LocalDateTime.now().minusMinutes(4).format(TIME));
        MainActivityByEcu main = connect();
        // A filled internet line means the home page has finished its exchanges; settle then
        // leaves time for any late clock write.
        assertTrue(waitFor(() -> ((TextView) main.findViewById(R.id.tv_internet_communication)).getText().length() > 0));
        settle();
        long behind = java.time.Duration.between(LocalDateTime.parse(ecu.getTime(), TIME), LocalDateTime.now()).getSeconds();
        // Four minutes is 240 s behind; the bound of 200 s allows for the time the test itself
        // takes while still failing if the clock was reset.
        assertTrue(behind > 200);
    }

    @Test
    public void anEcuThatDoesNotAnswerShowsUnconnected() throws Exception {
        // Stopped before connecting, so the home page's first request to the ECU gets no answer.
        ecu.stop();
        MainActivityByEcu main = connect();
        assertTrue(waitFor(() -> ((TextView) main.findViewById(R.id.tv_ecu_communication)).getText().toString()
                .contains(main.getString(R.string.ecu_unconnected))));
    }

    @Test
    public void backFromTheMainScreenDoesNotReturnToTheConnectionScreen() throws Exception {
        // as EcuTestSupport.connect, keeping hold of the connection screen
        LocalConnectionActivityByEcu connection = launch(LocalConnectionActivityByEcu.class,
                new Intent(RuntimeEnvironment.getApplication(), LocalConnectionActivityByEcu.class));
        MainActivityByEcu main = launch(MainActivityByEcu.class, nextStarted(MainActivityByEcu.class));
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // still there, it would be resumed now, search again and reopen the main screen
        assertTrue(connection.isFinishing());
    }
}

/*
 * Sets up the meter page of an ECU device configured here, then stores zero export with a limit
 * and a meter on phase B. The phase page is launched from the intent the meter page started, and
 * its result is handed back by hand. Pressing OK then sends the whole configuration, which the
 * test reads back from the device's meter config map.
 */
package com.lorsator.emapp.ecuModel.setting.Meter;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.click;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.connected;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.delivered;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.onHotspotOf;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.openSetting;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.meltato.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import standin.ecu.EcuDevice;

/** E20 the meter: on/off, zero export with its limit, the meters on each phase. */
@RunWith(RobolectricTestRunner.class)
public class MeterTest {
    private EcuDevice ecu;

    /**
     * Built here instead of with startEcu: one inverter plus an ECU ID and software version of its
     * own, then onHotspotOf for it.
     */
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

    @Test
    public void zeroExportWithItsLimitAndThePhaseMetersAreStoredOnTheEcu() throws Exception {
        MeterActivityByEcu meter = launch(MeterActivityByEcu.class, openSetting(connected(), R.string.meter_setup, MeterActivityByEcu.class));
        com.lorsator.emapp.ecuModel.EcuTestSupport.settle();
        click(meter.findViewById(R.id.meter_switch));
        click(meter.findViewById(R.id.linearlayout_parameter_config));
        // The second entry of the parameter list is zero export, as the label checked next shows.
        pick(1);
        assertEquals(meter.getString(R.string.meter_zero_export_switch), ((TextView) meter.findViewById(R.id.tv_parameter_config)).getText().toString());
        ((EditText) meter.findViewById(R.id.edittext_zero_export)).setText("1.5");

        click(meter.findViewById(R.id.tv_phase_configure));
        Intent asked = nextStarted(MeterPhaseConfActivityByEcu.class);
        MeterPhaseConfActivityByEcu phases = launch(MeterPhaseConfActivityByEcu.class, delivered(asked));
        ((EditText) phases.findViewById(R.id.edittext_b)).setText("610000000042");
        click(phases.findViewById(R.id.btn_save));
        // The phase page's result code and intent are passed to the meter page with receiveResult,
        // as the answer to its request, since Robolectric does not deliver the result by itself.
        shadowOf(meter).receiveResult(asked, shadowOf(phases).getResultCode(), delivered(shadowOf(phases).getResultIntent()));
        assertEquals(meter.getString(R.string.phase_configured), ((TextView) meter.findViewById(R.id.tv_phase_configure)).getText().toString());

        click(meter.findViewById(R.id.btn_ok));
        // Polls until the device has the meter switched on as meter_flag "1"; the other keys are
        // read once it has.
        assertTrue(waitFor(() -> "1".equals(ecu.getMeterConfig().get("meter_flag"))));
        assertEquals("1", ecu.getMeterConfig().get("meter_func"));
        // The 1.5 typed above is stored as "1500", scaled by 1000.
        assertEquals("1500", ecu.getMeterConfig().get("zero_limit_power"));
        // Configuring a phase meter sets THREE_PHASE_FLAG to "1".
        assertEquals("1", ecu.getMeterConfig().get("THREE_PHASE_FLAG"));
        // PHASE_B holds a list containing only the meter ID typed for phase B.
        assertEquals(Collections.singletonList("610000000042"), (List<?>) ecu.getMeterConfig().get("PHASE_B"));
    }
}

/*
 * Sets warning strings on the ECU and on one inverter, opens the system check screen through the
 * settings menu, and checks how both lists render them. The inverter row joins the inverter ID
 * with numbered warning texts, each looked up from string resources named by group and bit. The
 * ECU list holds one row for its single warning.
 */
package com.lorsator.emapp.ecuModel.setting.SystemCheck;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.connected;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.layOut;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.openSetting;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.rowShowing;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.startEcu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meltato.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ecu.EcuDevice;

/** E09 the system check: the ECU's and each inverter's warnings, read from their bits. */
@RunWith(RobolectricTestRunner.class)
public class SystemCheckTest {
    private EcuDevice ecu;

    @Before
    public void setUp() throws Exception {
        ecu = startEcu();
    }

    @After
    public void tearDown() throws Exception {
        ecu.stop();
    }

    @Test
    public void systemCheckListsTheWarningsOfTheEcuAndEachInverter() throws Exception {
        // A single set bit in the ECU's warning string, which becomes the one ECU row checked at
        // the end.
        ecu.setEcuWarning("000000000001");
        // bits 0 and 2 of group 0, bit 1 of group 3
        ecu.setInverterWarning("704000012342", "050000020000");
        SystemCheckActivityByEcu check = launch(SystemCheckActivityByEcu.class,
                openSetting(connected(), R.string.system_check, SystemCheckActivityByEcu.class));
        RecyclerView inverters = check.findViewById(R.id.recyclerView_inverter_warning);
        // Waits for the asynchronous load. Only one inverter has warnings, so its list has exactly
        // one row.
        assertTrue(waitFor(() -> inverters.getAdapter().getItemCount() == 1));
        layOut(inverters);
        // The expected text is the ID and three spaces, then each warning as a number, a dot, its
        // text and two spaces. The order runs 0_2, 0_0, 3_1, so within group 0 the higher bit
        // comes first.
        assertEquals("704000012342   1." + check.getString(R.string.system_check_warning_0_2) + "  2."
                        + check.getString(R.string.system_check_warning_0_0) + "  3." + check.getString(R.string.system_check_warning_3_1) + "  ",
                ((TextView) rowShowing(inverters, "704000012342").findViewById(R.id.textview)).getText().toString());
        RecyclerView ecuWarnings = check.findViewById(R.id.recyclerView_ecu_warning);
        // This is checked without waiting, on the expectation that the ECU list is filled by the
        // time the inverter list has its row.
        assertEquals(1, ecuWarnings.getAdapter().getItemCount());
        layOut(ecuWarnings);
        assertEquals(check.getString(R.string.system_check_ecu_operating_status),
                ((TextView) ecuWarnings.getChildAt(0).findViewById(R.id.textview)).getText().toString());
    }
}

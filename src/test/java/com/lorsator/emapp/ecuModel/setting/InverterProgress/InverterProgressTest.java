/*
 * Opens inverter networking from a connected shell, waits for its progress to reach 100%, and then
 * checks the inverter list it shows. Each row is found by the inverter ID it displays, and the
 * test reads that row's short address and signal icon.
 */
package com.lorsator.emapp.ecuModel.setting.InverterProgress;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.connected;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.imageOf;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.layOut;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.openSetting;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.rowShowing;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.startEcu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.meltato.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ecu.EcuDevice;

/** E15 inverter networking: progress, the short address each inverter got and its signal. */
@RunWith(RobolectricTestRunner.class)
public class InverterProgressTest {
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
    public void finishedNetworkingShowsEachInvertersAddressAndSignal() throws Exception {
        // Level 150 is given to this inverter before the page opens, and its row is expected to
        // show signal_2; 704000012342 keeps the device's own level and shows signal_4.
        ecu.setSignalLevel("806000012341", 150);
        InverterProgressActivityByEcu progress = launch(InverterProgressActivityByEcu.class,
                openSetting(connected(), R.string.inverter_shortaddr, InverterProgressActivityByEcu.class));
        assertTrue(waitFor(() -> "100%".equals(((TextView) progress.findViewById(R.id.textView_progress)).getText().toString())));
        ListView list = progress.findViewById(R.id.listView_shortaddr);
        // The list is laid out on each poll so its rows exist, and polling stops once the row's
        // signal icon is set to a nonzero resource.
        assertTrue(waitFor(() -> {
            layOut(list);
            return imageOf(rowShowing(list, "704000012342").findViewById(R.id.uid_level)) != 0;
        }));
        View second = rowShowing(list, "704000012342");
        // The second inverter received short address 2.
        assertEquals("2", ((TextView) second.findViewById(R.id.addr_item)).getText().toString());
        assertEquals(R.mipmap.signal_4, imageOf(second.findViewById(R.id.uid_level)));
        assertEquals(R.mipmap.signal_2, imageOf(rowShowing(list, "806000012341").findViewById(R.id.uid_level)));
    }
}

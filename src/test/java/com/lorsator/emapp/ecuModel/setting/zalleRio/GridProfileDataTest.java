/*
 * Shows each inverter's grid profile parameters read from the ECU on the data screen, which the
 * test reaches from the grid profile menu launched directly. setUp stores two parameters under
 * profile 1 on the device. The test checks that the inverter list has two entries and the
 * parameter list shows the stored values. It also checks that the next button asks the ECU to read
 * the parameters again, which is confirmed by the five-minute success toast.
 */
package com.lorsator.emapp.ecuModel.setting.zalleRio;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.click;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.connected;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.layOut;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.rowShowing;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.startEcu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.meltato.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.ecu.EcuDevice;

/** E14 (nothing opens it) each inverter's grid profile parameters, and asking the ECU to read them again. */
@RunWith(RobolectricTestRunner.class)
public class GridProfileDataTest {
    private EcuDevice ecu;

    @Before
    public void setUp() throws Exception {
        ecu = startEcu();
        // LinkedHashMap keeps insertion order, so AC and then AF reach the device in that order.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("AC", "253.0");
        params.put("AF", "47.5");
        ecu.setGridProfile("1", params);
    }

    @After
    public void tearDown() throws Exception {
        ecu.stop();
    }

    @Test
    public void eachInvertersParametersAreListedAndReadAgainOnRequest() throws Exception {
        // Connects first, because the menu is launched by hand rather than through openSetting.
        connected();
        ZalleRioManagementActivityByEcu menu = launch(ZalleRioManagementActivityByEcu.class,
                new Intent(RuntimeEnvironment.getApplication(), ZalleRioManagementActivityByEcu.class));
        click(menu.findViewById(R.id.btn_parameter));
        ZalleRioDataActivityByEcu data = launch(ZalleRioDataActivityByEcu.class, nextStarted(ZalleRioDataActivityByEcu.class));
        ListView inverters = data.findViewById(R.id.listview_id);
        // Waits for two inverters. The parameter list is checked straight after without a wait of
        // its own.
        assertTrue(waitFor(() -> inverters.getAdapter().getCount() == 2));
        ListView parameters = data.findViewById(R.id.listview_parameters);
        assertEquals(2, parameters.getAdapter().getCount());
        layOut(parameters);
        // The row is found by the AF key it shows, and its value column must match what setUp
        // stored.
        assertEquals("47.5", ((TextView) rowShowing(parameters, "AF").findViewById(R.id.tv_value)).getText().toString());

        click(data.findViewById(R.id.tv_next));
        assertTrue(waitFor(() -> data.getString(R.string.setting_success_5min).equals(ShadowToast.getTextOfLatestToast())));
    }
}

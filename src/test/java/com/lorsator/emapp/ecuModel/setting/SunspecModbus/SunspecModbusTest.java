/*
 * Checks the SunSpec Modbus settings screen against an EcuDevice prepared with an ID, a software
 * version and two inverters, and reached over its hotspot. Each test opens the screen through the
 * settings menu and waits until both inverters are listed. It then toggles the switch, picks a
 * rate or types an address, and reads back what the device stored in its Modbus settings map under
 * modbusSwitch, modbusRate and addrData.
 */
package com.lorsator.emapp.ecuModel.setting.SunspecModbus;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.click;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.connected;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.dialogMessage;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.layOut;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.onHotspotOf;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.openSetting;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.pick;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.rowShowing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.meltato.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import standin.ecu.EcuDevice;

/** E21 SunSpec Modbus output: on/off, baud rate and each inverter's address. */
@RunWith(RobolectricTestRunner.class)
public class SunspecModbusTest {
    private EcuDevice ecu;

    /**
     * The device is built by hand rather than with startEcu so its inverter list holds exactly
     * these two IDs, which open() waits for. onHotspotOf runs last, once the device holds its
     * state.
     */
    @Before
    public void setUp() throws Exception {
        ecu = EcuDevice.start(0);
        ecu.setEcuId("215000011111");
        ecu.setSoftwareVersion("ECU-C-Z_C1.2.5");
        ecu.addInverter("806000012341");
        ecu.addInverter("704000012342");
        onHotspotOf(ecu);
    }

    @After
    public void tearDown() throws Exception {
        ecu.stop();
    }

    /**
     * Launches the screen from the Intent that openSetting returns for the Modbus menu entry, then
     * blocks until the list adapter reports two rows, so row lookups never run against an empty
     * list.
     */
    private SunspecModbusActivityByEcu open() throws Exception {
        SunspecModbusActivityByEcu page = launch(SunspecModbusActivityByEcu.class,
                openSetting(connected(), R.string.ecu_modbus_settings, SunspecModbusActivityByEcu.class));
        RecyclerView list = page.findViewById(R.id.recyclerView);
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 2));
        return page;
    }

    /**
     * Types address into the row that shows uid. layOut must run first so the RecyclerView has
     * bound its child views; otherwise rowShowing has no rows to search.
     */
    private static void address(SunspecModbusActivityByEcu page, String uid, String address) {
        RecyclerView list = page.findViewById(R.id.recyclerView);
        layOut(list);
        ((EditText) rowShowing(list, uid).findViewById(R.id.et_address)).setText(address);
    }

    @Test
    public void modbusOutputWithItsRateAndAddressesIsStoredOnTheEcu() throws Exception {
        SunspecModbusActivityByEcu page = open();
        click(page.findViewById(R.id.modbus_switch));
        click(page.findViewById(R.id.tv_baud_rate));
        // Item index 3 of the rate picker, which the assertions below expect to be stored as
        // 19200.
        pick(3);
        address(page, "704000012342", "7");
        click(page.findViewById(R.id.btn_ok));
        assertTrue(waitFor(() -> "1".equals(ecu.getModbusSettings().get("modbusSwitch"))));
        assertEquals("19200", ecu.getModbusSettings().get("modbusRate"));
        // addrData is a list of maps with uid and addr keys. Index 1 is the second inverter added
        // in setUp, the one whose address was set to 7.
        List<?> addresses = (List<?>) ecu.getModbusSettings().get("addrData");
        // String.valueOf lets the check pass whether addr was stored as a number or as text.
        assertEquals("7", String.valueOf(((Map<?, ?>) addresses.get(1)).get("addr")));
        assertEquals("704000012342", String.valueOf(((Map<?, ?>) addresses.get(1)).get("uid")));
    }

    @Test
    public void switchingOffWithoutOkKeepsTheAddressesOnTheEcu() throws Exception {
        SunspecModbusActivityByEcu page = open();
        // The second click turns the output off again without OK being pressed. The success toast
        // shows the switch change was sent on its own, and the device must still hold both address
        // entries.
        click(page.findViewById(R.id.modbus_switch));
        click(page.findViewById(R.id.modbus_switch));
        assertTrue(waitFor(() -> page.getString(R.string.setting_success).equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertEquals(2, ((List<?>) ecu.getModbusSettings().get("addrData")).size());
    }

    @Test
    public void anAddressAbove255IsRefused() throws Exception {
        SunspecModbusActivityByEcu page = open();
        click(page.findViewById(R.id.modbus_switch));
        address(page, "704000012342", "300");
        click(page.findViewById(R.id.btn_ok));
        // 300 is outside 0 to 255, so the refusal dialog shows that range. The device's switch is
        // still 0, so nothing from the refused form was stored.
        assertEquals("0~255", dialogMessage());
        assertEquals("0", ecu.getModbusSettings().get("modbusSwitch"));
    }
}

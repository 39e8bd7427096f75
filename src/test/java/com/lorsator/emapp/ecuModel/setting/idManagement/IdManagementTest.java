/*
 * Tests the inverter ID list screen: adding IDs by typing, refusing IDs the ECU cannot take,
 * syncing the list to the ECU, and copying IDs remembered for an earlier ECU from the history
 * screen. Each test opens the screen through the settings menu and waits until its count label
 * ends in ": 2". Results are checked both on the device and in the UidDatabase rows the app keeps
 * for ECU 216000012345.
 */
package com.lorsator.emapp.ecuModel.setting.idManagement;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.click;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.connected;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.dialog;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.dialogItem;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.dialogMessage;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.openSetting;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.startEcu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.meltato.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import database.UidDatabase;
import standin.ecu.EcuDevice;

/** E10 the inverter ID list on the ECU, E11 IDs of earlier ECUs. */
@RunWith(RobolectricTestRunner.class)
public class IdManagementTest {
    private EcuDevice ecu;

    @Before
    public void setUp() throws Exception {
        ecu = startEcu();
    }

    @After
    public void tearDown() throws Exception {
        ecu.stop();
    }

    /**
     * Blocks until the count label ends in ": 2", so later count checks start from a fully loaded
     * list.
     */
    private IdManagementActivityByEcu openIds() throws Exception {
        IdManagementActivityByEcu ids = launch(IdManagementActivityByEcu.class,
                openSetting(connected(), R.string.id_management, IdManagementActivityByEcu.class));
        assertTrue(waitFor(() -> count(ids).endsWith(": 2")));
        return ids;
    }

    /**
     * The label ends with the number of listed IDs after a colon and a space, and the tests match
     * only that ending.
     */
    private static String count(IdManagementActivityByEcu ids) {
        return ((TextView) ids.findViewById(R.id.tv_uid_number)).getText().toString();
    }

    /**
     * Opens the add dialog, picks its item at index 1 to enter IDs by hand, fills the text field
     * and confirms.
     */
    private static void type(IdManagementActivityByEcu ids, String uids) {
        click(ids.findViewById(R.id.btn_add));
        dialogItem(1);
        ((EditText) dialog().findViewById(R.id.et_obj)).setText(uids);
        click(dialog().findViewById(R.id.btn_addok));
    }

    /**
     * Reads the IDs kept for ecuId with the display query and sorts them, so comparisons do not
     * depend on row order. try-with-resources closes the database even if the query throws.
     */
    private static List<String> stored(String ecuId) {
        List<String> uids = new java.util.ArrayList<>();
        try (UidDatabase db = new UidDatabase(RuntimeEnvironment.getApplication())) {
            for (Map<String, Object> row : db.queryUids(ecuId, "display")) {
                uids.add(String.valueOf(row.get("uid")));
            }
        }
        Collections.sort(uids);
        return uids;
    }

    @Test
    public void idsTypedInAreWrittenToTheEcuAndKept() throws Exception {
        IdManagementActivityByEcu ids = openIds();
        type(ids, "801000055555");
        // The count rises before any sync, so adding at first changes only the app's list.
        assertTrue(count(ids).endsWith(": 3"));
        // Sync asks for confirmation, and its positive button sends the list to the device.
        click(ids.findViewById(R.id.btn_sync));
        click(dialog().findViewById(R.id.dialog_builder_positive));
        assertTrue(waitFor(() -> ecu.getUids().contains("801000055555")));
        assertEquals(3, ecu.getUids().size());
        // The expected list is in sorted order, so the new ID falls between the two original ones.
        assertEquals(Arrays.asList("704000012342", "801000055555", "806000012341"), stored("216000012345"));
    }

    @Test
    public void idsTheEcuCannotTakeAreRefused() throws Exception {
        IdManagementActivityByEcu ids = openIds();
        // 80100005555 has eleven digits, so the length check refuses it with the twelve-digit
        // message.
        type(ids, "80100005555");
        assertEquals(ids.getString(R.string.id_12_number), dialogMessage());
        // This ID has twelve digits but is still refused, this time with the unsupported-inverter
        // message.
        type(ids, "301000055555");
        assertEquals(ids.getString(R.string.ess_not_support_inverter), dialogMessage());
        // Neither refused ID reached the list or the database.
        assertTrue(count(ids).endsWith(": 2"));
        assertEquals(2, stored("216000012345").size());
    }

    @Test
    public void idsOfAnEarlierEcuAreAddedFromTheHistory() throws Exception {
        // A row for a different ECU with visible set to 1, saved before the screen opens so the
        // history screen can offer it.
        Map<String, Object> earlier = new HashMap<>();
        earlier.put("uid", "806000077777");
        earlier.put("ecu_id", "216000099999");
        earlier.put("visible", 1);
        try (UidDatabase db = new UidDatabase(RuntimeEnvironment.getApplication())) {
            db.saveUids(Collections.singletonList(earlier));
        }
        IdManagementActivityByEcu ids = openIds();
        click(ids.findViewById(R.id.btn_history));
        IdHistoryActivityByEcu history = launch(IdHistoryActivityByEcu.class, nextStarted(IdHistoryActivityByEcu.class));
        // Opens the ECU picker. Item 1 is expected to be the earlier ECU, as the label check below
        // confirms.
        click(history.findViewById(R.id.text_ecu_id));
        com.lorsator.emapp.ecuModel.EcuTestSupport.pick(1);
        assertEquals("216000099999", ((TextView) history.findViewById(R.id.text_ecu_id)).getText().toString());
        // Selecting all and pressing OK copies the earlier ECU's IDs into the current ECU's list,
        // where stored finds them under 216000012345.
        click(history.findViewById(R.id.checkbox_all));
        click(history.findViewById(R.id.btn_ok));
        assertEquals(Arrays.asList("704000012342", "806000012341", "806000077777"), stored("216000012345"));
    }
}

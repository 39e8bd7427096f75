/*
 * Checks the self-check screen, reached by login and the workspace button, against alarms planted
 * on the device. Each test starts its own CloudServer and StorageDevice and stops them afterwards.
 * The screen is expected to sort alarms into PCS, system and switch warning lists. rowText reads a
 * row's label after layout.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.SystemCheck;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.startCloud;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsator.emapp.apStorage.LocalStorage;
import com.lorsator.emapp.ecuModel.MainActivityByEcu;
import com.meltato.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudServer;
import standin.storage.StorageDevice;

@RunWith(RobolectricTestRunner.class)
public class SystemCheckByStorageTest {
    private CloudServer cloud;
    private StorageDevice device;

    @Before
    public void setUp() throws Exception {
        cloud = startCloud();
        device = LocalStorage.startDevice();
    }

    @After
    public void tearDown() throws Exception {
        device.stop();
        cloud.stop();
    }

    /**
     * A RecyclerView has no child views until layout, so the list is laid out before reading. The
     * row index counts among the laid-out children.
     */
    private static String rowText(RecyclerView list, int row) {
        LocalStorage.layOut(list);
        return ((TextView) list.getChildAt(row).findViewById(R.id.textview)).getText().toString();
    }

    @Test
    public void selfCheckListsWarningsDecodedFromAlarmBits() throws Exception {
        // One PCS alarm string and two ECU strings are added. The ECU string 0 is expected to
        // produce no row.
        device.addAlarm("APpcs", "PCS000000001", "00100");
        device.addAlarm("APecu", "216000012345", "1");
        device.addAlarm("APecu", "216000054321", "0");
        MainActivityByEcu main = LocalStorage.connectFromLogin();
        SystemCheckByStorageActivity check = launch(SystemCheckByStorageActivity.class,
                LocalStorage.tapWorkspaceButton(main, R.string.system_check, SystemCheckByStorageActivity.class));
        TextView status = check.findViewById(R.id.tv_check);
        // The lists are read only after the status text turns to the checked message; waitLong
        // gives the check 10 to finish.
        assertTrue(LocalStorage.waitLong(10, () -> check.getString(R.string.ess_self_checked).contentEquals(status.getText())));
        RecyclerView pcs = check.findViewById(R.id.recyclerView_pcs_warning);
        assertEquals(1, pcs.getAdapter().getItemCount());
        // The row begins with the unit id, three spaces, then a numbered alarm text.
        assertTrue(rowText(pcs, 0).startsWith("PCS000000001   1." + check.getString(R.string.ess_alarm_2)));
        RecyclerView system = check.findViewById(R.id.recyclerView_system_warning);
        // Two ECU alarms were planted, but only one row is expected, from the string 1.
        assertEquals(1, system.getAdapter().getItemCount());
        assertTrue(rowText(system, 0).contains(check.getString(R.string.ess_ecu_alarm_1)));
        // No switch alarm was planted, so that list stays empty.
        assertEquals(0, ((RecyclerView) check.findViewById(R.id.recyclerView_switch_warning)).getAdapter().getItemCount());
    }
}

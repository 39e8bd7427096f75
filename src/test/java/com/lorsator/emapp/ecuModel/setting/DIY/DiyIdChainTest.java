/*
 * Walks the ECU's DIY path for inverter IDs. A scanned ECU code on the scan page leads to ID
 * management, where IDs are added by hand, synced to the device and read back. From there it goes
 * on to the registration page, which carries the ECU code. A second test starts at the check page
 * and follows the device's IDs into the app's UidDatabase before moving on to ID management.
 */
package com.lorsator.emapp.ecuModel.setting.DIY;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.click;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.connected;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.dialog;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.dialogItem;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.onHotspotOf;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.startEcu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.meltato.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import database.UidDatabase;
import standin.ecu.EcuDevice;

/** E24 (nothing opens it) scan the ECU's code, take and sync its inverter IDs, go on to registration. */
@RunWith(RobolectricTestRunner.class)
public class DiyIdChainTest {
    /**
     * The first test replaces this device, so tearDown stops whichever device is current.
     */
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
    public void aScannedEcuCodeLeadsToItsIdsAndOnToRegistration() throws Exception {
        // a new ECU: no inverter IDs yet, so the page offers adding and syncing them
        ecu.stop();
        // The default device is stopped, and a new one is built here with an ID and software
        // version of its own; onHotspotOf and connected are then called again for it.
        ecu = EcuDevice.start(0);
        ecu.setEcuId("216000012345");
        ecu.setSoftwareVersion("ECU_R_PRO_2.1.0");
        onHotspotOf(ecu);
        connected();
        DiyScanActivityByEcu scan = launch(DiyScanActivityByEcu.class, new Intent(RuntimeEnvironment.getApplication(), DiyScanActivityByEcu.class));
        // onDecoded hands the code to the page's scanner as if it had been read, with no camera
        // involved.
        DiyScanActivityByEcu.getScanner(scan).onDecoded("216000012345");
        assertEquals("216000012345", ((TextView) scan.findViewById(R.id.tv_ecuid)).getText().toString());
        click(scan.findViewById(R.id.btn_update));

        DiyIdManagementActivityByEcu ids = launch(DiyIdManagementActivityByEcu.class, nextStarted(DiyIdManagementActivityByEcu.class));
        assertTrue(waitFor(() -> ids.findViewById(R.id.btn_add).isShown()));
        click(ids.findViewById(R.id.btn_add));
        // The second entry of the add dialog is chosen; the text typed next is 24 digits, two
        // 12-digit IDs back to back, 801000055555 and 704000012342.
        dialogItem(1);
        ((EditText) dialog().findViewById(R.id.et_obj)).setText("801000055555704000012342");
        click(dialog().findViewById(R.id.btn_addok));
        TextView count = ids.findViewById(R.id.tv_uid_number);
        // A count ending in ": 2" shows the typed text was taken as those two IDs.
        assertTrue(count.getText().toString().endsWith(": 2"));
        click(ids.findViewById(R.id.btn_sync));
        // Syncing asks for confirmation first, and the positive button sends the IDs.
        click(dialog().findViewById(R.id.dialog_builder_positive));
        // The device's list is polled until it holds both IDs, since the sync completes after the
        // click returns.
        assertTrue(waitFor(() -> ecu.getUids().size() == 2));
        assertTrue(ecu.getUids().contains("801000055555"));
        // read back from the ECU, the IDs are listed and adding is no longer offered
        assertTrue(waitFor(() -> !ids.findViewById(R.id.btn_add).isShown()));

        click(ids.findViewById(R.id.tv_next));
        Intent register = nextStarted(DiyUserSubmitActivityByEcu.class);
        assertNotNull(register);
        // The registration page receives the scanned ECU code as its ecuId extra.
        assertEquals("216000012345", register.getStringExtra("ecuId"));
    }

    @Test
    public void theCheckPageStoresTheEcusIdsAndGoesOnToIdManagement() throws Exception {
        connected();
        DiyCheckInfoActivityByEcu check = launch(DiyCheckInfoActivityByEcu.class,
                new Intent(RuntimeEnvironment.getApplication(), DiyCheckInfoActivityByEcu.class).putExtra("ecuId", "216000012345"));
        // Each poll opens the database and closes it again through try-with-resources, until two
        // IDs tagged "from_ecu" exist for this ECU.
        assertTrue(waitFor(() -> {
            try (UidDatabase db = new UidDatabase(RuntimeEnvironment.getApplication())) {
                return db.queryUids("216000012345", "from_ecu").size() == 2;
            }
        }));
        click(check.findViewById(R.id.btn_ok));
        // ID management is in another package, hence the full class name.
        assertNotNull(nextStarted(com.lorsator.emapp.ecuModel.setting.idManagement.IdManagementActivityByEcu.class));
    }
}

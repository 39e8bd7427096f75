/*
 * Checks the offline ECU link screen end to end, reaching it through login and the workspace
 * button rather than a bare intent. Each test gets its own CloudServer and StorageDevice, started
 * in setUp and stopped in tearDown. The test turns the network switch on, has one id refused by a
 * dialog and another accepted, and confirms that the device stored the link flag and the id. It
 * then relaunches the screen from the same intent to see the id read back.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.EcuConnectionNetworkSetting;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.startCloud;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static com.lorsator.emapp.apStorage.LocalStorage.confirmDialog;
import static com.lorsator.emapp.apStorage.LocalStorage.dialogMessage;
import static com.lorsator.emapp.apStorage.LocalStorage.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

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
public class EcuConnectionOfflineTest {
    private CloudServer cloud;
    private StorageDevice device;

    @Before
    public void setUp() throws Exception {
        cloud = startCloud();
        device = LocalStorage.startDevice();
    }

    @After
    public void tearDown() throws Exception {
        // The device is stopped before the cloud, the reverse of the start order.
        device.stop();
        cloud.stop();
    }

    @Test
    public void linkToPvEcuByItsIdAndRefuseAMalformedId() throws Exception {
        MainActivityByEcu main = LocalStorage.connectFromLogin();
        // tapWorkspaceButton yields the intent the workspace would start, and launch turns that
        // intent into the screen under test.
        EcuConnectionActivityOfflineByStorage screen = launch(EcuConnectionActivityOfflineByStorage.class,
                LocalStorage.tapWorkspaceButton(main, R.string.ess_connect_ecu, EcuConnectionActivityOfflineByStorage.class));
        LocalStorage.settle();
        tap(screen.findViewById(R.id.network_switch));
        EditText id = screen.findViewById(R.id.et_input);
        id.setText("31600001234");
        screen.findViewById(R.id.btn_ok).performClick();
        // The refusal is read straight after the click with no wait, and its dialog is dismissed
        // before the next try.
        assertEquals(screen.getString(R.string.ecu_input_not_allowed), dialogMessage());
        confirmDialog();
        id.setText("216000012345");
        screen.findViewById(R.id.btn_ok).performClick();
        // Once the start message shows, the device fields below are read without waiting, so they
        // are expected to be written by then.
        assertTrue(waitFor(() -> screen.getString(R.string.ess_connect_ecu_start).equals(dialogMessage())));
        assertEquals("1", device.getSetting("storageFunction").get("pvConnectComm"));
        assertEquals("216000012345", device.getSetting("storageFunction").get("pvECUID"));
        confirmDialog();
        // read back on the next visit
        EcuConnectionActivityOfflineByStorage again = launch(EcuConnectionActivityOfflineByStorage.class, screen.getIntent());
        // The linked id appears in the name slot of the ECU id row; contentEquals compares it with
        // the CharSequence directly.
        TextView linked = again.findViewById(R.id.cs_network_ecu_id).findViewById(R.id.click_setting_unit_name);
        assertTrue(waitFor(() -> "216000012345".contentEquals(linked.getText())));
    }
}

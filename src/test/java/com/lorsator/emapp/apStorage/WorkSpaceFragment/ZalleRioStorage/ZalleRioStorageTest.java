package com.lorsator.emapp.apStorage.WorkSpaceFragment.ZalleRioStorage;

import static com.lorsator.emapp.AppTestSupport.waitFor;
import static com.lorsator.emapp.apStorage.LocalStorage.confirmDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsator.emapp.apStorage.LocalStorage;
import com.lorsator.emapp.apStorage.LocalStorageTest;
import com.meltato.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ZalleRioStorageTest extends LocalStorageTest {

    @Test
    public void chooseAndApplyAProfileThenExportIt() throws Exception {
        ZalleRioActivityByStorage screen = startByIntent(ZalleRioActivityByStorage.class);
        TextView profile = screen.findViewById(R.id.tv_profile);
        // With no profile on the device, the label shows protection60_noselected.
        assertEquals(screen.getString(R.string.protection60_noselected), profile.getText().toString());
        // Europe / United Kingdom / G99
        screen.findViewById(R.id.linearLayout_select_profile).performClick();
        // The wheels are region, country and profile; positions 0, 2 and 1 land on the entries
        // named in the comment above.
        LocalStorage.pick(0, 2, 1);
        assertEquals("G99", profile.getText().toString());
        ListView list = screen.findViewById(R.id.protection_listView);
        // Choosing G99 fills the protection list with its six parameters.
        assertEquals(6, list.getAdapter().getCount());
        screen.findViewById(R.id.btn_update).performClick();
        confirmDialog();
        // Applying G99 stores "4" as the device's grid profile, together with the parameter values
        // AC = 262.2 and AH = 60.0.
        assertTrue(waitFor(() -> "4".equals(device.getGridProfile())));
        assertEquals("262.2", device.getGridProfileParams().get("AC"));
        assertEquals("60.0", device.getGridProfileParams().get("AH"));

        screen.findViewById(R.id.tv_next).performClick();
        // Export first asks for confirmation in a dialog; the success toast follows the positive
        // button.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        assertEquals(screen.getString(R.string.ess_grid_file_export_success), String.valueOf(ShadowToast.getTextOfLatestToast()));
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "APsystems");
        File[] files = folder.listFiles();
        // Exactly one file is expected in the folder. Its name must start with the device id and
        // "_G99_"; what follows that prefix is not checked.
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().startsWith(device.getDeviceId() + "_G99_"));
    }

    @Test
    public void theDevicesProfileIsShownWhenItHasOne() throws Exception {
        // Set before the screen starts, so the screen finds the profile on its first read from the
        // device.
        device.setGridProfile("1");
        ZalleRioActivityByStorage screen = startByIntent(ZalleRioActivityByStorage.class);
        TextView profile = screen.findViewById(R.id.tv_profile);
        assertTrue(waitFor(() -> "VDE-AR-N 4105".contentEquals(profile.getText())));
        assertEquals("Germany", ((TextView) screen.findViewById(R.id.tv_country)).getText().toString());
    }
}

/*
 * Drives the ATS screen, opened by its intent on top of the LocalStorageTest base, through turning
 * its function switch on, picking the first entry of its settings list and saving. It then checks
 * that the device object recorded both flags.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.ATS;

import static com.lorsator.emapp.AppTestSupport.waitFor;
import static com.lorsator.emapp.apStorage.LocalStorage.confirmDialog;
import static com.lorsator.emapp.apStorage.LocalStorage.dialogMessage;
import static com.lorsator.emapp.apStorage.LocalStorage.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.lorsator.emapp.apStorage.LocalStorage;
import com.lorsator.emapp.apStorage.LocalStorageTest;
import com.meltato.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AtsTest extends LocalStorageTest {

    @Test
    public void enableTheTransferSwitchWithItsState() throws Exception {
        AtsActivityByStorage screen = startByIntent(AtsActivityByStorage.class);
        // The status area must be hidden before the switch is turned on.
        assertFalse(screen.findViewById(R.id.layout_status).isShown());
        tap(screen.findViewById(R.id.function_switch));
        screen.findViewById(R.id.clickInSettingUnitViewByEcu).performClick();
        LocalStorage.pickListItem(0);
        screen.findViewById(R.id.btn_save).performClick();
        // Only enableStatus is polled. Once it is written, switchStatus is expected to have come
        // from the same save, so a plain assert follows.
        assertTrue(waitFor(() -> "1".equals(device.getSetting("Ats").get("enableStatus"))));
        assertEquals("1", device.getSetting("Ats").get("switchStatus"));
    }
}

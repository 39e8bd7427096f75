/*
 * Opens the grounding mode screen by intent and checks that turning its function switch on reaches
 * the device as status 1 under the Signalisland setting, with nothing else pressed.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.GroundingMode;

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
public class GroundingModeTest extends LocalStorageTest {

    @Test
    public void switchSignalIslandOn() throws Exception {
        GroundingModeActivityByStorage screen = startByIntent(GroundingModeActivityByStorage.class);
        tap(screen.findViewById(R.id.function_switch));
        // The device is polled because the tap alone has to cause the write; no save button is
        // involved.
        assertTrue(waitFor(() -> "1".equals(device.getSetting("Signalisland").get("status"))));
    }
}

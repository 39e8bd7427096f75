/*
 * Checks the zero-export limit on the storage device. The value is typed in kilowatts with at most
 * three decimals and stored on the device in watts. A value ending in a bare dot is refused with a
 * dialog, and longer decimals are cut as they are typed. Turning the function on and saving writes
 * both the limit and function_select.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.zeroExport;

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
public class ZeroExportTest extends LocalStorageTest {

    @Test
    public void exportLimitInKilowattsWithAtMostThreeDecimals() throws Exception {
        ZeroExportActivityByStorage screen = startByIntent(ZeroExportActivityByStorage.class);
        tap(screen.findViewById(R.id.zero_export_switch));
        EditText limit = screen.findViewById(R.id.edittext_zero_export_power);
        // "2." has a dot with no decimals after it, which the save step refuses with the
        // ecu_value_invalid dialog.
        limit.setText("2.");
        screen.findViewById(R.id.btn_save).performClick();
        assertEquals(screen.getString(R.string.ecu_value_invalid), dialogMessage());
        confirmDialog();
        limit.setText("2.12345");
        // The field itself trims input to three decimals, so "2.12345" becomes "2.123" before any
        // save.
        assertEquals("2.123", limit.getText().toString());
        screen.findViewById(R.id.btn_save).performClick();
        // The limit is stored in watts: 2.123 kW × 1000 = "2123".
        assertTrue(waitFor(() -> "2123".equals(device.getSetting("zeroExport").get("param"))));
        assertEquals("1", device.getSetting("zeroExport").get("function_select"));
    }
}

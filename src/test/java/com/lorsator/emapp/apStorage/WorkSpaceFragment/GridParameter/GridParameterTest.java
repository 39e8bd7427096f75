/*
 * Seeds one grid parameter on the device and opens the grid parameter list by intent. It checks
 * that the screen reads the seeded value, refuses an out-of-range edit with a dialog and writes an
 * accepted one back. valueOf is how the test reaches a row's editor, laying the list out first.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.GridParameter;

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
public class GridParameterTest extends LocalStorageTest {

    /**
     * A ListView only creates row views on layout, so getChildAt would return null without the
     * layOut call. The row index counts among the laid-out children.
     */
    private static EditText valueOf(android.widget.ListView list, int row) {
        LocalStorage.layOut(list);
        return list.getChildAt(row).findViewById(R.id.edittext_value);
    }

    @Test
    public void parametersAreReadEditedAndWrittenWithinTheirRanges() throws Exception {
        device.setSetting("GridParam", "AC", "260");
        GridParameterActivityByStorage screen = startByIntent(GridParameterActivityByStorage.class);
        android.widget.ListView list = screen.findViewById(R.id.protection_listView);
        // The seeded 260 showing in row 0 ties that row to the AC setting. All six rows must be
        // loaded before any edit.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6 && "260".equals(valueOf(list, 0).getText().toString())));
        // the over-voltage limit out of its range 181-300 is refused
        EditText overVoltage = valueOf(list, 0);
        overVoltage.requestFocus();
        overVoltage.setText("320");
        screen.findViewById(R.id.btn_update).performClick();
        assertEquals(screen.getString(R.string.protection60_valuenotallow), dialogMessage());
        confirmDialog();
        // 255.5 is in range and keeps its decimal, so the device must hold the exact text 255.5.
        overVoltage.setText("255.5");
        screen.findViewById(R.id.btn_update).performClick();
        // A dialog follows the valid update and is confirmed before the device is polled.
        confirmDialog();
        assertTrue(waitFor(() -> "255.5".equals(device.getSetting("GridParam").get("AC"))));
        // AG was never edited, yet it is expected at 47.5 after the write.
        assertEquals("47.5", device.getSetting("GridParam").get("AG"));
    }
}

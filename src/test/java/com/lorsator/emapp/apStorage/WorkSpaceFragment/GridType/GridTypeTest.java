/*
 * Opens the grid type screen by intent and checks that no type is shown as chosen. It then picks
 * the third list entry and waits for the device to record the matching code and for the row to
 * show its label.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.GridType;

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
public class GridTypeTest extends LocalStorageTest {

    @Test
    public void chooseTheGridType() throws Exception {
        GridTypeActivityByStorage screen = startByIntent(GridTypeActivityByStorage.class);
        TextView value = screen.findViewById(R.id.cis_grid_type).findViewById(R.id.click_setting_unit_value);
        // Before any choice, the row shows the unselected text rather than a default type.
        assertEquals(screen.getString(R.string.ess_grid_type_unselected), value.getText().toString());
        screen.findViewById(R.id.cis_grid_type).performClick();
        LocalStorage.pickListItem(2);
        // List position 2 maps to the stored code 1, shown with the ess_grid_type_1 label, so list
        // position and code are different numbers.
        assertTrue(waitFor(() -> "1".equals(device.getSetting("GridType").get("gridType"))));
        assertEquals(screen.getString(R.string.ess_grid_type_1), value.getText().toString());
    }
}

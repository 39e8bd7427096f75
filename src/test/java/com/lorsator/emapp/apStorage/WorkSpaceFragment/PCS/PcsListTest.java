/*
 * Adds a second PCS unit to the device before opening the PCS list by intent. It then checks that
 * the list grows to two rows, that the added unit is shown second, and that the device reports
 * both ids in order.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.PCS;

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
public class PcsListTest extends LocalStorageTest {

    @Test
    public void readListsThePcsUnitsTheDeviceFinds() throws Exception {
        device.addPcs("PCS000000002", 5.12);
        PcsActivityByStorage screen = startByIntent(PcsActivityByStorage.class);
        androidx.recyclerview.widget.RecyclerView list = screen.findViewById(R.id.recyclerView);
        // The unit already on the device plus the one added above give the expected count of two.
        // waitLong with 25 is used here instead of waitFor.
        assertTrue(LocalStorage.waitLong(25, () -> list.getAdapter().getItemCount() == 2));
        // Layout creates the row views, so getChildAt(1) is not null.
        LocalStorage.layOut(list);
        assertEquals("PCS000000002", ((TextView) list.getChildAt(1).findViewById(R.id.tv_pcs_id)).getText().toString());
        assertEquals(java.util.Arrays.asList("PCS000000001", "PCS000000002"), device.getFoundPcsIds());
    }
}

/*
 * Robolectric test that the storage device search screen finds the device on the phone's home
 * network and lists it with its id and model.
 */
package com.lorsator.emapp.apStorage.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsator.emapp.DeviceTestSupport;
import com.lorsator.emapp.apStorage.LocalStorage;
import com.lorsator.emapp.apStorage.LocalStorageTest;
import com.meltato.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchDevicesTest extends LocalStorageTest {

    @Test
    public void searchListsTheDevicesOnTheNetwork() throws Exception {
        // startByIntent first connects from the login screen on the device's Wi-Fi, then launches
        // the search screen directly from its intent.
        SearchDevicesActivityByStorage screen = startByIntent(SearchDevicesActivityByStorage.class);
        // The address changes after launch, so the search runs while the phone is on a home
        // network.
        DeviceTestSupport.phoneWifiAddress("192.168.1.23");
        ListView list = screen.findViewById(R.id.listview_devices);
        // The list fills asynchronously, and exactly one row is expected because only one device
        // is running.
        assertTrue(LocalStorage.waitLong(10, () -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        // getView builds the row straight from the adapter, so no layout pass is needed to read
        // it.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(device.getDeviceId(), ((TextView) row.findViewById(R.id.tv_device_id)).getText().toString());
        assertEquals("ESS-5K", ((TextView) row.findViewById(R.id.tv_model)).getText().toString());
    }
}

package com.lorsator.emapp.apStorage.WorkSpaceFragment.WlanSta;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsator.emapp.apStorage.LocalStorage;
import com.lorsator.emapp.apStorage.LocalStorageTest;
import com.meltato.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WlanStationTest extends LocalStorageTest {

    /**
     * Returns null instead of throwing, so waitFor can poll it until the scanned network shows up.
     * It matches the tv_ssid text exactly.
     */
    private static View row(RecyclerView list, String ssid) {
        // A RecyclerView has no child rows until it is measured and laid out, so each scan lays it
        // out first.
        LocalStorage.layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_ssid);
            // Children without a tv_ssid view are skipped rather than failing the match.
            if (name != null && ssid.contentEquals(name.getText())) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void joinAnOpenNetworkThenOneWithItsPassword() throws Exception {
        WLANSTAActivityByStorage screen = startByIntent(WLANSTAActivityByStorage.class);
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        assertTrue(waitFor(() -> row(list, "Cafe-Guest") != null));
        row(list, "Cafe-Guest").performClick();
        assertTrue(waitFor(() -> "Cafe-Guest".equals(device.getConnectedSsid())));
        // After an open network is joined, the screen's latest toast is the setting_wlan_password2
        // text.
        assertTrue(waitFor(() -> screen.getString(R.string.setting_wlan_password2).equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        // back on the screen: the network left is in the list, it needs its password
        WLANSTAActivityByStorage again = launch(WLANSTAActivityByStorage.class, screen.getIntent());
        RecyclerView list2 = again.findViewById(R.id.recyclerView);
        assertTrue(waitFor(() -> row(list2, "HomeNet") != null));
        row(list2, "HomeNet").performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_input)).setText("homenet123");
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        assertTrue(waitFor(() -> "HomeNet".equals(device.getConnectedSsid())));
    }
}

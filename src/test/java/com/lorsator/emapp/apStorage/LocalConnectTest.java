package com.lorsator.emapp.apStorage;

import static com.lorsator.emapp.AppTestSupport.startCloud;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lorsator.emapp.BaseApplication;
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
public class LocalConnectTest {
    private CloudServer cloud;
    private StorageDevice device;

    @Before
    public void setUp() throws Exception {
        cloud = startCloud();
        device = LocalStorage.startDevice();
    }

    @After
    public void tearDown() throws Exception {
        device.stop();
        cloud.stop();
    }

    @Test
    public void connectOnDeviceWifiLogsInAndShowsLiveHome() throws Exception {
        MainActivityByEcu main = LocalStorage.connectFromLogin();
        assertEquals(device.getDeviceId(), BaseApplication.getApStorageInfo().getCurrentDeviceId());
        TextView soc = main.findViewById(R.id.tv_battery_soc);
        assertTrue(waitFor(() -> soc.getText().toString().endsWith("%")));
        assertEquals(String.format(java.util.Locale.US, "%.1f%%", device.getSoc()), soc.getText().toString());
    }
}

package com.lorsator.emapp.apStorage;

import static com.lorsator.emapp.AppTestSupport.startCloud;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.mqtt.MyMQTTService;
import com.meltato.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Locale;

import io.moquette.broker.Server;
import standin.cloud.CloudServer;
import standin.storage.StorageDevice;

/** An online storage device without MQTT topics of its own: requests go to the cloud, answers come over MQTT. */
@RunWith(RobolectricTestRunner.class)
public class CloudRelayedStorageTest {
    private CloudServer cloud;
    private Server broker;
    private StorageDevice device;

    @Before
    public void setUp() throws Exception {
        cloud = startCloud();
        broker = OnlineStorage.startBroker(cloud);
        device = OnlineStorage.onlineDevice(cloud, "218000000007");
    }

    @After
    public void tearDown() throws Exception {
        cloud.disconnectStorageDevices();
        broker.stopServer();
        device.stop();
        cloud.stop();
    }

    @Test
    public void homeShowsTheLiveValuesTheCloudPassesOn() throws Exception {
        ServiceController<MyMQTTService> mqtt = OnlineStorage.mqttService();
        MainActivityByStorage main = OnlineStorage.logInToStorageHome();
        OnlineStorage.startService(mqtt);
        assertFalse(BaseApplication.getApStorageInfo().getMqttFlag());
        TextView soc = main.findViewById(R.id.tv_battery_soc);
        assertTrue(LocalStorage.waitLong(20, () -> soc.getText().toString().endsWith("%")));
        assertEquals(String.format(Locale.US, "%.1f%%", device.getSoc()), soc.getText().toString());
    }
}

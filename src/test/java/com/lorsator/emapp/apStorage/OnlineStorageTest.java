package com.lorsator.emapp.apStorage;

import static com.lorsator.emapp.AppTestSupport.startCloud;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lorsator.emapp.BaseApplication;
import com.meltato.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import io.moquette.broker.Server;
import standin.cloud.CloudServer;
import standin.storage.StorageDevice;

/** A storage device reached online: the cloud and the MQTT broker, the device connected to it. */
@RunWith(RobolectricTestRunner.class)
public class OnlineStorageTest {
    private CloudServer cloud;
    private Server broker;
    private StorageDevice device;

    @Before
    public void setUp() throws Exception {
        if (System.getenv("DEBUGLOG") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        cloud = startCloud();
        broker = OnlineStorage.startBroker(cloud);
        device = OnlineStorage.onlineDevice(cloud, "B0000000001");
    }

    @After
    public void tearDown() throws Exception {
        cloud.disconnectStorageDevices();
        broker.stopServer();
        device.stop();
        cloud.stop();
    }

    @Test
    public void homeShowsTheLiveValuesTheDeviceSendsOverMqtt() throws Exception {
        org.robolectric.android.controller.ServiceController<com.lorsator.emapp.apStorage.mqtt.MyMQTTService> mqtt = OnlineStorage.mqttService();
        MainActivityByStorage main = OnlineStorage.logInToStorageHome();
        OnlineStorage.startService(mqtt);
        assertTrue(BaseApplication.getApStorageInfo().getMqttFlag());
        TextView soc = main.findViewById(R.id.tv_battery_soc);
        assertTrue(LocalStorage.waitLong(20, () -> soc.getText().toString().endsWith("%")));
        assertEquals(String.format(Locale.US, "%.1f%%", device.getSoc()), soc.getText().toString());
    }
}

package com.lorsator.emapp.apStorage;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static com.lorsator.emapp.AppTestSupport.startCloud;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.EcuConnectionNetworkSetting.EcuConnectionActivityByStorage;
import com.lorsator.emapp.apStorage.mqtt.MyMQTTService;
import com.meltato.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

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
        // The broker is started against this cloud, so answers the cloud relays go out through it.
        broker = OnlineStorage.startBroker(cloud);
        device = OnlineStorage.onlineDevice(cloud, "218000000007");
    }

    @After
    public void tearDown() throws Exception {
        // Devices are cut from the cloud first, then the broker they talk through is stopped.
        cloud.disconnectStorageDevices();
        broker.stopServer();
        device.stop();
        cloud.stop();
    }

    @Test
    public void homeShowsTheLiveValuesTheCloudPassesOn() throws Exception {
        // Created before log-in but started only after the home screen exists.
        ServiceController<MyMQTTService> mqtt = OnlineStorage.mqttService();
        MainActivityByStorage main = OnlineStorage.logInToStorageHome();
        OnlineStorage.startService(mqtt);
        // The flag stays false for this device, so the values checked next arrive by the relayed
        // route.
        assertFalse(BaseApplication.getApStorageInfo().getMqttFlag());
        TextView soc = main.findViewById(R.id.tv_battery_soc);
        // Waits, in waitLong's units of 20, until the label shows a percentage.
        assertTrue(LocalStorage.waitLong(20, () -> soc.getText().toString().endsWith("%")));
        // The "%" is stripped before parsing; the 0.05 tolerance lets a rounded label pass, e.g.
        // 57.3 against 57.33.
        assertEquals(device.getSoc(), Double.parseDouble(soc.getText().toString().replace("%", "")), 0.05);
    }

    @Test
    public void storageIsLinkedToAnEcuOfItsSystem() throws Exception {
        ServiceController<MyMQTTService> mqtt = OnlineStorage.mqttService();
        MainActivityByStorage main = OnlineStorage.logInToStorageHome();
        OnlineStorage.startService(mqtt);
        // the link is up (the home shows its live values) before the settings screen opens
        TextView soc = main.findViewById(R.id.tv_battery_soc);
        assertTrue(LocalStorage.waitLong(20, () -> soc.getText().toString().endsWith("%")));
        main.findViewById(R.id.navigation_about).performClick();
        // Lets the settings tab appear before its button is looked up.
        LocalStorage.idle(500);
        main.findViewById(R.id.ecu_network_settings).performClick();
        Intent next = nextStarted(EcuConnectionActivityByStorage.class);
        assertNotNull(next);
        EcuConnectionActivityByStorage screen = launch(EcuConnectionActivityByStorage.class, next);
        RecyclerView ecus = screen.findViewById(R.id.recyclerView);
        // RecyclerView creates rows only on layout, so each poll lays it out before counting for
        // exactly one ECU.
        assertTrue(waitFor(() -> {
            LocalStorage.layOut(ecus);
            return ecus.getChildCount() == 1;
        }));
        assertEquals("216000012345", ((TextView) ecus.getChildAt(0).findViewById(R.id.tv_ecu_id)).getText().toString());
        // The network switch is set, the single ECU row chosen, and OK pressed, in that order.
        LocalStorage.tap(screen.findViewById(R.id.network_switch));
        ecus.getChildAt(0).performClick();
        screen.findViewById(R.id.btn_ok).performClick();
        assertTrue(waitFor(() -> screen.getString(R.string.ess_connect_ecu_start).equals(LocalStorage.dialogMessage())));
        // The chosen ECU id ends up in the device's storageFunction setting under pvECUID.
        assertEquals("216000012345", device.getSetting("storageFunction").get("pvECUID"));
    }
}

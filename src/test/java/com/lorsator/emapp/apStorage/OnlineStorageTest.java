/*
 * Robolectric tests of a storage device reached through the cloud. The demo account logs in, the
 * app's MQTT service is bound, and the home and settings screens exchange readings and settings
 * with a StorageDevice connected to a local TLS broker. setUp starts the cloud, then the broker,
 * which sets the MQTT URL that onlineDevice reads next, then the device, and only then prepares
 * the service controller. Tests that need live values go through connectedHome. The last two tests
 * exercise PowerLineForStorageView on its own, without any login.
 */
package com.lorsator.emapp.apStorage;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static com.lorsator.emapp.AppTestSupport.startCloud;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.activity.LoginActivity;
import com.lorsator.emapp.activity.SettingAccountActivity;
import com.lorsator.emapp.activity.SettingCalculateActivity;
import com.lorsator.emapp.apStorage.AboutFragment.AboutFragmentByStorage;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.BatterySaverActivityByStorage;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.SystemMode.SystemModeActivityByStorage;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.SystemMode.SystemModeSelectorActivity;
import com.meltato.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.energyflow.PowerLineForStorageView;
import app.locale.PrefsUtils;
import app.ui.widget.UpgradeDialog;
import com.lorsator.emapp.po.Skin;

import com.lorsator.emapp.apStorage.mqtt.MyMQTTService;

import org.robolectric.android.controller.ServiceController;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import io.moquette.broker.Server;
import standin.cloud.CloudServer;
import standin.storage.StorageDevice;

/** A storage device reached online: the cloud and the MQTT broker, the device connected to it. */
@RunWith(RobolectricTestRunner.class)
public class OnlineStorageTest {
    private CloudServer cloud;
    private Server broker;
    private StorageDevice device;
    /**
     * Its binder is registered for binding up front, but the service is only created once a screen
     * binds, through OnlineStorage.startService.
     */
    private ServiceController<MyMQTTService> mqtt;

    @Before
    public void setUp() throws Exception {
        cloud = startCloud();
        // startBroker sets emapp.mqtt.url, which onlineDevice reads on the next line, so the
        // broker has to start first.
        broker = OnlineStorage.startBroker(cloud);
        // Registers this id in the demo account's system at the cloud and connects the device to
        // the broker.
        device = OnlineStorage.onlineDevice(cloud, "B0000000001");
        mqtt = OnlineStorage.mqttService();
    }

    @After
    public void tearDown() throws Exception {
        // Devices are disconnected before the broker stops, then the device and the cloud stop,
        // undoing setUp in reverse.
        cloud.disconnectStorageDevices();
        broker.stopServer();
        device.stop();
        cloud.stop();
    }

    /** Log-in; the home shows the device's live values once the app is connected to the broker. */
    private MainActivityByStorage connectedHome() throws Exception {
        MainActivityByStorage main = OnlineStorage.logInToStorageHome();
        // Creates the service only after the main screen has bound to it; without this no MQTT
        // messages reach the screen.
        OnlineStorage.startService(mqtt);
        TextView soc = main.findViewById(R.id.tv_battery_soc);
        // Up to twenty seconds, since the first values travel from the device through the broker
        // and the service to the screen in real time.
        assertTrue(LocalStorage.waitLong(20, () -> soc.getText().toString().endsWith("%")));
        return main;
    }

    /** The settings tab of the storage main screen. */
    private static void openSettings(MainActivityByStorage main) {
        main.findViewById(R.id.navigation_about).performClick();
        // Half a second of main-looper time lets the tab's fragment appear before its rows are
        // clicked.
        LocalStorage.idle(500);
    }

    @Test
    public void homeShowsTheLiveValuesTheDeviceSendsOverMqtt() throws Exception {
        MainActivityByStorage main = OnlineStorage.logInToStorageHome();
        OnlineStorage.startService(mqtt);
        // The MQTT flag in ApStorageInfo is already set once the service has been created.
        assertTrue(BaseApplication.getApStorageInfo().getMqttFlag());
        TextView soc = main.findViewById(R.id.tv_battery_soc);
        assertTrue(LocalStorage.waitLong(20, () -> soc.getText().toString().endsWith("%")));
        assertEquals(device.getSoc(), Double.parseDouble(soc.getText().toString().replace("%", "")), 0.05);
    }

    /**
     * Scans every dialog shown so far, so the UpgradeDialog is found even when a later dialog sits
     * on top of it.
     */
    private static android.app.Dialog upgradeDialog() {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof UpgradeDialog) return dialog;
        }
        return null;
    }

    @Test
    public void upgradesAndVendorMessagesAreShownOnStart() throws Exception {
        // A newer ECU firmware at the cloud makes the app offer an upgrade on start.
        cloud.setLatestFirmware("ECU", "9.0.0");
        MainActivityByStorage main = OnlineStorage.logInToStorageHome();
        // The vendor message is shown as a fragment tagged "tag", and its title comes from the
        // cloud's seeded message.
        assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("tag") != null));
        View message = main.getSupportFragmentManager().findFragmentByTag("tag").getView();
        assertEquals("Planned maintenance", ((TextView) message.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(waitFor(() -> upgradeDialog() != null));
        // Only containment is checked, because the version text may carry other words around the
        // number.
        assertTrue(((TextView) upgradeDialog().findViewById(R.id.upgrade_version)).getText().toString().contains("9.0.0"));
    }

    @Test
    public void settingsRowsWorkOnTheDeviceOverMqttOnlyWhileItIsOnline() throws Exception {
        MainActivityByStorage main = connectedHome();
        openSettings(main);
        main.findViewById(R.id.cis_battery_saver).performClick();
        Intent next = nextStarted(BatterySaverActivityByStorage.class);
        assertNotNull(next);
        BatterySaverActivityByStorage saver = launch(BatterySaverActivityByStorage.class, next);
        LocalStorage.settle();
        // tap presses the switch around the click, because the screen acts only on pressed
        // switches; the change then goes out over MQTT.
        LocalStorage.tap(saver.findViewById(R.id.battery_saver_switch));
        // The device's EPS setting becomes "1", which shows the write reached it.
        assertTrue(waitFor(() -> "1".equals(device.getSetting("EPS").get("EPS"))));
        // The switch stays checked once the device's reply has come back.
        assertTrue(waitFor(() -> ((Switch) saver.findViewById(R.id.battery_saver_switch)).isChecked()));
        // the device goes off line: the rows refuse
        cloud.disconnectStorageDevices();
        // Advances the main looper so delayed work runs before the next row is clicked.
        LocalStorage.idle(1100);
        // With the device offline, a device settings row shows the offline hint instead of
        // opening.
        main.findViewById(R.id.ess_wake_up_settings).performClick();
        assertTrue(waitFor(() -> main.getString(R.string.ess_offline_hint).equals(LocalStorage.dialogMessage())));
    }

    @Test
    public void onlineReplyAfterTheUserLeftTheSettingsIsDropped() throws Exception {
        MainActivityByStorage main = OnlineStorage.logInToStorageHome();
        openSettings(main);
        // Starts an online check shown as a dialog, which the test grabs before the reply arrives.
        main.findViewById(R.id.system_mode).performClick();
        android.app.Dialog checking = ShadowDialog.getLatestDialog();
        // the settings page goes away before the main looper handles the cloud's reply
        main.getSupportFragmentManager().beginTransaction().remove(main.getSupportFragmentManager().getFragments()
                .stream().filter(f -> f instanceof AboutFragmentByStorage).findFirst().get()).commitNow();
        // The checking dialog still closes when the reply arrives with no settings page left to
        // act on.
        assertTrue(waitFor(() -> !checking.isShowing()));
    }

    @Test
    public void skinAccountRowsAndLogOut() throws Exception {
        MainActivityByStorage main = OnlineStorage.logInToStorageHome();
        openSettings(main);
        // This switch row sets the skin, and tapping it stores Black in the preferences.
        LocalStorage.tap(main.findViewById(R.id.switch_setting_unit_switch));
        assertEquals(Skin.Black.toString(), PrefsUtils.getString("skin"));
        main.findViewById(R.id.count).performClick();
        assertNotNull(nextStarted(SettingAccountActivity.class));
        LocalStorage.idle(1100);
        main.findViewById(R.id.calculate).performClick();
        Intent calculate = nextStarted(SettingCalculateActivity.class);
        // The calculate screen learns which screen opened it through the className extra.
        assertEquals(MainActivityByStorage.class.getName(), calculate.getStringExtra("className"));
        LocalStorage.idle(1100);
        // Logging out starts the login screen, marks the stored info offline and finishes the main
        // screen.
        main.findViewById(R.id.settingOut).performClick();
        assertNotNull(nextStarted(LoginActivity.class));
        assertEquals("offline", BaseApplication.getApStorageInfo().getOnlineFlag());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aiModeIsSetOverMqttAfterTheDisclaimer() throws Exception {
        MainActivityByStorage main = connectedHome();
        openSettings(main);
        main.findViewById(R.id.system_mode).performClick();
        Intent next = nextStarted(SystemModeSelectorActivity.class);
        assertNotNull(next);
        SystemModeSelectorActivity selector = launch(SystemModeSelectorActivity.class, next);
        // the AI mode: the user's country has price areas
        assertTrue(waitFor(() -> selector.findViewById(R.id.ivCommonSelected).isShown()));
        selector.findViewById(R.id.viewAI).performClick();
        // Confirms the switch to AI mode in the dialog that follows.
        LocalStorage.confirmDialog();
        Intent ai = nextStarted(SystemModeActivityByStorage.class);
        // In this flow the AI choice reaches the mode screen as type 0 in the "data" bundle.
        assertEquals(0, ai.getBundleExtra("data").getInt("type"));
        SystemModeActivityByStorage screen = launch(SystemModeActivityByStorage.class, ai);
        android.app.Dialog disclaimer = ShadowDialog.getLatestDialog();
        // The agree box has to be pressed before OK is tapped, and the agreement is then kept in
        // preferences.
        LocalStorage.tap(disclaimer.findViewById(R.id.disclaimer_agree));
        disclaimer.findViewById(R.id.disclaimer_ok).performClick();
        assertTrue(PrefsUtils.getBoolean2("AIModeDisclaimer"));
        LocalStorage.tap(screen.findViewById(R.id.checkbox_price_follows));
        screen.findViewById(R.id.btn_ok).performClick();
        LocalStorage.confirmDialog();
        // The device's mode becomes "6" once the set request has gone over MQTT.
        assertTrue(waitFor(() -> "6".equals(device.getMode().get("mode"))));
    }

    @Test
    public void homePowerLinesShowDashesForAGridPowerThatIsNotANumber() {
        PowerLineForStorageView lines = new PowerLineForStorageView(RuntimeEnvironment.getApplication());
        Map<String, String> row = new HashMap<>();
        // An empty to-grid power cannot be parsed as a number, so the grid field shows dashes even
        // though from-grid holds a valid 1500.
        row.put("toGridPower", "");
        row.put("fromGridPower", "1500");
        lines.setValue(Collections.singletonList(row));
        assertEquals("--", ((TextView) lines.findViewById(R.id.tv_grid_power)).getText().toString());
    }

    @Test
    public void homePowerLineBoundBeforeLayoutIsDrawnFromTheArrowOnceLaidOut() {
        // A real activity is needed so the view can be attached and laid out, unlike the view in
        // the test above.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PowerLineForStorageView lines = new PowerLineForStorageView(activity);
        Map<String, String> row = new HashMap<>();
        row.put("lines1", "1");
        // The row is bound before the view is attached, while it still has no size.
        lines.setValue(Collections.singletonList(row));
        activity.setContentView(lines);
        // Idling the main looper runs the layout pass and any work posted to run after it.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup lineLayout = lines.findViewById(R.id.linearLayout_line);
        // the PV-to-storage line runs down from under the top arrow's centre, not from the layout's corner
        assertTrue(lineLayout.getChildAt(0).getMeasuredWidth() > lineLayout.getWidth() / 4);
    }
}

/*
 * Exercises the common working-mode screen against a StorageDevice and a CloudServer that each
 * test starts and stops. modeScreen walks the route from login through the mode selector and
 * returns the screen once it shows the device's current mode. The tests then change the mode,
 * probe the input limits, and drive the time-of-use web page through its JavaScript bridge.
 * Results are checked in the device object's mode and setting maps, mostly polled with waitFor.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.SystemMode;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static com.lorsator.emapp.AppTestSupport.startCloud;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static com.lorsator.emapp.apStorage.LocalStorage.confirmDialog;
import static com.lorsator.emapp.apStorage.LocalStorage.dialogMessage;
import static com.lorsator.emapp.apStorage.LocalStorage.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsator.emapp.DeviceTestSupport;
import com.lorsator.emapp.apStorage.LocalStorage;
import com.lorsator.emapp.ecuModel.MainActivityByEcu;
import com.meltato.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.util.ApiUrls;
import app.webbridge.PeakValleyJsBridge;
import standin.cloud.CloudServer;
import standin.storage.StorageDevice;

@RunWith(RobolectricTestRunner.class)
public class SystemModeTest {
    private CloudServer cloud;
    private StorageDevice device;

    @Before
    public void setUp() throws Exception {
        cloud = startCloud();
        device = LocalStorage.startDevice();
    }

    @After
    public void tearDown() throws Exception {
        // Stops in the reverse of the start order.
        device.stop();
        cloud.stop();
    }

    /** Workspace -> working mode -> the common modes, showing the device's mode. */
    private SystemModeActivityByStorage modeScreen() throws Exception {
        MainActivityByEcu main = LocalStorage.connectFromLogin();
        TextView soc = main.findViewById(R.id.tv_battery_soc);
        // Waits for the battery SoC text to end in %, which shows the main screen has device data
        // before the workspace is used.
        assertTrue(LocalStorage.waitLong(10, () -> soc.getText().toString().endsWith("%")));
        SystemModeSelectorActivity selector = launch(SystemModeSelectorActivity.class,
                LocalStorage.tapWorkspaceButton(main, R.string.system_ctl_mode, SystemModeSelectorActivity.class));
        // Waits until the selector marks the common group as selected before clicking it.
        assertTrue(waitFor(() -> selector.findViewById(R.id.ivCommonSelected).isShown()));
        selector.findViewById(R.id.viewCommon).performClick();
        // nextStarted gives the intent the selector started for the mode screen, and it is checked
        // for null before launch.
        Intent next = nextStarted(SystemModeActivityByStorage.class);
        assertNotNull(next);
        SystemModeActivityByStorage screen = launch(SystemModeActivityByStorage.class, next);
        // The ticked redundant-energy box marks that the starting mode has loaded. The tests rely
        // on that mode, whose stored code is 1.
        assertTrue(waitFor(() -> ((CheckBox) screen.findViewById(R.id.checkbox_redundant_energy_control)).isChecked()));
        return screen;
    }

    @Test
    public void switchToMixedModeWithHigherBackupSoc() throws Exception {
        SystemModeActivityByStorage screen = modeScreen();
        // The backup SoC starts at 20%, and the later steps count from it.
        assertEquals("20%", ((TextView) screen.findViewById(R.id.tv_redundant_value)).getText().toString());
        tap(screen.findViewById(R.id.checkbox_mixed));
        // One press of the right arrow is expected to move the mixed value to 30%.
        screen.findViewById(R.id.iv_mixed_right).performClick();
        assertEquals("30%", ((TextView) screen.findViewById(R.id.tv_mixed_value)).getText().toString());
        screen.findViewById(R.id.btn_ok).performClick();
        // The confirm dialog's text is not checked, only that a dialog appears.
        assertTrue(waitFor(() -> dialogMessage() != null));
        confirmDialog();
        // Mixed mode is stored as code 3, and its backup SoC as the bare number without %.
        assertTrue(waitFor(() -> "3".equals(device.getMode().get("mode"))));
        assertEquals("30", device.getMode().get("backupSOC"));
    }

    @Test
    public void inputRulesRefuseBadSettingsAndTakeAGoodPeakPower() throws Exception {
        SystemModeActivityByStorage screen = modeScreen();
        // backup SoC below the device's minimum (10 %)
        screen.findViewById(R.id.iv_redundant_left).performClick();
        // Two presses from 20% hit the floor: the dialog names the 10% minimum and the value stays
        // at 10%.
        screen.findViewById(R.id.iv_redundant_left).performClick();
        assertEquals(screen.getString(R.string.ess_soc_min) + " 10%", dialogMessage());
        assertEquals("10%", ((TextView) screen.findViewById(R.id.tv_redundant_value)).getText().toString());
        confirmDialog();
        // the time-of-use mode cannot be sent
        tap(screen.findViewById(R.id.checkbox_peak_valley));
        screen.findViewById(R.id.btn_ok).performClick();
        // This refusal comes as a dialog, unlike out-of-range peak power below, which disables the
        // button.
        assertEquals(screen.getString(R.string.ess_no_system_mode), dialogMessage());
        confirmDialog();
        // peak power outside 100-50000 W
        tap(screen.findViewById(R.id.checkbox_peak_shaving));
        ((EditText) screen.findViewById(R.id.et_peak_shaving_power_value)).setText("60000");
        // 60000 W is over the limit, so OK is disabled outright rather than showing a dialog.
        assertFalse(screen.findViewById(R.id.btn_ok).isEnabled());
        ((EditText) screen.findViewById(R.id.et_peak_shaving_power_value)).setText("3000");
        assertTrue(screen.findViewById(R.id.btn_ok).isEnabled());
        // The device still holds the starting mode 1, so none of the refused steps above wrote
        // anything.
        assertEquals("1", device.getMode().get("mode"));
        screen.findViewById(R.id.btn_ok).performClick();
        confirmDialog();
        // Peak shaving is stored as code 5, with the power as plain text.
        assertTrue(waitFor(() -> "5".equals(device.getMode().get("mode"))));
        assertEquals("3000", device.getMode().get("peakPower"));
    }

    @Test
    public void periodsFromTimeOfUsePageAndChargeCurrentLevel() throws Exception {
        SystemModeActivityByStorage screen = modeScreen();
        tap(screen.findViewById(R.id.checkbox_mixed));
        // The mixed-mode peak time row opens the web page for a result, not the native editor.
        screen.findViewById(R.id.mixed_peak_time).performClick();
        Intent pageIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(PeakValleyWebActivity.class.getName(), pageIntent.getComponent().getClassName());
        PeakValleyWebActivity page = launch(PeakValleyWebActivity.class, pageIntent);
        WebView web = page.findViewById(R.id.webView);
        // The page is loaded from the web base URL, with the time-of-use page and a hash route.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(ApiUrls.WEB_BASE_URL + "/time-of-use.html#/"));
        // bridge fetches the object the page sees under the name storageAndroid, so the calls
        // below run as the page would make them.
        PeakValleyJsBridge bridge = DeviceTestSupport.bridge(web, "storageAndroid");
        // charge-current level, read and set on the device (nobody logged in)
        bridge.setCurrentLevel("16", "2");
        assertTrue(waitFor(() -> "2".equals(device.getSetting("currentLevel").get("CurrentLevel"))));
        assertEquals("16", device.getSetting("currentLevel").get("Current"));
        // the page has the set's answer before it asks (the two answer from their own threads)
        assertNotNull(DeviceTestSupport.pageCall(web, "setCurrentLevelResult"));
        // The answer comes back through the page callback getCurrentLevelResult, read next.
        bridge.getCurrentLevel();
        String result = DeviceTestSupport.pageCall(web, "getCurrentLevelResult");
        assertNotNull(result);
        // The answer text is the assertion message, so a failed match shows it.
        assertTrue(result, result.contains("CurrentLevel=2"));
        // overlapping periods are refused
        bridge.setTimeOfUse("[\"070000120000\"]", "[\"110000150000\"]");
        // The page's own result goes to the mode screen, and pageIntent has to be the intent
        // started for that result. Peak 07 to 12 and valley 11 to 15 share 11:00 to 12:00.
        shadowOf(screen).receiveResult(pageIntent, Activity.RESULT_OK, shadowOf(page).getResultIntent());
        screen.findViewById(R.id.btn_ok).performClick();
        // The overlap is caught when OK is pressed, not when the periods come back.
        assertEquals(screen.getString(R.string.ess_peak_valley_time_overlap), dialogMessage());
        confirmDialog();
        // apart, they are set
        shadowOf(screen).receiveResult(pageIntent, Activity.RESULT_OK,
                new Intent().putExtra("peakTime", "[\"170000210000\"]").putExtra("valleyTime", "[\"010000050000\"]"));
        // A hand-built result replaces the page's, with peak 17 to 21 and valley 01 to 05, which
        // do not touch.
        screen.findViewById(R.id.btn_ok).performClick();
        confirmDialog();
        assertTrue(waitFor(() -> "3".equals(device.getMode().get("mode"))));
        // The device keeps the periods as lists of the same twelve-digit strings that travel in
        // the JSON.
        assertEquals(Arrays.asList("170000210000"), device.getMode().get("peakTime"));
        assertEquals(Arrays.asList("010000050000"), device.getMode().get("valleyTime"));
    }
}

/*
 * Opens device-setting screens straight from their intents and checks each change against the
 * device object from LocalStorageTest. The date test waits for the screen to show the device's
 * current year, then sets a new date and time zone through pickers and polls the device until both
 * land. The password test sends a wrong old password and then the right one, reading the device's
 * stored password after each toast.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment;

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

/** Screens of the workspace package that no button starts, started by their intents. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsByIntentTest extends LocalStorageTest {

    @Test
    public void dateAndTimeZoneAreSetOnTheDevice() throws Exception {
        DateTimeActivityByStorage screen = startByIntent(DateTimeActivityByStorage.class);
        TextView date = screen.findViewById(R.id.btn_set_date).findViewById(R.id.click_setting_unit_value);
        String deviceNow = device.getTime();
        // Only the year is compared. The screen shows it followed by a dash, while the device's
        // time string starts with the bare four-digit year.
        assertTrue(waitFor(() -> date.getText().toString().startsWith(deviceNow.substring(0, 4) + "-")));
        screen.findViewById(R.id.btn_set_date).performClick();
        // The picker takes column indexes, and 2025 - 1970 is 55. By the asserted prefix
        // 2025030405, month index 2 gives 03, day index 3 gives 04 and hour 5 gives 05; the minute
        // is not checked.
        LocalStorage.pick(2025 - 1970, 2, 3, 5, 6);
        assertTrue(waitFor(() -> device.getTime().startsWith("2025030405")));
        screen.findViewById(R.id.btn_sync_timezone).performClick();
        LocalStorage.pick(1, 0);
        TextView zone = screen.findViewById(R.id.btn_sync_timezone).findViewById(R.id.click_setting_unit_value);
        // The zone text is passed as the assertion message, so a failure shows which zone was
        // chosen.
        assertTrue(zone.getText().toString(), zone.getText().toString().startsWith("America/"));
        assertTrue(waitFor(() -> zone.getText().toString().equals(device.getTimezone())));
    }

    @Test
    public void loginPasswordChangesOnlyWithTheOldOne() throws Exception {
        DevicePasswordActivityByStorage screen = startByIntent(DevicePasswordActivityByStorage.class);
        ((EditText) screen.findViewById(R.id.old_password)).setText("wrong");
        ((EditText) screen.findViewById(R.id.new_password)).setText("secret9");
        ((EditText) screen.findViewById(R.id.new_password2)).setText("secret9");
        screen.findViewById(R.id.button).performClick();
        // String.valueOf turns a missing toast into the text null instead of throwing, so waitFor
        // keeps polling until a toast appears.
        assertTrue(waitFor(() -> screen.getString(R.string.setting_password_fail).equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        // A refused change must leave the device's password at its starting value.
        assertEquals("admin123", device.getLoginPassword());
        ((EditText) screen.findViewById(R.id.old_password)).setText("admin123");
        screen.findViewById(R.id.button).performClick();
        assertTrue(waitFor(() -> screen.getString(R.string.setting_success).equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertEquals("secret9", device.getLoginPassword());
    }
}

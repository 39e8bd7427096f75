/*
 * Covers two ECU settings pages. The hotspot page takes the old password and the new one twice and
 * answers with a toast; the tests check both the toast and the password the device ends up with.
 * The clock page shows the device's date, time and time zone in its rows, and its pickers write a
 * new time or zone back. The device's time is compared, as a yyyyMMddHHmmss string, against the
 * phone's clock.
 */
package com.lorsator.emapp.ecuModel.setting;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.click;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.connected;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.openSetting;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.pick;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.startEcu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.meltato.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import standin.ecu.EcuDevice;

/** E18 the ECU hotspot's password, E19 the ECU's date, time and time zone. */
@RunWith(RobolectricTestRunner.class)
public class HotspotAndClockTest {
    /**
     * Format of the device's time string in both directions: setTime takes it and getTime's result
     * is parsed with it. Characters 0 to 8 hold the date, and 8 to 12 hold the hour and minute.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private EcuDevice ecu;

    @Before
    public void setUp() throws Exception {
        ecu = startEcu();
    }

    @After
    public void tearDown() throws Exception {
        ecu.stop();
    }

    private ApSettingActivityByEcu hotspot() throws Exception {
        return launch(ApSettingActivityByEcu.class, openSetting(connected(), R.string.ecu_setup_ap, ApSettingActivityByEcu.class));
    }

    /**
     * Fills the old, new and repeated new password fields, then submits.
     */
    private static void change(ApSettingActivityByEcu page, String old, String password, String again) {
        ((EditText) page.findViewById(R.id.old_password)).setText(old);
        ((EditText) page.findViewById(R.id.new_password)).setText(password);
        ((EditText) page.findViewById(R.id.new_password2)).setText(again);
        click(page.findViewById(R.id.btn_ok));
    }

    /**
     * Polls until the latest toast is the given message, since the answer can come after the click
     * returns.
     */
    private static boolean toast(ApSettingActivityByEcu page, int message) throws InterruptedException {
        return waitFor(() -> page.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theHotspotPasswordIsChangedWithTheOldOne() throws Exception {
        ApSettingActivityByEcu page = hotspot();
        // "88888888" is the device's current password; the refusing test shows it left unchanged.
        change(page, "88888888", "sunny-roof", "sunny-roof");
        assertTrue(toast(page, R.string.setting_success));
        assertEquals("sunny-roof", ecu.getApPassword());
    }

    @Test
    public void passwordsThatDoNotFitAreRefused() throws Exception {
        ApSettingActivityByEcu page = hotspot();
        // Three refusals on one page, each with its own toast: the 7-character "short12" fails on
        // length where the 10-character "sunny-roof" passes; a repeat that differs only in the
        // case of its last letter fails as wrong_new_password; a wrong old password fails once
        // both new ones agree.
        change(page, "88888888", "short12", "short12");
        assertTrue(toast(page, R.string.wrong_password_length));
        change(page, "88888888", "sunny-roof", "sunny-rooF");
        assertTrue(toast(page, R.string.wrong_new_password));
        change(page, "12345678", "sunny-roof", "sunny-roof");
        assertTrue(toast(page, R.string.wrong_old_password));
        // None of the refused attempts changed the device.
        assertEquals("88888888", ecu.getApPassword());
    }

    private TimeSettingActivityByEcu clock() throws Exception {
        TimeSettingActivityByEcu page = launch(TimeSettingActivityByEcu.class,
                openSetting(connected(), R.string.ecu_setup_date, TimeSettingActivityByEcu.class));
        // Europe/Berlin is the zone the device starts with; waiting for it ensures the page has
        // read the device before a test acts.
        assertTrue(waitFor(() -> "Europe/Berlin".equals(value(page, R.id.btn_sync_timezone))));
        return page;
    }

    private static String value(TimeSettingActivityByEcu page, int unit) {
        // Each setting row is a unit view with its own click_setting_unit_value text, so the value
        // is looked up inside that row.
        return ((TextView) page.findViewById(unit).findViewById(R.id.click_setting_unit_value)).getText().toString();
    }

    @Test
    public void theTimeOfDayIsSetOnTheEcu() throws Exception {
        TimeSettingActivityByEcu page = clock();
        assertEquals(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")), value(page, R.id.btn_set_date));
        click(page.findViewById(R.id.btn_set_time));
        // The last two values, 7 and 45, set the hour and minute, so the device's time then holds
        // "0745" at characters 8 to 12.
        pick(-1, -1, -1, 7, 45);
        assertTrue(waitFor(() -> ecu.getTime().substring(8, 12).equals("0745")));
        // Only the time of day was set, so the date part still matches today.
        assertEquals(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")), ecu.getTime().substring(0, 8));
        assertTrue(waitFor(() -> "07:45".equals(value(page, R.id.btn_set_time))));
    }

    @Test
    public void aNewTimeZoneIsSetAndTheClockFollowsThePhone() throws Exception {
        // The device clock is set three hours behind the phone before the page opens.
        ecu.setTime(LocalDateTime.now().minusHours(3).format(TIME));
        TimeSettingActivityByEcu page = clock();
        click(page.findViewById(R.id.btn_sync_timezone));
        pick(3, 76);
        assertTrue(waitFor(() -> "Asia/Shanghai".equals(ecu.getTimezone())));
        // Being within 60 seconds of the phone's local time means the three-hour gap was closed
        // when the zone was set.
        assertTrue(waitFor(() -> Math.abs(Duration.between(LocalDateTime.parse(ecu.getTime(), TIME), LocalDateTime.now()).getSeconds()) < 60));
    }
}

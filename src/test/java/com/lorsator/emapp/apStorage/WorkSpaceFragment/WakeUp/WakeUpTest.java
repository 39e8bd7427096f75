package com.lorsator.emapp.apStorage.WorkSpaceFragment.WakeUp;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static com.lorsator.emapp.AppTestSupport.startCloud;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static com.lorsator.emapp.apStorage.LocalStorage.confirmDialog;
import static com.lorsator.emapp.apStorage.LocalStorage.dialogMessage;
import static com.lorsator.emapp.apStorage.LocalStorage.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lorsator.emapp.apStorage.LocalStorage;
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
public class WakeUpTest {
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
    public void wakeNowAndScheduleTimedWakeUp() throws Exception {
        MainActivityByEcu main = LocalStorage.connectFromLogin();
        WakeUpActivityByStorage wakeUp = launch(WakeUpActivityByStorage.class,
                LocalStorage.tapWorkspaceButton(main, R.string.ess_wake_up_charge, WakeUpActivityByStorage.class));
        // Lets the screen's first exchanges with the device run their course before its cards are
        // clicked.
        LocalStorage.settle();
        wakeUp.findViewById(R.id.cv_wake_up_immediately).performClick();
        confirmDialog();
        // The wake-up only goes out once the confirmation dialog is accepted, so the count is
        // polled after confirming rather than after the click.
        assertTrue(waitFor(() -> device.getWakeUps() == 1));

        wakeUp.findViewById(R.id.cv_wake_up_timed).performClick();
        // The timed screen is followed through the intent the wake-up screen started; a missing
        // intent fails the test here instead of in launch.
        Intent next = nextStarted(WakeUpTimingActivityByStorage.class);
        assertNotNull(next);
        WakeUpTimingActivityByStorage timing = launch(WakeUpTimingActivityByStorage.class, next);
        LocalStorage.settle();
        tap(timing.findViewById(R.id.wake_up_switch));
        // period 08:00 - 09:00 from the period screen
        timing.findViewById(R.id.cv_wake_up_period).performClick();
        // The period screen is started for a result, so its intent comes from the pending
        // for-result start; the same intent is passed back in receiveResult so the timed screen
        // can match the reply to its request.
        Intent periodIntent = shadowOf(timing).getNextStartedActivityForResult().intent;
        WakeUpPeriodActivityByStorage period = launch(WakeUpPeriodActivityByStorage.class, periodIntent);
        period.findViewById(R.id.cs_start_time).performClick();
        LocalStorage.pick(8, 0);
        period.findViewById(R.id.cs_end_time).performClick();
        LocalStorage.pick(9, 0);
        // reopening the start time and confirming without turning the wheels keeps 08:00
        period.findViewById(R.id.cs_start_time).performClick();
        // With no positions no wheel is turned, so confirming reads back whatever the wheels
        // already show.
        LocalStorage.pick();
        period.findViewById(R.id.btn_save).performClick();
        // The period travels as start and end times run together, each as HHmmss: 080000 for
        // 08:00:00 followed by 090000 for 09:00:00.
        assertEquals("080000090000", shadowOf(period).getResultIntent().getStringExtra("pvTime"));
        // The two activities were launched separately, so the result is not routed between them;
        // it is delivered to the timed screen explicitly.
        shadowOf(timing).receiveResult(periodIntent, Activity.RESULT_OK, shadowOf(period).getResultIntent());
        // an interval of 2 h does not fit in the 1 h period
        timing.findViewById(R.id.cv_wake_up_interval).performClick();
        // Position 5 of the interval wheel is the 2 h entry, which is longer than the 3600 s of
        // the 08:00–09:00 period.
        LocalStorage.pick(5);
        timing.findViewById(R.id.btn_save).performClick();
        assertEquals(timing.getString(R.string.ess_time_period_interval_not_match), dialogMessage());
        confirmDialog();
        // 30 min does
        timing.findViewById(R.id.cv_wake_up_interval).performClick();
        // Position 1 is the 30 min entry, which fits inside the one-hour period, so saving goes
        // through.
        LocalStorage.pick(1);
        timing.findViewById(R.id.btn_save).performClick();
        // The saved interval is in seconds: 30 min × 60 = "1800"; the period string is the same
        // one the period screen returned.
        assertTrue(waitFor(() -> "0".equals(device.getSetting("awaken").get("awakenStatus"))));
        assertEquals("080000090000", device.getSetting("awaken").get("pvTime"));
        assertEquals("1800", device.getSetting("awaken").get("pvTimeInterval"));
    }
}

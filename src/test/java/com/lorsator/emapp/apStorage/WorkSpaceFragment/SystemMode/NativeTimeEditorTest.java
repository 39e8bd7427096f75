/*
 * Tests the peak/valley period editor on its own, with no device or cloud. The editor is launched
 * with one peak and one valley period, each a JSON array of twelve-digit start-end strings.
 * addPeak opens the time screen from the intent the editor started for a result, and the test
 * hands the answer back itself with receiveResult. A period inside an existing one is refused, and
 * a clear one is appended and returned on save.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.SystemMode;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.apStorage.LocalStorage.confirmDialog;
import static com.lorsator.emapp.apStorage.LocalStorage.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lorsator.emapp.apStorage.LocalStorage;
import com.meltato.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The native peak/valley period editors (nothing starts them), started by their intents. */
@RunWith(RobolectricTestRunner.class)
public class NativeTimeEditorTest {

    /** Adds a peak period start-end (hours) in the period screen; returns the editor's answer. */
    private static SystemModeTimeActivityByStorage addPeak(SystemModePeakValleyActivityByStorage editor, int start, int end) {
        editor.findViewById(R.id.iv_peak_add).performClick();
        // The editor starts the time screen for a result; the intent it recorded is launched here
        // by hand.
        Intent time = shadowOf(editor).getNextStartedActivityForResult().intent;
        SystemModeTimeActivityByStorage screen = launch(SystemModeTimeActivityByStorage.class, time);
        screen.findViewById(R.id.cs_start_time).performClick();
        // pick gets the hour and then the minute, so start 13 with minute 0 becomes 130000 in the
        // period string.
        LocalStorage.pick(start, 0);
        screen.findViewById(R.id.cs_end_time).performClick();
        LocalStorage.pick(end, 0);
        screen.findViewById(R.id.btn_save).performClick();
        // The time screen is returned instead of its result, so the caller decides whether to feed
        // the answer to the editor.
        return screen;
    }

    @Test
    public void periodsAreAddedWithoutOverlap() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SystemModePeakValleyActivityByStorage.class)
                .putExtra("peakTime", "[\"080000120000\"]").putExtra("valleyTime", "[\"220000060000\"]");
        // The existing peak is 08:00 to 12:00 as two HHMMSS halves, and the valley runs from 22:00
        // past midnight to 06:00.
        SystemModePeakValleyActivityByStorage editor = launch(SystemModePeakValleyActivityByStorage.class, intent);
        // 10 to 11 lies inside the 08 to 12 peak, so an overlap dialog is expected instead of an
        // answer.
        addPeak(editor, 10, 11);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ess_peak_valley_time_overlap), dialogMessage());
        confirmDialog();
        SystemModeTimeActivityByStorage added = addPeak(editor, 13, 15);
        assertEquals(Activity.RESULT_OK, shadowOf(added).getResultCode());
        // receiveResult is given the intent the editor started with, so Robolectric can match it
        // to the request.
        shadowOf(editor).receiveResult(added.getIntent(), Activity.RESULT_OK, shadowOf(added).getResultIntent());
        editor.findViewById(R.id.btn_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The new period is appended after the existing one, in the same twelve-digit form.
        assertEquals("[\"080000120000\",\"130000150000\"]", shadowOf(editor).getResultIntent().getStringExtra("peakTime"));
    }
}

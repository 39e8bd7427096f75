package com.lorsator.emapp.activity;

import static com.lorsator.emapp.AppTestSupport.loginToMain;
import static com.lorsator.emapp.AppTestSupport.startCloud;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static com.lorsator.emapp.activity.DataFragmentTest.ECU;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.meltato.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.ui.widget.NoticeDialog;
import app.ui.widget.UpgradeDialog;
import standin.cloud.CloudServer;

/** C17: notices of new device firmware after log-in. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeNoticeTest {
    /**
     * Configured before log-in in each test, because the dialogs depend on what it answers once
     * the main screen is up.
     */
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = startCloud();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * Gives the first recorded dialog of the given class that is still on screen, or null;
     * dismissed dialogs stay in ShadowDialog's list, so the isShowing check keeps a closed one
     * from being returned.
     */
    private Dialog shown(Class<? extends Dialog> type) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(d) && d.isShowing()) return d;
        }
        return null;
    }

    /**
     * The view with this id must exist in the dialog and be a TextView, or this throws instead of
     * returning text.
     */
    private String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void newerInverterFirmwareIsAnnounced() throws Exception {
        // A newer firmware for the model is what makes an upgrade dialog appear; the same "1.4.0"
        // is then expected in its version field.
        cloud.setLatestFirmware("DS3", "1.4.0");
        // the summary home also asks for upgrade notices
        cloud.setMeter(ECU, false);
        MainActivity main = loginToMain("demo", "demo123");

        // Both dialogs have to be showing together before either is checked, so the wait covers
        // the pair.
        assertTrue(waitFor(() -> shown(UpgradeDialog.class) != null && shown(NoticeDialog.class) != null));
        Dialog upgrade = shown(UpgradeDialog.class);
        assertEquals(main.getString(R.string.device_upgrade_title), text(upgrade, R.id.upgrade_title));
        assertEquals("1.4.0", text(upgrade, R.id.upgrade_version));
        // Closing the upgrade dialog must dismiss it, and the notice is still looked up afterwards
        // on its own.
        upgrade.findViewById(R.id.upgrade_ok).performClick();
        assertFalse(upgrade.isShowing());

        Dialog notice = shown(NoticeDialog.class);
        assertEquals(main.getString(R.string.note_update_title), text(notice, R.id.title));
        notice.findViewById(R.id.ok).performClick();
        assertFalse(notice.isShowing());
    }

    @Test
    public void currentFirmwareGetsNoNotice() throws Exception {
        cloud.setMeter(ECU, false);
        loginToMain("demo", "demo123");
        // The condition never holds, so waitFor runs until it gives up and its false result is
        // ignored, which gives any dialog time to appear before the null checks.
        waitFor(() -> false);
        assertEquals(null, shown(UpgradeDialog.class));
        assertEquals(null, shown(NoticeDialog.class));
    }
}

/*
 * Checks that pressing back on the menu asks for confirmation in a dialog, and that its OK button
 * finishes the menu and stops the EMAServer service.
 */
package com.meltato.main.menu;

import static com.meltato.LegacyTestSupport.PASSWORD;
import static com.meltato.LegacyTestSupport.USER;
import static com.meltato.LegacyTestSupport.logIn;
import static com.meltato.LegacyTestSupport.pressInDialog;
import static com.meltato.LegacyTestSupport.startLegacy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.meltato.R;
import com.meltato.processer.server.EMAServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.legacy.LegacyCloudServer;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    private LegacyCloudServer legacy;

    @Before
    public void setUp() throws Exception {
        legacy = startLegacy();
    }

    @After
    public void tearDown() {
        legacy.stop();
    }

    @Test
    public void backAsksThenExitsAndStopsTheServerPart() throws Exception {
        MenuActivity menu = logIn(USER, PASSWORD);
        // Back does not finish the menu at once; it first shows the dialog that the next line
        // answers.
        menu.onBackPressed();
        pressInDialog(R.id.okButton);
        assertTrue(menu.isFinishing());
        // The next stopped service must be the EMAServer component, so leaving the menu also stops
        // that service.
        assertEquals(EMAServer.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}

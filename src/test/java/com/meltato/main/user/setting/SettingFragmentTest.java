/*
 * Checks logging out from the settings page. After login, the test waits until the pages have
 * stored DayEnergy and installerName, opens page 3, presses cancel and then the dialog's OK
 * button. It then expects LoginActivity to be started and defaultLanguage to be the only
 * preference left.
 */
package com.meltato.main.user.setting;

import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static com.meltato.LegacyTestSupport.PASSWORD;
import static com.meltato.LegacyTestSupport.USER;
import static com.meltato.LegacyTestSupport.logIn;
import static com.meltato.LegacyTestSupport.openPage;
import static com.meltato.LegacyTestSupport.prefs;
import static com.meltato.LegacyTestSupport.pressInDialog;
import static com.meltato.LegacyTestSupport.startLegacy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.meltato.load.LoginActivity;

import java.util.Set;

import com.meltato.R;
import com.meltato.main.menu.MenuActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.legacy.LegacyCloudServer;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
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
    public void logOutForgetsTheAccountAndReturnsToLogin() throws Exception {
        MenuActivity menu = logIn(USER, PASSWORD);
        // the pages have stored what they fetched
        assertTrue(waitFor(() -> prefs().contains("DayEnergy") && prefs().contains("installerName")));
        // Page 3 is where this test expects the R.id.cancel button that starts the logout.
        openPage(menu, 3);
        menu.findViewById(R.id.cancel).performClick();
        pressInDialog(R.id.okButton);
        assertNotNull(nextStarted(LoginActivity.class));
        // An exact key set, so the fetched values waited for above must be gone too; the wait
        // ensures there was something to forget.
        assertEquals(Set.of("defaultLanguage"), prefs().getAll().keySet());
    }
}

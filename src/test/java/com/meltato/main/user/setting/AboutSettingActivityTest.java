/*
 * Tests the about screen, opened from a row of the setting page at drawer entry 3. The screen
 * shows the app's name, and its link row starts a view intent for the website. Its back button
 * finishes it, after which the setting page can start another screen.
 */
package com.meltato.main.user.setting;

import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static com.meltato.LegacyTestSupport.PASSWORD;
import static com.meltato.LegacyTestSupport.USER;
import static com.meltato.LegacyTestSupport.logIn;
import static com.meltato.LegacyTestSupport.openSetting;
import static com.meltato.LegacyTestSupport.startLegacy;
import static com.meltato.LegacyTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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
public class AboutSettingActivityTest {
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
    public void aboutShowsTheAppAndOpensItsWebsite() throws Exception {
        MenuActivity menu = logIn(USER, PASSWORD);
        AboutSettingActivity about = openSetting(menu, R.id.about, AboutSettingActivity.class);
        assertEquals(about.getString(R.string.app_name), text(about, R.id.textView));
        about.findViewById(R.id.textView8).performClick();
        // The link row starts an ACTION_VIEW intent whose data is the website address.
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.company.example", link.getDataString());
        // closing it lets the setting page open the next screen
        about.findViewById(R.id.back).performClick();
        assertTrue(about.isFinishing());
        // The language row is clicked on the menu only after the about screen finishes; the intent
        // it starts shows that the menu still opens further screens.
        menu.findViewById(R.id.language).performClick();
        assertNotNull(nextStarted(LanguageSettingActivity.class));
    }
}

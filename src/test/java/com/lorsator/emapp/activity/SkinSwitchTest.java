/*
 * Checks the dark skin switch on the settings tab. Pressing it stores the skin name through
 * PrefsUtils, recolours the already built data tab's text and the settings page at once, and a
 * main screen opened later starts dark. The test records the data tab's light colour, switches to
 * dark, opens a second main screen to check the stored choice, then switches back to light on the
 * first screen. The CloudServer is started and stopped for each test.
 */
package com.lorsator.emapp.activity;

import static com.lorsator.emapp.AppTestSupport.loginToMain;
import static com.lorsator.emapp.AppTestSupport.startCloud;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import com.lorsator.emapp.po.Skin;
import com.meltato.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.locale.PrefsUtils;
import standin.cloud.CloudServer;

/** C19: the dark/light skin switch in the settings. */
@RunWith(RobolectricTestRunner.class)
public class SkinSwitchTest {
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = startCloud();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void darkSkinRecoloursTheDataTabAndTheSettingsAndIsKept() throws Exception {
        MainActivity main = loginToMain("demo", "demo123");
        main.findViewById(R.id.navigation_data).performClick();
        // The data tab is built after the click, so its day label is waited for; the same view
        // object is checked again after each switch.
        assertTrue(waitFor(() -> main.findViewById(R.id.text_view_0) != null));
        TextView dayTab = main.findViewById(R.id.text_view_0);
        // Before any switch the light dataText colour is expected.
        assertEquals(main.getColor(R.color.dataText), dayTab.getCurrentTextColor());

        // One second of looper time lets the data tab's delayed work run before the tab changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(R.id.navigation_setting).performClick();
        assertTrue(waitFor(() -> main.findViewById(R.id.switch_setting_unit_switch) != null));
        Switch dark = main.findViewById(R.id.switch_setting_unit_switch);
        dark.performClick();
        // The stored value is the enum constant's toString, read back under the key skin.
        assertEquals(Skin.Black.toString(), PrefsUtils.getString("skin"));
        // The data tab that already exists changes colour without being recreated.
        assertEquals(main.getColor(R.color.dataText_black), dayTab.getCurrentTextColor());
        // the settings page itself turns dark
        assertEquals(main.getColor(R.color.page_text_black), dark.getCurrentTextColor());

        // the next main screen opens in the dark skin
        MainActivity again = loginToMain("demo", "demo123");
        again.findViewById(R.id.navigation_setting).performClick();
        assertTrue(waitFor(() -> again.findViewById(R.id.switch_setting_unit_switch) != null));
        // A settings page built after the change shows the switch on and in dark colours, read
        // from the stored skin.
        assertTrue(((Switch) again.findViewById(R.id.switch_setting_unit_switch)).isChecked());
        assertEquals(main.getColor(R.color.page_text_black), ((Switch) again.findViewById(R.id.switch_setting_unit_switch)).getCurrentTextColor());

        // Clicking the first screen's switch again stores White and restores the light colours on
        // that screen's views.
        dark.performClick();
        assertEquals(Skin.White.toString(), PrefsUtils.getString("skin"));
        assertEquals(main.getColor(R.color.dataText), dayTab.getCurrentTextColor());
        assertEquals(main.getColor(R.color.page_text), dark.getCurrentTextColor());
    }
}

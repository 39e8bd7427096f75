package com.meltato.main.user.setting;

import static com.lorsator.emapp.AppTestSupport.waitFor;
import static com.meltato.LegacyTestSupport.logIn;
import static com.meltato.LegacyTestSupport.openSetting;
import static com.meltato.LegacyTestSupport.prefs;
import static com.meltato.LegacyTestSupport.startLegacy;
import static com.meltato.LegacyTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.meltato.R;
import com.meltato.main.menu.MenuActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.legacy.LegacyCloudServer;

@RunWith(RobolectricTestRunner.class)
public class UserSettingActivityTest {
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
    public void accountPageShowsProfileInstallerAndEcus() throws Exception {
        MenuActivity menu = logIn("demo", "demo123");
        // The installer name must already be stored before the page opens, since the page is
        // expected to show it ("Sun Installers").
        assertTrue(waitFor(() -> prefs().getString("installerName", null) != null));
        UserSettingActivity account = openSetting(menu, R.id.account, UserSettingActivity.class);
        assertEquals("demo", text(account, R.id.set_user_name_value));
        assertEquals("China", text(account, R.id.set_country_value));
        assertEquals("Sun Installers", text(account, R.id.set_installername_value));
        ListView ecus = account.findViewById(R.id.set_ecuid);
        // Row 0 is cast to TextView and read whole, e.g. "216000012345/Asia/Shanghai", with the id
        // before the slash and the zone after it.
        assertEquals("216000012345/Asia/Shanghai", ((TextView) ecus.getChildAt(0)).getText().toString());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void frenchPhoneShowsTheCountrysEnglishName() throws Exception {
        MenuActivity menu = logIn("demo", "demo123");
        UserSettingActivity account = openSetting(menu, R.id.account, UserSettingActivity.class);
        assertEquals("China", text(account, R.id.set_country_value));
    }
}

/*
 * Tests the login screen against a freshly seeded local server. A good login opens the menu and
 * stores the profile in the shared preferences, along with the default ECU and that ECU's time
 * zone. Refused logins report their reason in a toast, keep the login button usable and save no
 * account.
 */
package com.meltato.load;

import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static com.meltato.LegacyTestSupport.ECU;
import static com.meltato.LegacyTestSupport.PASSWORD;
import static com.meltato.LegacyTestSupport.USER;
import static com.meltato.LegacyTestSupport.ZONE;
import static com.meltato.LegacyTestSupport.loginScreen;
import static com.meltato.LegacyTestSupport.prefs;
import static com.meltato.LegacyTestSupport.startLegacy;
import static com.meltato.LegacyTestSupport.typeAndLogIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meltato.R;
import com.meltato.main.menu.MenuActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.legacy.LegacyCloudServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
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
    public void loginOpensTheMenuAndKeepsProfileDefaultEcuAndItsTimeZone() throws Exception {
        typeAndLogIn(loginScreen(), USER, PASSWORD);
        assertNotNull(nextStarted(MenuActivity.class));
        assertEquals(USER, prefs().getString("username", null));
        assertEquals(PASSWORD, prefs().getString("password", null));
        // The key is spelled "defultECU" because that is the key the app stores under.
        assertEquals(ECU, prefs().getString("defultECU", null));
        // The ECU id itself is the key for that ECU's time zone, here Asia/Shanghai.
        assertEquals(ZONE, prefs().getString(ECU, null));
    }

    /**
     * Resets the toasts first, so that the latest toast can only come from this attempt. It
     * returns the toast's text once one appears, and checks that the button is enabled again so
     * that another attempt can follow.
     */
    private String refusal(LoginActivity login, String user, String password) throws Exception {
        ShadowToast.reset();
        typeAndLogIn(login, user, password);
        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertTrue(login.findViewById(R.id.loginbutton).isEnabled());
        return ShadowToast.getTextOfLatestToast().toString();
    }

    @Test
    public void refusedLoginsSayWhy() throws Exception {
        LoginActivity login = loginScreen();
        assertEquals(login.getString(R.string.usernameOrPasswordError), refusal(login, USER, "wrong"));
        // This account has the right password but no ECU, so the refusal must name the missing ECU
        // rather than the credentials.
        legacy.addUser("U000000088", "noecu", "noecu123");
        assertEquals(login.getString(R.string.ECUnotExist), refusal(login, "noecu", "noecu123"));
        // Neither refused attempt may leave a username saved.
        assertNull(prefs().getString("username", null));
    }
}

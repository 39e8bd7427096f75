/*
 * Drives the ECU shell's About tab under Robolectric and checks where each of its rows leads.
 * Every test starts from a shell that aboutTab has connected and switched to that tab. Started
 * activities do not come up by themselves, so the test follows each one by launching it with
 * launch(nextStarted(...)). The language row is followed through a restart of the shell, the about
 * row through the ECU about and agreement pages, and the log-out row back to login.
 */
package com.lorsator.emapp.ecuModel.setting.About;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.click;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.connected;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.startEcu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.lorsator.emapp.activity.AboutActivity;
import com.lorsator.emapp.activity.LoginActivity;
import com.lorsator.emapp.activity.SettingLanguageActivity;
import com.lorsator.emapp.ecuModel.MainActivityByEcu;
import com.meltato.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.locale.PrefsUtils;
import standin.ecu.EcuDevice;

/** The ECU shell's About tab: E26 language, E27 about, E28 log out. */
@RunWith(RobolectricTestRunner.class)
public class AboutTabTest {
    /**
     * Device the shell connects to; a fresh one is started before each test and stopped after it,
     * so no device state carries between tests.
     */
    private EcuDevice ecu;

    @Before
    public void setUp() throws Exception {
        ecu = startEcu();
    }

    @After
    public void tearDown() throws Exception {
        ecu.stop();
    }

    /**
     * Connects the shell and opens its About tab, returning the shell once the log-out row exists,
     * which shows the tab's views were built.
     */
    private static MainActivityByEcu aboutTab() throws Exception {
        MainActivityByEcu main = connected();
        click(main.findViewById(R.id.navigation_about));
        assertTrue(waitFor(() -> main.findViewById(R.id.setting_out) != null));
        return main;
    }

    @Test
    public void aChosenLanguageReopensTheShellOnItsAboutTab() throws Exception {
        MainActivityByEcu main = aboutTab();
        click(main.findViewById(R.id.setting_language));
        // The language row only records an intent; launching it from nextStarted gives the page
        // the test then clicks in.
        SettingLanguageActivity languages = launch(SettingLanguageActivity.class, nextStarted(SettingLanguageActivity.class));
        click(languages.findViewById(R.id.german));
        // Choosing a language starts the shell again rather than changing it in place, and the
        // changeLanguage extra marks that restart.
        Intent restart = nextStarted(MainActivityByEcu.class);
        assertTrue(restart.getBooleanExtra("changeLanguage", false));
        MainActivityByEcu again = launch(MainActivityByEcu.class, restart);
        // The first locale of the relaunched shell's configuration must be "de", so the choice
        // reached its resources.
        assertEquals("de", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // isShown, not just non-null, shows that the relaunched shell is displaying the About tab
        // and has not merely built its layout.
        assertTrue(waitFor(() -> again.findViewById(R.id.setting_out) != null && again.findViewById(R.id.setting_out).isShown()));
    }

    @Test
    public void aboutShowsTheAppsPagesAndItsAgreement() throws Exception {
        MainActivityByEcu main = aboutTab();
        click(main.findViewById(R.id.setting_about));
        // The shell's about row opens the general AboutActivity; only its start is checked.
        assertNotNull(nextStarted(AboutActivity.class));
        // the ECU's own about page (nothing opens it)
        AboutActivityByEcu about = launch(AboutActivityByEcu.class, new Intent(RuntimeEnvironment.getApplication(), AboutActivityByEcu.class));
        // The version label must read exactly "V 8.14".
        assertEquals("V 8.14", ((TextView) about.findViewById(R.id.textview_vername)).getText().toString());
        click(about.findViewById(R.id.btn_service_agreement));
        ServiceAgreementActivityByEcu agreement = launch(ServiceAgreementActivityByEcu.class, nextStarted(ServiceAgreementActivityByEcu.class));
        // The agreement page must show the whole service_agreement_content string in its text
        // view.
        assertEquals(agreement.getString(R.string.service_agreement_content), ((TextView) agreement.findViewById(R.id.textview_content)).getText().toString());
        // The privacy button is clicked on the about page still held from before, so both buttons
        // are reached from the same page.
        click(about.findViewById(R.id.btn_privacy_policy));
        assertNotNull(nextStarted(PrivacyPolicyActivityByEcu.class));
    }

    @Test
    public void loggingOutReturnsToLogin() throws Exception {
        // The mqtt flag is set to true first so that logging out can be seen to reset it to false.
        PrefsUtils.put("mqtt", Boolean.TRUE);
        MainActivityByEcu main = aboutTab();
        click(main.findViewById(R.id.setting_out));
        assertNotNull(nextStarted(LoginActivity.class));
        // Logging out both starts login and finishes the shell.
        assertTrue(main.isFinishing());
        assertFalse(PrefsUtils.getBoolean("mqtt"));
    }
}

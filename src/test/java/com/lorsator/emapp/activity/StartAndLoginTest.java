/*
 * Covers app start and plain login against a CloudServer that setUp starts and tearDown stops for
 * each test. The tests cover WelcomeActivity routing to login, the maintenance notice and its
 * links, login success and refusal, the main screen after login, logging out, a language change
 * and acceptance of an updated privacy policy. Some tests set cloud state first, such as a
 * maintenance notice or tips. The private login helper fills in and submits a new login screen and
 * returns that screen, so tests can then read its views and toasts.
 */
package com.lorsator.emapp.activity;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.linkRequest;
import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static com.lorsator.emapp.AppTestSupport.startCloud;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;

import com.lorsator.emapp.BaseApplication;
import com.meltato.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.ui.widget.MaintenanceDialog;
import app.util.ApiUrls;
import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = startCloud();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private LoginActivity login(String user, String password) {
        // Unlike LoginEntriesTest.login, this returns the login screen itself rather than the
        // intent started next.
        LoginActivity activity = launch(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((EditText) activity.findViewById(R.id.email)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.email_sign_in_button).performClick();
        return activity;
    }

    @Test
    public void startWithoutSavedUserRoutesToLogin() throws Exception {
        // With no saved user, the welcome screen goes on to login.
        launch(WelcomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class));
        assertNotNull(nextStarted(LoginActivity.class));
    }

    @Test
    public void startWithNoMessagesAtAllRoutesToLogin() throws Exception {
        cloud.stop();
        cloud = CloudServer.start(0); // a cloud with no messages: message/list answers an empty list
        // The server was replaced, so the app's base URL must point at the new one before launch.
        ApiUrls.setBaseUrl(cloud.baseUrl());
        launch(WelcomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class));
        assertNotNull(nextStarted(LoginActivity.class));
    }

    @Test
    public void maintenanceShowsItsNoticeAndClosingItGoesOn() throws Exception {
        // With a notice set, the welcome screen shows a MaintenanceDialog that loads the HTML as
        // data.
        cloud.setMaintenance("<h1>Planned maintenance</h1>");
        launch(WelcomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class));
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaintenanceDialog));
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("<h1>Planned maintenance</h1>", shadowOf((WebView) notice.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data);
        // The notice is cleared before closing because, while it is set, the cloud answers every
        // call with an error, and the start must then reach login.
        cloud.setMaintenance(null);
        notice.findViewById(R.id.iv_closed).performClick();
        assertNotNull(nextStarted(LoginActivity.class));
    }

    @Test
    public void phoneLinkInTheMaintenanceNoticeGoesToTheDialer() throws Exception {
        cloud.setMaintenance("<a href=\"tel:+15550100\">Call us</a>");
        launch(WelcomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class));
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaintenanceDialog));
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.web_view);
        Uri tel = Uri.parse("tel:+15550100");
        // Calls the notice's WebView client as the WebView would for a tapped link; linkRequest
        // builds the request argument from the URI.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, linkRequest(tel));
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(dial);
        // The tel: link is handed on as an ACTION_VIEW intent carrying that URI.
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals(tel, dial.getData());
    }

    @Test
    public void webLinkToAnotherSiteInTheMaintenanceNoticeGoesToTheBrowser() throws Exception {
        cloud.setMaintenance("<a href=\"https://www.example.com/\">Status page</a>");
        launch(WelcomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class));
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaintenanceDialog));
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.web_view);
        String before = shadowOf(page).getLastLoadedUrl();
        Uri site = Uri.parse("https://www.example.com/");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, linkRequest(site));
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(browser);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(site, browser.getData());
        // The notice's own URL is unchanged, so the link was not loaded inside the dialog.
        assertEquals(before, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void loginWithStoredAccountOpensMainScreenAndKeepsUser() throws Exception {
        login("demo", "demo123");
        assertNotNull(nextStarted(MainActivity.class));
        // The logged-in user is kept in BaseApplication.
        assertEquals("demo", BaseApplication.getLoginInfo().getUser().getUserName());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        LoginActivity activity = login("demo", "wrong");
        // The refusal appears as a toast once the cloud's reply arrives, so the toast is waited
        // for.
        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(activity.getString(R.string.login_incorrect), ShadowToast.getTextOfLatestToast());
        // A refused login stores no login info.
        assertNull(BaseApplication.getLoginInfo());
    }

    @Test
    public void loginRefusedByHttpErrorLetsUserTryAgain() throws Exception {
        cloud.setMaintenance("<h1>Planned maintenance</h1>"); // every call is answered with HTTP 503
        LoginActivity activity = login("demo", "demo123");
        // Taken right after the click, the latest dialog is the loading dialog, which must close
        // once the error reply comes.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(waitFor(() -> !loading.isShowing()));
        // The sign-in button stays clickable after the error, so the user can try again.
        assertTrue(activity.findViewById(R.id.email_sign_in_button).isClickable());
    }

    private MainActivity loggedInMainScreen() throws Exception {
        login("demo", "demo123");
        Intent main = nextStarted(MainActivity.class);
        assertNotNull(main);
        return launch(MainActivity.class, main);
    }

    @Test
    public void mainScreenRefreshesSessionShowsTipsAndHomeTab() throws Exception {
        // Tips set for demo before login must reach the main screen as a toast.
        cloud.setTips(cloud.userId("demo"), "Clean your panels", 5);
        MainActivity main = loggedInMainScreen();
        assertTrue(waitFor(() -> "Clean your panels".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertNotNull(main.findViewById(R.id.navigation_home));
        // the module tab is for the installer role only
        assertNull(main.findViewById(R.id.navigation_component));
        // The home tab's fragment is added under the tag f0, and for this user it is a
        // MeterHomeFragment.
        assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("f0") instanceof MeterHomeFragment));
    }

    @Test
    public void logOutReturnsToLoginAndForgetsUser() throws Exception {
        MainActivity main = loggedInMainScreen();
        main.findViewById(R.id.navigation_setting).performClick();
        // The settings tab is built after the click, so the log-out entry is waited for.
        waitFor(() -> main.findViewById(R.id.settingOut) != null);
        main.findViewById(R.id.settingOut).performClick();
        assertNotNull(nextStarted(LoginActivity.class));
        assertNull(BaseApplication.getLoginInfo());
    }

    @Test
    public void changingLanguageRestartsInThatLanguage() throws Exception {
        loggedInMainScreen();
        // The className extra names the screen to restart once a language is chosen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingLanguageActivity.class)
                .putExtra("className", MainActivity.class.getName());
        SettingLanguageActivity settings = launch(SettingLanguageActivity.class, intent);
        settings.findViewById(R.id.german).performClick();
        Intent restart = nextStarted(MainActivity.class);
        assertNotNull(restart);
        // The restart intent carries changeLanguage set to true, and the relaunched screen's first
        // locale must be German.
        assertTrue(restart.getBooleanExtra("changeLanguage", false));
        MainActivity restarted = launch(MainActivity.class, restart);
        assertEquals("de", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void acceptingUpdatedPolicyStoresVersionsAndContinues() throws Exception {
        // The extras give the versions to accept, allow committing, and name the summary text and
        // the screen to continue to.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.lorsator.android_resource.activity.PrivacyPolicyActivity.class)
                .putExtra("PrivacyPolicyVersion", "1.3").putExtra("ServiceTermsVersion", "1.2")
                .putExtra("PrivacyPolicyCanCommit", true).putExtra("agreementSummary", R.string.agreement_summary)
                .putExtra("className", LoginActivity.class.getName());
        launch(com.lorsator.android_resource.activity.PrivacyPolicyActivity.class, intent)
                .findViewById(R.id.bt_agree).performClick();
        // Agreeing goes on to LoginActivity and stores both accepted versions in preferences.
        assertNotNull(nextStarted(LoginActivity.class));
        assertEquals("1.3", app.locale.PrefsUtils.getString("PrivacyPolicyVersion"));
        assertEquals("1.2", app.locale.PrefsUtils.getString("ServiceTermsVersion"));
    }
}

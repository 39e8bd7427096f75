/*
 * Exercises the login screen's side entries under Robolectric against a CloudServer that setUp
 * starts and tearDown stops for each test. Each test clicks an entry on a fresh login screen,
 * launches the screen the app started through nextStarted, and then drives it through its views or
 * through the JavaScript bridge object registered on its WebView. Results are checked against the
 * cloud's recorded state and BaseApplication's login info. SettingEntriesTest imports the static
 * helpers here (login, type, idle, confirm, bridge, lastScript), so changing how they behave
 * changes that file's tests as well.
 */
package com.lorsator.emapp.activity;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static com.lorsator.emapp.AppTestSupport.startCloud;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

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

import java.time.Duration;

import app.util.ApiUrls;
import standin.cloud.CloudServer;

/** The jobs the login screen starts besides logging in: demo, forgotten password, first-login password, register. */
@RunWith(RobolectricTestRunner.class)
public class LoginEntriesTest {
    /**
     * A new server is started for each test, so a password changed or a code sent in one test is
     * not seen by the next.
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

    static LoginActivity loginScreen() {
        // Each call launches a new LoginActivity instance, so callers always start from empty
        // fields.
        return launch(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
    }

    /** Logs in on a fresh login screen; returns the screen the app opens next (null if none). */
    public static Intent login(String user, String password, Class<? extends Activity> next) throws Exception {
        LoginActivity activity = loginScreen();
        ((EditText) activity.findViewById(R.id.email)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.email_sign_in_button).performClick();
        // Callers that expect a refused login ignore this result and check BaseApplication's login
        // info instead.
        return nextStarted(next);
    }

    /**
     * Password fields are compound views; the text goes into their inner EditText,
     * view_edit_password_password, not into the outer view.
     */
    static void type(View editPassword, String text) {
        ((EditText) editPassword.findViewById(R.id.view_edit_password_password)).setText(text);
    }

    static void idle(long seconds) {
        // Advances the main looper's clock by the given seconds, which runs delayed posts that
        // fall due, such as countdowns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Clicks OK on the dialog on top. */
    static void confirm() throws Exception {
        // The dialog may only appear after a background reply, so the wait keeps the click from
        // hitting a missing dialog; flows that show two dialogs in a row call this twice.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ok).performClick();
    }

    static Object bridge(Activity activity, String name) {
        // Returns the object the screen registered on its WebView under this name; tests cast it
        // to the screen's bridge type and call its methods as the page script would.
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface(name);
    }

    static String lastScript(Activity activity) {
        // The bridge answers its page by evaluating javascript: strings, so the last one shows
        // what the page was told; it is null before any has run.
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastEvaluatedJavascript();
    }

    @Test
    public void demoSystemLogsInAsDemoUserAndOpensMainScreen() throws Exception {
        loginScreen().findViewById(R.id.demo).performClick();
        DemoChooseActivity demo = launch(DemoChooseActivity.class, nextStarted(DemoChooseActivity.class));
        // Only the prefix is compared, so anything appended after the demo page path does not
        // matter.
        assertTrue(shadowOf((WebView) demo.findViewById(R.id.webView)).getLastLoadedUrl().startsWith(ApiUrls.webBaseUrl + "/demo.html"));

        ((DemoChooseActivity.DemoJsBridge) bridge(demo, "android")).clickDemo("DS3");
        // Choosing DS3 logs in as the demo user and opens the main screen, and the system name
        // stored afterwards is built from that choice.
        assertNotNull(nextStarted(MainActivity.class));
        assertTrue(BaseApplication.getLoginInfo().getUser().getDemo_flag());
        assertEquals("DS3 demo", BaseApplication.getLoginInfo().getSystem().getSystem_name());
    }

    @Test
    public void forgottenPasswordIsResetWithTheEmailedCode() throws Exception {
        loginScreen().findViewById(R.id.forget_password).performClick();
        ForgetPasswordActivity screen = launch(ForgetPasswordActivity.class, nextStarted(ForgetPasswordActivity.class));
        ((EditText) screen.findViewById(R.id.email)).setText("demo@example.com");
        ((EditText) screen.findViewById(R.id.username)).setText("demo");
        screen.findViewById(R.id.send_code).performClick();
        // The cloud records the last code sent to each address, so the test reads the code from it
        // instead of from mail.
        assertTrue(waitFor(() -> cloud.lastSentCode("demo@example.com") != null));
        // the resend countdown runs down; then Send code sends a new code
        TextView sendCode = screen.findViewById(R.id.send_code);
        // A label beginning with 29 shows that the countdown has started and the button now shows
        // seconds instead of its text.
        assertTrue(waitFor(() -> sendCode.getText().toString().startsWith("29")));
        // 310 simulated seconds is far longer than that countdown, so afterwards the label must be
        // back to the send_code string.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(310));
        assertEquals(screen.getString(R.string.send_code), sendCode.getText().toString());
        String first = cloud.lastSentCode("demo@example.com");
        sendCode.performClick();
        // Waiting for a code different from the first proves that the second send reached the
        // cloud.
        assertTrue(waitFor(() -> !first.equals(cloud.lastSentCode("demo@example.com"))));
        ((EditText) screen.findViewById(R.id.checkcode)).setText(cloud.lastSentCode("demo@example.com"));
        // Next is expected to be enabled only once a code has been entered, so the test waits for
        // it.
        assertTrue(waitFor(() -> screen.findViewById(R.id.next).isEnabled()));

        screen.findViewById(R.id.next).performClick();
        // Step two, the new-password form, becomes visible on the same screen; no new activity is
        // started.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.step2).getVisibility());
        type(screen.findViewById(R.id.password), "sunny2024");
        type(screen.findViewById(R.id.password_confirm), "sunny2024");
        // One second of looper time lets delayed work after typing run before Next is pressed.
        idle(1);
        screen.findViewById(R.id.next).performClick();
        // Two dialogs are confirmed in turn, and only after both does the screen finish.
        confirm();
        confirm();
        assertTrue(screen.isFinishing());

        // The new password must work and the old one must fail: setUser(null) clears the session
        // first, so null login info after the second attempt shows that it was refused.
        assertNotNull(login("demo", "sunny2024", MainActivity.class));
        BaseApplication.setUser(null);
        login("demo", "demo123", MainActivity.class);
        assertNull(BaseApplication.getLoginInfo());
    }

    @Test
    public void firstLoginAsksForANewPasswordThatThenLogsIn() throws Exception {
        // Sets a flag for demo in the cloud, after which logging in leads to ResetPasswordActivity
        // instead of the main screen.
        cloud.setFirstLogin("demo", 0);
        ResetPasswordActivity screen = launch(ResetPasswordActivity.class, login("demo", "demo123", ResetPasswordActivity.class));
        // In the first-login case the old-password row is hidden; the change reached from account
        // security shows it.
        assertEquals(View.GONE, screen.findViewById(R.id.scv_old_password).getVisibility());
        type(screen.findViewById(R.id.password), "sunny2024");
        type(screen.findViewById(R.id.password_confirm), "sunny2024");
        screen.findViewById(R.id.submit).performClick();
        confirm();
        confirm();
        // After the change the app goes back to login and drops the session, so the new password
        // is then tried in a fresh login.
        assertNotNull(nextStarted(LoginActivity.class));
        assertNull(BaseApplication.getLoginInfo());

        assertNotNull(login("demo", "sunny2024", MainActivity.class));
    }

    @Test
    public void registeringUserAndSystemFromScannedEcuThenLogsIn() throws Exception {
        loginScreen().findViewById(R.id.register).performClick();
        RegisterChooseActivity register = launch(RegisterChooseActivity.class, nextStarted(RegisterChooseActivity.class));
        RegisterChooseActivity.JavascriptBridge page = (RegisterChooseActivity.JavascriptBridge) bridge(register, "android");

        // gotoScanEcu makes the register screen start the scanner; the intent is kept so the
        // result can be delivered against it.
        page.gotoScanEcu("0");
        Intent scanIntent = nextStarted(RegisterChooseScanEcuActivity.class);
        RegisterChooseScanEcuActivity scan = launch(RegisterChooseScanEcuActivity.class, scanIntent);
        // Passes a decoded value straight to the capture helper, so no camera is involved; the
        // scanner then finishes with that value as its result.
        scan.getCaptureHelper().onDecoded("216000054321");
        assertTrue(scan.isFinishing());
        // Robolectric does not route results between activities by itself; receiveResult hands the
        // scanner's result code and intent to the register screen as onActivityResult.
        shadowOf(register).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        // The register screen passes the scanned number to its page by evaluating scanEcuResult
        // with the number quoted.
        assertEquals("javascript:scanEcuResult('216000054321')", lastScript(register));
        page.openPrivacy();
        assertEquals(ApiUrls.privacyAgreementUrl, shadowOf((WebView) launch(RegisterChoosePrivacyActivity.class,
                nextStarted(RegisterChoosePrivacyActivity.class)).findViewById(R.id.webView)).getLastLoadedUrl());

        // post sends the page's JSON body to the given URL through the app, and the cloud's reply
        // comes back to the page as a requestResult script.
        page.post(ApiUrls.apiUrl + "user/register", "{\"username\":\"sunny\",\"password\":\"sunny2024\",\"email\":\"sunny@example.com\","
                + "\"ecuId\":\"216000054321\",\"uids\":\"703000054321\",\"timezone\":\"Europe/Berlin\"}");
        // String.valueOf keeps the check from throwing while no script has run yet and lastScript
        // is still null.
        assertTrue(waitFor(() -> String.valueOf(lastScript(register)).startsWith("javascript:requestResult(")));
        assertTrue(lastScript(register).contains("success") && lastScript(register).contains("\"register\":true"));

        // backAndLogin starts a login screen with the new credentials; launching that screen
        // carries out the login that opens the main screen.
        page.backAndLogin("sunny", "sunny2024");
        launch(LoginActivity.class, nextStarted(LoginActivity.class));
        assertNotNull(nextStarted(MainActivity.class));
        assertEquals("sunny", BaseApplication.getLoginInfo().getUser().getUserName());
    }
}

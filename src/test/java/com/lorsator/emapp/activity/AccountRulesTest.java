/*
 * Checks the validation rules the account screens enforce before anything is submitted. These
 * cover password fields, the e-mail code, scanned codes of the wrong kind, page requests to
 * addresses outside the cloud, and the entries hidden for the demo user. Each test gets a fresh
 * CloudServer, and only the tests that need a logged-in user log in. Screens are launched
 * directly, and bridges, scan callbacks and activity results are driven by hand in the order the
 * app would produce them.
 */
package com.lorsator.emapp.activity;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static com.lorsator.emapp.AppTestSupport.startCloud;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static com.lorsator.emapp.activity.LoginEntriesTest.bridge;
import static com.lorsator.emapp.activity.LoginEntriesTest.idle;
import static com.lorsator.emapp.activity.LoginEntriesTest.lastScript;
import static com.lorsator.emapp.activity.LoginEntriesTest.login;
import static com.lorsator.emapp.activity.LoginEntriesTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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

import app.util.ApiUrls;
import standin.cloud.CloudServer;

/** The checks the account jobs rest on: password rules, e-mail code checks, scanned codes, page requests, demo limits. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        // Only the server is started here; tests that need a user call login themselves.
        cloud = startCloud();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setClass keeps the caller's extras and only names the screen.
        return launch(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen));
    }

    /**
     * Returns null when the error line is hidden, so a null result means the field shows no error.
     */
    private static String error(View editPassword) {
        TextView err = editPassword.findViewById(R.id.view_edit_password_err);
        return err.getVisibility() == View.VISIBLE ? err.getText().toString() : null;
    }

    @Test
    public void passwordChangeRefusesWrongOldWeakAndMismatchedPasswords() throws Exception {
        login("demo", "demo123", MainActivity.class);
        // checkUser and the logged-in userId are passed so the screen checks the old password
        // against this user.
        ResetPasswordActivity change = start(ResetPasswordActivity.class, new Intent().putExtra("checkUser", true)
                .putExtra("userId", BaseApplication.getLoginInfo().getUser().getId()));
        View submit = change.findViewById(R.id.submit);
        // The old password "demo124" differs from the log-in password "demo123", and "sun 24"
        // breaks the password rule. Each field is checked as it is typed.
        type(change.findViewById(R.id.old_password), "demo124");
        type(change.findViewById(R.id.password), "sun 24");
        type(change.findViewById(R.id.password_confirm), "sunny2024");
        assertEquals(change.getString(R.string.previous_password_is_not_matched), error(change.findViewById(R.id.old_password)));
        assertEquals(change.getString(R.string.validate_error), error(change.findViewById(R.id.password)));
        // Submit stays disabled while any field shows an error.
        assertFalse(submit.isEnabled());

        // With the old password correct, the new password "sunny2025" no longer matches the
        // confirm field "sunny2024", which was typed earlier. So the confirm check reruns when the
        // password changes.
        type(change.findViewById(R.id.old_password), "demo123");
        type(change.findViewById(R.id.password), "sunny2025");
        assertEquals(change.getString(R.string.entered_passwords_differ), error(change.findViewById(R.id.password_confirm)));
        assertFalse(submit.isEnabled());
        type(change.findViewById(R.id.password), "sunny2024");
        // Submit is enabled only once all three fields pass.
        assertTrue(submit.isEnabled());
    }

    @Test
    public void forgottenPasswordRefusesAnotherUsersEmailAndAWrongCode() throws Exception {
        ForgetPasswordActivity screen = start(ForgetPasswordActivity.class, new Intent());
        ((EditText) screen.findViewById(R.id.email)).setText("installer@example.com");
        ((EditText) screen.findViewById(R.id.username)).setText("demo");
        // The e-mail belongs to another user. The screen answers with a toast, and the cloud
        // records no code for that address.
        screen.findViewById(R.id.send_code).performClick();
        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(screen.getString(R.string.username_does_not_match_email), ShadowToast.getTextOfLatestToast());
        assertNull(cloud.lastSentCode("installer@example.com"));

        ((EditText) screen.findViewById(R.id.email)).setText("demo@example.com");
        idle(1);
        screen.findViewById(R.id.send_code).performClick();
        assertTrue(waitFor(() -> cloud.lastSentCode("demo@example.com") != null));
        // Picks a code that cannot be the one sent: if "000000" was sent, "111111" is used;
        // otherwise "000000" is used.
        String wrong = cloud.lastSentCode("demo@example.com").equals("000000") ? "111111" : "000000";
        ((EditText) screen.findViewById(R.id.checkcode)).setText(wrong);
        // No tap follows the text entry, so the code is checked as it is typed.
        assertTrue(waitFor(() -> screen.getString(R.string.verification_code_error).equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertFalse(screen.findViewById(R.id.next).isEnabled());
    }

    @Test
    public void ecuScannerKeepsScanningOnACodeOfTheWrongKind() throws Exception {
        RegisterChooseScanEcuActivity scan = start(RegisterChooseScanEcuActivity.class, new Intent().putExtra("type", "0"));
        // onDecoded is called as the camera would call it. "A16000054321" does not start with 2,
        // so the screen stays open and shows the startWith2 alert.
        scan.getCaptureHelper().onDecoded("A16000054321");
        assertFalse(scan.isFinishing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_builder_message);
        assertEquals(scan.getString(R.string.startWith2), message.getText().toString());
    }

    @Test
    public void uidScannerHandsScansToThePageAndReturnsTheUidThePageChose() throws Exception {
        RegisterChooseActivity register = start(RegisterChooseActivity.class, new Intent());
        ((RegisterChooseActivity.JavascriptBridge) bridge(register, "android")).gotoScanUid("216000054321", "Roof");
        // The same intent is used to launch the scanner and later to route its result back to the
        // register screen.
        Intent scanIntent = nextStarted(RegisterChooseScanUidActivity.class);
        RegisterChooseScanUidActivity scan = launch(RegisterChooseScanUidActivity.class, scanIntent);
        WebView page = scan.findViewById(R.id.webView);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(ApiUrls.baseUrl + "/register-scan-uid.html#/?"));
        // The page has not finished loading yet, so the scan is not passed on and no script runs.
        scan.getCaptureHelper().onDecoded("703000054321");
        assertNull(lastScript(scan));

        // Reports the page as loaded. After idle(1), a repeated scan is handed to the page as
        // scanResult.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        idle(1);
        scan.getCaptureHelper().onDecoded("703000054321");
        assertEquals("javascript:scanResult('703000054321')", lastScript(scan));
        ((RegisterChooseScanUidActivity.ScanJsBridge) bridge(scan, "android")).back("703000054321");
        assertTrue(scan.isFinishing());
        // Feeds the scanner's result code and intent back to the register screen, which hands the
        // uid to its page through refresh.
        shadowOf(register).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        assertEquals("javascript:refresh('703000054321')", lastScript(register));
    }

    @Test
    public void accountPagesSendRequestsOnlyToTheCloudApi() throws Exception {
        login("demo", "demo123", MainActivity.class);
        SettingECUListActivity ecus = start(SettingECUListActivity.class, new Intent());
        ((SettingECUListActivity.JsBridge) bridge(ecus, "android")).post("http://127.0.0.1:1/api/ecu/list", "{}");
        // An address outside the cloud API is answered with 'failed' and an empty payload by the
        // time post returns, so no wait is needed.
        assertEquals("javascript:requestResult('http://127.0.0.1:1/api/ecu/list','failed','\"\"')", lastScript(ecus));
    }

    @Test
    public void demoUserSettingsLeaveOutTheAccountAndDeviceEntries() throws Exception {
        // Enters as the demo user: tap demo, pick DS3 on the chooser page, then launch the main
        // screen it starts.
        LoginEntriesTest.loginScreen().findViewById(R.id.demo).performClick();
        DemoChooseActivity demo = launch(DemoChooseActivity.class, nextStarted(DemoChooseActivity.class));
        ((DemoChooseActivity.DemoJsBridge) bridge(demo, "android")).clickDemo("DS3");
        MainActivity main = launch(MainActivity.class, nextStarted(MainActivity.class));
        main.findViewById(R.id.navigation_setting).performClick();
        // Waits for the settings view to be built before reading its entries.
        assertTrue(waitFor(() -> main.findViewById(R.id.count) != null));
        // Each account and device entry is hidden for the demo user, while the count entry stays
        // visible.
        for (int entry : new int[]{R.id.device_list, R.id.installer, R.id.zb_info, R.id.sc_open_api, R.id.energy_management}) {
            assertEquals(View.GONE, main.findViewById(entry).getVisibility());
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.count).getVisibility());
    }
}

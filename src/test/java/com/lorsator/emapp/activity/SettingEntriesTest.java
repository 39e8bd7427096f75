/*
 * Opens each screen of the settings tab and drives its web page through the JavaScript bridge as
 * the page script would. Each test checks the URL the screen loaded and the script the bridge
 * evaluates in reply. setUp starts the CloudServer, logs in as demo, launches the main screen and
 * opens the settings tab, then waits for its entries, so every test starts from that tab. Bridge
 * post calls send a JSON body to the cloud, and the answer comes back as a requestResult script
 * that answer() waits for. The login, typing, dialog and bridge helpers come from
 * LoginEntriesTest.
 */
package com.lorsator.emapp.activity;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static com.lorsator.emapp.AppTestSupport.startCloud;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static com.lorsator.emapp.activity.LoginEntriesTest.bridge;
import static com.lorsator.emapp.activity.LoginEntriesTest.confirm;
import static com.lorsator.emapp.activity.LoginEntriesTest.idle;
import static com.lorsator.emapp.activity.LoginEntriesTest.lastScript;
import static com.lorsator.emapp.activity.LoginEntriesTest.login;
import static com.lorsator.emapp.activity.LoginEntriesTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.lorsator.emapp.BaseApplication;
import com.meltato.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.ApiUrls;
import standin.cloud.CloudServer;

/** The account and system screens the settings tab opens, each driven as its page would. */
@RunWith(RobolectricTestRunner.class)
public class SettingEntriesTest {
    private CloudServer cloud;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        cloud = startCloud();
        // login returns the intent the login screen started, and launching it creates the main
        // screen whose entries open() clicks.
        main = launch(MainActivity.class, login("demo", "demo123", MainActivity.class));
        main.findViewById(R.id.navigation_setting).performClick();
        // The count entry is the sign that the settings page has been built.
        assertTrue(waitFor(() -> main.findViewById(R.id.count) != null));
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private <T extends Activity> T open(int entry, Class<T> screen) throws Exception {
        main.findViewById(entry).performClick();
        // Clicking an entry only starts an intent; launching it is what creates the screen under
        // test.
        return launch(screen, nextStarted(screen));
    }

    private static String loaded(Activity activity) {
        // Pages load with a hash route and parameters, so tests compare only the prefix of this
        // URL.
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /** Waits for the page's answer and returns the script that carried it. */
    private static String answer(Activity activity) throws Exception {
        // String.valueOf turns a missing script into text, so the check cannot throw before any
        // answer arrives.
        assertTrue(waitFor(() -> String.valueOf(lastScript(activity)).startsWith("javascript:requestResult(")));
        return lastScript(activity);
    }

    private String userId() {
        // The logged-in user's cloud id, put into the JSON bodies so the cloud answers for demo.
        return BaseApplication.getLoginInfo().getUser().getId();
    }

    @Test
    public void accountDetailsSavedOnThePageAreStoredAndRefreshed() throws Exception {
        SettingAccountActivity account = open(R.id.count, SettingAccountActivity.class);
        assertTrue(loaded(account).startsWith(ApiUrls.webBaseUrl + "/account.html#/?"));
        SettingAccountActivity.JsBridge page = (SettingAccountActivity.JsBridge) bridge(account, "android");
        // The test reads the result right after this call, without waiting, so the bridge must
        // evaluate its reply before returning.
        page.getUserId();
        assertTrue(lastScript(account).startsWith("javascript:getUserIdResult(") && lastScript(account).contains("demo@example.com"));

        page.post(ApiUrls.updateAccount, "{\"userId\":\"" + userId() + "\",\"email\":\"sun@example.com\",\"city\":\"Potsdam\"}");
        // The reply carries success in single quotes inside the requestResult call.
        assertTrue(answer(account).contains("'success'"));
        // A successful save also updates the stored login info; the email is waited for because
        // that refresh can come after the reply.
        assertTrue(waitFor(() -> "sun@example.com".equals(BaseApplication.getLoginInfo().getUser().getEmail())));
        assertEquals("Potsdam", BaseApplication.getLoginInfo().getUser().getCity());
    }

    @Test
    public void passwordChangedFromAccountSecurityWorksAtTheNextLogin() throws Exception {
        AccountSecurityActivity security = open(R.id.reset_password, AccountSecurityActivity.class);
        security.findViewById(R.id.change_password).performClick();
        ResetPasswordActivity change = launch(ResetPasswordActivity.class, nextStarted(ResetPasswordActivity.class));
        // When the change is reached from account security, the old-password row is visible and
        // must be filled.
        assertEquals(View.VISIBLE, change.findViewById(R.id.scv_old_password).getVisibility());
        type(change.findViewById(R.id.old_password), "demo123");
        type(change.findViewById(R.id.password), "sunny2024");
        type(change.findViewById(R.id.password_confirm), "sunny2024");
        change.findViewById(R.id.submit).performClick();
        confirm();
        confirm();
        // After both dialogs the app returns to login.
        assertNotNull(nextStarted(LoginActivity.class));

        // A fresh login that reaches the main screen proves the changed password is in effect.
        assertNotNull(login("demo", "sunny2024", MainActivity.class));
    }

    @Test
    public void ecuListPageGetsTheSystemAndItsEcus() throws Exception {
        SettingECUListActivity ecus = open(R.id.ecu_list, SettingECUListActivity.class);
        assertTrue(loaded(ecus).startsWith(ApiUrls.webBaseUrl + "/ecuList.html#/?"));
        SettingECUListActivity.JsBridge page = (SettingECUListActivity.JsBridge) bridge(ecus, "android");
        page.getSystemInfo();
        // The system info reply includes the demo system's name.
        assertTrue(lastScript(ecus).contains("Demo home"));
        page.getManagePrivilege();
        // The demo user has no manage privilege, which is sent to the page as a JSON flag.
        assertEquals("javascript:getManagePrivilegeResult('{\"flag\":false}')", lastScript(ecus));

        // This post passes a bare path rather than a full URL, and the reply must still list the
        // demo ECU.
        page.post("ecu/list", "{\"userId\":\"" + userId() + "\"}");
        assertTrue(answer(ecus).contains("216000012345"));
    }

    @Test
    public void inverterListPageGetsTheInverters() throws Exception {
        SettingInverterListActivity inverters = open(R.id.inverter_list, SettingInverterListActivity.class);
        assertTrue(loaded(inverters).startsWith(ApiUrls.webBaseUrl + "/inverterList.html#/?"));
        SettingInverterListActivity.JsBridge page = (SettingInverterListActivity.JsBridge) bridge(inverters, "android");
        page.post(ApiUrls.apiUrl + "inverter/list", "{\"userId\":\"" + userId() + "\"}");
        String answer = answer(inverters);
        // Both inverters of the demo system must be listed.
        assertTrue(answer.contains("703000012345") && answer.contains("703000012346"));
    }

    @Test
    public void warrantyPageShowsWhichDevicesAreStillCovered() throws Exception {
        ZbInfoActivity warranty = open(R.id.zb_info, ZbInfoActivity.class);
        // This page is built on BASE_URL, while most other screens here use webBaseUrl.
        assertTrue(loaded(warranty).startsWith(ApiUrls.BASE_URL + "/account-warranty.html#/?"));
        ((ZbInfoActivity.JsBridge) bridge(warranty, "android")).post("warranty/list", "{\"userId\":\"" + userId() + "\"}");
        String answer = answer(warranty);
        // The first device's warranty end lies ahead and it is flagged in warranty; the second
        // check finds an entry whose end has passed, flagged not in warranty.
        assertTrue(answer.contains("{\"deviceId\":\"216000012345\",\"deviceType\":\"ECU\",\"warrantyEnd\":\"2034-05-31\",\"inWarranty\":true}"));
        assertTrue(answer.contains("\"warrantyEnd\":\"2022-05-31\",\"inWarranty\":false"));
    }

    @Test
    public void installerPageGetsTheInstaller() throws Exception {
        SettingInstallerInfoActivity installer = open(R.id.installer_info, SettingInstallerInfoActivity.class);
        assertTrue(loaded(installer).startsWith(ApiUrls.webBaseUrl + "/installerInfo.html#/?"));
        // The installer page asks for the integrator's details, so the integrator's id goes into
        // the body, not the user's.
        String installerId = BaseApplication.getLoginInfo().getUser().getIntegratorId();
        ((SettingInstallerInfoActivity.JsBridge) bridge(installer, "android"))
                .post(ApiUrls.USER_DETAIL_URL, "{\"userId\":\"" + installerId + "\"}");
        assertTrue(answer(installer).contains("installer@example.com"));
    }

    @Test
    public void energyManagementIsOfferedInAPriceAreaAndShowsTheTariffDetails() throws Exception {
        // The entry becomes visible later than the rest of the tab, so it is waited for before
        // clicking.
        assertTrue(waitFor(() -> main.findViewById(R.id.energy_management).getVisibility() == View.VISIBLE));
        SettingEnergyManagementActivity energy = open(R.id.energy_management, SettingEnergyManagementActivity.class);
        assertTrue(loaded(energy).startsWith(ApiUrls.WEB_BASE_URL + "/account-energy-management.html#/?"));
        SettingEnergyManagementActivity.JsBridge page = (SettingEnergyManagementActivity.JsBridge) bridge(energy, "android");
        page.post(ApiUrls.userPriceAreaUrl, "{\"userId\":\"" + userId() + "\"}");
        assertTrue(answer(energy).contains("DE-LU"));

        // enableRightIcon shows the next icon on the screen; clicking it makes the screen call
        // goToDetails on its page.
        page.enableRightIcon();
        waitFor(() -> energy.findViewById(R.id.iv_next).getVisibility() == View.VISIBLE);
        energy.findViewById(R.id.iv_next).performClick();
        assertEquals("javascript:goToDetails()", lastScript(energy));
    }

    @Test
    public void aboutAndOpenApiScreensOpenAndTheOpenApiKeyIsIssued() throws Exception {
        assertNotNull(open(R.id.about, AboutActivity.class));
        // One second of looper time lets pending delayed work from the About screen run before the
        // next entry is clicked.
        idle(1);
        SettingOpenApiActivity openApi = open(R.id.open_api, SettingOpenApiActivity.class);
        assertTrue(loaded(openApi).startsWith(ApiUrls.webBaseUrl + "/account-open-api.html#/?"));
        SettingOpenApiActivity.JsBridge page = (SettingOpenApiActivity.JsBridge) bridge(openApi, "android");
        page.post(ApiUrls.apiUrl + "openapi/apply", "{\"userId\":\"" + userId() + "\"}");
        // Applying for the key turns it on, as the enabled flag in the reply shows.
        assertTrue(answer(openApi).contains("\"enabled\":true"));
    }
}

/*
 * Tests DIY registration against a cloud server and an ECU device, both started for each test.
 * fillIn opens the registration setting from a connected shell, fills every field, picks a country
 * and a grid type, and submits; the tests then read the dialog this raises. Success needs the
 * legal notice accepted and ends with the cloud holding the user as the ECU's owner. An ECU the
 * cloud already knows, or a mismatched confirmation password, leaves no user behind. The last test
 * checks that the legal notice link loads the server's document.
 */
package com.lorsator.emapp.ecuModel.setting.DIY;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static com.lorsator.emapp.AppTestSupport.startCloud;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.click;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.connected;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.dialog;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.dialogMessage;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.openSetting;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.pick;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.settle;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.startEcu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;

import com.lorsator.emapp.activity.LoginActivity;
import com.meltato.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.ApiUrls;
import standin.cloud.CloudServer;
import standin.ecu.EcuDevice;

/** E22 registering as a DIY user with this ECU and its panels, E23 the legal notice. */
@RunWith(RobolectricTestRunner.class)
public class DiyRegistrationTest {
    /**
     * Both are started fresh in setUp and stopped in tearDown, the device before the cloud.
     */
    private CloudServer cloud;
    private EcuDevice ecu;

    @Before
    public void setUp() throws Exception {
        cloud = startCloud();
        ecu = startEcu();
    }

    @After
    public void tearDown() throws Exception {
        ecu.stop();
        cloud.stop();
    }

    /**
     * Submits with a confirmation that matches the password "secret99".
     */
    private DiyUserSubmitActivityByEcu fillIn() throws Exception {
        return fillIn("secret99");
    }

    /**
     * Returns the page after pressing OK so tests can look up its strings; the outcome shows up
     * later as a dialog.
     */
    private DiyUserSubmitActivityByEcu fillIn(String confirmation) throws Exception {
        DiyUserSubmitActivityByEcu page = launch(DiyUserSubmitActivityByEcu.class,
                openSetting(connected(), R.string.arr_diy_registration, DiyUserSubmitActivityByEcu.class));
        settle();
        type(page, R.id.edittext_username, "sunnyroof");
        type(page, R.id.edittext_password, "secret99");
        type(page, R.id.edittext_confirm_password, confirmation);
        type(page, R.id.edittext_email, "sunny@example.org");
        type(page, R.id.edittext_truename, "Sunny Roof");
        type(page, R.id.edittext_phone, "+49 30 123456");
        click(page.findViewById(R.id.tv_usr_country));
        // Indexes into the picker that the country field opens.
        pick(3, 1);
        type(page, R.id.edittext_city, "Berlin");
        type(page, R.id.edittext_address, "Dachstrasse 1");
        type(page, R.id.edittext_pmax, "1.6");
        click(page.findViewById(R.id.tv_grid_type));
        pick(0);
        click(page.findViewById(R.id.btn_ok));
        return page;
    }

    private static void type(DiyUserSubmitActivityByEcu page, int field, String text) {
        ((EditText) page.findViewById(field)).setText(text);
    }

    @Test
    public void aDiyUserIsRegisteredWithThisEcuAfterAcceptingTheLegalNotice() throws Exception {
        // A new ECU ID the cloud does not know; the device's default ID is refused as already
        // registered, as anEcuRegisteredAlreadyIsRefused shows.
        ecu.setEcuId("216000077777");
        DiyUserSubmitActivityByEcu page = fillIn();
        // Submitting first raises the legal notice dialog, and its positive button goes on with
        // registration.
        assertTrue(waitFor(() -> page.getString(R.string.diy_legal_notice).equals(dialogMessage())));
        click(dialog().findViewById(R.id.dialog_builder_positive));
        // The success message need only start with the alert string; more may follow it.
        assertTrue(waitFor(() -> dialogMessage().startsWith(page.getString(R.string.arr_diy_success_alert))));
        String user = cloud.userId("sunnyroof");
        assertNotNull(user);
        // The cloud records the new user as the owner of this ECU ID.
        assertEquals(user, cloud.ecuOwner("216000077777"));
        click(dialog().findViewById(R.id.dialog_builder_positive));
        // Confirming the success dialog sends the user to login.
        assertNotNull(nextStarted(LoginActivity.class));
    }

    @Test
    public void anEcuRegisteredAlreadyIsRefused() throws Exception {
        // The device keeps its default ID, which the cloud already has, so the message must
        // contain the exists string and no user may be created.
        DiyUserSubmitActivityByEcu page = fillIn();
        assertTrue(waitFor(() -> dialogMessage().contains(page.getString(R.string.arr_ecu_id_exists))));
        assertEquals(null, cloud.userId("sunnyroof"));
    }

    @Test
    public void aDifferingConfirmationPasswordIsRefused() throws Exception {
        ecu.setEcuId("216000077777");
        // "secret98" differs from the password in its last character; the page refuses it with
        // entered_passwords_differ and the cloud gets no user.
        DiyUserSubmitActivityByEcu page = fillIn("secret98");
        assertTrue(waitFor(() -> page.getString(R.string.entered_passwords_differ).equals(dialogMessage())));
        assertEquals(null, cloud.userId("sunnyroof"));
    }

    @Test
    public void theLegalNoticeOpensTheServersDocument() throws Exception {
        DiyUserSubmitActivityByEcu page = launch(DiyUserSubmitActivityByEcu.class,
                openSetting(connected(), R.string.arr_diy_registration, DiyUserSubmitActivityByEcu.class));
        click(page.findViewById(R.id.tv_legal_notice));
        LegalNoticeActivityByEcu notice = launch(LegalNoticeActivityByEcu.class, nextStarted(LegalNoticeActivityByEcu.class));
        // The web view's last loaded URL must be exactly the app's legal notice URL.
        assertEquals(ApiUrls.LEGAL_NOTICE_URL, shadowOf((WebView) notice.findViewById(R.id.webview)).getLastLoadedUrl());
        // That URL must point at this test's cloud server, so the document is served by it.
        assertTrue(ApiUrls.LEGAL_NOTICE_URL.startsWith(cloud.baseUrl()));
    }
}

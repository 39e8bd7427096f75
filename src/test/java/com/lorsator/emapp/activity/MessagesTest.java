/*
 * Checks the announcements shown after login and how each one gets marked read in the CloudServer,
 * which setUp starts and tearDown stops for each test. The announcement is a MessageDialog
 * fragment found under the tag "tag" on the main screen's support fragment manager; announcement()
 * waits for it and then returns it. Closing the dialog or following a link in it must set the
 * cloud's read flag for the demo user. A message added with type 6 is shown in a MessageDialog2
 * instead.
 */
package com.lorsator.emapp.activity;

import static com.lorsator.emapp.AppTestSupport.loginToMain;
import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static com.lorsator.emapp.AppTestSupport.startCloud;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorsator.android_resource.activity.WebActivity;
import com.lorsator.emapp.view.MessageDialog;
import com.meltato.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import dialog.MessageDialog2;
import standin.cloud.CloudServer;

/** C16: announcements after log-in, and marking them read. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * Id of the announcement the cloud seeds, used to check the demo user's read flag for it.
     */
    static final String SEEDED = "5e1d0c9b8a7f6e5d4c3b2a1908172635";
    private CloudServer cloud;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        cloud = startCloud();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private MessageDialog announcement() throws InterruptedException {
        // The dialog appears only after the message list arrives, so the fragment is waited for;
        // if it never appears, this returns null and the caller fails on it.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("tag") != null);
        return (MessageDialog) main.getSupportFragmentManager().findFragmentByTag("tag");
    }

    @Test
    public void announcementShownThenReadOnClose() throws Exception {
        main = loginToMain("demo", "demo123");
        MessageDialog dialog = announcement();
        assertEquals("Planned maintenance", ((TextView) dialog.getView().findViewById(R.id.tv_title)).getText().toString());
        WebView content = dialog.getView().findViewById(R.id.tv_content);
        assertThat(shadowOf(content).getLastLoadDataWithBaseURL().data, containsString("The monitoring service is updated"));

        dialog.getView().findViewById(R.id.iv_cancel).performClick();
        // Closing is what marks the announcement read, so the cloud's flag for this user and
        // message must turn true.
        assertTrue(waitFor(() -> cloud.isMessageRead(cloud.userId("demo"), SEEDED)));
        // Idling runs the pending fragment transaction, so the dismissed dialog is gone before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("tag"));

        // read announcements are not shown again
        main = loginToMain("demo", "demo123");
        shadowOf(Looper.getMainLooper()).idle();
        // The condition never holds, so the result is ignored and the call only lets time pass for
        // a late reply before the test asserts that no dialog came.
        waitFor(() -> false);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("tag"));
    }

    @Test
    public void followingALinkOpensItAndMarksRead() throws Exception {
        main = loginToMain("demo", "demo123");
        WebView content = announcement().getView().findViewById(R.id.tv_content);
        // Calls the content's WebView client as if the user tapped a link in the announcement.
        shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content, "https://www.example.com/maintenance");
        Intent page = nextStarted(WebActivity.class);
        assertNotNull(page);
        assertEquals("https://www.example.com/maintenance", page.getStringExtra("path"));
        // Following a link marks the announcement read even though the dialog was never closed.
        assertTrue(waitFor(() -> cloud.isMessageRead(cloud.userId("demo"), SEEDED)));
    }

    @Test
    public void appNoticeTypeGetsTheNoticeDialog() throws Exception {
        cloud.addMessage(6, "New app", "<p>Version 9 is out.</p>", "2024-02-01");
        main = loginToMain("demo", "demo123");
        // This notice is a plain Dialog rather than a fragment, so it is found through
        // ShadowDialog.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog2));
        Dialog notice = ShadowDialog.getLatestDialog();
        // The HTML body is shown as text with the paragraph tags removed, and trim drops any
        // surrounding whitespace.
        assertEquals("Version 9 is out.", ((TextView) notice.findViewById(R.id.content)).getText().toString().trim());
        notice.findViewById(R.id.ok).performClick();
        assertFalse(notice.isShowing());
    }
}

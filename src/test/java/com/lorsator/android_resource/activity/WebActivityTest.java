/*
 * Runs the app under Robolectric against a local cloud server; each test gets a fresh seeded
 * server in setUp and stops it in tearDown. The first test seeds an announcement whose HTML links
 * to a page under ApiUrls.webBaseUrl, logs in and follows that link from the message dialog into
 * WebActivity. It then checks the loaded URL, that the gallery file chooser returns the picked
 * image to the page, and that the page's JavaScript bridge finishes the screen. The second test
 * opens WebActivity directly and checks that a link to another site leaves as an ACTION_VIEW
 * intent while the WebView keeps its page.
 */
package com.lorsator.android_resource.activity;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.linkRequest;
import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static com.lorsator.emapp.AppTestSupport.startCloud;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import com.lorsator.android_resource.R;
import com.lorsator.emapp.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.util.ApiUrls;
import standin.cloud.CloudServer;
import webbridge.JsBridge;

/** C18: a link in an announcement opens in the in-app web page, which can upload an image from the gallery. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        // startCloud also points ApiUrls at the server and grants the app's permissions, so it has
        // to run before any screen is launched.
        cloud = startCloud();
    }

    @After
    public void tearDown() {
        // Stops this test's server so the next test starts from its own seeded one.
        cloud.stop();
    }

    @Test
    public void announcementLinkOpensInAppAndThePageGetsThePickedImage() throws Exception {
        String link = ApiUrls.webBaseUrl + "/news.html";
        // The body is HTML whose anchor points at link; the main screen shows the message in a
        // dialog fragment tagged "tag".
        cloud.addMessage(1, "Tell us about your system", "<a href=\"" + link + "\">Upload a photo</a>", "2025-01-01");
        Intent toMain = com.lorsator.emapp.activity.LoginEntriesTest.login("demo", "demo123", MainActivity.class);
        MainActivity main = launch(MainActivity.class, toMain);
        // waitFor polls up to 60 rounds, each idling the looper 500 ms and sleeping 100 ms, while
        // the message is fetched and the dialog appears.
        assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("tag") != null));
        View dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("tag")).getView();
        WebView message = dialog.findViewById(com.meltato.R.id.tv_content);
        // Calls the dialog WebView's client as a tap on the link would; WebActivity is expected to
        // start instead of the link loading inside the dialog.
        shadowOf(message).getWebViewClient().shouldOverrideUrlLoading(message, link);

        // nextStarted drains started intents until one names WebActivity, so the page opens with
        // the extras the app put on it.
        WebActivity page = launch(WebActivity.class, nextStarted(WebActivity.class));
        WebView web = page.findViewById(R.id.web);
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_top).getVisibility());

        // A one-element array lets the callback lambda record the URIs, since it can only capture
        // effectively final locals.
        Uri[][] picked = {null};
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> picked[0] = uris, null);
        ShadowActivity.IntentForResult gallery = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.intent.getData());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // Answering RESULT_OK with the photo as data must reach the chooser callback as a
        // one-element array.
        shadowOf(page).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, picked[0]);

        ((JsBridge) shadowOf(web).getJavascriptInterface("apsystems")).finish();
        // Calling finish on the bridge object the page's script sees must end the activity.
        assertTrue(page.isFinishing());
    }

    @Test
    public void linkToAnotherSiteOpensInTheBrowserNotInThePage() {
        String cloudPage = ApiUrls.webBaseUrl + "/news.html";
        WebActivity page = launch(WebActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("path", cloudPage));
        WebView web = page.findViewById(R.id.web);
        Uri site = Uri.parse("https://www.example.com/");
        // linkRequest describes a main-frame GET with a user gesture, as a tapped link produces.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, linkRequest(site));
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(browser);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(site, browser.getData());
        // The outside link went to the browser, so the WebView still shows the cloud page.
        assertEquals(cloudPage, shadowOf(web).getLastLoadedUrl());
    }
}

/*
 * Runs the update check, update download and user refresh services directly through Robolectric's
 * IntentService builder, against a cloud server started for each test. Results are read from the
 * broadcasts the services send, the files they write, and the login info held by the application.
 */
package com.lorsator.emapp.service;

import static com.lorsator.emapp.AppTestSupport.loginToMain;
import static com.lorsator.emapp.AppTestSupport.startCloud;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.po.ApkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.cloud.CloudServer;

/** C36 and C37: the background services, started by the host through their manifest entries. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {
    /**
     * Started in setUp and stopped in tearDown, so each test gets a fresh server.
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

    /**
     * Scans the recorded broadcasts from newest to oldest and returns the last one with the given
     * action, or null if none was sent. This way a later run's result takes precedence over an
     * earlier one.
     */
    private static Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }

    /**
     * Creates the service and calls handleIntent on the test thread, so its work is done by the
     * time this returns.
     */
    private static void run(Class<? extends android.app.IntentService> service, Intent intent) {
        Robolectric.buildIntentService(service, intent).create().handleIntent();
    }

    @Test
    public void updateCheckTellsOfANewerVersionOnly() {
        Intent check = new Intent(RuntimeEnvironment.getApplication(), CheckUpdateService.class);
        run(CheckUpdateService.class, check);
        // the offered version is the installed one
        assertFalse(lastBroadcast("com.meltato.check.update").getBooleanExtra("checkUpdateResult", true));

        // Once the server offers a newer version, the result flips to true and carries an ApkInfo
        // with that version and description. The first check's false could not have come from a
        // missing extra, because its default there is true.
        cloud.setAppVersion("8.15.0", "Faster charts", "http://127.0.0.1/app.apk");
        run(CheckUpdateService.class, check);
        Intent result = lastBroadcast("com.meltato.check.update");
        assertTrue(result.getBooleanExtra("checkUpdateResult", false));
        ApkInfo info = (ApkInfo) result.getSerializableExtra("checkUpdateAppInfo");
        assertEquals("8.15.0", info.getVersion());
        assertEquals("Faster charts", info.getDescription());
    }

    @Test
    public void updateDownloadsTheOfferedPackage() throws Exception {
        // 5000 bytes cycling through the values 0 to 255 form content that a truncated or
        // reordered download would not match.
        byte[] apk = new byte[5000];
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
        cloud.offerAppPackage("8.15.0", "Faster charts", apk);
        run(UpdateService.class, new Intent(RuntimeEnvironment.getApplication(), UpdateService.class)
                .putExtra("downloadPath", cloud.baseUrl() + "download/EMAApp.apk"));

        // The last download broadcast must report success with progress 100.
        Intent done = lastBroadcast("com.meltato.download");
        assertTrue(done.getBooleanExtra("downloadResult", false));
        assertEquals(100, done.getIntExtra("downloadProgress", 0));
        // The package must be written to the app's external downloads folder, under the same name
        // as the last part of the download URL.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "EMAApp.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void userRefreshStoresTheServersSystemAndKeepsTheSession() throws Exception {
        // Logs in first so the service has a session. The meter flag starts at 1.
        loginToMain("demo", "demo123");
        assertEquals(1, BaseApplication.getLoginInfo().getSystem().getMeter_flag());
        // The server now reports the meter as off for that ID, and the service must copy this into
        // the login info.
        cloud.setMeter("d4e5f60718293a4b5c6d7e8f01020304", false);

        run(CheckUserService.class, new Intent(RuntimeEnvironment.getApplication(), CheckUserService.class));
        assertTrue(waitFor(() -> BaseApplication.getLoginInfo().getSystem().getMeter_flag() == 0));
        // The refresh replaces the system data but must leave the stored user name and password
        // unchanged.
        assertEquals("demo", BaseApplication.getLoginInfo().getUser().getUserName());
        assertEquals("demo123", BaseApplication.getLoginInfo().getUser().getPassword());
    }
}

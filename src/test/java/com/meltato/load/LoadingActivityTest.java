package com.meltato.load;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static com.meltato.LegacyTestSupport.PASSWORD;
import static com.meltato.LegacyTestSupport.USER;
import static com.meltato.LegacyTestSupport.USER_ID;
import static com.meltato.LegacyTestSupport.logIn;
import static com.meltato.LegacyTestSupport.prefs;
import static com.meltato.LegacyTestSupport.pressInDialog;
import static com.meltato.LegacyTestSupport.startLegacy;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.meltato.R;
import com.meltato.main.menu.MenuActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import standin.legacy.LegacyCloudServer;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {
    private LegacyCloudServer legacy;

    @Before
    public void setUp() throws Exception {
        legacy = startLegacy();
    }

    @After
    public void tearDown() {
        legacy.stop();
    }

    private static void startApp() {
        launch(LoadingActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class));
    }

    @Test
    public void startLogsInWithTheSavedAccount() throws Exception {
        logIn(USER, PASSWORD);
        String firstToken = prefs().getString("tokenId", null);
        startApp();
        assertNotNull(nextStarted(MenuActivity.class));
        assertNotEquals(firstToken, prefs().getString("tokenId", null));
        assertEquals(USER_ID, prefs().getString("userId", null));
    }

    @Test
    public void savedAccountRefusedByTheServerLeadsToTheLoginScreen() throws Exception {
        logIn(USER, PASSWORD);
        // the password was changed elsewhere
        legacy.addUser(USER_ID, USER, "changed elsewhere");
        startApp();
        pressInDialog(R.id.okButton);
        assertNotNull(nextStarted(LoginActivity.class));
    }

    private File downloadFolder() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = new File(Environment.getExternalStorageDirectory(), "download");
        folder.mkdirs();
        return folder;
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        byte[] apk = "a newer EMA app".getBytes();
        legacy.setUpgrade("1.1", apk);
        File folder = downloadFolder();
        startApp();
        pressInDialog(R.id.okButton);
        Intent[] started = {null};
        assertTrue(waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        Intent install = started[0];
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.meltato.fileprovider/download/EMAApp/EMAApp.apk", install.getData().toString());
        assertArrayEquals(apk, Files.readAllBytes(new File(folder, "EMAApp/EMAApp.apk").toPath()));
    }

    @Test
    public void failedDownloadGoesOnWithTheStart() throws Exception {
        legacy.setUpgrade("1.1", null);
        downloadFolder();
        startApp();
        pressInDialog(R.id.okButton);
        assertNotNull(nextStarted(LoginActivity.class));
    }
}

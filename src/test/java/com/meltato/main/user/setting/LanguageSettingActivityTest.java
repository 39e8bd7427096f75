package com.meltato.main.user.setting;

import static com.lorsator.emapp.AppTestSupport.assertPageDefines;
import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static com.meltato.LegacyTestSupport.PASSWORD;
import static com.meltato.LegacyTestSupport.USER;
import static com.meltato.LegacyTestSupport.logIn;
import static com.meltato.LegacyTestSupport.openSetting;
import static com.meltato.LegacyTestSupport.prefs;
import static com.meltato.LegacyTestSupport.startLegacy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.PopupWindow;

import java.security.Permission;

import com.meltato.R;
import com.meltato.main.menu.MenuActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.legacy.LegacyCloudServer;

@RunWith(RobolectricTestRunner.class)
public class LanguageSettingActivityTest {
    private LegacyCloudServer legacy;

    @Before
    public void setUp() throws Exception {
        legacy = startLegacy();
    }

    @After
    public void tearDown() {
        legacy.stop();
    }

    /** The page ends the app's process (System.exit); here that ends the click instead. */
    private static void clickEndingTheProcess(LanguageSettingActivity languages, int row) {
        // The current manager is kept so that the finally block can put it back; otherwise later
        // tests would still run under a manager that refuses every exit.
        SecurityManager system = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // An empty body lets every other permission check pass, so only exit is refused.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("process ended");
            }
        });
        try {
            // The row argument is a view id such as R.id.chinese, not a position. The
            // SecurityException from checkExit must come back out of performClick as an
            // IllegalStateException; any other outcome, including a normal return, fails the test.
            assertThrows(IllegalStateException.class, () -> languages.findViewById(row).performClick());
        } finally {
            System.setSecurityManager(system);
        }
    }

    @Test
    public void chosenLanguageIsKeptAndTheMenuRestartsInIt() throws Exception {
        MenuActivity menu = logIn(USER, PASSWORD);
        clickEndingTheProcess(openSetting(menu, R.id.language, LanguageSettingActivity.class), R.id.chinese);
        assertEquals("zh", prefs().getString("defaultLanguage", null));
        Intent restart = nextStarted(MenuActivity.class);
        // Compared for equality, so the restart must carry exactly these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());
        // The recorded intent is launched by hand, since Robolectric records started activities
        // without creating them.
        MenuActivity restarted = launch(MenuActivity.class, restart);
        WebView chart = restarted.findViewById(R.id.chatview);
        assertEquals("file:///android_asset/chart_zh_CN.html", shadowOf(chart).getLastLoadedUrl());
        // Given the same asset, together with the five names that the chart page is expected to
        // define.
        assertPageDefines("file:///android_asset/chart_zh_CN.html",
                "ViewDayPower", "ViewMonthEnergy", "ViewYearEnergy", "ViewAllEnergy", "noData");
        // the Chinese home page shows its notice
        assertTrue(waitFor(() -> {
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return popup != null && popup.isShowing() && popup.getContentView().findViewById(R.id.noticeText) != null;
        }));
    }
}

package com.meltato;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meltato.load.LoadingActivity;
import com.meltato.load.LoginActivity;
import com.meltato.main.menu.MenuActivity;
import com.meltato.processer.server.EMAServer;
import com.meltato.util.format.ConnectParam;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.TimeZone;

import standin.legacy.LegacyCloudServer;

/**
 * Test helpers for the older family (com.meltato.*): its server stand-in, the start from its
 * launcher, the drawer pages and its dialogs.
 */
public final class LegacyTestSupport {
    /** A user of the stand-in with one ECU of two modules and readings made before now. */
    public static final String USER = "sun", PASSWORD = "sun123", USER_ID = "U000000077";
    public static final String SYSTEM = "S000000077", ECU = "216000077777", ZONE = "Asia/Shanghai";
    public static final String MODULE_A = "802000011111-1", MODULE_B = "802000011111-2";

    private LegacyTestSupport() {
    }

    /**
     * Starts the seeded stand-in (demo/demo123) with user sun added and points the app at it.
     * Sun's readings: today 00:00 200 W / 1.5 kWh and 100 W / 0.5 kWh; yesterday at 08:00, 12:00
     * and 16:00 150, 450 and 230 W making 3.3 kWh. So today 2.00 kWh at 300 W, lifetime 5.30 kWh.
     */
    public static LegacyCloudServer startLegacy() throws Exception {
        // the phone is in the ECU's zone, so the app's today is the readings' today at any hour
        TimeZone.setDefault(TimeZone.getTimeZone(ZONE));
        LegacyCloudServer legacy = LegacyCloudServer.startWithSeed(0);
        ConnectParam.setBaseUrl(legacy.baseUrl());
        // a new process: nothing kept from an earlier run
        EMAServer.currentStyle = "0";
        EMAServer.nowDate = null;
        EMAServer.sharedECUFlag = null;
        EMAServer.sharedECUList.clear();
        legacy.addUser(USER_ID, USER, PASSWORD).installerName = "Bright Solar";
        legacy.addEcu(USER_ID, SYSTEM, ECU, ZONE);
        legacy.addModule(ECU, MODULE_A, "view1", 0, 0, 0);
        legacy.addModule(ECU, MODULE_B, "view1", 1, 0, 0);
        LocalDate today = LocalDate.now(ZoneId.of(ZONE));
        legacy.addReading(MODULE_A, today + " 00:00", 200, 1.5);
        legacy.addReading(MODULE_B, today + " 00:00", 100, 0.5);
        String yesterday = today.minusDays(1).toString();
        legacy.addReading(MODULE_A, yesterday + " 08:00", 100, 0.4);
        legacy.addReading(MODULE_B, yesterday + " 08:00", 50, 0.2);
        legacy.addReading(MODULE_A, yesterday + " 12:00", 300, 1.2);
        legacy.addReading(MODULE_B, yesterday + " 12:00", 150, 0.6);
        legacy.addReading(MODULE_A, yesterday + " 16:00", 150, 0.6);
        legacy.addReading(MODULE_B, yesterday + " 16:00", 80, 0.3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return legacy;
    }

    public static LocalDate today() {
        return LocalDate.now(ZoneId.of(ZONE));
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("EMAAppUserInfo", Context.MODE_PRIVATE);
    }

    /** Starts the app from its launcher; with no saved account it opens the login screen. */
    public static LoginActivity loginScreen() throws Exception {
        launch(LoadingActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class));
        Intent login = nextStarted(LoginActivity.class);
        assertNotNull(login);
        return launch(LoginActivity.class, login);
    }

    public static void typeAndLogIn(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginbutton).performClick();
    }

    /** Starts the app, logs in and returns the menu screen it opens. */
    public static MenuActivity logIn(String user, String password) throws Exception {
        typeAndLogIn(loginScreen(), user, password);
        Intent menu = nextStarted(MenuActivity.class);
        assertNotNull(menu);
        return launch(MenuActivity.class, menu);
    }

    /** Opens the drawer with the title bar's menu button and picks a page. */
    public static void openPage(MenuActivity menu, int position) {
        menu.findViewById(R.id.legacy_menu_button).performClick();
        ListView drawer = menu.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getChildAt(position), position, position);
    }

    /** Opens a row of the setting page and the screen it starts. */
    public static <T extends Activity> T openSetting(MenuActivity menu, int row, Class<T> type) throws InterruptedException {
        openPage(menu, 3);
        menu.findViewById(row).performClick();
        Intent intent = nextStarted(type);
        assertNotNull(intent);
        return launch(type, intent);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Presses a button (R.id.okButton or R.id.cancelButton) of the dialog shown last. */
    public static void pressInDialog(int button) throws InterruptedException {
        assertTrue("no dialog", waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
    }
}

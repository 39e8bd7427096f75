package com.lorsator.emapp.ecuModel;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.contrarywind.view.WheelView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsator.emapp.BaseApplication;
import com.meltato.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.ecu.EcuDevice;

/** Test helpers for the local ECU screens: the seeded ECU stand-in and the phone on its hotspot. */
public final class EcuTestSupport {
    private EcuTestSupport() {
    }

    /** Starts the seeded ECU stand-in, points 10.10.100.254 at it and puts the phone on the ECU's hotspot. */
    public static EcuDevice startEcu() throws Exception {
        return onHotspotOf(EcuDevice.startWithDefaults(0));
    }

    /** Points 10.10.100.254 at this ECU stand-in and puts the phone on its hotspot. */
    public static EcuDevice onHotspotOf(EcuDevice ecu) throws Exception {
        System.setProperty("emapp.device.10.10.100.254", "127.0.0.1:" + ecu.port());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[]{10, 10, 100, 2}));
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return ecu;
    }

    /** Opens the local connection screen as the app does and follows it to the ECU main screen. */
    public static MainActivityByEcu connect() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        launch(LocalConnectionActivityByEcu.class, new Intent(app, LocalConnectionActivityByEcu.class));
        Intent main = nextStarted(MainActivityByEcu.class);
        assertNotNull(main);
        return launch(MainActivityByEcu.class, main);
    }

    /** Connects, and waits until the home page has read the ECU (its id is then the current device). */
    public static MainActivityByEcu connected() throws Exception {
        MainActivityByEcu main = connect();
        assertTrue(waitFor(() -> !BaseApplication.getApStorageInfo().getCurrentDeviceId().isEmpty()));
        return main;
    }

    /** Opens the setting tab and taps the button with this name; returns the intent it starts. */
    public static Intent openSetting(MainActivityByEcu main, int name, Class<? extends Activity> screen) throws Exception {
        click(main.findViewById(R.id.navigation_setting));
        shadowOf(Looper.getMainLooper()).idle();
        View page = main.getSupportFragmentManager().findFragmentByTag("f3").getView();
        clickRow(page.findViewById(R.id.recyclerView), main.getString(name));
        return nextStarted(screen);
    }

    /** Lays the list out in full and taps the row that shows this text. */
    public static void clickRow(RecyclerView list, String text) {
        layOut(list);
        click(rowShowing(list, text));
    }

    /** Measures and lays the list out tall enough for all its rows. */
    public static void layOut(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
    }

    /** The laid-out row of the list that shows this text. */
    public static View rowShowing(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Lets the app's background exchanges with the stand-ins run their course (about 2 s). */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(250);
        }
    }

    /** Clicks the view showing this text (or the clickable view holding it) inside root. */
    public static void clickText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        if (found.isEmpty()) {
            throw new AssertionError("no view shows " + text);
        }
        View view = found.get(0);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        click(view);
    }

    /** Turns the wheels of the open picker to these positions and confirms. */
    public static void pick(int... positions) {
        pickWith(0, positions);
    }

    /** Like pick, confirming with the button of the screen's own picker layout (0: the picker's). */
    public static void pickWith(int submit, int... positions) {
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ArrayList<View> wheels = new ArrayList<>();
        collect(root, WheelView.class, wheels);
        for (int i = 0; i < positions.length; i++) {
            ((WheelView) wheels.get(i)).setCurrentItem(positions[i]);
        }
        click(submit == 0 ? root.findViewWithTag("submit") : root.findViewById(submit));
    }

    private static void collect(View view, Class<?> type, List<View> into) {
        if (type.isInstance(view)) {
            into.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, into);
            }
        }
    }

    /** The window of the dialog the app opened last. */
    public static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The message of the app's last DialogBuilder dialog. */
    public static String dialogMessage() {
        return ((TextView) dialog().findViewById(R.id.dialog_builder_message)).getText().toString();
    }

    /** Taps an entry of the list in the app's last DialogBuilder dialog. */
    public static void dialogItem(int position) {
        ListView list = dialog().findViewById(R.id.dialog_builder_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The resource id of the image a view shows (0 for none). */
    public static int imageOf(View view) {
        android.graphics.drawable.Drawable image = ((android.widget.ImageView) view).getDrawable();
        return image == null ? 0 : shadowOf(image).getCreatedFromResId();
    }

    /** Clicks a view, after the 1 s the app's debounced listeners wait between clicks. */
    public static void click(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        view.performClick();
    }
}

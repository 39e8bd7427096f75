package com.lorsator.emapp.apStorage;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsator.emapp.DeviceTestSupport;
import com.lorsator.emapp.activity.LoginActivity;
import com.lorsator.emapp.ecuModel.MainActivityByEcu;
import com.meltato.R;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.storage.StorageDevice;

/** Test helpers: the storage stand-in at the device's fixed addresses, the phone on its Wi-Fi. */
public final class LocalStorage {
    private LocalStorage() {
    }

    /** The seeded device; 172.30.1.1 (its AP), 127.0.0.1 (LAN) and the broadcast lead to it. */
    public static StorageDevice startDevice() throws Exception {
        StorageDevice device = StorageDevice.startWithDefaults(0, 0);
        System.setProperty("emapp.device.172.30.1.1", "127.0.0.1:" + device.tcpPort());
        System.setProperty("emapp.device.127.0.0.1", "127.0.0.1:" + device.tcpPort());
        System.setProperty("emapp.device.255.255.255.255", "127.0.0.1:" + device.udpPort());
        return device;
    }

    /** The login screen's device icon tapped on the device's own Wi-Fi. */
    public static LoginActivity tapDeviceIconOnDeviceWifi() throws Exception {
        DeviceTestSupport.phoneWifiAddress("172.30.1.5");
        LoginActivity login = launch(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        login.findViewById(R.id.iv_ecu_model).performClick();
        return login;
    }

    /** From the login screen on the device's own Wi-Fi to the local main screen it opens. */
    public static MainActivityByEcu connectFromLogin() throws Exception {
        tapDeviceIconOnDeviceWifi();
        Intent main = nextStarted(MainActivityByEcu.class);
        assertNotNull(main);
        return launch(MainActivityByEcu.class, main);
    }

    /** Like AppTestSupport.waitFor, for the screens' own timers that run in real time. */
    public static boolean waitLong(int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            if (waitFor(condition)) return true;
        }
        return false;
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets a screen's first read finish: waits (as long as waitFor at most) until no dialog shows. */
    public static void settle() throws InterruptedException {
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() == null
                || !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    /** The message of the alert or confirm dialog on top, null when none is showing. */
    public static String dialogMessage() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        TextView message = dialog.findViewById(R.id.dialog_builder_message);
        return message == null ? null : message.getText().toString();
    }

    /** The showing alert or confirm dialog with this message, null when there is none. */
    public static android.app.Dialog dialogShowing(String message) {
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(R.id.dialog_builder_message);
            if (dialog.isShowing() && text != null && message.contentEquals(text.getText())) return dialog;
        }
        return null;
    }

    public static boolean showsDialog(String message) {
        return dialogShowing(message) != null;
    }

    /** Taps the dialog on top's OK button. */
    public static void confirmDialog() {
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_builder_positive).performClick();
    }

    /** In the picker on top, turns its shown wheels to these items and taps its submit button. */
    public static void pick(int... items) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        java.util.List<com.contrarywind.view.WheelView> wheels = new java.util.ArrayList<>();
        collectWheels(dialog.getWindow().getDecorView(), wheels);
        for (int i = 0; i < items.length; i++) {
            wheels.get(i).setCurrentItem(items[i]);
        }
        View submit = dialog.getWindow().getDecorView().findViewWithTag("submit");
        (submit != null ? submit : dialog.findViewById(R.id.btnSubmit)).performClick();
    }

    private static void collectWheels(View view, java.util.List<com.contrarywind.view.WheelView> wheels) {
        if (view instanceof com.contrarywind.view.WheelView && view.getVisibility() == View.VISIBLE) {
            wheels.add((com.contrarywind.view.WheelView) view);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectWheels(((android.view.ViewGroup) view).getChildAt(i), wheels);
            }
        }
    }

    /** In the list dialog on top, taps the item at position. */
    public static void pickListItem(int position) {
        android.widget.ListView list = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_builder_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** A tap on a check box or switch (the screens act only on pressed ones). */
    public static void tap(android.widget.CompoundButton button) {
        button.setPressed(true);
        button.performClick();
        button.setPressed(false);
    }

    /** Measures and lays out a view (a list shows its rows only then). */
    public static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** Opens the workspace tab and taps the button with this label; returns the screen it starts. */
    public static Intent tapWorkspaceButton(MainActivityByEcu main, int label, Class<? extends Activity> screen) throws Exception {
        main.findViewById(R.id.navigation_setting).performClick();
        String text = main.getString(label);
        final View[] button = {null};
        assertTrue(waitFor(() -> {
            RecyclerView grid = main.findViewById(R.id.recyclerView);
            if (grid == null) return false;
            layOut(grid);
            for (int i = 0; i < grid.getChildCount(); i++) {
                TextView name = grid.getChildAt(i).findViewById(R.id.tv_content);
                if (name != null && text.contentEquals(name.getText())) button[0] = grid.getChildAt(i);
            }
            return button[0] != null;
        }));
        button[0].performClick();
        Intent started = nextStarted(screen);
        assertNotNull(started);
        return started;
    }
}

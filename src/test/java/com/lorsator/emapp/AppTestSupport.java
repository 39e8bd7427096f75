package com.lorsator.emapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.widget.EditText;

import com.contrarywind.view.WheelView;

import com.lorsator.emapp.activity.LoginActivity;
import com.lorsator.emapp.activity.MainActivity;
import com.meltato.R;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.ApiUrls;
import standin.cloud.CloudServer;

/** Test helpers: the cloud stand-in on a free loopback port, and driving the main looper. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /** Starts the seeded cloud stand-in and points the app at it; the user grants permissions. */
    public static CloudServer startCloud() throws Exception {
        CloudServer cloud = CloudServer.startWithSeed(0);
        ApiUrls.setBaseUrl(cloud.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        // a phone has been up for a while before the user taps anything
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return cloud;
    }

    /**
     * The page a WebView loads from file:///android_asset/ is in the app's assets with the scripts
     * it includes, and defines (itself or in those scripts) each function the screen calls.
     */
    public static void assertPageDefines(String url, String... functions) throws IOException {
        String path = url.substring("file:///android_asset/".length());
        StringBuilder page = new StringBuilder(asset(path));
        Matcher include = Pattern.compile("<script src=\"([^\"]+)\"").matcher(page.toString());
        while (include.find()) {
            page.append(asset(URI.create(path).resolve(include.group(1)).getPath()));
        }
        for (String function : functions) {
            Assert.assertTrue(path + " defines " + function, page.indexOf("function " + function + "(") >= 0);
        }
    }

    private static String asset(String path) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper, giving background work real time, until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(100);
        }
        return false;
    }

    /** Waits for the app to start an activity and returns its intent (null if none). */
    public static Intent nextStarted(Class<? extends Activity> type) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        final Intent[] found = {null};
        waitFor(() -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Logs in through the login screen and opens the main screen the app goes to. */
    public static MainActivity loginToMain(String user, String password) throws InterruptedException {
        return loginTo(MainActivity.class, user, password);
    }

    /** Logs in through the login screen and opens the screen of this type that the app goes to. */
    public static <T extends Activity> T loginTo(Class<T> next, String user, String password) throws InterruptedException {
        LoginActivity login = launch(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.email)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
        Intent started = nextStarted(next);
        Assert.assertNotNull(started);
        return launch(next, started);
    }

    /** Turns the shown wheels of a picker dialog to the given texts (e.g. "2024", "06", "01") and confirms. */
    public static void pick(Dialog picker, String... values) {
        List<WheelView> wheels = new ArrayList<>();
        collectWheels(picker.getWindow().getDecorView(), wheels);
        for (int i = 0; i < values.length; i++) {
            wheels.get(i).setCurrentItem(Arrays.asList(wheels.get(i).getDisplayedValues()).indexOf(values[i]));
        }
        View submit = picker.findViewById(R.id.tv_finish);
        (submit != null ? submit : picker.getWindow().getDecorView().findViewWithTag("submit")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collectWheels(View view, List<WheelView> wheels) {
        if (view instanceof WheelView && view.getVisibility() == View.VISIBLE) {
            wheels.add((WheelView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectWheels(((ViewGroup) view).getChildAt(i), wheels);
        }
    }

    /** The request a WebView hands its client when the user follows a link to url. */
    public static WebResourceRequest linkRequest(Uri url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}

package com.lorsator.emapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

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
}

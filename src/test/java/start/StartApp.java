package start;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.util.ApiUrls;
import com.meltato.util.format.ConnectParam;
import standin.legacy.LegacyCloudServer;
import standin.cloud.CloudServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the cloud stand-in (with its seed data), the MQTT broker and the storage device stand-in
 * (at the device addresses the app fixes), and the app under Robolectric (the host here)
 * from its launcher activity, or from the
 * activity named by -Dstart.activity (for the older family's com.meltato.* activities with the
 * seeded stand-in of its own server as well), follows the screens it opens by itself, and prints the
 * screen it reaches; a picture of it goes to target/start/screen.png. Run by README's start
 * command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        CloudServer cloud = CloudServer.startWithSeed(0);
        ApiUrls.setBaseUrl(cloud.baseUrl());
        // the MQTT broker of online storage devices, and a storage device at the fixed local addresses
        com.lorsator.emapp.apStorage.OnlineStorage.startBroker(cloud);
        com.lorsator.emapp.apStorage.LocalStorage.startDevice();
        Application app = RuntimeEnvironment.getApplication();
        // the phone's user grants what the app asks for
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        String name = System.getProperty("start.activity", "");
        // the older family's launcher talks to its own server
        if (name.startsWith("com.meltato.")) {
            ConnectParam.setBaseUrl(LegacyCloudServer.startWithSeed(0).baseUrl());
        }
        Intent intent = name.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, name);
        assertNotNull("no launcher activity in the build yet", intent);
        Activity activity = launch(intent);
        // follow the screens the app opens by itself, giving the stand-ins real time to answer
        for (int i = 0; i < 40; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) activity = launch(next);
        }
        System.out.println("Screen: " + activity.getClass().getName() + "  title: " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        print(root, "");
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File out = new File("target/start/screen.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String text = view instanceof TextView ? "  \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}

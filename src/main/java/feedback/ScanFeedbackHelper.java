package feedback;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Inactivity timer of a scan screen: the screen is finished after five minutes without a scan.
 * Every scan calls onActivity(), which starts the five minutes again. The timer stops when the
 * screen is destroyed.
 */
public class ScanFeedbackHelper {

    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finishTask;

    public <A extends Activity & LifecycleOwner> ScanFeedbackHelper(A activity) {
        finishTask = activity::finish;
        activity.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                handler.removeCallbacks(finishTask);
            }
        });
        onActivity();
    }

    public void onActivity() {
        handler.removeCallbacks(finishTask);
        handler.postDelayed(finishTask, INACTIVITY_DELAY_MS);
    }
}

package toast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {

    /**
     * Shows the text as a toast for durationMs: the toast is shown again every 3.5 s (a long
     * toast's time) until the time is up, then cancelled.
     */
    public static void show(Context context, String text, long durationMs) {
        final Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        final Handler handler = new Handler(Looper.getMainLooper());
        final long end = System.currentTimeMillis() + durationMs;
        handler.post(new Runnable() {
            @Override
            public void run() {
                long left = end - System.currentTimeMillis();
                if (left > 0) {
                    toast.show();
                    handler.postDelayed(this, Math.min(left, 3500L));
                } else {
                    toast.cancel();
                }
            }
        });
    }
}

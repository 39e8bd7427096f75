package com.meltato.util.format;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the EMA app's activities. It keeps every living activity, so finishAll can close the
 * whole app at once.
 */
public class BaseActivity extends Activity {
    private static final List<Activity> activities = new ArrayList<Activity>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activities.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activities.remove(this);
    }

    /**
     * Finishes every activity that is still open.
     */
    public static void finishAll() {
        for (Activity activity : new ArrayList<Activity>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}

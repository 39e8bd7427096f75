package app.util2;

import android.app.Application;
import android.content.Context;

public class AppContext extends Application {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }
}

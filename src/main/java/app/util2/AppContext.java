package app.util2;

import android.app.Application;
import android.content.Context;

import com.lorsator.emapp.BaseApplication;

public class AppContext extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    // The manifest names BaseApplication, so onCreate above does not run; its context is used then.
    public static Context getAppContext() {
        return appContext != null ? appContext : BaseApplication.getAppContext();
    }
}

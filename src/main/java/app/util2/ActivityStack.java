/*
 * Keeps a static set of every Activity passed to addActivity, so finishAll can close them all at
 * once. The first successful addActivity call registers lifecycle callbacks on that activity's
 * Application, and these drop each activity from the set once it is destroyed.
 */
package app.util2;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashSet;

public class ActivityStack {
    // 代表一个Activity栈对应一个ActivityStack对象
    private static ActivityStack instance = new ActivityStack();
    // Activity栈
    private static HashSet<Activity> activities=new HashSet<Activity>();
    private static boolean callbacksRegistered = false;
    private ActivityStack() {
        // 定义一个属性私有的构造函数，避免外界任意调用，使其成为一个单例
    }

    public static ActivityStack getInstance() {
        // 返回唯一的这个ActivityStack对象的实例
        return instance;
    }

    // 向Activity栈添加元素
    public void addActivity(Activity act) {
        try {
            activities.add(act);
            // Callbacks are registered once, on the Application of the first activity added; later
            // calls only add to the set.
            if (!callbacksRegistered) {
                act.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    public void onActivityCreated(Activity a, Bundle b) {}
                    public void onActivityStarted(Activity a) {}
                    public void onActivityResumed(Activity a) {}
                    public void onActivityPaused(Activity a) {}
                    public void onActivityStopped(Activity a) {}
                    public void onActivitySaveInstanceState(Activity a, Bundle b) {}
                    // Removing destroyed activities keeps the set from holding references to them.
                    public void onActivityDestroyed(Activity a) { activities.remove(a); }
                });
                callbacksRegistered = true;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Calls finish on each activity still in the set; the activities leave the set only later,
     * through the destroyed callback. Any exception is printed and ends the loop.
     */
    public void finishAll() {
        try {
            for (Activity act : activities) {
                if (act != null)
                    act.finish();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

}

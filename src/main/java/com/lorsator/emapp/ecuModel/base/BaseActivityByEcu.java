/*
 * Gives screens a shared activity base. A main-thread Handler runs timeoutRunnable after
 * postTimeout, calling the onTimeout hook and then a timeout toast, until cancelTimeout or
 * onDestroy removes it. showDialog and dismissDialog choose between a LoadingDialog and a
 * ProgressDialog by BaseApplication.isEnabled(), so both calls must see the same flag value.
 * requestPermission keeps one callback, which either fires at once or waits for
 * onRequestPermissionsResult with request code 1. The other helpers start activities with
 * different intent flags, show alerts, show toasts through one static Toast, and lock the screen
 * to portrait in onCreate.
 */
package com.lorsator.emapp.ecuModel.base;

import static android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK;
import static android.content.Intent.FLAG_ACTIVITY_NEW_TASK;
import static android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.SkinAppCompatDelegateImpl;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.activity.BaseActivity;

import app.ui.widget.ProgressDialog;

import app.util2.LoadingDialog;
import app.util2.DialogBuilder;
import app.util2.CommUtils;

public class BaseActivityByEcu extends BaseActivity {
    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * run on the main looper.
     */
    Handler handler = new Handler();

    /**
     * onTimeout runs before the toast, so a subclass does its timeout handling before the message
     * appears.
     */
    Runnable timeoutRunnable = new Runnable() {
        public void run() {
            onTimeout();
            showToastSafe(CommUtils.getResStringOrDefault(R.string.err_net_timeout,""));
        }
    };

    /**
     * Empty hook for subclasses, called from timeoutRunnable on the main thread.
     */
    public void onTimeout() {

    }

    private ProgressDialog dialog;
    private LoadingDialog ecuDialog;
    /**
     * Static, so every instance shares one toast: showing a new message cancels the previous one,
     * even if another screen showed it.
     */
    private static Toast toast;

    /**
     * Reached only through the main-thread post in showToastSafe, so it always runs on the main
     * thread.
     */
    private void showToast(String msg) {
        // 安全关闭上一个 Toast
        if (toast != null) {
            toast.cancel();
        }

        // 创建并显示新的 Toast
        toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * The content view must already be set, because the first child of android.R.id.content is
     * cast to ViewGroup and used directly. The layout flags let content draw under the status bar,
     * and fitsSystemWindows on that root then pads the content back below the bar while the
     * transparent bar shows through.
     */
    public static void setTransparentStatusBar(Activity activity) {
        //设置状态栏全透明
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        ViewGroup contentViewGroup = (ViewGroup) activity.findViewById(android.R.id.content);
        ViewGroup rootView = (ViewGroup) contentViewGroup.getChildAt(0);
        rootView.setFitsSystemWindows(true);
        rootView.setClipToPadding(true);
    }

    /**
     * The generic return type lets callers assign the result to a concrete view type without a
     * cast; a caught ClassCastException is logged and rethrown.
     */
    public final <E extends View> E findView(final int id) {
        try {
            return (E) findViewById(id);
        } catch (ClassCastException ex) {
            Log.e("HLQ_Struggle", "Could not cast View to concrete class." + ex);
            throw ex;
        }
    }

    /**
     * Blocks the calling thread; if the thread is interrupted, the stack trace is printed and the
     * method returns early.
     */
    public void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public String getText2(int id) {
        return CommUtils.getResString(id);
    }

    public String getResString(int id) {
        return getText2(id);
    }

    /**
     * Holds only the latest callback: a second requestPermission before the first result arrives
     * replaces it, so only the newer caller hears the answer.
     */
    private PermissionCallback permissionCallback;
    /**
     * If the permission is already granted, the callback fires synchronously before this method
     * returns. Otherwise the system request is made with code 1, and the answer comes later
     * through onRequestPermissionsResult.
     */
    public void requestPermission(String permission,PermissionCallback callback) {
         permissionCallback =callback;
         Log.d("MainActivity", "0");

        // 检查权限
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            Log.d("MainActivity", "1");
            // 权限未授予，检查是否应该显示权限说明
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                Log.d("MainActivity", "2");
                // Denied before: ask again; the result arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{permission}, 1);
            } else {
                Log.d("MainActivity", "3");
                // 请求权限
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        1
                );
            }
        } else {
            // 权限已授予
            permissionCallback.onPermissionResult(true);
            Log.d("MainActivity", "4" +ContextCompat.checkSelfPermission(this, permission));
        }
    }

    public interface PermissionCallback {
        void onPermissionResult(boolean isGranted);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        if (requestCode == 1) {
            // An empty grantResults array, which the system delivers when the request is
            // interrupted, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (permissionCallback != null) permissionCallback.onPermissionResult(true);

            } else {
                if (permissionCallback != null) permissionCallback.onPermissionResult(false);
            }
        } else {

            // Other request codes belong to other callers and go to the superclass unchanged.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every subclass starts locked to portrait; calling setScreenOrientation(false) after
        // super.onCreate switches to landscape.
        setScreenOrientation(Boolean.TRUE);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending timeout first keeps onTimeout and the toast from firing on a
        // destroyed activity. Both dialogs are dismissed whatever the flag is, since either may be
        // showing.
        handler.removeCallbacks(timeoutRunnable);
        if (ecuDialog != null && ecuDialog.isShowing()) ecuDialog.dismiss();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        super.onDestroy();
    }

    /**
     * A null argument throws NullPointerException when it is unboxed in the if.
     */
    public void setScreenOrientation(final Boolean portrait) {
        if (portrait) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    //Dialog
    public void showAlert(Activity activity, int resourceId) {
        new DialogBuilder(activity)
                .setMessageRes(resourceId)
                .setMessageColor(R.color.dataText_ecu, false)
                .setCancelable(false)
                .setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok,""), null)
                .create().show();
    }

    public void showAlertWithTitle(Activity activity, int resourceId, int message) {
        new DialogBuilder(activity)
                .setTitleRes(resourceId)
                .setMessageRes(message)
                .setMessageColor(R.color.dataText_ecu, false)
                .setCancelable(false)
                .setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok,""), null)
                .create().show();
    }

    public void showAlertMessage(Activity activity, String message) {
        new DialogBuilder(activity)
                .setMessage(message)
                .setMessageColor(R.color.dataText_ecu, false)
                .setCancelable(false)
                .setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok,""), null).
                create().show();
    }

    public void showAlertText(Activity activity, String message) {
        showAlertMessage(activity, message);
    }

    public void showMessage(Activity activity, String message) {
        showAlertMessage(activity, message);
    }

    /**
     * Must see the same BaseApplication.isEnabled() value as the matching showDialog call;
     * otherwise it checks the other dialog and the shown one stays up. Unlike the fragment
     * version, it leaves a pending timeout in place.
     */
    public void dismissDialog() {
        if(BaseApplication.isEnabled()){
            if (null == ecuDialog) return;
            if (!ecuDialog.isShowing()) return;
            ecuDialog.dismiss();
        }else {
            if (null == dialog) return;
            if (!dialog.isShowing()) return;
            dialog.dismiss();
        }
    }

    /**
     * Each dialog is created once and reused. activity is only used when the ProgressDialog is first
     * created; LoadingDialog always uses this activity.
     */
    public void showDialog(Activity activity) {
        // Both branches return early when their dialog is already showing, so repeated calls never
        // stack dialogs.
        if(BaseApplication.isEnabled()){
            if (null == ecuDialog) ecuDialog = new LoadingDialog(this);
            if (ecuDialog.isShowing()) return;
            ecuDialog.show();
        }else {
            if (null == dialog)
                dialog = new ProgressDialog(activity, R.style.dialog_component_options);
            if (dialog.isShowing()) return;
            dialog.show();
        }
    }

    /** The waiting dialog of showDialog, shown while data is loaded. */
    public void showDownloadDialog(Activity activity) {
        showDialog(activity);
    }

    public void openActivity(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        startActivity(intent);
    }

    public void openActivityWithBundle(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(this, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    /**
     * The result comes back through onActivityResult with this requestCode, and the target opens
     * without a transition animation.
     */
    public void openActivityForResult(Class<?> cls, Bundle bundle, int requestCode) {
        Intent intent = new Intent();
        intent.setClass(this, cls).setFlags(FLAG_ACTIVITY_NO_ANIMATION);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivityForResult(intent, requestCode);
    }

    // 不带切换动画启动
    public void openActivityClearTop(Class<?> cls) {
        Intent intent = new Intent(this, cls).setFlags(FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    public void openActivityClearTopWithBundle(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(this, cls).setFlags(FLAG_ACTIVITY_NO_ANIMATION);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }
    //將紀錄過的Activity全歸0，將所有的Activity歸0，然後幫此Activity建立新任務
    public void openActivityNewTask(Class<?> cls) {
        Intent intent = new Intent(this, cls)
                .setFlags(FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    // 清空任務並建立新任務，不帶切換動畫
    public void openActivityNewTaskClearTop(Class<?> cls) {
        Intent intent = new Intent(this, cls)
                .setFlags(FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK | FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }



    @NonNull
    @Override
    public AppCompatDelegate getDelegate() {
        // On every call, AppCompat is handed a SkinAppCompatDelegateImpl for this activity in
        // place of its default delegate.
        return SkinAppCompatDelegateImpl.get(this, this);
    }

    /**
     * postDelayed reads the value as milliseconds, so postTimeout(5000) fires timeoutRunnable five
     * seconds later. Each call adds another pending post, and one cancelTimeout removes all of
     * them.
     */
    public void postTimeout(int sec) {
           handler.postDelayed(timeoutRunnable, sec);
    }

    public void cancelTimeout() {
        if (null != handler&&timeoutRunnable!=null) {
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    /**
     * Must be called on the main thread; unlike showToastSafe, it does not switch threads.
     */
    public void showToastRes(final int msgResId) {
        // 安全关闭上一个 Toast
        if (toast != null) {
            toast.cancel();
        }
        // 创建并显示新的 Toast
        toast = Toast.makeText(getApplicationContext(), CommUtils.getResStringOrDefault(msgResId,""), Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Can be called from any thread. Off the main thread, the work is reposted to the main looper
     * through showToast, so the toast appears later rather than before this method returns.
     */
    public void showToastSafe(final String msg) {
        // 判断是否在主线程
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // 安全关闭上一个 Toast
            if (toast != null) {
                toast.cancel();
            }

            // 创建并显示新的 Toast
            toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
            toast.show();
        } else {
            // 如果不在主线程，则切换到主线程
            new Handler(Looper.getMainLooper()).post(() -> showToast(msg));
        }
    }
}

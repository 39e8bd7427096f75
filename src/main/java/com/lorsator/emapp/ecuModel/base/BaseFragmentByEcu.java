/*
 * Gives fragments the same helpers as the activity base: a Handler-driven timeout that calls
 * onTimeout and shows a toast, a loading dialog chosen by BaseApplication.isEnabled(), activity
 * launchers, and toasts through a static Toast shared by all fragment instances. The activity
 * field is filled in onAttach and used by the launchers and toasts, so those need the fragment
 * attached. onCreateView inflates getLayoutId() and passes the view to onLayoutInflated, where
 * subclasses bind their views. Because dismissDialog also cancels the pending timeout, calling
 * showDialog, then postTimeout, then dismissDialog on success keeps the timeout toast from
 * appearing.
 */
package com.lorsator.emapp.ecuModel.base;

import static android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK;
import static android.content.Intent.FLAG_ACTIVITY_NEW_TASK;
import static android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;

import app.ui.widget.ProgressDialog;

import app.util2.LoadingDialog;
import app.util2.CommUtils;

import androidx.core.content.ContextCompat;

public abstract class BaseFragmentByEcu extends Fragment {
    Handler handler = new Handler();

    Runnable timeoutRunnable = new Runnable() {
        public void run() {
            onTimeout();
            showToastSafe(CommUtils.getResStringOrDefault(R.string.err_net_timeout,""));
        }
    };


    /**
     * Unlike timeoutRunnable, it only calls onTimeout and shows no toast.
     */
    Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            onTimeout();
        }
    };

    public void onTimeout() {
    }

    @Override
    @NonNull
    public Context getContext() {
        Activity activity = getActivity();
        return (activity == null) ? BaseApplication.getInstance() : activity;
    }

    private ProgressDialog dialog;
    private LoadingDialog ecuDialog;
    public Activity activity;
    private View view;
    /**
     * Static and separate from the activity base's toast, so it is shared only among fragment
     * instances.
     */
    private static Toast toast;

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: at density 1.5, 15dip gives
     * 22.5 + 0.5 = 23px.
     */
    public static int dipToPx(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Same rounding in reverse: 23px at density 1.5 gives 15.33 + 0.5, which truncates to 15dip.
     */
    public static int pxToDip(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Called only through the main-thread post in showToastSafe, which has already checked
     * activity for null.
     */
    private void showToast(String msg) {
        // 安全关闭上一个 Toast
        if (toast != null) {
            toast.cancel();
        }

        // 创建并显示新的 Toast
        toast = Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void dismissDialog() {
        // Removing the timeout first means that a successful load which closes the dialog also
        // stops the timeout toast.
        handler.removeCallbacks(timeoutRunnable);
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

    public int getColor2(int colorId) {
        return ContextCompat.getColor(getContext(), colorId);
    }

    protected void onLayoutInflated(View v) {

    }

    /**
     * Subclasses must return a real layout resource, because onCreateView inflates whatever this
     * returns and 0 is not one.
     */
    protected int getLayoutId() {
        return 0;
    }

    public void showDialog(Activity activity) {
        if(BaseApplication.isEnabled()){
            // The activity argument is used only when the dialog is first created; later calls
            // reuse that dialog.
            if (null == ecuDialog) ecuDialog = new LoadingDialog(activity);
            if (ecuDialog.isShowing()) return;
            ecuDialog.show();
        }else {
            if (null == dialog)
                dialog = new ProgressDialog(activity, R.style.dialog_component_options);
            if (dialog.isShowing()) return;
            dialog.show();
        }
    }

    public void openActivity(Class<?> cls) {
        Intent intent = new Intent(activity, cls).setFlags(FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * 当 Fragment 与Activity 发生关联时调用
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * FragmentManager 将 Fragment 加入回退栈中时 就不会调用 onDestroy() 和 onDetach()
     * 但是会调用 onDestroyView()
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(getLayoutId(), container, false);
        onLayoutInflated(view);
        return view;
    }

    @Override
    public void onDestroy() {
        // Cancels the shared static toast, which may belong to another fragment, and drops any
        // pending timeout so onTimeout does not run after destruction.
        if (toast != null) {
            toast.cancel();
        }
        handler.removeCallbacks(timeoutRunnable);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void openActivityWithBundle(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(activity, cls).setFlags(FLAG_ACTIVITY_NO_ANIMATION);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    public void openActivityNewTaskWithBundle(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(activity, cls).setFlags(FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    /**
     * postDelayed reads the delay as milliseconds; dismissDialog or onDestroy removes the pending
     * post.
     */
    public void postTimeout(int sec) {
        handler.postDelayed(timeoutRunnable, sec);
    }

    public void postDismiss(int sec) {
        handler.postDelayed(dismissRunnable, sec);
    }

    public void showToastRes(final int msgResId) {
        if (toast != null) {
            toast.cancel();
        }
        // 创建并显示新的 Toast
        toast = Toast.makeText(activity.getApplicationContext(), CommUtils.getResStringOrDefault(msgResId,""), Toast.LENGTH_SHORT);
        toast.show();
    }

    public void showToastSafe(final String msg) {
        // Returns silently before the first attach, so a timeout that fires that early shows
        // nothing.
        if (activity == null) return;
        // 判断是否在主线程
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // 安全关闭上一个 Toast
            if (toast != null) {
                toast.cancel();
            }
            // 创建并显示新的 Toast
            toast = Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_SHORT);
            toast.show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> showToast(msg));
        }
    }
}

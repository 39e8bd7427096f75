/*
 * A themed dialog that inflates its progress layout in the constructor and sets it as the content
 * view in onCreate; it holds no other state.
 */
package app.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.meltato.R;

/**
 * 进度条样式的弹出框
 */

public class ProgressDialog extends Dialog {
    // 需要重写的弹出框布局
    private View progressView;

    public ProgressDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        initView(context);
    }

    // 初始化进度条盘框布局
    private void initView(Context context) {
        // Inflated with a null parent; onCreate attaches it through setContentView.
        progressView = View.inflate(getContext(), R.layout.dialog_progress, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(progressView);
    }
}

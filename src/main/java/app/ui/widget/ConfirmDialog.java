/*
 * A themed confirm dialog that inflates and wires its layout in the constructor, so the title,
 * HTML content and button-text setters work before it is shown; onCreate then installs that same
 * view. Taps on OK and cancel go to an optional NoticeDialogListener, and onClick itself never
 * dismisses the dialog.
 */
package app.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.meltato.R;

import app.ui.widget.NoticeDialogListener;

/**
 * 确认框样式的弹出框
 */

public class ConfirmDialog extends Dialog implements View.OnClickListener {
    // 需要在界面重写的弹出框布局
    private View root;

    private NoticeDialogListener listener;

    private TextView titleView, contentView, cancelButton, okButton;
    private EditText inputArea;
    private View divider;

    public ConfirmDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        initViews(context);
    }

    private void initViews(Context context) {
        // 绑定布局、获取组件、设置按钮监听器
        root = View.inflate(getContext(), R.layout.dialog_vue_like, null);
        // The title lookup uses the androidx core id, so the layout must give its title view that
        // id for setTitleText to find it.
        titleView = root.findViewById(androidx.core.R.id.title);
        contentView = root.findViewById(R.id.content);
        cancelButton = root.findViewById(R.id.cancel);
        divider = root.findViewById(R.id.divider);
        okButton = root.findViewById(R.id.ok);
        inputArea = root.findViewById(R.id.textArea);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        // Lets links in HTML content from setContentText respond to taps instead of being plain
        // text.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The divider is hidden as well, so no separator remains beside the OK button.
     */
    public void hideCancel() {
        cancelButton.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
    }

    /**
     * Null keeps whatever text was there; other strings are parsed as HTML, so tags render as
     * formatting.
     */
    public void setContentText(String message) {
        if (message != null) {
            contentView.setText(Html.fromHtml(message));
        }
    }

    public void setListener(NoticeDialogListener listener) {
        this.listener = listener;
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    public void setConfirmText(String text) {
        okButton.setText(text);
    }

    public void setCancelText(String text) {
        cancelButton.setText(text);
    }

    @Override
    public void onClick(View v) {
        // Dispatch is by view id, matching the ids bound in initViews; with no listener set, a tap
        // does nothing.
        if (v.getId() == R.id.ok) {
            if (listener != null)//确定监听器不为空，执行事件
                listener.onConfirm();
        } else if (v.getId() == R.id.cancel) {
            if (listener != null)//确定监听器不为空，执行事件
                listener.onCancel();
        }
    }

    /**
     * root was built in the constructor, so values set through the setters before showing are
     * kept.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(root);
    }
}

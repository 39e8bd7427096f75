package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.R;

import app.dialog.DialogListener;

public class MessageDialog2 extends Dialog implements View.OnClickListener {
    private View rootView;
    private TextView title;
    private TextView content;
    private TextView cancel;
    private View divider;
    private TextView ok;
    private EditText textArea;
    private DialogListener callback;

    public MessageDialog2(@NonNull Context context, int themeResId) {
        super(context, themeResId);

        initViews(context);
    }

    private void initViews(Context context) {
        rootView = View.inflate(getContext(), com.meltato.R.layout.dialog_vue_like, null);

        title = rootView.findViewById(R.id.title);
        content = rootView.findViewById(com.meltato.R.id.content);
        cancel = rootView.findViewById(com.meltato.R.id.cancel);
        divider = rootView.findViewById(com.meltato.R.id.divider);
        ok = rootView.findViewById(com.meltato.R.id.ok);
        textArea = rootView.findViewById(com.meltato.R.id.textArea);

        cancel.setOnClickListener(this);
        ok.setOnClickListener(this);

        content.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void hideButtons() {
        cancel.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
    }

    public void setContent(String data) {
        if (data != null) {
            content.setText(Html.fromHtml(data));
        }
    }

    public void setCallback(DialogListener callback) {
        this.callback = callback;
    }

    public void setTitleText(String text) {
        title.setText(text);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == com.meltato.R.id.ok) {
            if (callback != null) {
                callback.onOk();
            }
        } else if (view.getId() == com.meltato.R.id.cancel) {
            if (callback != null) {
                callback.onCancel();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(rootView);
    }
}

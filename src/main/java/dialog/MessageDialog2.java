/*
 * Shows a message dialog inflated from dialog_vue_like, with a title, HTML content whose links can
 * be tapped, and OK and cancel buttons. The views are built in the constructor, so the chained
 * setters fill them before show(). onCreate only attaches the root view and, for the notice form,
 * applies the window settings. OK goes to the DialogListener's onConfirm() and then to the click
 * listener's onClose(), while cancel goes to onCancel(). setListener() hides the cancel button and
 * its divider, leaving a one-button dialog.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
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
    private app.click.DialogListener clickListener;
    private int type;
    /**
     * Window size, gravity and animation style of the notice form; unset keeps the theme's.
     */
    private boolean windowSet;
    private int windowWidth, windowHeight, windowGravity, windowAnimations;

    public MessageDialog2(@NonNull Context context, int themeResId) {
        super(context, themeResId);

        // Inflating here rather than in onCreate matters because setContent(), setTitleText() and
        // hideButtons() use these views, and they are called before the dialog is shown.
        initViews(context);
    }

    /**
     * The single-button notice form (announcements of type 6/7): the window gets the given size,
     * gravity and animation style (0 = none).
     */
    public MessageDialog2(@NonNull Context context, int themeResId, int width, int height, int gravity,
                          int windowAnimations, boolean cancelable) {
        // Delegating first inflates the views, so the window fields below are only settings stored
        // for onCreate to apply.
        this(context, themeResId);
        this.windowSet = true;
        this.windowWidth = width;
        this.windowHeight = height;
        this.windowGravity = gravity;
        this.windowAnimations = windowAnimations;
        setCancelable(cancelable);
    }

    private void initViews(Context context) {
        rootView = View.inflate(getContext(), com.meltato.R.layout.dialog_vue_like, null);

        title = rootView.findViewById(R.id.title);
        content = rootView.findViewById(com.meltato.R.id.content);
        cancel = rootView.findViewById(com.meltato.R.id.cancel);
        divider = rootView.findViewById(com.meltato.R.id.divider);
        ok = rootView.findViewById(com.meltato.R.id.ok);
        textArea = rootView.findViewById(com.meltato.R.id.textArea);

        // The dialog itself handles both buttons, and onClick tells them apart by view id.
        cancel.setOnClickListener(this);
        ok.setOnClickListener(this);

        // Without a movement method, links produced by Html.fromHtml in setContent() would render
        // but not respond to taps.
        content.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void hideButtons() {
        cancel.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
    }

    public MessageDialog2 setContent(String data) {
        // A null string leaves whatever text was there; any other string is parsed as HTML, so
        // markup such as <b> shows as formatting rather than as text.
        if (data != null) {
            content.setText(Html.fromHtml(data));
        }
        return this;
    }

    public MessageDialog2 setDetail(String data) {
        return setContent(data);
    }

    /**
     * The new version is shown as the title.
     */
    public MessageDialog2 setVersion(String version) {
        setTitleText(version);
        return this;
    }

    public MessageDialog2 setNewVersion(String version) {
        return setVersion(version);
    }

    /**
     * The announcement type (6 or 7) the dialog shows.
     */
    public MessageDialog2 setType(int type) {
        this.type = type;
        return this;
    }

    /**
     * A single-action listener: OK calls its onClose(), and the cancel button is hidden.
     */
    public void setListener(app.click.DialogListener listener) {
        this.clickListener = listener;
        hideButtons();
    }

    public void setDialogListener(app.click.DialogListener listener) {
        setListener(listener);
    }

    public void setCallback(DialogListener callback) {
        this.callback = callback;
    }

    public void setTitleText(String text) {
        title.setText(text);
    }

    @Override
    public void onClick(View view) {
        // Neither branch dismisses the dialog, so closing it is up to the listeners; on OK both
        // listeners run when set, the DialogListener first.
        if (view.getId() == com.meltato.R.id.ok) {
            if (callback != null) {
                callback.onConfirm();
            }
            if (clickListener != null) {
                clickListener.onClose();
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
        // Set after setContentView: installing a floating window's decor resets its size.
        if (windowSet) {
            Window window = getWindow();
            window.setLayout(windowWidth, windowHeight);
            window.setGravity(windowGravity);
            window.setWindowAnimations(windowAnimations);
        }
    }
}

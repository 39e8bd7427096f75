package app.ui.widget;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * The app's two-button notice dialog (layout dialog_vue_like of ConfirmDialog) with the setter
 * names its callers use. The message is HTML. Clicks only notify the listener, which dismisses.
 * With the cancel button turned off only the confirm button is shown.
 */
public class NoticeDialog extends ConfirmDialog {

    /**
     * The listener type callers implement; a subtype of app.ui.widget.NoticeDialogListener, so it
     * also fits ConfirmDialog.setListener.
     */
    public interface NoticeDialogListener extends app.ui.widget.NoticeDialogListener {
    }

    private boolean cancelVisible = true;

    public NoticeDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setTitle(String title) {
        setTitleText(title);
    }

    public void setMessage(String message) {
        setContentText(message);
    }

    public void setMessageText(String message) {
        setContentText(message);
    }

    public void setContent(String message) {
        setContentText(message);
    }

    public void setButtonText(String text) {
        setConfirmText(text);
    }

    public void setCancelVisible(boolean visible) {
        cancelVisible = visible;
        refreshViews();
    }

    public void setCancelEnabled(boolean enabled) {
        setCancelVisible(enabled);
    }

    public void hideCancelButton() {
        setCancelVisible(false);
    }

    /**
     * Applies the cancel-button setting to the views.
     */
    public void refreshViews() {
        if (!cancelVisible) {
            hideCancel();
        }
    }

    public void build() {
        refreshViews();
    }

    public void showSingleButton() {
        refreshViews();
    }

    public void setDialogListener(app.ui.widget.NoticeDialogListener listener) {
        setListener(listener);
    }

    public void setOnButtonListener(app.ui.widget.NoticeDialogListener listener) {
        setListener(listener);
    }

    public void setCancelableOutside(boolean cancelable) {
        setCanceledOnTouchOutside(cancelable);
    }

    public void setOutsideCancelable(boolean cancelable) {
        setCanceledOnTouchOutside(cancelable);
    }

    public void setDismissible(boolean cancelable) {
        setCanceledOnTouchOutside(cancelable);
    }
}

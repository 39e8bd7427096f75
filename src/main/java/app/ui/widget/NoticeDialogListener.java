package app.ui.widget;

/**
 * Two-button dialog listener. The dialogs only report the click; the listener dismisses.
 */
public interface NoticeDialogListener {
    void onConfirm();

    void onCancel();
}

package app.dialog;

import app.ui.widget.NoticeDialogListener;

/**
 * The two-button listener of dialog.MessageDialog2: onConfirm for OK, onCancel for cancel.
 */
public interface DialogListener extends NoticeDialogListener {
}

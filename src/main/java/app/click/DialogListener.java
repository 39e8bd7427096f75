package app.click;

/**
 * Single-action listener of the notice dialogs (MaintenanceDialog, dialog.MessageDialog2). The
 * dialogs call onClose(); implementers override whichever of the three names they use.
 */
public interface DialogListener {
    default void onClick() {
    }

    default void onConfirm() {
        onClick();
    }

    default void onClose() {
        onConfirm();
    }
}

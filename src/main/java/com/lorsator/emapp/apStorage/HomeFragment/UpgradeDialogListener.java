/*
 * Button listener for the upgrade notice dialog that UpgradeNoticeCallback builds; confirm
 * dismisses the dialog passed to the constructor, while cancel does nothing.
 */
package com.lorsator.emapp.apStorage.HomeFragment;

import app.ui.widget.NoticeDialog;

class UpgradeDialogListener implements NoticeDialog.NoticeDialogListener {
    private final UpgradeNoticeCallback callback;
    private final NoticeDialog dialog;

    UpgradeDialogListener(UpgradeNoticeCallback callback, NoticeDialog dialog) {
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    public void onConfirm() {
        this.dialog.dismiss();
    }

    @Override
    public void onCancel() {
    }
}

/*
 * Button handler for the network-error dialog built by PolicyCheckCallback: confirming dismisses
 * it and restarts startup from the activity's message fetch, while cancelling ends the whole
 * process with System.exit(0).
 */
package com.lorsator.emapp.activity;

import app.ui.widget.NoticeDialog;

class NetworkErrorDialogListener implements NoticeDialog.NoticeDialogListener {
    final PolicyCheckCallback policyCheckCallback;
    final NoticeDialog dialog;

    NetworkErrorDialogListener(PolicyCheckCallback policyCheckCallback, NoticeDialog dialog) {
        this.policyCheckCallback = policyCheckCallback;
        this.dialog = dialog;
    }

    @Override
    public void onConfirm() {
        dialog.dismiss();
        policyCheckCallback.activity.startMessageFetch();
    }

    @Override
    public void onCancel() {
        System.exit(0);
    }
}

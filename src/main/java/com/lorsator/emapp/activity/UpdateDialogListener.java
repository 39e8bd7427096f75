/*
 * Confirm handler for the message dialog on the welcome screen. It dismisses the dialog and
 * resumes startup, going to the meter check when ApiUrls.useSystemLocale is set and otherwise
 * requesting the policy versions.
 */
package com.lorsator.emapp.activity;

import app.click.DialogListener;

import dialog.MessageDialog2;

import app.util.ApiUrls;

class UpdateDialogListener implements DialogListener {
    final WelcomeActivity activity;
    final MessageDialog2 dialog;

    UpdateDialogListener(WelcomeActivity activity, MessageDialog2 dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onConfirm() {
        dialog.dismiss();
        if (ApiUrls.useSystemLocale) {
            activity.checkMeterAndLogin();
        } else {
            activity.requestPolicyVersions();
        }
    }
}

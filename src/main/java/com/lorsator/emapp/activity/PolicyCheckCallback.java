/*
 * Receives the answer to the policy-version request and decides where startup goes next. On a
 * success code it compares the server's privacy and service-terms versions with those kept in
 * preferences: any difference opens PrivacyPolicyActivity with the new versions, and a match goes
 * on to the activity's meter check. A non-success code also goes to the meter check. On a network
 * failure or error it falls back on the stored versions: with none stored it shows a
 * non-cancellable network-error dialog whose confirm retries from the message fetch, and otherwise
 * it launches the next screen directly. getType hands the response type to the request layer
 * through PolicyTypeToken.
 */
package com.lorsator.emapp.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;

import com.meltato.R;
import com.lorsator.android_resource.activity.PrivacyPolicyActivity;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.po.BaseData;

import app.ui.widget.NoticeDialog;
import app.util.AppUtils;
import app.locale.PrefsUtils;

import app.config.Language;

import network.AbstractResultCallback;
import network.ResponseCodes;

import java.lang.reflect.Type;
import java.util.Map;

class PolicyCheckCallback extends AbstractResultCallback<BaseData<Object>> {
    final WelcomeActivity activity;

    PolicyCheckCallback(WelcomeActivity activity) {
        this.activity = activity;
    }

    private void showNetworkError() {

        // Strings are read from resources built for BaseApplication's language setting.
        Resources networkErrorRes = AppUtils.createLocalizedResources(BaseApplication.getLanguage());

        NoticeDialog dialog = new NoticeDialog(activity, R.style.dialog_component_options);
        dialog.setTitle(networkErrorRes.getString(R.string.note));
        dialog.setMessage(networkErrorRes.getString(R.string.pleaseCheckTheNetwork));
        // Back press cannot close the dialog, so the user must pick either retry or exit.
        dialog.setCancelable(false);
        dialog.setListener(new NetworkErrorDialogListener(this, dialog));
        dialog.show();
    }

    private void checkPolicyAndProceed() {
        String privacyVersion = PrefsUtils.getString("PrivacyPolicyVersion");
        String serviceVersion = PrefsUtils.getString("ServiceTermsVersion");
        // When both are empty, no versions were ever stored locally, so there is nothing to fall
        // back on and the user stops at the error dialog.
        if (TextUtils.isEmpty(privacyVersion) && TextUtils.isEmpty(serviceVersion)) {
            this.activity.handler.post(this::showNetworkError);
        } else {
            activity.launchNextActivity();
        }
    }

    @Override
    public void onFailure(String message, int code) {
        super.onFailure(message, code);
        checkPolicyAndProceed();
    }

    @Override
    public void onError(String message, int code) {
        super.onError(message, code);
        checkPolicyAndProceed();
    }

    @Override
    public Type getType() {
        return new PolicyTypeToken(this).getType();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSuccess(BaseData<Object> response) {
        if (ResponseCodes.isSuccess(response.getCode())) {
            Map<String, Object> versions = (Map<String, Object>) response.getData();
            String localPrivacyVersion = PrefsUtils.getString("PrivacyPolicyVersion");
            String localServiceVersion = PrefsUtils.getString("ServiceTermsVersion");
            Map<String, String> latestPrivacyVersion = (Map<String, String>) versions.get("privacy");
            Map<String, String> latestServiceVersion = (Map<String, String>) versions.get("service");
            // A null local value never equals the server string, so a first run with nothing
            // stored also opens the policy screen. For example, a server privacy version "3"
            // against a stored "2" opens it too.
            if (!latestPrivacyVersion.get("version").equals(localPrivacyVersion) ||
                    !latestServiceVersion.get("version").equals(localServiceVersion)) {
                Intent intent = new Intent(activity.getApplicationContext(), PrivacyPolicyActivity.class);
                intent.putExtra("PrivacyPolicyVersion", latestPrivacyVersion.get("version"));
                intent.putExtra("ServiceTermsVersion", latestServiceVersion.get("version"));
                intent.putExtra("PrivacyPolicyCanCommit", true);
                intent.putExtra("agreementSummary", R.string.agreement_summary);
                intent.putExtra("className", MainActivity.class.getName());
                intent.putStringArrayListExtra("languageMap",
                        Language.labelsOf(
                                Language.SIMPLIFIED_CHINESE,
                                Language.TRADITIONAL_CHINESE));
                activity.startActivity(intent);
                // Finishing removes the welcome screen, so back does not return to it.
                activity.finish();
            } else {
                activity.checkMeterAndLogin();
            }
        } else {
            activity.checkMeterAndLogin();
        }
    }
}

/*
 * Callback for the upgrade notice request sent by HomeFragmentByStorage.fetchUserInfo. A reply
 * with code 1 and a non-empty notice list leads it to post to the UI thread and, if the fragment
 * is still added, show a notice dialog with cancel disabled. Confirming that dialog dismisses it
 * through UpgradeDialogListener. After showing the dialog it sets the fragment's upgradeShown, so
 * the fragment stops asking.
 */
package com.lorsator.emapp.apStorage.HomeFragment;

import android.app.Activity;
import android.content.res.Resources;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.po.UpgradeNotification;

import app.ui.widget.NoticeDialog;
import app.util.AppUtils;
import network.AbstractResultCallback;

import java.lang.reflect.Type;

class UpgradeNoticeCallback extends AbstractResultCallback<UpgradeNotification> {
    UpgradeNoticeCallback(HomeFragmentByStorage fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFailure(String e, int cancellationReason) {
        super.onFailure(e, cancellationReason);

    }

    @Override
    public Type getType() {
        return UpgradeNotification.class;
    }

    @Override
    public void onSuccess(UpgradeNotification data) {
        // data.getData() is read only after the code check passes. A null list or a list of size 0
        // shows nothing.
        if (data.getCode() ==1&&data.getData().getList()!=null&&data.getData().getList().size() >0) {
            Activity activity = this.fragment.getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> {
                if (fragment.isAdded()) {
                    showUpgradeDialog();
                }
            });
        }
    }

    private void showUpgradeDialog() {
        // The button text uses resources for the app's chosen language, while the title and
        // message come from the fragment's own resources.
        Resources resources = AppUtils.createLocalizedResources(BaseApplication.getLanguage());
        final NoticeDialog dialog = new NoticeDialog(fragment.getActivity(), R.style.dialog_component_options);
        dialog.setTitle(fragment.getString(R.string.note_update_title));
        dialog.setMessage(fragment.getString(R.string.msg_update_note));
        dialog.setCancelEnabled(false);
        dialog.setButtonText(resources.getString(R.string.ok));
        dialog.build();
        dialog.setListener(new UpgradeDialogListener(this, dialog));
        dialog.show();
        fragment.upgradeShown = true;
    }
    final private HomeFragmentByStorage fragment;

}

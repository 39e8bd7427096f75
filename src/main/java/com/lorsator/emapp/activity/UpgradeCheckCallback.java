/*
 * Handles the upgrade-notification response for HomeFragment. When the response has code 1 and a
 * non-empty list, it shows a single-button notice dialog on the UI thread and marks the fragment's
 * upgradeShown flag, so the fragment stops checking for upgrades.
 */
package com.lorsator.emapp.activity;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.po.UpgradeNotification;

import app.ui.widget.NoticeDialog;

import app.util.AppUtils;

import java.lang.reflect.Type;

import network.AbstractResultCallback;

class UpgradeCheckCallback  extends AbstractResultCallback<UpgradeNotification> {
    final HomeFragment homeFragment;

    UpgradeCheckCallback(HomeFragment fragment){
        homeFragment = fragment;
    }

    private void showUpgradeDialog(){
        // The confirm label comes from resources built for BaseApplication's language, while the
        // title and message use the fragment's own resources.
        Resources resources = AppUtils.createLocalizedResources(BaseApplication.getLanguage());
        final NoticeDialog dialog = new NoticeDialog(homeFragment.getActivity(), R.style.dialog_component_options);
        dialog.setTitleText(homeFragment.getString(R.string.note_update_title));
        dialog.setMessageText(homeFragment.getString(R.string.msg_update_note));
        // With cancel disabled and one button, the dialog is closed only through onConfirm.
        dialog.setCancelEnabled(false);
        dialog.setConfirmText(resources.getString(R.string.ok));
        dialog.showSingleButton();
        dialog.setListener(new NoticeDialog.NoticeDialogListener() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
            }

            @Override
            public void onCancel() {

            }
        });
        dialog.show();
        // Set as soon as the dialog is shown, not on confirm, so later resumes skip the request
        // even if the user has not dismissed it yet.
        homeFragment.upgradeShown = true;
    }

    @Override
    public void onFailure(String message, int responseCode) {
        Log.i("HomeFragment", "onFailure:"+responseCode);
        super.onFailure(message, responseCode);
    }

    @Override
    public Type getType() {
        // Tells the requester to parse the response body directly into UpgradeNotification.
        return UpgradeNotification.class;
    }

    @Override
    public void onSuccess(UpgradeNotification response) {
        if(response.getCode() != 1){
            return;
        }
        if(response.getData().getList() == null || response.getData().getList().size() <= 0){
            return;
        }
        //there is a new version come out, that will display an upgrade note
        Activity activity = homeFragment.getActivity();
        if(activity == null){
            return;
        }
        activity.runOnUiThread(
                ()->{
                    if(homeFragment.isAdded()){
                        showUpgradeDialog();
                    }
                }
        );
    }

}

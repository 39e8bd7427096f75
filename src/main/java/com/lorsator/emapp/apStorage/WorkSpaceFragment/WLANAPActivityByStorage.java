/*
 * Changes the storage unit's access point password. The OK handler checks that the new password
 * and its confirmation match, picks an AP mode ("2" for a non-empty new password, "0" for an empty
 * one), shows a progress dialog and calls setAP on a worker thread. The worker stores the reply in
 * communicationResolver and posts message 0 to messageHandler, which dismisses the dialog and
 * shows a success or failure toast. The handler reads communicationResolver only after that
 * message arrives, so the worker must assign it before sending.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.meltato.R;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationResolve;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.util2.ActivityStack;

public class WLANAPActivityByStorage extends BaseActivityByEcu {
    private Button okButton;
    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;
    private ActionBarByEcu actionBar;

    private String oldPassword;
    private String newPassword;
    private String confirmPassword;
    private StorageCommunicationResolve communicationResolver;
    private List<Map<String, String>> resultList = new ArrayList<>();
    /**
     * Written by the click handler before the worker thread starts, then passed to setAP.
     */
    private String apMode = "2";
    /**
     * Created along with the activity, so the handler is bound to the main thread's looper, and
     * the toasts and dialog calls below run on the UI thread.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 0:
                    WLANAPActivityByStorage.this.dismissDialog();
                    communicationResolver.setCommContext(WLANAPActivityByStorage.this);
                    Map<String, Object> resultMap = communicationResolver.dealWithCode(true);
                    String resultCode = String.valueOf(resultMap.get("result"));
                    // A false result with code "5" shows nothing here, and so does any other false
                    // result, since only a "true" result leads to a toast.
                    boolean isAPError = "false".equals(resultCode) && "5".equals(String.valueOf(resultMap.get("code")));
                    if (!isAPError) {
                        if ("true".equals(resultCode)) {
                            // The first reply row's RV field decides the toast: "1" means success,
                            // and any other value, including a missing one, means failure.
                            if ("1".equals(String.valueOf(communicationResolver.getReplyData().get(0).get("RV")))) {
                                WLANAPActivityByStorage.this.showToastSafe(WLANAPActivityByStorage.this.getResources().getString(R.string.setting_success));
                            } else {
                                WLANAPActivityByStorage.this.showToastSafe(WLANAPActivityByStorage.this.getResources().getString(R.string.setting_fail));
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            // Returning false leaves the message unmarked, so Handler's own handleMessage is also
            // called after this callback.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_wlanap_by_storage);
        initViews();
    }

    /**
     * 初始化视图.
     */
    public void initViews() {
        okButton = (Button) findViewById(R.id.btn_ok);
        oldPasswordEdit = (EditText) findViewById(R.id.old_password);
        newPasswordEdit = (EditText) findViewById(R.id.new_password);
        confirmPasswordEdit = (EditText) findViewById(R.id.new_password2);
        actionBar = (ActionBarByEcu) findView(R.id.action_bar);
        Bundle bundle = getIntent().getExtras();
        // Without extras the Next button keeps its default state from the action bar.
        if (bundle != null && !bundle.isEmpty()) {
            if ("setupGuide".equals(bundle.getString("From"))) {
                actionBar.setNextNeed(true);
                actionBar.setNextName(R.string.ecu_guide_finish);
                // Registered so that the Finish button can close this screen together with the
                // other guide screens held in ActivityStack.
                ActivityStack.getInstance().addActivity(this);
                actionBar.setNextOnClickListener(new ActionBarByEcu.NextClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityStack.getInstance().finishAll();
                    }
                });
            } else {
                actionBar.setNextNeed(false);
            }
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                oldPassword = oldPasswordEdit.getText().toString();
                newPassword = newPasswordEdit.getText().toString();
                confirmPassword = confirmPasswordEdit.getText().toString();
                // Only the new password and its confirmation are compared here; the old password
                // is sent as typed, without any local check.
                if (!newPassword.equals(confirmPassword)) {
                    WLANAPActivityByStorage.this.showToastSafe(WLANAPActivityByStorage.this.getResources().getString(R.string.wrong_new_password));
                } else {
                    // Both fields left empty pass the match check and select mode "0".
                    if (newPassword.length() > 0) {
                        apMode = "2";
                    } else {
                        apMode = "0";
                    }

                    WLANAPActivityByStorage.this.showDialog(WLANAPActivityByStorage.this);
                    new Thread(new Runnable() {
                        // Each click builds a new Runnable, so each request gets its own Message.
                        Message msg = new Message();

                        @Override
                        public void run() {
                            StorageCommunication ecuCommunication = new StorageCommunication();
                            // Runs off the UI thread, because the dialog stays up until the
                            // handler receives the reply.
                            communicationResolver = ecuCommunication.setAP("", "", apMode, oldPassword, newPassword);
                            msg.what = 0;
                            messageHandler.sendMessage(msg);
                        }
                    }).start();
                }
            }
        });
    }
}

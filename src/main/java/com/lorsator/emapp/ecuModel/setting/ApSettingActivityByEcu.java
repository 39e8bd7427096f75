/*
 * Lets the user change a password on the ECU. The OK button requires the new password and its
 * confirmation to be at least eight characters and equal. It then starts a worker thread that
 * calls EcuApi.changePassword, stores the reply in a shared field and posts message 0 to the
 * handler, which turns the reply into a toast. When the activity is opened with extra "From" set
 * to "setupGuide", the action bar offers a finish button that closes every activity registered in
 * ActivityStack.
 */
package com.lorsator.emapp.ecuModel.setting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.meltato.R;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;

import app.util2.ActivityStack;
import app.util2.EcuApi;

public class ApSettingActivityByEcu extends BaseActivityByEcu {

    private Button okButton;
    private EditText oldPasswordView, newPasswordView, confirmPasswordView;
    /**
     * response is written on the worker thread before the message is sent, and read by the handler
     * only after that message arrives.
     */
    private String response, oldPassword, newPassword, confirmPassword;
    private ActionBarByEcu actionBar;

    /**
     * Reply codes: "00" means success, "02" means a wrong old password, "01" shows
     * ecunotcomparedetail. Any other non-null reply shows nothing, and null shows the failure
     * toast.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (msg.what == 0) {
                if (null != response) {
                    if (response.equals("00")) {
                        ApSettingActivityByEcu.this.showToastRes(R.string.setting_success);
                    } else if (response.equals("02")) {
                        ApSettingActivityByEcu.this.showToastRes(R.string.wrong_old_password);
                    } else if (response.equals("01")){
                        ApSettingActivityByEcu.this.showToastRes(R.string.ecunotcomparedetail);
                    }
                } else {
                    Toast.makeText(ApSettingActivityByEcu.this, R.string.setting_password_fail, Toast.LENGTH_SHORT).show();
                }
            }
            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        this.setContentView(R.layout.activity_ap_setting_by_ecu);

        okButton = (Button) this.findViewById(R.id.btn_ok);
        this.oldPasswordView = (EditText) this.findViewById(R.id.old_password);
        this.newPasswordView = (EditText) this.findViewById(R.id.new_password);
        this.confirmPasswordView = (EditText) this.findViewById(R.id.new_password2);

        this.actionBar = (ActionBarByEcu) this.findView(R.id.action_bar);
        Bundle bundle = this.getIntent().getExtras();
        // With no extras, neither setNextNeed call runs, so the action bar keeps its default.
        if (bundle != null && !bundle.isEmpty()) {
            if ("setupGuide".equals(bundle.getString("From"))) {
                this.actionBar.setNextNeed(true);
                this.actionBar.setNextName(R.string.ecu_guide_finish);
                // Registering here lets finishAll close this screen together with the earlier
                // guide screens.
                ActivityStack.getInstance().addActivity(this);
                this.actionBar.setNextOnClickListener(new ActionBarByEcu.OnNextClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityStack.getInstance().finishAll();
                    }
                });
            } else {
                this.actionBar.setNextNeed(false);
            }
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                oldPassword = oldPasswordView.getText().toString();
                newPassword = newPasswordView.getText().toString();
                confirmPassword = confirmPasswordView.getText().toString();

                // Length is checked before equality. For example, "abc123" fails length, while
                // "abc12345" against "abc12346" passes length but fails equality. The old password
                // is not checked here.
                if (newPassword.length() >= 8 && confirmPassword.length() >= 8) {
                    if (newPassword.equals(confirmPassword)) {
                        new Thread(new Runnable() {
                            // Each click builds a new Runnable, so each request sends its own
                            // Message.
                            Message m = new Message();

                            @Override
                            public void run() {
                                EcuApi ecuApi = new EcuApi();
                                // The call blocks only this worker thread. Its reply, which may be
                                // null, decides which toast the handler shows.
                                response = ecuApi.changePassword(oldPassword, newPassword);
                                m.what = 0;
                                handler.sendMessage(m);
                            }
                        }).start();
                    } else {
                        ApSettingActivityByEcu.this.showToastRes(R.string.wrong_new_password);
                    }
                } else {
                    ApSettingActivityByEcu.this.showToastRes(R.string.wrong_password_length);
                }
            }
        });

    }
}

/*
 * Lets the user set a new password, optionally after proving the old one, and then forces a fresh
 * login. Each EditPassword field stores its validity in its view tag from its listener's
 * onValidated callback. updateSubmitState reads those three tags and checks that the two new
 * passwords are equal before it enables the submit button. A debounced submit click re-checks that
 * state and opens a confirmation dialog, and confirming sends the reset request. A successful
 * reply shows a dialog whose confirm clears session data and restarts the task at LoginActivity;
 * the checkUser intent extra decides whether the old-password field is shown and checked or
 * pre-marked valid.
 */
package com.lorsator.emapp.activity;

import app.click.DebouncedClickListener;
import app.ui.ErrorToastHandler;
import app.ui.widget.NoticeDialog;
import app.util.ApiUrls;
import app.util2.PreferenceUtil;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.po.BaseData;
import com.lorsator.emapp.view.EditPassword;
import com.lorsator.emapp.view.SubclauseView;

import network.AbstractResultCallback;
import network.ApiRequesterHolder;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import com.google.gson.reflect.TypeToken;

public class ResetPasswordActivity extends BaseActivity {

    private TextView titleView, tipView;
    /**
     * Read from the checkUser intent extra in onCreate; true shows and checks the old-password
     * field and sends loginFlag "0", false hides it and sends "1".
     */
    private boolean checkUser;
    private SubclauseView oldPasswordClause;
    private EditPassword oldPassword, password, passwordConfirm;
    private Button submitButton;
    /**
     * Both dialogs are built in onCreate after the submit listener is attached; the listener only
     * reaches confirmDialog on a click, by which time it has been assigned.
     */
    private NoticeDialog successDialog,confirmDialog;

    private ErrorToastHandler uiHandler = new ErrorToastHandler();
    /**
     * userId is sent as both userId and operateId in the reset request, and is null if the extra
     * is absent.
     */
    private String userId,intentPassword;

    // Enables the submit button only when all fields are valid and both new passwords match
    private boolean updateSubmitState() {
        // The button is disabled and grayed first so that every early return leaves it off; only
        // the fully valid path turns it back on.
        submitButton.setEnabled(false);
        submitButton.setTextColor(getResources().getColor(R.color.button_gray_text_ecu));
        // A tag that is null (field never validated) counts as invalid, as does false; the
        // listeners only ever store Boolean values in these tags.
        if ((oldPassword.getTag() == null || !(boolean)oldPassword.getTag())
                || (password.getTag() == null || !(boolean)password.getTag())
                || (passwordConfirm.getTag() == null || !(boolean)passwordConfirm.getTag()))
            return false;
        // Compared only once all three fields pass their own checks, so the mismatch message
        // appears only for individually valid input, e.g. abc123 against abc124 keeps the button
        // off.
        if (!password.getText().equals(passwordConfirm.getText())) {
            passwordConfirm.setErrText(getString(R.string.entered_passwords_differ));
            return false;
        }
        // Clears a mismatch message left by an earlier call once the two entries match.
        passwordConfirm.setErrText(null);
        submitButton.setEnabled(true);
        submitButton.setTextColor(getResources().getColor(R.color.white));
        return true;
    }

    private void submitPasswordReset() {
        final Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("operateId", userId);
        params.put("password", password.getText());
        params.put("access_token", "YOUR_ACCESS_TOKEN");
        params.put("loginFlag",checkUser == true ?  "0" : "1");

        ApiRequesterHolder.getRequester().request(ResetPasswordActivity.this, ApiUrls.resetPassword, params, new AbstractResultCallback<BaseData<Map<String, Object>>>() {

            @Override
            public Type getType() {
                // TypeToken keeps the full generic type BaseData<Map<String, Object>> so the
                // response can be deserialized into it.
                return new TypeToken<BaseData<Map<String, Object>>>() {
                }.getType();
            }

            @Override
            public void onSuccess(final BaseData<Map<String, Object>> result) {
                // Success needs both code 1 and a Boolean true under the "edit" key of the data
                // map; any other reply shows the failure toast, and both outcomes are posted
                // through uiHandler.
                if (result.getCode() == 1 && (Boolean) result.getData().get("edit"))
                    uiHandler.post(() -> showSuccessDialog());
                else
                    uiHandler.post(() -> showFailureToast());
            }

            private void showSuccessDialog() {
                successDialog.show();
            }

            private void showFailureToast() {
                Toast.makeText(ResetPasswordActivity.this, getString(R.string.toast_modify_failure), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        userId = getIntent().getStringExtra("userId");
        intentPassword = getIntent().getStringExtra("password");
        titleView = findViewById(R.id.reset_password_title);
        tipView = findViewById(R.id.reset_password_tip);
        oldPasswordClause = findViewById(R.id.scv_old_password);
        oldPassword = findViewById(R.id.old_password);
        password = findViewById(R.id.password);
        passwordConfirm = findViewById(R.id.password_confirm);
        submitButton = findViewById(R.id.submit);

        // Each field follows the same chain: a text edit calls validate(), which ends in
        // onValidated, which stores the result in the tag and re-runs updateSubmitState.
        password.setOnListener(new EditPassword.ValidationListener() {
            @Override
            public boolean isValid(Editable text, Context context) {
                // The inherited rule decides validity; this override only adds the error message
                // for the new-password field.
                boolean isValid = super.isValid(text, context);
                password.setErrText(isValid ? null : getString(R.string.validate_error));
                return isValid;
            }

            @Override
            public void onTextEdited(Editable s) {
                super.onTextEdited(s);
                password.validate();
            }

            @Override
            public void onValidated(boolean valid) {
                password.setTag(valid);
                updateSubmitState();
            }
        });

        passwordConfirm.setOnListener(new EditPassword.ValidationListener() {
            @Override
            public void onTextEdited(Editable s) {
                super.onTextEdited(s);
                passwordConfirm.validate();
            }

            @Override
            public void onValidated(boolean valid) {
                passwordConfirm.setTag(valid);
                // Here the error text is set in onValidated, and updateSubmitState may then
                // replace it with the mismatch message.
                passwordConfirm.setErrText(valid? null : getString(R.string.validate_error));
                updateSubmitState();
            }
        });

        submitButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                // The state is recomputed at click time, so the dialog opens only for valid,
                // matching input.
                if(updateSubmitState()) {
                    confirmDialog.show();
                }
            }
        });

        confirmDialog = new NoticeDialog(ResetPasswordActivity.this, R.style.dialog_component_options);
        confirmDialog.setTitleText(getString(R.string.tip));
        confirmDialog.setMessage(getString(R.string.confirm_to_submit));
        confirmDialog.setOnButtonListener(new NoticeDialog.NoticeDialogListener() {
            @Override
            public void onConfirm() {
                confirmDialog.dismiss();
                // The request is sent only from the confirm button, after the dialog has closed.
                submitPasswordReset();
            }

            @Override
            public void onCancel() {
                confirmDialog.dismiss();
            }
        });

        successDialog = new NoticeDialog(ResetPasswordActivity.this, R.style.dialog_component_options);
        successDialog.setTitleText(getString(R.string.tip));
        successDialog.setMessage(getString(R.string.succeed_to_reset_password_please_relogin));
        // Outside dismissal is turned off and the cancel button hidden, leaving confirm as the
        // visible way out and so the logout path below.
        successDialog.setDismissible(false);
        successDialog.hideCancelButton();
        successDialog.setOnButtonListener(new NoticeDialog.NoticeDialogListener() {
            @Override
            public void onConfirm() {
                successDialog.dismiss();
                // Session storage is reset, cleared and marked offline before the user object is
                // dropped.
                BaseApplication.setApStorageInfo(null);
                BaseApplication.getApStorageInfo().clearLocalStorage();
                BaseApplication.getApStorageInfo().setOnlineFlag("offline");
                // The current user name is saved for the login screen only when the stored name is
                // null or empty; an existing name is kept.
                if (PreferenceUtil.getPreference("userName", "userLoginInfoByEcu") ==null || "".equalsIgnoreCase(PreferenceUtil.getPreference("userName", "userLoginInfoByEcu"))) {
                    PreferenceUtil.putPreference("userName", BaseApplication.getLoginInfo().getUser().getUserName(), "userLoginInfoByEcu");
                }
                BaseApplication.setUser(null);

                Intent intent = new Intent(ResetPasswordActivity.this, LoginActivity.class);
                // NEW_TASK together with CLEAR_TASK removes the task's existing activities, so
                // LoginActivity becomes its only screen and back cannot return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
            @Override
            public void onCancel() {
                successDialog.dismiss();
            }
        });
        // Read after the dialogs are set up; it selects one of the two field setups below.
        checkUser = getIntent().getBooleanExtra("checkUser", false);
        if (checkUser) {
            titleView.setVisibility(View.GONE);
            tipView.setVisibility(View.GONE);
            oldPasswordClause.setVisibility(View.VISIBLE);
            oldPassword.setOnListener(new EditPassword.ValidationListener() {
                @Override
                public void onTextEdited(Editable s) {
                    super.onTextEdited(s);
                    oldPassword.validate();
                }

                @Override
                public void onValidated(boolean valid) {
                    // The old password is compared with the password held in the logged-in user's
                    // info, and this result replaces whatever validate() reported.
                    if(BaseApplication.getLoginInfo().getUser().getPassword().equals(oldPassword.getText())){
                        oldPassword.setTag(true);
                        oldPassword.setErrText(null);
                    }else{
                        oldPassword.setTag(false);
                        oldPassword.setErrText(getString(R.string.previous_password_is_not_matched));
                    }
                    updateSubmitState();
                }
            });
        } else {
            // Pre-marking the hidden field valid lets updateSubmitState pass its first tag check
            // without any input.
            oldPassword.setTag(true);
            oldPasswordClause.setVisibility(View.GONE);
        }
    }


}

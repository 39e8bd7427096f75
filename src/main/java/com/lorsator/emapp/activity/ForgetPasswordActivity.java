/*
 * Runs a two-step password reset in which each field's validity is kept as a Boolean view tag. In
 * step 1 the user enters an email, a username and a code. The send button requests a code and
 * starts a 300-second resend countdown. A 6-character code triggers verifyCode, which on success
 * stores resetId and marks the username and code tags true. Next is enabled only when all three
 * tags are true. In step 2 the two password fields must both pass validation and match; next then
 * opens a confirmation dialog whose confirm calls resetPassword, and the success dialog closes the
 * activity. Network callbacks post their UI work through handler.
 */
package com.lorsator.emapp.activity;

import app.click.DebouncedClickListener;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.ui.ErrorToastHandler;
import app.ui.widget.NoticeDialog;

import com.meltato.R;
import com.lorsator.emapp.po.BaseData;
import com.lorsator.emapp.view.ActionBar;
import com.lorsator.emapp.view.EditPassword;
import com.lorsator.emapp.view.StepperView;

import app.util.ApiUrls;
import app.util.PasswordRules;

import network.AbstractResultCallback;
import network.ApiRequesterHolder;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 忘记密码
 */
public class ForgetPasswordActivity extends BaseActivity {

    private ActionBar actionBar;
    private StepperView stepper;
    private Button nextButton;
    private LinearLayout step1Layout;
    private LinearLayout step2Layout;
    private EditText emailInput;
    private EditText usernameInput;
    private EditText checkCodeInput;
    private EditPassword passwordInput;
    private EditPassword confirmPasswordInput;
    private TextView sendCodeButton;
    /**
     * Message 0 is a one-second countdown tick: it decrements countdown, then either restores the
     * send label or shows the remaining seconds and schedules the next tick. With countdown at
     * 300, the first tick shows "299s" and the ticks continue until the value reaches 0, when the
     * label resets and no further tick is queued.
     */
    private final ErrorToastHandler handler = new ErrorToastHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 0:
                    countdown--;
                    if (countdown <= 0) {
                        sendCodeButton.setText(getString(R.string.send_code));
                    } else {
                        sendCodeButton.setText(countdown + "s " + getString(R.string.to_resend));
                        handler.sendEmptyMessageDelayed(0, 1000);
                    }
                    break;


            }
            return false;
        }
    });
    //验证码重复发送
    private int countdown = 0;
    /**
     * Id returned by a successful verification; resetPassword sends it as both userId and
     * operateId.
     */
    private String resetId;
    private NoticeDialog tipDialog;
    private NoticeDialog successDialog;
    private List<StepperView.StepItem> steps = new ArrayList<>();

    /**
     * Uses the password from step 2 and the resetId from verification, so it assumes both steps
     * have already succeeded.
     */
    private void resetPassword() {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", resetId);
        params.put("operateId", resetId);
        params.put("password", passwordInput.getText());
        params.put("access_token", "YOUR_ACCESS_TOKEN");
        ApiRequesterHolder.getRequester().request(this, ApiUrls.RESET_PASSWORD_URL, params, new AbstractResultCallback<BaseData<Map<String, Object>>>() {

            @Override
            public Type getType() {
                return new TypeToken<BaseData<Map<String, Object>>>() {
                }.getType();
            }

            @Override
            public void onSuccess(BaseData<Map<String, Object>> data) {
                // Success requires both response code 1 and an "edit" flag of true in the data;
                // any other response shows the failure toast.
                if ((data.getCode() == 1) && (Boolean) data.getData().get("edit")) {
                    // UI work is posted through handler rather than done directly in the callback.
                    handler.post(this::showSuccessDialog);
                } else {
                    handler.post(this::showFailureToast);
                }
            }

            private void showSuccessDialog() {
                successDialog.show();
            }

            private void showFailureToast() {
                Toast.makeText(
                        ForgetPasswordActivity.this,
                        getString(R.string.toast_modify_failure),
                        Toast.LENGTH_SHORT
                ).show();
            }
        });
    }

    private void verifyCode() {
        Map<String, Object> params = new HashMap<>();
        params.put("email", emailInput.getText().toString());
        params.put("username", usernameInput.getText().toString());
        params.put("verifyCode", checkCodeInput.getText().toString());
        params.put("type", "1");
        params.put("access_token", "YOUR_ACCESS_TOKEN");
        ApiRequesterHolder.getRequester().request(this, ApiUrls.VERIFY_CODE_URL, params, new AbstractResultCallback<BaseData<Map<String, Object>>>() {

            @Override
            public Type getType() {
                return new TypeToken<BaseData<Map<String, Object>>>() {
                }.getType();
            }

            @Override
            public void onSuccess(BaseData<Map<String, Object>> data) {
                if (data.getCode() != 1) {
                    handler.sendEmptyMessage(300);
                    return;
                }

                // The response data is a generic map, so the flags are cast from Object here.
                Boolean verify = (Boolean) data.getData().get("verify");
                if (verify) {
                    resetId = (String) data.getData().get("id");
                    handler.post(this::onVerifySuccess);
                } else {
                    // Gson reads JSON numbers in an untyped map as Double, so reason is cast to
                    // double; only reason 1 produces a toast, and other reasons show nothing.
                    double reason = (double) data.getData().get("reason");
                    if (reason == 1) {
                        handler.post(this::onVerifyFailure);
                    }
                }
            }

            // Marks the username and code as checked; next still needs the email tag to be true as
            // well.
            private void onVerifySuccess() {
                checkCodeInput.setTag(true);
                usernameInput.setTag(true);
                updateNextButtonState();
            }

            private void onVerifyFailure() {
                Toast.makeText(
                        ForgetPasswordActivity.this,
                        getString(R.string.verification_code_error),
                        Toast.LENGTH_SHORT
                ).show();
            }
        });
    }

    private void sendVerificationCode() {
        // A request goes out only when the email has passed its check and no countdown is running.
        // The button is disabled until onFinish re-enables it, which stops a second request while
        // one is in flight.
        if (emailInput.getTag() != null && (Boolean) emailInput.getTag() && countdown <= 0) {
            sendCodeButton.setEnabled(false);
            Map<String, Object> params = new HashMap<>();
            params.put("email", emailInput.getText().toString());
            params.put("username", usernameInput.getText().toString());
            params.put("type", "1");
            params.put("access_token", "YOUR_ACCESS_TOKEN");
            ApiRequesterHolder.getRequester().request(this, ApiUrls.SEND_CODE_URL, params, new AbstractResultCallback<BaseData<Map<String, Object>>>() {

                @Override
                public Type getType() {
                    return new TypeToken<BaseData<Map<String, Object>>>() {
                    }.getType();
                }

                @Override
                public void onSuccess(BaseData<Map<String, Object>> data) {
                    if (data.getCode() != 1) {
                        handler.sendEmptyMessage(300);
                        return;
                    }

                    Boolean send = (Boolean) data.getData().get("send");
                    if (send) {
                        // The first message 0 is sent at once and decrements before it displays,
                        // so the label starts at 299s.
                        countdown = 300;
                        ForgetPasswordActivity.this.handler.sendEmptyMessage(0);
                    } else {
                        double reason = (double) data.getData().get("reason");
                        if (reason == 1) {
                            handler.post(this::showUsernameMismatch);
                        }

                    }
                }

                @Override
                public void onFinish(String url) {
                    super.onFinish(url);
                    // Re-enables the button whatever the outcome, and the countdown guard still
                    // stops a resend until the countdown reaches 0.
                    handler.post(this::enableSendCodeButton);
                }

                private void enableSendCodeButton() {
                    sendCodeButton.setEnabled(true);
                }

                private void showUsernameMismatch() {
                    Toast.makeText(
                            ForgetPasswordActivity.this,
                            getString(R.string.username_does_not_match_email),
                            Toast.LENGTH_SHORT
                    ).show();
                }
            });
        }

    }

    /**
     * Direction -1 slides the new step in from the left and 1 from the right. Any other value
     * leaves animation null, so there is no animation.
     */
    private void updateStepView() {
        Animation animation = null;

        if (stepper.getForwardDirection() == -1) {
            animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1f, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
            animation.setDuration(200);
        } else if (stepper.getForwardDirection() == 1) {
            animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1.f, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
            animation.setDuration(200);
        }
        // Both layouts are hidden first so that only the one matching getArrive is shown. Arriving
        // at step 1 also relabels next as submit.
        step1Layout.setVisibility(View.GONE);
        step2Layout.setVisibility(View.GONE);
        if (stepper.getArrive() == 0) {
            step1Layout.setAnimation(animation);
            step1Layout.setVisibility(View.VISIBLE);
        } else if (stepper.getArrive() == 1) {
            step2Layout.setAnimation(animation);
            step2Layout.setVisibility(View.VISIBLE);
            nextButton.setText(getString(R.string.submit));
        }
    }

    /**
     * A null tag counts as false, so untouched fields keep next disabled.
     */
    private void updateNextButtonState() {
        nextButton.setEnabled((usernameInput.getTag() != null && (boolean) usernameInput.getTag())
                && (emailInput.getTag() != null && (boolean) emailInput.getTag())
                && (checkCodeInput.getTag() != null && (boolean) checkCodeInput.getTag()));
        nextButton.setTextColor(nextButton.isEnabled() ? getResources().getColor(R.color.white) : getResources().getColor(R.color.button_gray_text_ecu));
    }

    /**
     * Next starts disabled and is turned back on only when both password tags are true and the two
     * texts are equal. A mismatch sets an error on the confirm field, and a passing check clears
     * it. It runs after every password validation and right after advancing.
     */
    private boolean validatePasswords() {
        nextButton.setEnabled(false);
        nextButton.setTextColor(getResources().getColor(R.color.button_gray_text_ecu));
        if (passwordInput.getTag() != null && (boolean) passwordInput.getTag() && confirmPasswordInput.getTag() != null && (boolean) confirmPasswordInput.getTag()) {
            if (passwordInput.getText().equals(confirmPasswordInput.getText())) {
                confirmPasswordInput.setErrText(null);
                nextButton.setEnabled(true);
                nextButton.setTextColor(getResources().getColor(R.color.white));
                return true;
            } else {
                confirmPasswordInput.setErrText(getString(R.string.entered_passwords_differ));
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);

        actionBar = findViewById(R.id.action_bar);
        stepper = findViewById(R.id.stepper);
        nextButton = findViewById(R.id.next);
        step1Layout = findViewById(R.id.step1);
        step2Layout = findViewById(R.id.step2);
        emailInput = findViewById(R.id.email);
        usernameInput = findViewById(R.id.username);
        checkCodeInput = findViewById(R.id.checkcode);
        passwordInput = findViewById(R.id.password);
        confirmPasswordInput = findViewById(R.id.password_confirm);
        sendCodeButton = findViewById(R.id.send_code);
        tipDialog = new NoticeDialog(ForgetPasswordActivity.this, R.style.dialog_component_options);
        tipDialog.setTitleText(getString(R.string.tip));
        tipDialog.setMessageText(getString(R.string.confirm_to_submit));
        tipDialog.setListener(new NoticeDialog.NoticeDialogListener() {
            @Override
            public void onConfirm() {

                tipDialog.dismiss();
                resetPassword();
            }

            @Override
            public void onCancel() {
                tipDialog.dismiss();
            }
        });
        successDialog = new NoticeDialog(ForgetPasswordActivity.this, R.style.dialog_component_options);
        successDialog.setTitleText(getString(R.string.tip));
        successDialog.setMessageText(getString(R.string.succeed_to_reset_password_please_relogin));
        successDialog.setOutsideCancelable(false);
        successDialog.hideCancelButton();
        successDialog.setListener(new NoticeDialog.NoticeDialogListener() {
            @Override
            public void onConfirm() {
                successDialog.dismiss();
                finish();

            }

            @Override
            public void onCancel() {
                successDialog.dismiss();
            }
        });

        nextButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                // On the password step, the confirmation dialog opens only if validatePasswords
                // passes.
                if (stepper.getArrive() == 1) {
                    if (validatePasswords()) {
                        tipDialog.show();
                    }
                } else {
                    stepper.advance();
                    updateStepView();
                    // Called right after advancing so next is disabled until valid passwords are
                    // entered.
                    validatePasswords();
                }
            }
        });

        usernameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any username edit clears the verified flag, so next stays off until a code is
                // verified again. A new check runs only when the code field changes to 6
                // characters.
                usernameInput.setTag(false);
                updateNextButtonState();
            }
        });

        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The email text is checked with PasswordRules.validate, and the result drives
                // both the field error and its tag.
                boolean valid = PasswordRules.validate(s.toString(), ForgetPasswordActivity.this, new ArrayList<>());
                emailInput.setError(valid ? null : getResources().getString(R.string.validate_error));
                emailInput.setTag(valid);
                updateNextButtonState();
            }
        });

        checkCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Verification is sent only at exactly 6 characters, so "12345" sends nothing and
                // "123456" sends one request. The tag is cleared first so next stays off until the
                // server confirms.
                boolean sendVerify = checkCodeInput.getText().toString().length() == 6;
                checkCodeInput.setTag(false);
                updateNextButtonState();
                if (sendVerify) verifyCode();
            }
        });

        sendCodeButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                sendVerificationCode();
            }
        });

        passwordInput.setOnListener(new EditPassword.ValidationListener() {
            @Override
            public void onTextEdited(Editable text) {
                super.onTextEdited(text);
                // Each edit runs validation, which reports back through onValidated. That sets the
                // tag and error text, then checks the pair again.
                passwordInput.validate();
            }

            @Override
            public void onValidated(boolean validate) {
                passwordInput.setTag(validate);
                passwordInput.setErrText(validate ? null : getString(R.string.validate_error));
                validatePasswords();
            }
        });

        confirmPasswordInput.setOnListener(new EditPassword.ValidationListener() {
            @Override
            public void onTextEdited(Editable text) {
                super.onTextEdited(text);
                confirmPasswordInput.validate();
            }

            @Override
            public void onValidated(boolean validate) {
                confirmPasswordInput.setTag(validate);
                confirmPasswordInput.setErrText(validate ? null : getString(R.string.validate_error));
                validatePasswords();
            }
        });
        // Two steps: index 0 is the account and code step, and index 1 is the new password step.
        steps.add(new StepperView.StepItem("1"));
        steps.add(new StepperView.StepItem("2"));
        stepper.setSteps(steps);

    }

    @Override
    protected void onDestroy() {
        // Removes any pending countdown tick so it cannot update views after the activity is
        // destroyed.
        handler.removeMessages(0);
        super.onDestroy();
    }
}

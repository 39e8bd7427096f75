/*
 * Composite password field: it inflates a layout with an edit box, a lock icon, an error icon and
 * an error label, and reports edits and validation results to an optional ValidationListener.
 * Validation runs when the keyboard action fires or when the box loses focus. validate asks the
 * listener's isValid, shows or hides the error icon, adjusts the lock icon's margin, stores the
 * result and calls onValidated. Without a listener every validation result is false. Tapping the
 * lock icon switches the input between hidden and visible password text.
 */
package com.lorsator.emapp.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.meltato.R;

import app.util.AppUtils;
import app.util.PasswordRules;

import java.util.ArrayList;

public class EditPassword extends ConstraintLayout {
    private EditText passwordEdit;
    private ImageView lockIcon;
    private ImageView errIcon;
    private TextView errText;
    private ValidationListener listener;
    /**
     * Last result stored by validate.
     */
    private boolean valid;

    public EditPassword(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditPassword(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Sets the lock icon's right margin in pixels; validate passes 0 when the error icon is hidden
     * and 9dp converted to pixels when it is shown.
     */
    private void setLockMargin(int margin) {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) lockIcon.getLayoutParams();
        params.rightMargin = margin;
        lockIcon.setLayoutParams(params);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        View root = inflate(context, R.layout.view_edit_password, this);

        passwordEdit = root.findViewById(R.id.view_edit_password_password);
        errIcon = root.findViewById(R.id.view_edit_password_err_img);
        lockIcon = root.findViewById(R.id.view_edit_password_lock);
        errText = root.findViewById(R.id.view_edit_password_err);

        lockIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compares the whole input type, so only the exact class-text plus
                // password-variation combination counts as hidden; any other type, including the
                // visible-password type set here, switches back to hidden.
                if (passwordEdit.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    lockIcon.setImageResource(R.mipmap.unlock);
                } else {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    lockIcon.setImageResource(R.mipmap.lock);
                }
            }
        });

        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Validates on the Done action or on action id 2; returning false lets the edit
                // box also run its default handling of the action.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == 2) {
                    validate();
                }
                return false;
            }
        });

        passwordEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Validates only when focus leaves the box, not when it is gained.
                if (!hasFocus) {
                    validate();
                }
            }
        });

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every text change is forwarded as it happens, but validation is not rerun here,
                // so the error icon keeps its last state until the next validate.
                if (listener != null) {
                    listener.onTextEdited(s);
                }
            }
        });

        // Starts with the error label hidden.
        setErrText(null);
    }

    public String getText() {
        return passwordEdit.getText().toString();
    }

    /**
     * Null hides the label with GONE so it takes no space; any other string, even an empty one,
     * shows it.
     */
    public void setErrText(String text) {
        errText.setText(text);
        errText.setVisibility(text == null ? GONE : VISIBLE);
    }

    public void setOnListener(ValidationListener listener) {
        this.listener = listener;
    }

    public void validate() {
        // Short-circuits to false when no listener is set, so without a listener the error icon is
        // always shown.
        boolean tmp = listener != null && listener.isValid(passwordEdit.getText(), getContext());
        int margin = 0;

        if (tmp) {
            errIcon.setVisibility(GONE);
        } else {
            errIcon.setVisibility(VISIBLE);
            margin = AppUtils.dpToPx(getContext(), 9.0F);
        }
        setLockMargin(margin);
        valid = tmp;
        // onValidated gets the same value just stored in valid, after the icon and margin are
        // already updated.
        if (listener != null) {
            listener.onValidated(tmp);
        }
    }

    /**
     * The default isValid passes the text to PasswordRules.check with a fresh list that is dropped
     * after the call; subclasses must implement onValidated and may override the other two.
     */
    public static abstract class ValidationListener {
        public boolean isValid(Editable editable, Context context) {
            return PasswordRules.check(editable.toString(), context, new ArrayList<>());
        }

        public void onTextEdited(Editable editable) {

        }

        public abstract void onValidated(boolean valid);
    }
}

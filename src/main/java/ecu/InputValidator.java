/*
 * Checks an EditText's text against a regular expression and offers a static whole-string match
 * helper, which getNormalizedVersion uses for version text. The constructor stores its arguments
 * and binds listeners at once, according to its two flags, so the EditText must already exist.
 * When the field loses focus, non-empty text that does not fully match the pattern shows a
 * non-cancelable dialog with the stored message, and then the field is cleared.
 */
package ecu;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.meltato.R;

import java.util.regex.Pattern;

import app.util2.CommUtils;
import app.util2.DialogBuilder;

public class InputValidator {

    private Context context;
    private EditText editText;
    private String pattern, message;
    private boolean liveCheck;
    private boolean checkOnFocus;

    public InputValidator(Context context, boolean liveCheck, boolean checkOnFocus, EditText editText, String pattern, String message) {
        this.context     = context;
        this.editText    = editText;
        this.pattern     = pattern;
        this.message     = message;
        this.liveCheck   = liveCheck;
        this.checkOnFocus= checkOnFocus;
        bindListeners();
    }
    private void bindListeners() {
        if (liveCheck) {
            ValidationWatcher validationWatcher = new ValidationWatcher();
            editText.addTextChangedListener(validationWatcher);
        }
        if (checkOnFocus) {
            // setOnFocusChangeListener replaces any focus listener already set on this field.
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        String text = editText.getText().toString();
                        // Empty text is left as it is, so the field may be left blank. matches()
                        // requires the whole text to fit the pattern, so text with one extra
                        // character at the end still fails.
                        if (!text.isEmpty() && !Pattern.compile(pattern).matcher(text).matches()) {
                            DialogBuilder dialogBuilder = new DialogBuilder(context);
                            dialogBuilder.setMessage(message)
                                    .setCancelable(Boolean.FALSE)
                                    .setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok, ""), null)
                                    .create().show();
                            editText.setText("");
                        }
                    }
                }
            });
        }
    }
    /**
     * The pattern is compiled again on every call, and the whole input must match, not just a part
     * of it.
     */
    public static boolean matches(String pattern,String input){
        return Pattern.compile(pattern).matcher(input).matches();
    }
    class ValidationWatcher implements TextWatcher {
        ValidationWatcher() {

        }

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            String text = editText.getText().toString();
            Pattern.compile(pattern).matcher(text);

        }

    }
}

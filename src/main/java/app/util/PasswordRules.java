package app.util;

import android.content.Context;

import com.meltato.R;

import java.util.List;
import java.util.regex.Pattern;

import ecu.InputPatterns;

/**
 * The app's password rule: 6 to 20 characters without spaces (ecu.InputPatterns.PASSWORD_PATTERN);
 * validate is the check of the e-mail field next to it (ecu.InputPatterns.EMAIL_PATTERN).
 */
public class PasswordRules {

    /** True when the text keeps the rule; otherwise the rule's text is added to errors. */
    public static boolean check(String text, Context context, List<String> errors) {
        if (text != null && Pattern.matches(InputPatterns.PASSWORD_PATTERN, text)) {
            return true;
        }
        errors.add(context.getString(R.string.arr_password_rule));
        return false;
    }

    /** True when the text is an e-mail address; otherwise the error text is added to errors. */
    public static boolean validate(String text, Context context, List<String> errors) {
        if (text != null && InputPatterns.isValidEmail(text)) {
            return true;
        }
        errors.add(context.getString(R.string.validate_error));
        return false;
    }
}

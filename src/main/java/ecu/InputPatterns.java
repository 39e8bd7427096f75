package ecu;

import java.util.regex.Pattern;

/**
 * Input rules for the ECU screens: regular expressions for the DIY registration form and the
 * power fields, and the inverter models told apart by UID prefix (see EcuUtils.getInverterType).
 */
public class InputPatterns {
    /** Letters, digits and underscore, 3 to 30 characters. */
    public static final String USERNAME_PATTERN = "^[A-Za-z0-9_]{3,30}$";
    /** 6 to 20 characters without spaces. */
    public static final String PASSWORD_PATTERN = "^\\S{6,20}$";
    public static final String EMAIL_PATTERN = "^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$";
    /** Digits with an optional leading "+", spaces and hyphens. */
    public static final String PHONE_PATTERN = "^\\+?[0-9 -]{1,20}$";
    /** Any text without the characters < > " ' & \ */
    public static final String ADDRESS_PATTERN = "^[^<>\"'&\\\\]*$";
    public static final String TRUE_NAME_PATTERN = "^[^<>\"'&\\\\]*$";
    /** A positive number, at most 2 decimals. */
    public static final String PMAX_PATTERN = "^[0-9]+(\\.[0-9]{1,2})?$";
    /** A non-negative decimal number. */
    public static final String DECIMAL_REGEX = "^[0-9]+(\\.[0-9]+)?$";
    /** A kW value with at most 3 decimals, so that value × 1000 is a whole number of W. */
    public static final String ECU_VALUE_REGEX = "^[0-9]+(\\.[0-9]{1,3})?$";
    /** A version such as "1.2.10". */
    public static final String versionPattern = "^[0-9]+\\.[0-9]+\\.[0-9]+$";

    public enum InverterModel {
        YC250, YC500, YC600, YC1000, DS3, QS1, QT2, Unknown
    }

    public static boolean isValidEmail(String email) {
        return Pattern.matches(EMAIL_PATTERN, email);
    }

    /** One part of an IPv4 address: a whole number below 256, so "", "a" and "256" fail. */
    public static boolean isIpSegment(String segment) {
        try {
            return !segment.isEmpty() && Integer.parseInt(segment) < 256;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Four isIpSegment parts between exactly three dots ("1.2.3.4." fails on its fourth dot). */
    public static boolean isIpText(String text) {
        String[] parts = text.split("\\.");
        if (parts.length != 4 || text.length() - text.replace(".", "").length() != 3) {
            return false;
        }
        for (String part : parts) {
            if (!isIpSegment(part)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The number of PV input channels of the inverter with this UID: YC250 1, YC500/YC600/DS3 2,
     * YC1000/QS1/QT2 4, and 0 for an unknown model.
     */
    public static int countChannels(String uid) {
        switch (EcuUtils.getInverterType(uid)) {
            case YC250:
                return 1;
            case YC500:
            case YC600:
            case DS3:
                return 2;
            case YC1000:
            case QS1:
            case QT2:
                return 4;
            default:
                return 0;
        }
    }
}

/*
 * Static helpers for an Android app that turn raw numbers into display text with units, parse,
 * format and shift calendar dates, pick the app's locale and build localized resources, build
 * color gradients, and escape strings. The two unit formatters parse a string, take its magnitude,
 * pick a scale band, truncate with formatDecimal or round with formatFixed, insert commas with
 * addThousandsSeparators, and put the minus sign back at the end. Date helpers built on
 * getDateFormat share the mutable defaultZone, which isSameZone replaces, and a per-thread
 * SimpleDateFormat that getDateFormat creates or swaps. The locale helpers translate one set of
 * app language codes into Locale objects and region codes.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;

import com.lorsator.emapp.BaseApplication;

import app.locale.PackageUtils;
import app.locale.PrefsUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * All fields and methods are static. Shared mutable state lives in defaultZone and formatCache, so
 * calls that read the zone see any replacement made by isSameZone.
 */
public class AppUtils {
    /**
     * Pattern selectors for getDateFormat and formatMillis: 0 gives yyyyMMdd, 1 gives yyyy-MM-dd
     * and 2 gives yyyy-MM-dd HH:mm:ss. Any other int falls through the default label to the
     * yyyyMMdd pattern.
     */
    public static final int FORMAT_DAILY = 0;
    public static final int FORMAT_DATE = 1;
    public static final int FORMAT_DATETIME = 2;

    /**
     * Zone used by the date helpers, taken from the device default when the class loads.
     * isSameZone overwrites it. getDateFormat copies it into a formatter only when it builds one,
     * so a formatter already cached on a thread keeps the zone it was built with.
     */
    private static TimeZone defaultZone = TimeZone.getTimeZone(getDefaultZoneId());
    /**
     * Fixed UTC+8 offset with no daylight saving, read only by formatMillis.
     */
    private static TimeZone chinaZone = TimeZone.getTimeZone("GMT+08:00");
    /**
     * Holds at most one SimpleDateFormat per thread, because that class is not safe to share
     * across threads. getDateFormat fills and replaces it.
     */
    private static ThreadLocal<SimpleDateFormat> formatCache = new ThreadLocal<>();

    // Drops the last digit and shows the remaining digits with one decimal place.
    private static String roundLastDigit(StringBuilder sb) {
        // The StringBuilder is changed in place, and its final character must be a digit. Example
        // "12345": the 5 is removed, leaving 1234, which rounds up to 1235 and is shown as
        // "123.5".
        int lastDigit = Integer.parseInt(sb.substring(sb.length() - 1));
        sb.deleteCharAt(sb.length() - 1);
        BigDecimal rounded = new BigDecimal(sb.toString());
        if (lastDigit >= 5) {
            // A negative value steps away from zero, so halves round away from zero on both sides.
            // "-125" becomes -12, then -13, then "-1.3".
            rounded = rounded.add(rounded.signum() < 0 ? BigDecimal.ONE.negate() : BigDecimal.ONE);
        }
        return rounded.movePointLeft(1).toPlainString();
    }

    public static boolean isNotFuture(String date) {
        // Null or empty input counts as not in the future.
        if (date == null || date.isEmpty()) {
            return true;
        }
        // Built on each call with the device's default zone, not defaultZone. It parses leniently
        // by default, so an out-of-range field such as month 13 rolls over instead of failing.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        boolean isFuture;
        try {
            Date inputDate = format.parse(date);
            // A date string parses to midnight at the start of that day, which has already passed,
            // so today's date counts as not future. Only tomorrow onward returns false.
            isFuture = new Date().before(inputDate);
        } catch (ParseException e) {
            e.printStackTrace();
            // Unparsable text is treated like a missing date and returns true.
            return true;
        }
        return !isFuture;
    }

    /**
     * True for null or zero-length text. Whitespace-only text counts as non-empty.
     */
    public static boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    /**
     * True only when BaseApplication.getLoginInfo() is non-null and not a demo user, version is
     * non-empty, PrefsUtils.getBoolean2(version) is false, and version differs from "V" plus the
     * installed versionName. The comparison is exact, so version must carry the same V prefix to
     * count as current.
     */
    public static boolean needsUpdate(String version) {
        // The package lookup runs on every call, before any of the checks below. The && chain
        // stops at the first false, so getUser() is reached only when getLoginInfo() returned
        // non-null, and PrefsUtils is read only for a non-empty version.
        String currentVersionName = "V" + PackageUtils.getPackageInfo(BaseApplication.getInstance(), BaseApplication.getInstance().getPackageName()).versionName;
        return BaseApplication.getLoginInfo() != null
                && !BaseApplication.getLoginInfo().getUser().getDemo_flag()
                && !TextUtils.isEmpty(version)
                && !PrefsUtils.getBoolean2(version)
                && !currentVersionName.equals(version);
    }

    /**
     * Has a side effect: the shared defaultZone is replaced by tz, or by the device default when
     * tz is null, before the result is known. The result is whether the old and new zones print
     * the same short daylight-time display name, so two different ids with the same short name
     * count as the same. An unknown id resolves to GMT, as TimeZone.getTimeZone does.
     */
    public static boolean isSameZone(String tz) {
        String current = defaultZone.getDisplayName(true, TimeZone.SHORT);
        defaultZone = TimeZone.getTimeZone(tz == null ? AppUtils.getDefaultZoneId() : tz);
        String next = defaultZone.getDisplayName(true, TimeZone.SHORT);
        return current.equals(next);
    }

    /**
     * Widening a float carries its binary error. 0.1f becomes 0.10000000149011612 as a double,
     * which still truncates to "0.10" at scale 2.
     */
    public static String formatDecimal(Float value, Integer scale) {
        return formatDecimal(value == null ? null : Double.valueOf(value), scale);
    }

    public static String formatDecimal(Double value, Integer scale) {
        if (value != null) {
            // new BigDecimal(double) keeps the exact binary value, and RoundingMode.DOWN truncates
            // toward zero. So 0.29, stored as 0.28999999999999998…, yields "0.28" at scale 2, and
            // 5.678 yields "5.6" at scale 1.
            BigDecimal bigDecimal = new BigDecimal(value);
            if (scale != null) {
                return bigDecimal.setScale(scale, RoundingMode.DOWN).toString();
            } else {
                // Without a scale, the Double's own toString is used. 1500 gives "1500.0", and
                // values of 10,000,000 or more, or below 0.001, come out in exponent form such as
                // "1.0E7".
                return value + "";
            }
        } else {
            return null;
        }
    }

    /**
     * Returns [number text, unit text] for a numeric string and a unit code from 0 to 10. The
     * number is truncated or rounded, carries commas and sometimes a k, M or G suffix; some codes
     * also change the unit for large values. Missing input (null, empty or the text "null") gives
     * "--" followed by the unit. An unknown code adds nothing, leaving an empty list or just
     * ["--"]. Any exception, such as unparsable text, returns [valueString, ""].
     */
    public static List<String> formatUnitList(String valueString, int units) {
        try {
            List<String> result = new ArrayList<>();
            double value = 0;
            int negativeFlag = 0;
            boolean needFormat = true;
            if (valueString != null && !"".equals(valueString) && !"null".equals(valueString)) {
                value = Double.parseDouble(valueString);
                // Only the magnitude is formatted, and the sign is put back on the first element
                // at the end, so every band below assumes a non-negative value.
                if (value < 0) {
                    value = Math.abs(value);
                    negativeFlag = 1;
                }
            } else {
                result.add("--");
                needFormat = false;
            }
            String formatted;
            switch (units) {
                // Energy in kWh with k, M and G scaling. For 12,345 the 10,000–1,000,000 band
                // gives t = 12.345, which lies between 10 and 100, so one decimal is kept:
                // "12.3k". For 250,000, t = 250 and precision 0 gives "250k".
                case 0:
                    if (needFormat) {
                        if (value >= 0 && value < 0.001) {
                            formatted = "0";
                        } else if (value >= 0.001 && value < 0.01) {
                            formatted = addThousandsSeparators(formatDecimal(value, 3));
                        } else if (value >= 0.01 && value < 10) {
                            formatted = addThousandsSeparators(formatDecimal(value, 2));
                        } else if (value >= 10 && value < 1000) {
                            formatted = addThousandsSeparators(formatDecimal(value, 2));
                        } else if (value >= 1000 && value < 10000) {
                            formatted = addThousandsSeparators(formatDecimal(value, 0));
                        } else if (value >= 10000 && value < 1000000) {
                            double t = value / 1000;
                            int precious = (t >= 10.0 && t < 100.0) ? 1 : 0;
                            formatted = addThousandsSeparators(formatDecimal(t, precious)) + "k";
                        } else if (value >= 1000000 && value < 1000000000) {
                            double t = value / 1000000;
                            int precious = (t >= 1.0 && t < 10.0) ? 2 : ((t >= 10.0 && t < 100.0) ? 1 : 0);
                            formatted = addThousandsSeparators(formatDecimal(t, precious)) + "M";
                        } else {
                            // Everything from 1,000,000,000 up lands here. A NaN value also lands
                            // here, because it fails every earlier comparison; new BigDecimal then
                            // throws, and the catch returns the raw text.
                            double t = value / 1000000000;
                            int precious = (t >= 1.0 && t < 10.0) ? 2 : ((t >= 10.0 && t < 100.0) ? 1 : 0);
                            formatted = addThousandsSeparators(formatDecimal(t, precious)) + "G";
                        }
                        result.add(formatted);
                    }
                    result.add("kWh");
                    break;
                case 1:
                    // Rounds half up to two decimals through formatFixed instead of truncating,
                    // and values under 0.01 show as "0". 1234.567 gives "1234.57" and then
                    // "1,234.57".
                    if (needFormat) {
                        if (value >= 0 && value < 0.01) {
                            result.add("0");
                        } else {
                            result.add(addThousandsSeparators(formatFixed(value, 2)));
                        }
                    }
                    result.add("kWh");
                    break;
                case 2:
                    // Power in W. From 1,000,000 the unit switches to kW or MW, and the inner
                    // break skips the trailing "W". Between 0.01 and 1,000,000 the text comes from
                    // Double.toString, so 1500 shows as "1,500.0".
                    if (needFormat) {
                        if (value >= 0 && value < 0.001) {
                            result.add("0");
                        } else if (value >= 0.001 && value < 0.01) {
                            result.add(addThousandsSeparators(formatDecimal(value, 3)));
                        } else if (value >= 0.01 && value < 1000000) {
                            result.add(addThousandsSeparators(formatDecimal(value, null)));
                        } else if (value >= 1000000 && value < 10000000) {
                            // 2,500,000 gives 2500.0, then "2500.0", then "2,500.0" with unit
                            // "kW".
                            result.add(addThousandsSeparators(formatDecimal(value / 1000, null)));
                            result.add("kW");
                            break;
                        } else {
                            // The value here is at least 10,000,000, so t is at least 10: two
                            // decimals below 1000, none above. 12,345,678 gives "12.34" MW.
                            double t = value / 1000000;
                            int precious = (t >= 10.0 && t < 1000.0) ? 2 : 0;
                            result.add(addThousandsSeparators(formatDecimal(t, precious)));
                            result.add("MW");
                            break;
                        }
                    }
                    result.add("W");
                    break;
                case 3:
                    if (needFormat) {
                        if (value == 0) {
                            result.add("0");
                        } else if (value > 0 && value < 1000) {
                            // The choice uses the original text. "250" gives "250" and "250.5"
                            // gives "250.5", even though both are parsed to doubles.
                            if (valueString.contains(".")) {
                                result.add(addThousandsSeparators(formatDecimal(value, null)));
                            } else {
                                result.add(addThousandsSeparators(formatDecimal(value, 0)));
                            }
                        } else {
                            // From 1000 up, two decimals by truncation: 1234.5 gives "1234.50" and
                            // then "1,234.50".
                            result.add(addThousandsSeparators(formatDecimal(value, 2)));
                        }
                    }
                    result.add("W");
                    break;
                case 4:
                    if (needFormat) {
                        if (value == 0) {
                            result.add("0");
                        } else {
                            // Any non-zero value goes through Double.toString. 5 shows as "5.0",
                            // and 12,000,000 shows as "1.2E7", which addThousandsSeparators leaves
                            // unchanged because its integer part has one digit.
                            result.add(addThousandsSeparators(formatDecimal(value, null)));
                        }
                    }
                    result.add("W");
                    break;
                case 5:
                    // Mass in kg up to 1000, then tonnes, with the inner break skipping "kg". From
                    // 1 to 1000 fewer decimals are kept as the value grows: 5.678 gives "5.67",
                    // 56.78 gives "56.7" and 567.8 gives "567".
                    if (needFormat) {
                        if (value >= 0 && value < 0.001) {
                            result.add("0");
                        } else if (value >= 0.001 && value < 0.01) {
                            result.add(addThousandsSeparators(formatDecimal(value, 3)));
                        } else if (value >= 0.01 && value < 1.0) {
                            result.add(addThousandsSeparators(formatDecimal(value, 2)));
                        } else if (value >= 1.0 && value < 1000) {
                            int precious = value < 10.0 ? 2 : (value < 100.0 ? 1 : 0);
                            result.add(addThousandsSeparators(formatDecimal(value, precious)));
                        } else {
                            if (value >= 1000 && value < 10000000) {
                                // Tonnes without a suffix: 2500 kg gives t = 2.5, precision 0 and
                                // "2", while 25,000 kg gives "25.0".
                                double t = value / 1000;
                                int precious = (t >= 10.0 && t < 1000.0) ? 1 : 0;
                                result.add(addThousandsSeparators(formatDecimal(t, precious)));
                            } else if (value >= 10000000 && value < 1000000000) {
                                // 12,000,000 kg gives t = 12 and "12.0k" ton. The next branch uses
                                // M for billions of kg.
                                double t = value / 1000000;
                                int precious = (t >= 10.0 && t < 100.0) ? 1 : 0;
                                result.add(addThousandsSeparators(formatDecimal(t, precious)) + "k");
                            } else {
                                double t = value / 1000000000;
                                int precious = (t >= 1.0 && t < 100.0) ? 1 : 0;
                                result.add(addThousandsSeparators(formatDecimal(t, precious)) + "M");
                            }
                            result.add("ton");
                            break;
                        }
                    }
                    result.add("kg");
                    break;
                case 6:
                    // Currency. The bands match case 0 except for one decimal from 10 to 1000 and
                    // Double.toString from 1000 to 10,000, so 2500 shows as "2,500.0".
                    if (needFormat) {
                        if (value >= 0 && value < 0.001) {
                            formatted = "0";
                        } else if (value >= 0.001 && value < 0.01) {
                            formatted = addThousandsSeparators(formatDecimal(value, 3));
                        } else if (value >= 0.01 && value < 10) {
                            formatted = addThousandsSeparators(formatDecimal(value, 2));
                        } else if (value >= 10 && value < 1000) {
                            formatted = addThousandsSeparators(formatDecimal(value, 1));
                        } else if (value >= 1000 && value < 10000) {
                            formatted = addThousandsSeparators(formatDecimal(value, null));
                        } else if (value >= 10000 && value < 1000000) {
                            double t = value / 1000;
                            int precious = (t >= 10.0 && t < 100.0) ? 1 : 0;
                            formatted = addThousandsSeparators(formatDecimal(t, precious)) + "k";
                        } else if (value >= 1000000 && value < 1000000000) {
                            double t = value / 1000000;
                            int precious = (t >= 1.0 && t < 10.0) ? 2 : ((t >= 10.0 && t < 100.0) ? 1 : 0);
                            formatted = addThousandsSeparators(formatDecimal(t, precious)) + "M";
                        } else {
                            double t = value / 1000000000;
                            int precious = (t >= 1.0 && t < 10.0) ? 2 : ((t >= 10.0 && t < 100.0) ? 1 : 0);
                            formatted = addThousandsSeparators(formatDecimal(t, precious)) + "G";
                        }
                        result.add(formatted);
                    }
                    result.add("CNY");
                    break;
                case 7:
                    if (needFormat) {
                        // Tree count. Exactly 0 or 1 skips this block and is shown by string
                        // concatenation as "0.0" or "1.0" with the singular unit. A value between
                        // 0 and 1, such as 0.5, fails the first inner test and reaches the last
                        // branch, giving "0G" with "trees". Other values become truncated whole
                        // numbers: 1500 gives "1k".
                        if (value != 0 && value != 1.0) {
                            if (value > 1.0 && value < 1000) {
                                result.add(addThousandsSeparators(formatDecimal(value, 0)));
                            } else if (value >= 1000 && value < 1000000) {
                                result.add(addThousandsSeparators(formatDecimal(value / 1000, 0)) + "k");
                            } else if (value >= 1000000 && value < 1000000000) {
                                result.add(addThousandsSeparators(formatDecimal(value / 1000000, 0)) + "M");
                            } else {
                                result.add(addThousandsSeparators(formatDecimal(value / 1000000000, 0)) + "G");
                            }
                            result.add("trees");
                            break;
                        }
                        result.add("" + value);
                    }
                    result.add("tree");
                    break;
                case 8:
                    if (needFormat) {
                        // Same bands and precisions as case 6, with an empty unit string.
                        if (value >= 0 && value < 0.001) {
                            formatted = "0";
                        } else if (value >= 0.001 && value < 0.01) {
                            formatted = addThousandsSeparators(formatDecimal(value, 3));
                        } else if (value >= 0.01 && value < 10) {
                            formatted = addThousandsSeparators(formatDecimal(value, 2));
                        } else if (value >= 10 && value < 1000) {
                            formatted = addThousandsSeparators(formatDecimal(value, 1));
                        } else if (value >= 1000 && value < 10000) {
                            formatted = addThousandsSeparators(formatDecimal(value, null));
                        } else if (value >= 10000 && value < 1000000) {
                            double t = value / 1000;
                            int precious = (t >= 10.0 && t < 100.0) ? 1 : 0;
                            formatted = addThousandsSeparators(formatDecimal(t, precious)) + "k";
                        } else if (value >= 1000000 && value < 1000000000) {
                            double t = value / 1000000;
                            int precious = (t >= 1.0 && t < 10.0) ? 2 : ((t >= 10.0 && t < 100.0) ? 1 : 0);
                            formatted = addThousandsSeparators(formatDecimal(t, precious)) + "M";
                        } else {
                            double t = value / 1000000000;
                            int precious = (t >= 1.0 && t < 10.0) ? 2 : ((t >= 10.0 && t < 100.0) ? 1 : 0);
                            formatted = addThousandsSeparators(formatDecimal(t, precious)) + "G";
                        }
                        result.add(formatted);
                    }
                    result.add("");
                    break;
                case 9:
                    if (needFormat) {
                        // Energy with wider bands than case 0. Values up to 1,000,000 show as
                        // whole numbers, k covers t from 1000 to 100,000, and M starts at
                        // 100,000,000. 2,500,000 gives t = 2500, one decimal, and "2,500.0k".
                        if (value >= 0 && value < 0.001) {
                            formatted = "0";
                        } else if (value >= 0.001 && value < 0.01) {
                            formatted = addThousandsSeparators(formatDecimal(value, 3));
                        } else if (value >= 0.01 && value < 10) {
                            formatted = addThousandsSeparators(formatDecimal(value, 2));
                        } else if (value >= 10 && value < 1000) {
                            formatted = addThousandsSeparators(formatDecimal(value, 1));
                        } else if (value >= 1000 && value < 1000000) {
                            formatted = addThousandsSeparators(formatDecimal(value, 0));
                        } else if (value >= 1000000 && value < 100000000) {
                            double t = value / 1000;
                            int precious = (t >= 1000.0 && t < 10000.0) ? 1 : 0;
                            formatted = addThousandsSeparators(formatDecimal(t, precious)) + "k";
                        } else {
                            // t is at least 100 here: two decimals below 1000, one below 10,000,
                            // none above. 123,456,789 gives "123.45M".
                            double t = value / 1000000;
                            int precious = (t >= 100.0 && t < 1000.0) ? 2 : ((t >= 1000.0 && t < 10000.0) ? 1 : 0);
                            formatted = addThousandsSeparators(formatDecimal(t, precious)) + "M";
                        }
                        result.add(formatted);
                    }
                    result.add("kWh");
                    break;
                case 10:
                    if (needFormat) {
                        // Whole kWh by truncation: 12.9 gives "12" and 1234.9 gives "1,234".
                        if (value == 0) {
                            result.add("0");
                        } else {
                            result.add(addThousandsSeparators(formatDecimal(value, 0)));
                        }
                    }
                    result.add("kWh");
                    break;
                default:
                    break;
            }
            // The "-" goes in front of the first element only. Missing input never sets the flag,
            // so "--" stays as it is. For an unknown code with a negative value the list is empty,
            // set(0) throws, and the catch below returns the fallback.
            if (negativeFlag == 1) {
                result.set(0, "-" + result.get(0));
            }
            return result;
        } catch (Exception e) {
            List<String> result = new ArrayList<>();
            result.add(valueString);
            result.add("");
            return result;
        }
    }

    /**
     * Same contract and input handling as formatUnitList, for unit codes 0 to 12. Codes 0 to 10
     * behave the same, with three exceptions: case 0 keeps one decimal from 10 to 1000, case 1
     * turns only an exact zero into "0", and case 7 handles counts below one and up to a million
     * differently. Codes 11 and 12 exist only here.
     */
    public static List<String> formatValueUnits(String valueString, int units) {
        try {
            List<String> result = new ArrayList<>();
            double value = 0;
            int negativeFlag = 0;
            boolean needFormat = true;
            if (valueString != null && !"".equals(valueString) && !"null".equals(valueString)) {
                value = Double.parseDouble(valueString);
                if (value < 0) {
                    value = Math.abs(value);
                    negativeFlag = 1;
                }
            } else {
                result.add("--");
                needFormat = false;
            }
            String formatted;
            switch (units) {
                case 0:
                    if (needFormat) {
                        if (value >= 0 && value < 0.001) {
                            formatted = "0";
                        } else if (value >= 0.001 && value < 0.01) {
                            formatted = addThousandsSeparators(formatDecimal(value, 3));
                        } else if (value >= 0.01 && value < 10) {
                            formatted = addThousandsSeparators(formatDecimal(value, 2));
                        } else if (value >= 10 && value < 1000) {
                            // One decimal here, where formatUnitList keeps two: 123.456 gives
                            // "123.4".
                            formatted = addThousandsSeparators(formatDecimal(value, 1));
                        } else if (value >= 1000 && value < 10000) {
                            formatted = addThousandsSeparators(formatDecimal(value, 0));
                        } else if (value >= 10000 && value < 1000000) {
                            double t = value / 1000;
                            int precious = (t >= 10.0 && t < 100.0) ? 1 : 0;
                            formatted = addThousandsSeparators(formatDecimal(t, precious)) + "k";
                        } else if (value >= 1000000 && value < 1000000000) {
                            double t = value / 1000000;
                            int precious = (t >= 1.0 && t < 10.0) ? 2 : ((t >= 10.0 && t < 100.0) ? 1 : 0);
                            formatted = addThousandsSeparators(formatDecimal(t, precious)) + "M";
                        } else {
                            double t = value / 1000000000;
                            int precious = (t >= 1.0 && t < 10.0) ? 2 : ((t >= 10.0 && t < 100.0) ? 1 : 0);
                            formatted = addThousandsSeparators(formatDecimal(t, precious)) + "G";
                        }
                        result.add(formatted);
                    }
                    result.add("kWh");
                    break;
                case 1:
                    if (needFormat) {
                        // Only an exact zero becomes "0". 0.004 rounds half up to "0.00" instead.
                        result.add(value != 0 ? addThousandsSeparators(formatFixed(value, 2)) : "0");
                    }
                    result.add("kWh");
                    break;
                case 2:
                    if (needFormat) {
                        if (value >= 0 && value < 0.001) {
                            result.add("0");
                        } else if (value >= 0.001 && value < 0.01) {
                            result.add(addThousandsSeparators(formatDecimal(value, 3)));
                        } else if (value >= 0.01 && value < 1000000) {
                            result.add(addThousandsSeparators(formatDecimal(value, null)));
                        } else if (value >= 1000000 && value < 10000000) {
                            result.add(addThousandsSeparators(formatDecimal(value / 1000, null)));
                            result.add("kW");
                            break;
                        } else {
                            double t = value / 1000000;
                            int precious = (t >= 10.0 && t < 1000.0) ? 2 : 0;
                            result.add(addThousandsSeparators(formatDecimal(t, precious)));
                            result.add("MW");
                            break;
                        }
                    }
                    result.add("W");
                    break;
                case 3:
                    if (needFormat) {
                        if (value == 0) {
                            result.add("0");
                        } else if (value > 0 && value < 1000) {
                            if (valueString.contains(".")) {
                                result.add(addThousandsSeparators(formatDecimal(value, null)));
                            } else {
                                result.add(addThousandsSeparators(formatDecimal(value, 0)));
                            }
                        } else {
                            result.add(addThousandsSeparators(formatDecimal(value, 2)));
                        }
                    }
                    result.add("W");
                    break;
                case 4:
                    if (needFormat) {
                        if (value == 0) {
                            result.add("0");
                        } else {
                            result.add(addThousandsSeparators(formatDecimal(value, null)));
                        }
                    }
                    result.add("W");
                    break;
                case 5:
                    if (needFormat) {
                        if (value >= 0 && value < 0.001) {
                            result.add("0");
                        } else if (value >= 0.001 && value < 0.01) {
                            result.add(addThousandsSeparators(formatDecimal(value, 3)));
                        } else if (value >= 0.01 && value < 1.0) {
                            result.add(addThousandsSeparators(formatDecimal(value, 2)));
                        } else if (value >= 1.0 && value < 1000) {
                            int precious = value < 10.0 ? 2 : (value < 100.0 ? 1 : 0);
                            result.add(addThousandsSeparators(formatDecimal(value, precious)));
                        } else {
                            if (value >= 1000 && value < 10000000) {
                                double t = value / 1000;
                                int precious = (t >= 10.0 && t < 1000.0) ? 1 : 0;
                                result.add(addThousandsSeparators(formatDecimal(t, precious)));
                            } else if (value >= 10000000 && value < 1000000000) {
                                double t = value / 1000000;
                                int precious = (t >= 10.0 && t < 100.0) ? 1 : 0;
                                result.add(addThousandsSeparators(formatDecimal(t, precious)) + "k");
                            } else {
                                double t = value / 1000000000;
                                int precious = (t >= 1.0 && t < 100.0) ? 1 : 0;
                                result.add(addThousandsSeparators(formatDecimal(t, precious)) + "M");
                            }
                            result.add("ton");
                            break;
                        }
                    }
                    result.add("kg");
                    break;
                case 6:
                    if (needFormat) {
                        if (value >= 0 && value < 0.001) {
                            formatted = "0";
                        } else if (value >= 0.001 && value < 0.01) {
                            formatted = addThousandsSeparators(formatDecimal(value, 3));
                        } else if (value >= 0.01 && value < 10) {
                            formatted = addThousandsSeparators(formatDecimal(value, 2));
                        } else if (value >= 10 && value < 1000) {
                            formatted = addThousandsSeparators(formatDecimal(value, 1));
                        } else if (value >= 1000 && value < 10000) {
                            formatted = addThousandsSeparators(formatDecimal(value, null));
                        } else if (value >= 10000 && value < 1000000) {
                            double t = value / 1000;
                            int precious = (t >= 10.0 && t < 100.0) ? 1 : 0;
                            formatted = addThousandsSeparators(formatDecimal(t, precious)) + "k";
                        } else if (value >= 1000000 && value < 1000000000) {
                            double t = value / 1000000;
                            int precious = (t >= 1.0 && t < 10.0) ? 2 : ((t >= 10.0 && t < 100.0) ? 1 : 0);
                            formatted = addThousandsSeparators(formatDecimal(t, precious)) + "M";
                        } else {
                            double t = value / 1000000000;
                            int precious = (t >= 1.0 && t < 10.0) ? 2 : ((t >= 10.0 && t < 100.0) ? 1 : 0);
                            formatted = addThousandsSeparators(formatDecimal(t, precious)) + "G";
                        }
                        result.add(formatted);
                    }
                    result.add("CNY");
                    break;
                case 7:
                    if (needFormat) {
                        // Below 1 shows "0" and exactly 1 shows "1", both with the singular unit.
                        // Larger counts become truncated whole numbers with no k step: 2500 gives
                        // "2,500" and 2,500,000 gives "2M", each with "trees".
                        if (value < 1.0) {
                            result.add("0");
                        } else if (value == 1.0) {
                            result.add("1");
                        } else {
                            if (value > 1.0 && value < 1000000) {
                                result.add(addThousandsSeparators(formatDecimal(value, 0)));
                            } else if (value >= 1000000 && value < 1000000000) {
                                result.add(addThousandsSeparators(formatDecimal(value / 1000000, 0)) + "M");
                            } else {
                                result.add(addThousandsSeparators(formatDecimal(value / 1000000000, 0)) + "G");
                            }
                            result.add("trees");
                            break;
                        }
                    }
                    result.add("tree");
                    break;
                case 8:
                    if (needFormat) {
                        if (value >= 0 && value < 0.001) {
                            formatted = "0";
                        } else if (value >= 0.001 && value < 0.01) {
                            formatted = addThousandsSeparators(formatDecimal(value, 3));
                        } else if (value >= 0.01 && value < 10) {
                            formatted = addThousandsSeparators(formatDecimal(value, 2));
                        } else if (value >= 10 && value < 1000) {
                            formatted = addThousandsSeparators(formatDecimal(value, 1));
                        } else if (value >= 1000 && value < 10000) {
                            formatted = addThousandsSeparators(formatDecimal(value, null));
                        } else if (value >= 10000 && value < 1000000) {
                            double t = value / 1000;
                            int precious = (t >= 10.0 && t < 100.0) ? 1 : 0;
                            formatted = addThousandsSeparators(formatDecimal(t, precious)) + "k";
                        } else if (value >= 1000000 && value < 1000000000) {
                            double t = value / 1000000;
                            int precious = (t >= 1.0 && t < 10.0) ? 2 : ((t >= 10.0 && t < 100.0) ? 1 : 0);
                            formatted = addThousandsSeparators(formatDecimal(t, precious)) + "M";
                        } else {
                            double t = value / 1000000000;
                            int precious = (t >= 1.0 && t < 10.0) ? 2 : ((t >= 10.0 && t < 100.0) ? 1 : 0);
                            formatted = addThousandsSeparators(formatDecimal(t, precious)) + "G";
                        }
                        result.add(formatted);
                    }
                    result.add("");
                    break;
                case 9:
                    if (needFormat) {
                        if (value >= 0 && value < 0.001) {
                            formatted = "0";
                        } else if (value >= 0.001 && value < 0.01) {
                            formatted = addThousandsSeparators(formatDecimal(value, 3));
                        } else if (value >= 0.01 && value < 10) {
                            formatted = addThousandsSeparators(formatDecimal(value, 2));
                        } else if (value >= 10 && value < 1000) {
                            formatted = addThousandsSeparators(formatDecimal(value, 1));
                        } else if (value >= 1000 && value < 1000000) {
                            formatted = addThousandsSeparators(formatDecimal(value, 0));
                        } else if (value >= 1000000 && value < 100000000) {
                            double t = value / 1000;
                            int precious = (t >= 1000.0 && t < 10000.0) ? 1 : 0;
                            formatted = addThousandsSeparators(formatDecimal(t, precious)) + "k";
                        } else {
                            double t = value / 1000000;
                            int precious = (t >= 100.0 && t < 1000.0) ? 2 : ((t >= 1000.0 && t < 10000.0) ? 1 : 0);
                            formatted = addThousandsSeparators(formatDecimal(t, precious)) + "M";
                        }
                        result.add(formatted);
                    }
                    result.add("kWh");
                    break;
                case 10:
                    if (needFormat) {
                        result.add(value != 0 ? addThousandsSeparators(formatDecimal(value, 0)) : "0");
                    }
                    result.add("kWh");
                    break;
                case 11:
                    if (needFormat) {
                        // A plain count with an empty unit. Below 100,000 it shows whole numbers,
                        // then k, M and G with no decimals. 99,999.9 gives "99,999" and 150,000
                        // gives "150k".
                        if (value >= 0 && value < 100000) {
                            formatted = addThousandsSeparators(formatDecimal(value, 0));
                        } else if (value >= 100000 && value < 1000000) {
                            formatted = addThousandsSeparators(formatDecimal(value / 1000, 0)) + "k";
                        } else if (value >= 1000000 && value < 1000000000) {
                            formatted = addThousandsSeparators(formatDecimal(value / 1000000, 0)) + "M";
                        } else {
                            formatted = addThousandsSeparators(formatDecimal(value / 1000000000, 0)) + "G";
                        }
                        result.add(formatted);
                    }
                    result.add("");
                    break;
                case 12:
                    // Power in kW. Up to 10,000 the bands match case 0. Above that there is always
                    // at least one decimal.
                    if (needFormat) {
                        if (value >= 0 && value < 0.001) {
                            formatted = "0";
                        } else if (value >= 0.001 && value < 0.01) {
                            formatted = addThousandsSeparators(formatDecimal(value, 3));
                        } else if (value >= 0.01 && value < 10) {
                            formatted = addThousandsSeparators(formatDecimal(value, 2));
                        } else if (value >= 10 && value < 1000) {
                            formatted = addThousandsSeparators(formatDecimal(value, 1));
                        } else if (value >= 1000 && value < 10000) {
                            formatted = addThousandsSeparators(formatDecimal(value, 0));
                        } else if (value >= 10000 && value < 1000000) {
                            double t = value / 1000;
                            // Two decimals for t from 10 to 100, otherwise one: 12,345 gives
                            // "12.34k" and 123,456 gives "123.4k".
                            int precious = (t >= 10.0 && t < 100.0) ? 2 : 1;
                            formatted = addThousandsSeparators(formatDecimal(t, precious)) + "k";
                        } else if (value >= 1000000 && value < 1000000000) {
                            double t = value / 1000000;
                            // t runs from 1 to 1000, with two decimals below 100 and one above:
                            // 250,000,000 gives "250.0M".
                            int precious = (t >= 1.0 && t < 100.0) ? 2 : 1;
                            formatted = addThousandsSeparators(formatDecimal(t, precious)) + "M";
                        } else {
                            double t = value / 1000000000;
                            int precious = (t >= 1.0 && t < 100.0) ? 2 : 1;
                            formatted = addThousandsSeparators(formatDecimal(t, precious)) + "G";
                        }
                        result.add(formatted);
                    }
                    result.add("kW");
                    break;
                default:
                    break;
            }
            if (negativeFlag == 1) {
                result.set(0, "-" + result.get(0));
            }
            return result;
        } catch (Exception e) {
            List<String> result = new ArrayList<>();
            result.add(valueString);
            result.add("");
            return result;
        }
    }


    /**
     * Rounds half up on the exact binary value of the double. Without a scale the full binary
     * expansion is printed: 0.1 gives "0.1000000000000000055511151231257827021181583404541015625".
     */
    public static String formatFixed(Double value, Integer scale) {
        if (value == null) {
            return null;
        } else {
            BigDecimal bigDecimal = new BigDecimal(value);
            if (scale != null) {
                return bigDecimal.setScale(scale, RoundingMode.HALF_UP).toString();
            } else {
                return bigDecimal.toString();
            }
        }
    }

    public static String formatAbbreviated(String num) {
        // Parsing throws on null or non-numeric text, and nothing here catches it. The number is
        // first truncated to two decimals, and only the digits before the point decide the scale.
        // The length check counts a leading minus sign.
        String orginalNum = AppUtils.formatDecimal(Double.parseDouble(num), 2);
        String[] split = orginalNum.split("\\.");
        String charlist = split[0];
        String part1;
        StringBuilder sb = new StringBuilder(charlist);
        // Fewer than five characters keeps the two-decimal text, so 1234.567 gives "1234.56".
        if (sb.length() < 5) {
            return orginalNum;
        }
        // 5 to 7 characters are thousands. One digit is dropped here and roundLastDigit drops and
        // rounds the next, so 12,345 becomes "1234" and then "12.3K". 99,950 becomes "9995",
        // rounds up to 1000 and gives "100.0K".
        if (sb.length() >= 5 && sb.length() < 8) {
            sb.deleteCharAt(sb.length() - 1);
            part1 = roundLastDigit(sb) + "K";
        } else if (sb.length() >= 8 && sb.length() < 11) {
            // 8 to 10 characters are millions. Four digits are dropped here and one more in
            // roundLastDigit, so 12,345,678 gives "12.3M".
            sb.delete(sb.length() - 4, sb.length());
            part1 = roundLastDigit(sb) + "M";
        } else {
            // 11 characters or more are billions, with seven digits dropped here: 12,345,678,901
            // gives "12.3B".
            sb.delete(sb.length() - 7, sb.length());
            part1 = roundLastDigit(sb) + "B";
        }
        return part1;
    }

    /**
     * Scales by absolute value, so negative values switch units too. The float is divided as a
     * float, widened, then rounded half up to two places. 1500 gives ["1.50", "kW"] and 2,500,000
     * gives ["2.50", "MW"].
     */
    public static String[] formatPower(float kwat) {
        if (Math.abs(kwat) >= 1000000) {
            return new String[]{new BigDecimal(kwat / 1000000).setScale(2, RoundingMode.HALF_UP).toString(), "MW"};
        } else if (Math.abs(kwat) >= 1000) {
            return new String[]{new BigDecimal(kwat / 1000).setScale(2, RoundingMode.HALF_UP).toString(), "kW"};
        } else {
            return new String[]{new BigDecimal(kwat).setScale(2, RoundingMode.HALF_UP).toString(), "W"};
        }
    }

    /**
     * The unit is "kWh" in every branch. The scale is shown as a suffix on the number instead, "k"
     * for thousands and "m" for millions: 2,500,000 gives ["2.50m", "kWh"].
     */
    public static String[] formatEnergy(float kwatHours) {
        if (Math.abs(kwatHours) >= 1000000) {
            return new String[]{new BigDecimal(kwatHours / 1000000).setScale(2, RoundingMode.HALF_UP).toString() + "m", "kWh"};
        } else if (Math.abs(kwatHours) >= 1000) {
            return new String[]{new BigDecimal(kwatHours / 1000).setScale(2, RoundingMode.HALF_UP).toString() + "k", "kWh"};
        } else {
            return new String[]{new BigDecimal(kwatHours).setScale(2, RoundingMode.HALF_UP).toString(), "kWh"};
        }
    }

    /**
     * From 1000 kg the unit is "t". From 1,000,000 kg the number also gets a "k" suffix: 2,500,000
     * gives ["2.50k", "t"].
     */
    public static String[] formatWeight(float kg) {
        if (Math.abs(kg) >= 1000000) {
            return new String[]{new BigDecimal(kg / 1000000).setScale(2, RoundingMode.HALF_UP) + "k", "t"};
        } else if (Math.abs(kg) >= 1000) {
            return new String[]{new BigDecimal(kg / 1000).setScale(2, RoundingMode.HALF_UP).toString(), "t"};
        } else {
            return new String[]{new BigDecimal(kg).setScale(2, RoundingMode.HALF_UP).toString(), "kg"};
        }
    }



    public static String addThousandsSeparators(String sourceV) {
        // Text that already contains a comma is returned unchanged, so calling this twice does not
        // add more separators. Null input throws.
        if (sourceV.contains(",")) {
            return sourceV;
        }
        String tempV = sourceV + "";
        String dotTempV = "";
        if (tempV.contains(".")) {
            // Only the first two dot-separated parts are kept, so "1.2.3" comes back as "1.2".
            String[] temp = tempV.split("\\.");
            tempV = temp[0];
            dotTempV = temp[1];
        }
        StringBuilder sb = new StringBuilder();
        // Walks the integer part from the right and puts a comma before every third character
        // counted from the end, except at the front: "1234567.89" gives "1,234,567.89". A leading
        // minus sign counts as a character, so "-123456" gives "-,123,456". The unit formatters
        // pass magnitudes only.
        for (int i = tempV.length() - 1; i >= 0; i--) {
            if ((tempV.length() - i) % 3 == 0 && i != 0) {
                sb.insert(0, "," + tempV.charAt(i));
            } else {
                sb.insert(0, tempV.charAt(i));
            }
        }

        return sb.toString() + (!dotTempV.equals("") ? ("." + dotTempV) : "");
    }

    public static int dpToPx(Context context, float dps) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds a positive result to the nearest pixel: 3 dp at
        // density 1.5 is 4.5, then 5.0, then 5.
        return (int) (dps * scale + 0.5f);
    }

    /**
     * Returns exactly steps colors, starting at startColor and moving toward endColor. Because i /
     * steps never reaches 1, endColor itself is never included, which lets multiColorRamp join
     * ramps without repeating the shared color. Zero or negative steps give an empty list.
     */
    public static List<Integer> colorRamp(int startColor, int endColor, int steps) {
        List<Integer> colors = new ArrayList<>();

        int startA = Color.alpha(startColor);
        int startR = Color.red(startColor);
        int startG = Color.green(startColor);
        int startB = Color.blue(startColor);

        int endA = Color.alpha(endColor);
        int endR = Color.red(endColor);
        int endG = Color.green(endColor);
        int endB = Color.blue(endColor);

        for (int i = 0; i < steps; i++) {
            // Multiplying before dividing keeps integer precision, and the division truncates
            // toward zero. A red channel going from 0 to 255 in 4 steps gives 0, 63, 127, 191.
            int a = startA + (endA - startA) * i / steps;
            int r = startR + (endR - startR) * i / steps;
            int g = startG + (endG - startG) * i / steps;
            int b = startB + (endB - startB) * i / steps;
            colors.add(Color.argb(a, r, g, b));
        }

        return colors;
    }

    // Joins the ramps between neighbouring colors; each ramp is as long as the gap between its positions.
    public static List<Integer> multiColorRamp(Integer[] colors, Integer[] positions) {
        List<Integer> colorList = new ArrayList<>();
        // Arrays of unequal length give an empty list. Colors red, green, blue at positions [0,
        // 10, 30] give 10 entries from red toward green and 20 from green toward blue, 30 in all.
        // The last color itself is not added, and a gap of zero or less adds nothing.
        if (colors.length == positions.length) {
            for (int i = 0; i < colors.length - 1; i++) {
                colorList.addAll(colorRamp(colors[i], colors[i + 1], positions[i + 1] - positions[i]));
            }
        }
        return colorList;
    }

    public static List<Integer> colorRampSegments(Integer[] colors, Integer[] positions) {
        // Same result as multiColorRamp, to which it delegates.
        return multiColorRamp(colors, positions);
    }

    public static String extractDay(String isoDate) {
        // The extract helpers cut fixed character positions from text laid out as yyyy-MM-dd, one
        // separator, then HH:mm. Year is at 0–3, month at 5–6, day at 8–9, hour at 11–12 and
        // minute at 14–15. The separators are not checked, and text that is too short throws
        // StringIndexOutOfBoundsException.
        return isoDate.substring(8, 10);
    }

    public static String extractHour(String isoDate) {
        return isoDate.substring(11, 13);
    }

    public static String extractMinute(String isoDate) {
        return isoDate.substring(14, 16);
    }

    public static String extractMonth(String isoDate) {
        return isoDate.substring(5, 7);
    }

    public static String extractYear(String isoDate) {
        return isoDate.substring(0, 4);
    }

    public static String escapeQuotes(String rawString) {
        // Null gives an empty string rather than null.
        if (rawString == null) {
            return "";
        } else {
            // Backslashes are doubled first and single quotes escaped second. In the other order,
            // the backslash added before each quote would itself be doubled. So it's becomes
            // it\'s, and a\b becomes a\\b. The replacement strings are regex replacements, so each
            // backslash needs its own escape.
            rawString = rawString.replaceAll("\\\\", "\\\\\\\\");
            rawString = rawString.replaceAll("'", "\\\\'");
            return rawString;
        }
    }

    /**
     * Escapes backslashes, double quotes and control characters, so the text can stand inside a
     * JSON string value. Null stays null.
     */
    public static String escapeJson(String value) {
        if (value == null) {
            return null;
        }
        // Sixteen spare characters let a few escapes fit before the builder has to grow.
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '"') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }


    public static String formatDate(Date date, int format) {
        // Formats with this thread's cached formatter for the pattern, in the zone that formatter
        // was built with.
        return getDateFormat(format).format(date);
    }

    // One cached format per thread, replaced when another pattern is requested.
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat getDateFormat(int format) {

        // The pattern switch appears twice, once for an empty cache and once to compare with the
        // cached formatter. Both branches map the codes the same way and send unknown codes to
        // yyyyMMdd.
        SimpleDateFormat sdf = formatCache.get();
        String pattern;
        if (sdf == null) {
            switch (format) {
                case FORMAT_DATE:
                    pattern = "yyyy-MM-dd";
                    break;
                case FORMAT_DATETIME:
                    pattern = "yyyy-MM-dd HH:mm:ss";
                    break;
                default:
                case FORMAT_DAILY:
                    pattern = "yyyyMMdd";
            }
            // No Locale is passed, so the formatter uses the default locale at the time it is
            // built, which setLocale can change.
            sdf = new SimpleDateFormat(pattern);
            sdf.setTimeZone(defaultZone);
            formatCache.set(sdf);
        } else {
            switch (format) {
                case FORMAT_DATE:
                    pattern = "yyyy-MM-dd";
                    break;
                case FORMAT_DATETIME:
                    pattern = "yyyy-MM-dd HH:mm:ss";
                    break;
                default:
                case FORMAT_DAILY:
                    pattern = "yyyyMMdd";
            }
            // The cache keeps one pattern per thread, so alternating formats on the same thread
            // builds a new formatter at each switch. A formatter kept from an earlier call also
            // keeps its zone, even if defaultZone has changed since.
            if (!sdf.toLocalizedPattern().equals(pattern)) {
                formatCache.remove();
                sdf = new SimpleDateFormat(pattern);
                sdf.setTimeZone(defaultZone);
                formatCache.set(sdf);
            }

        }
        // Returns what the cache now holds, which is the formatter for the requested pattern.
        return formatCache.get();
    }

    public static String formatMillis(Long timeMillis, int format) {
        // Builds a new formatter on every call, always in the fixed +08:00 zone, whatever
        // defaultZone or the device zone is. A null timeMillis fails when it is unboxed.
        String pattern;
        switch (format) {
            case FORMAT_DATE:
                pattern = "yyyy-MM-dd";
                break;
            case FORMAT_DATETIME:
                pattern = "yyyy-MM-dd HH:mm:ss";
                break;
            default:
            case FORMAT_DAILY:
                pattern = "yyyyMMdd";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setTimeZone(chinaZone);
        return sdf.format(new Date(timeMillis));
    }

    public static String multiply(String value, double factor) {
        // Leading and trailing spaces are trimmed before parsing, and the result comes from
        // Double.toString, so " 2.5 " times 4 gives "10.0". Null or non-numeric text throws.
        return Double.toString(Double.parseDouble(value.trim()) * factor);
    }

    public static TimeZone timeZoneOf(String id) {
        // Resolves an id without touching defaultZone. Null means the device default, and an
        // unknown id gives GMT.
        return TimeZone.getTimeZone(id == null ? getDefaultZoneId() : id);
    }

    public static String getVersionName(Context context) {
        // Any failure, including an unknown package name, is printed and turned into an empty
        // string.
        try {
            PackageManager packageManager = context.getApplicationContext()
                    .getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    public static TimeZone getDefaultZone() {
        // Returns the shared zone, which isSameZone may have replaced since the class loaded.
        return defaultZone;
    }

    public static String getDefaultZoneId() {
        // Reads the device default on every call, unlike defaultZone, which changes only through
        // isSameZone.
        return TimeZone.getDefault().getID();
    }

    public static String getSystemLocaleCode(Context context) {
        // Maps the language of the first configured locale to the app's language codes, the same
        // codes that setLocale and localeFor accept. Configuration.getLocales requires API level
        // 24 or newer. Chinese gives zh_TW only when the country is TW and zh_CN for any other
        // region. Any unlisted language gives en_US.
        String language = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
        String code;
        switch (language) {
            case "fr":
                code = "fr_FR";
                break;
            case "es":
                code = "es_ES";
                break;
            case "pl":
                code = "pl";
                break;
            case "pt":
                code = "pt_BR";
                break;
            case "hr":
                code = "hr_HR";
                break;
            case "th":
                code = "th_TH";
                break;
            case "no":
                code = "no_NO";
                break;
            case "de":
                code = "de";
                break;
            case "nl":
                code = "nl_rNL";
                break;
            case "fi":
                code = "fi_rFI";
                break;
            case "sv":
                code = "sv_rSE";
                break;
            case "zh":
                if ("TW".equals(context.getResources().getConfiguration().getLocales().get(0).getCountry())) {
                    code = "zh_TW";
                } else {
                    code = "zh_CN";
                }
                break;
            default:
                code = "en_US";
                break;
        }
        return code;
    }

    public static String nextDay(String inputDate, int type) {
        // The input must be yyyy-MM-dd. It is parsed with the thread's cached formatter, so the
        // day boundary follows that formatter's zone. Calendar.add carries into the next month and
        // year, so a month's last day becomes the first of the next. Output is yyyyMMdd when type
        // is FORMAT_DAILY and yyyy-MM-dd otherwise. Unparsable input makes parseDate return null,
        // and setTime then throws.
        Calendar cal = Calendar.getInstance(defaultZone);
        cal.setTime(parseDate(inputDate, FORMAT_DATE));
        cal.add(Calendar.DATE, 1);
        Date date = cal.getTime();
        return type == FORMAT_DAILY ? AppUtils.formatDate(date, FORMAT_DAILY) : AppUtils.formatDate(date, FORMAT_DATE);
    }

    public static String plusDate(String inputDate, int type) {
        // Same result as nextDay, to which it delegates.
        return nextDay(inputDate, type);
    }

    public static String previousDay(String inputDate, int type) {
        // Mirror of nextDay, one day back: the first of a month becomes the last day of the month
        // before.
        Calendar cal = Calendar.getInstance(defaultZone);
        cal.setTime(parseDate(inputDate, FORMAT_DATE));
        cal.add(Calendar.DATE, -1);
        Date date = cal.getTime();
        return type == FORMAT_DAILY ? AppUtils.formatDate(date, FORMAT_DAILY) : AppUtils.formatDate(date, FORMAT_DATE);
    }

    public static String minusDate(String inputDate, int type) {
        // Same result as previousDay, to which it delegates.
        return previousDay(inputDate, type);
    }

    public static String shiftDays(String inputDate, int count, int inputFormat, int outputFormat) throws ParseException {
        // Moves back count - 1 days, giving the first day of a count-day window that ends on the
        // input. count 7 goes back six days, count 1 returns the same day, and count 0 moves one
        // day forward.
        Calendar cal = Calendar.getInstance(defaultZone);
        cal.setTime(parseDate(inputDate, inputFormat));
        cal.add(Calendar.DATE, -(count - 1));
        Date date = cal.getTime();
        return AppUtils.formatDate(date, outputFormat);
    }

    public static String shiftMonths(String inputDate, int count, int inputFormat, int outputFormat) throws ParseException {
        // Moves back count - 1 months in the same way. Calendar clamps the day of month, so the
        // 31st moved into a 30-day month lands on the 30th.
        Calendar cal = Calendar.getInstance(defaultZone);
        cal.setTime(parseDate(inputDate, inputFormat));
        cal.add(Calendar.MONTH, -(count - 1));
        Date date = cal.getTime();
        return AppUtils.formatDate(date, outputFormat);
    }

    public static String normalizeDate(String date, int outputFormat) {
        String outputDate;
        // With FORMAT_DAILY the input is yyyy-MM-dd and is returned as yyyyMMdd by parsing and
        // formatting. Otherwise the input is taken as yyyyMMdd and dashes are inserted by position
        // without parsing, so "abcdefgh" gives "abcd-ef-gh". Text shorter than six characters
        // throws.
        if (outputFormat == FORMAT_DAILY) {
            Calendar cal = Calendar.getInstance(defaultZone);
            cal.setTime(parseDate(date, FORMAT_DATE));
            outputDate = AppUtils.formatDate(cal.getTime(), FORMAT_DAILY);
        } else {
            outputDate = date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6);
        }
        return outputDate;
    }

    public static Date parseDate(String dateInStr, int format) {
        Date date;
        // Any failure, including null input, gives null instead of an exception. The formatter is
        // lenient and reads from the start without needing the whole text to match, so the
        // yyyy-MM-dd pattern also accepts a date followed by a time and ignores the rest.
        try {
            date = getDateFormat(format).parse(dateInStr);
        } catch (Exception e) {
            date = null;
        }
        return date;
    }

    public static Date toDateOnly(Date date) throws ParseException {
        // Formats and reparses with the seconds pattern on the same formatter. The returned Date
        // is the input with its milliseconds dropped; the time of day is kept.
        return getDateFormat(FORMAT_DATETIME).parse(getDateFormat(FORMAT_DATETIME).format(date));
    }

    public static void setLocale(String lang, Context context) {
        Locale locale;
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();

        // Each recognized code sets both the process-wide default Locale and the resources
        // configuration. An unrecognized code leaves both unchanged, but it is still stored
        // through BaseApplication.setLanguage and the configuration is still pushed. A null code
        // throws, as a switch on a null String does. Codes such as fi_rFI build a Locale with the
        // country part exactly as written.
        switch (lang) {
            case "pt_BR":
                locale = new Locale("pt", "BR");
                Locale.setDefault(locale);
                config.setLocale(locale);
                break;
            case "pl":
                locale = new Locale("pl", "");
                Locale.setDefault(locale);
                config.setLocale(locale);
                break;
            case "fr_FR":
                Locale.setDefault(Locale.FRENCH);
                locale = Locale.FRENCH;
                config.setLocale(locale);
                break;
            case "es_ES":
                locale = new Locale("es", "ES");
                Locale.setDefault(locale);
                config.setLocale(locale);
                break;
            case "zh_TW":
                Locale.setDefault(Locale.TRADITIONAL_CHINESE);
                locale = Locale.TRADITIONAL_CHINESE;
                config.setLocale(locale);
                break;
            case "zh_CN":
                Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
                locale = Locale.SIMPLIFIED_CHINESE;
                config.setLocale(locale);
                break;
            case "de":
                locale = Locale.GERMAN;
                Locale.setDefault(locale);
                config.setLocale(locale);
                break;
            case "no_NO":
                locale = new Locale("no", "NO");
                Locale.setDefault(locale);
                config.setLocale(locale);
                break;
            case "fi_rFI":
                locale = new Locale("fi", "rFI");
                Locale.setDefault(locale);
                config.setLocale(locale);
                break;
            case "sv_rSE":
                locale = new Locale("sv", "rSE");
                Locale.setDefault(locale);
                config.setLocale(locale);
                break;
            case "th_TH":
                locale = new Locale("th", "TH");
                Locale.setDefault(locale);
                config.setLocale(locale);
                break;
            case "hr_HR":
                locale = new Locale("hr", "HR");
                Locale.setDefault(locale);
                config.setLocale(locale);
                break;
            case "nl_rNL":
                locale = new Locale("nl", "rNL");
                Locale.setDefault(locale);
                config.setLocale(locale);
                break;
            case "en_US":
                locale = Locale.ENGLISH;
                Locale.setDefault(locale);
                config.setLocale(locale);
                break;
            default:
                break;
        }
        BaseApplication.setLanguage(lang);
        // Pushes the edited configuration into this context's resources, so later lookups through
        // it use the new locale.
        context.getResources().updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static void applyLanguage(String lang, Context context) {
        // Same effect as setLocale, to which it delegates.
        setLocale(lang, context);
    }

    public static String toLocaleCode(String lang) {
        String locale;

        // Converts an app language code into a language_COUNTRY style code. pl becomes pl_PL, de
        // becomes de_DE and nl_rNL becomes nl_NL; the other known codes, including fi_rFI and
        // sv_rSE, pass through unchanged. Null or unknown codes give en_US, because equals is
        // called on the literals.
        if ("fr_FR".equals(lang)) {
            locale = "fr_FR";
        } else if ("es_ES".equals(lang)) {
            locale = "es_ES";
        } else if ("zh_TW".equals(lang)) {
            locale = "zh_TW";
        } else if ("zh_CN".equals(lang)) {
            locale = "zh_CN";
        } else if ("pt_BR".equals(lang)) {
            locale = "pt_BR";
        } else if ("hr_HR".equals(lang)) {
            locale = "hr_HR";
        } else if ("pl".equals(lang)) {
            locale = "pl_PL";
        } else if ("th_TH".equals(lang)) {
            locale = "th_TH";
        } else if ("no_NO".equals(lang)) {
            locale = "no_NO";
        } else if ("de".equals(lang)) {
            locale = "de_DE";
        } else if ("nl_rNL".equals(lang)) {
            locale = "nl_NL";
        } else if ("en_US".equals(lang)) {
            locale = "en_US";
        } else if ("fi_rFI".equals(lang)) {
            locale = "fi_rFI";
        } else if ("sv_rSE".equals(lang)) {
            locale = "sv_rSE";
        } else {
            locale = "en_US";
        }
        return locale;
    }

    public static Locale localeFor(String code) {
        Locale locale;
        // Returns the same Locale that setLocale would apply for each code, without changing any
        // defaults. Unknown codes give English, and null throws in the switch.
        switch (code) {
            case "fr_FR":
                locale = Locale.FRENCH;
                break;
            case "es_ES":
                locale = new Locale("es", "ES");
                break;
            case "zh_TW":
                locale = Locale.TRADITIONAL_CHINESE;
                break;
            case "zh_CN":
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case "pt_BR":
                locale = new Locale("pt", "BR");
                break;
            case "hr_HR":
                locale = new Locale("hr", "HR");
                break;
            case "pl":
                locale = new Locale("pl", "");
                break;
            case "th_TH":
                locale = new Locale("th", "TH");
                break;
            case "no_NO":
                locale = new Locale("no", "NO");
                break;
            case "fi_rFI":
                locale = new Locale("fi", "rFI");
                break;
            case "sv_rSE":
                locale = new Locale("sv", "rSE");
                break;
            case "de":
                locale = Locale.GERMAN;
                break;
            case "nl_rNL":
                locale = new Locale("nl", "rNL");
                break;
            case "en_US":
            default:
                locale = Locale.ENGLISH;
        }

        return locale;
    }

    public static Resources createLocalizedResources(String lang) {
        Resources resources = BaseApplication.getInstance().getResources();
        // The configuration is copied, so the application's own resources keep their locale and
        // only the new Resources object uses lang. The new object shares the app's assets and
        // display metrics.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(localeFor(lang));
        return new Resources(resources.getAssets(), resources.getDisplayMetrics(), configuration);
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // Looks up the framework's status_bar_height dimension by name. If the name is not found,
        // getIdentifier returns 0 and getDimensionPixelSize throws Resources.NotFoundException.
        return resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"));
    }
}

/*
 * Static helpers that parse date strings with one SimpleDateFormat pattern and print them with
 * another, shift dates by days, months or years, and count the days in a month. Most methods catch
 * exceptions and return an empty string instead of throwing, so callers must treat "" as failure.
 */
package app.util2;

import app.util.ApiUrls;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * Parses yyyyMMdd input and reformats it; for example "20240315" with "dd/MM/yyyy" gives
     * "15/03/2024". A ParseException leaves the output "".
     */
    public static String convertCompactDate(String rowDate, String targetFormat) {

        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.US);
        SimpleDateFormat t = new SimpleDateFormat(targetFormat, Locale.US);

        String output = "";
        try {
            Date date = f.parse(rowDate);
            output = t.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return output;
    }

    /**
     * Same as convertCompactDate but with a caller-given input pattern; any exception, including
     * an invalid pattern, yields "".
     */
    public static String convertDate(String rowDate, String rowFormat, String targetFormat) {

        SimpleDateFormat f = new SimpleDateFormat(rowFormat, Locale.US);
        SimpleDateFormat t = new SimpleDateFormat(targetFormat, Locale.US);

        String output = "";
        try {
            Date date = f.parse(rowDate);
            output = t.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return output;
    }

    /**
     * Formats the calendar's instant with a US-locale pattern; any failure returns "".
     */
    public static String formatCalendar(Calendar myCal, String targetFormat) {
        SimpleDateFormat t = new SimpleDateFormat(targetFormat, Locale.US);
        String output = "";
        try {
            output = t.format(myCal.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return output;
    }

    public static String formatDate(Date myDate, String targetFormat) {
        SimpleDateFormat t = new SimpleDateFormat(targetFormat, Locale.US);
        String output = "";
        try {
            output = t.format(myDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return output;
    }

    public static String addDays(String input, int addDays, String inputFormat, String outputFormat) {

        Calendar c = Calendar.getInstance();
        // The locale follows ApiUrls.useSystemLocale, which matters for patterns with month or day
        // names.
        SimpleDateFormat inSDF = new SimpleDateFormat(inputFormat, ApiUrls.useSystemLocale ? Locale.getDefault() : Locale.US);
        SimpleDateFormat outSDF = new SimpleDateFormat(outputFormat, ApiUrls.useSystemLocale ? Locale.getDefault() : Locale.US);

        try {
            c.setTime(inSDF.parse(input));
            // Calendar.add carries into month and year; for example "20240130" plus 3 days with
            // pattern yyyyMMdd gives "20240202".
            c.add(Calendar.DATE, addDays);  // number of days to add
            return outSDF.format(c.getTime());
        } catch (Exception e) {
            System.out.println(e.toString());
            return "";
        }
    }

    public static String addMonths(String input, int addMonths, String inputFormat, String outputFormat) {

        Calendar c = Calendar.getInstance();
        SimpleDateFormat inSDF = new SimpleDateFormat(inputFormat, ApiUrls.useSystemLocale ? Locale.getDefault() : Locale.US);
        SimpleDateFormat outSDF = new SimpleDateFormat(outputFormat, ApiUrls.useSystemLocale ? Locale.getDefault() : Locale.US);

        try {
            c.setTime(inSDF.parse(input));
            // Calendar.add clamps the day to the target month's length; for example 2024-01-31
            // plus 1 month gives 2024-02-29.
            c.add(Calendar.MONTH, addMonths);  // number of months to add
            return outSDF.format(c.getTime());
        } catch (Exception e) {
            System.out.println(e.toString());
            return "";
        }
    }

    /**
     * Month is 1-based text ("2" for February); non-numeric input throws NumberFormatException,
     * which is not caught here.
     */
    public static int getDaysInMonth(String year, String month) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, Integer.parseInt(year));
        calendar.set(Calendar.MONTH, Integer.parseInt(month) - 1);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // Rolling the date back from day 1 wraps to the last day of the same month without
        // changing the month; for example year "2024", month "2" gives 29.
        calendar.roll(Calendar.DATE, -1);
        return calendar.get(Calendar.DATE);
    }

    public static String addYears(String input, int addYears, String inputFormat, String outputFormat) {

        Calendar c = Calendar.getInstance();
        SimpleDateFormat inSDF = new SimpleDateFormat(inputFormat, ApiUrls.useSystemLocale ? Locale.getDefault() : Locale.US);
        SimpleDateFormat outSDF = new SimpleDateFormat(outputFormat, ApiUrls.useSystemLocale ? Locale.getDefault() : Locale.US);

        try {
            c.setTime(inSDF.parse(input));
            c.add(Calendar.YEAR, addYears);  // number of years to add
            return outSDF.format(c.getTime());
        } catch (Exception e) {
            System.out.println(e.toString());
            return "";
        }
    }

    /**
     * Uses the device's default locale, and has no catch, so an invalid pattern throws
     * IllegalArgumentException.
     */
    public static String getCurrentDate(String myDateFormat)
    {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(myDateFormat);

        return simpleDateFormat.format(date);
    }
}

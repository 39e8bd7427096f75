package com.meltato.util.format;

import com.meltato.processer.server.EMAServer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Small helpers shared by the EMA app's pages.
 */
public class BaseUtilClass {

    /**
     * Reads the ECU list stored under "ecuId". The text is a JSON object from system id to an array
     * of ECU ids, e.g. {"S1":["216000012345","216000012346"]}. When id is one of the system ids,
     * that system's ECUs are returned; for any other id (a user id) the ECUs of all systems, in
     * order.
     *
     * @return the ECU ids, or null when there is no text, it cannot be read or it holds no ECU
     */
    public static ArrayList<String> dealWithJSONObjectAboutECUList(String ecuIdJson, String id) {
        if (ecuIdJson == null || ecuIdJson.equals("")) {
            return null;
        }
        ArrayList<String> ecuList = new ArrayList<String>();
        try {
            JSONObject systems = new JSONObject(ecuIdJson);
            boolean oneSystem = systems.has(id);
            Iterator<String> keys = systems.keys();
            while (keys.hasNext()) {
                String systemId = keys.next();
                if (oneSystem && !systemId.equals(id)) {
                    continue;
                }
                JSONArray ecus = systems.getJSONArray(systemId);
                for (int i = 0; i < ecus.length(); i++) {
                    ecuList.add(ecus.getString(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return ecuList.isEmpty() ? null : ecuList;
    }

    /**
     * Reads the country stored under "country", a JSON object with the English and the Chinese
     * name, e.g. {"en":"China","zh":"中国"}.
     *
     * @param otherLocale false for the English and French screens, true for the others (Chinese)
     * @return the name, or null when there is no text or it cannot be read
     */
    public static String dealWithJSONObjectAboutCountry(String countryJson, boolean otherLocale) {
        if (countryJson == null || countryJson.equals("")) {
            return null;
        }
        try {
            JSONObject country = new JSONObject(countryJson);
            return country.getString(otherLocale ? "zh" : "en");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The id shown for an ECU: a shared ECU (see EMAServer.sharedECUList) shows the id of the ECU
     * it shares, any other ECU its own id.
     */
    public static String changeSharedECU(String ecuId) {
        String sharedECU = EMAServer.sharedECUList.get(ecuId);
        return sharedECU != null ? sharedECU : ecuId;
    }

    /**
     * The text of an input field, or null when it is empty or blank.
     */
    public static String getTextValue(CharSequence text) {
        String value = text.toString();
        return value.trim().equals("") ? null : value;
    }

    /**
     * An energy value with two decimals, e.g. "12.5" gives "12.50"; a missing value gives "0.00".
     */
    public static String KeepTwoDemicals(String energy) {
        if (energy == null || energy.equals("")) {
            return "0.00";
        }
        return String.format(Locale.US, "%.2f", Double.valueOf(energy));
    }

    /**
     * The number typed or shown in a field, or "0" when the field holds no number.
     */
    public static String checkEnergy(CharSequence text) {
        String value = text.toString().trim();
        try {
            new BigDecimal(value);
            return value;
        } catch (NumberFormatException e) {
            return "0";
        }
    }

    /**
     * The benefit of an energy at a rate (energy × rate), as plain decimal text.
     */
    public static String CalculatorBenefits(String energy, String rate) {
        return new BigDecimal(energy).multiply(new BigDecimal(rate)).toPlainString();
    }

    /**
     * A benefit for display, with the same steps as the home page: from 10,000 in K, from 1E07
     * in M and from 1E10 in B, each with two decimals, e.g. 25,400,000 gives "25.40M".
     */
    public static String unitConversion(String benefits) {
        double value = Double.parseDouble(benefits);
        if (value >= 1E10) {
            return String.format(Locale.US, "%.2fB", value / 1E09);
        } else if (value >= 1E07) {
            return String.format(Locale.US, "%.2fM", value / 1E06);
        } else if (value >= 10000.0) {
            return String.format(Locale.US, "%.2fK", value / 1000.0);
        }
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Converts a yyyy-MM-dd date for the server. Mode "2" gives yyyyMMdd; any other mode leaves
     * the date as it is.
     */
    public static String changeDateFormat(String date, String mode) {
        if ("2".equals(mode)) {
            return date.replace("-", "");
        }
        return date;
    }
}

/*
 * Loads country/state lists and a sorted time zone list from JSON files in the app's assets
 * through ParseUtils. Each country file holds one object whose RECORDS value is itself a list of
 * records. Any exception, including an empty top-level list at get(0), leaves the result as an
 * empty list.
 */
package app.util2;

import com.lorsator.emapp.BaseApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegionDataLoader {
    public static List<Map<String, String>> getCountryStates(boolean isChinese) {
        List<Map<String, String>> countryStateList = new ArrayList<>();

        try {
            // isChinese only picks the language of the file.
            String fileName = isChinese ? "country_state_cn.json" : "country_state_en.json";

            List<Map<String, String>> jsonObjectList = ParseUtils.parseStringMapList(ParseUtils.readAssetText(fileName));
            Map<String, String> jsonObject = jsonObjectList.get(0);
            String records = jsonObject.get("RECORDS");
            countryStateList = ParseUtils.parseStringMapList(records);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return countryStateList;
    }

    public static List<Map<String, String>> getCountryStatesByArea(boolean isChinese) {
        List<Map<String, String>> countryStateList = new ArrayList<>();
        String file = "";

        try {
            String area = BaseApplication.getApStorageInfo().getAppArea();
            // Case-insensitive, so "cn" also selects the China file, and isChinese is then
            // ignored.
            if ("CN".equalsIgnoreCase(area)) {
                file = "china_country_state.json";
            } else {
                file = isChinese ? "country_state_cn.json" : "country_state_en.json";
            }
            List<Map<String, String>> jsonObjectList = ParseUtils.parseStringMapList(ParseUtils.readAssetText(file));
            Map<String, String> jsonObject = jsonObjectList.get(0);
            String records = jsonObject.get("RECORDS");
            countryStateList = ParseUtils.parseStringMapList(records);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return countryStateList;
    }

    public static List<Map<String, String>> getTimezones() {
        List<Map<String, String>> timezoneList = new ArrayList<>();
        String[] timezones = new String[0];
        try {
            String timezonesStr = ParseUtils.readAssetJsonValue("timezone.json", "timezone");
            // If reading or parsing throws, timezones stays the empty array and an empty list is
            // sorted and returned.
            timezones = new String[ParseUtils.parseStringArray(timezonesStr).length];
            timezones = ParseUtils.parseStringArray(timezonesStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (String timezone : timezones) {
            Map<String, String> timeZoneItem = new HashMap<>();
            // Splits at the first slash only: "America/New_York" gives area America and timezone
            // New_York, "America/Argentina/Salta" gives timezone Argentina/Salta, and "UTC" fills
            // both fields with UTC.
            if (timezone.contains("/")) {
                String area = timezone.substring(0, timezone.indexOf("/"));
                String value = timezone.substring(timezone.indexOf("/") + 1);
                timeZoneItem.put("area", area);
                timeZoneItem.put("timezone", value);
            } else {
                timeZoneItem.put("area", timezone);
                timeZoneItem.put("timezone", timezone);
            }
            timezoneList.add(timeZoneItem);
        }
        // Groups the entries by area through ParseUtils.sortByStringKey before returning.
        ParseUtils.sortByStringKey(timezoneList, "area");

        return timezoneList;
    }
}

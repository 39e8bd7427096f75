/*
 * Conversion helpers for device replies and asset files. They turn numbers into text without
 * trailing zeros and parse text leniently, falling back to 0 or a default. They also pad strings,
 * read C strings, parse JSON with fastjson into arrays, lists and lists of maps, sort and
 * de-duplicate such map lists, and read asset text. Most parse and format methods catch their own
 * exceptions and return a fallback rather than throw. parseObjectMapList is the entry point
 * CommUtils uses for replies, and the numeric sorts reuse parseDoubleSafe, so absent or unreadable
 * values sort as 0.
 */
package app.util2;

import android.content.res.AssetManager;
import android.util.Log;

import com.lorsator.emapp.BaseApplication;

import com.alibaba.fastjson.JSONArray;

import com.orhanobut.logger.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import com.alibaba.fastjson.JSONReader;
import com.alibaba.fastjson.JSON;

public class ParseUtils {
    /**
     * With is0000 each pass prepends "0", e.g. "7" to length 3 gives "007"; otherwise each pass
     * appends a NUL char, so "ab" to length 4 gives "ab\0\0". Strings already at least length long
     * come back unchanged.
     */
    public static String padString(boolean is0000, String str, final int length){
        while (str.length() < length) {
            StringBuffer sb = new StringBuffer();
            if(is0000){
                sb.append("0");
            }else{
                sb.append(str);
                str = "\0";
            }
            str = sb.append(str).toString();
        }
        return str;
    }

    /**
     * get c string
     */
    public static String readCString(byte[] pCommbytes, int pOffset, int pLen) {
        // Copies at most pLen bytes starting at pOffset, stopping at the first zero byte; i ends
        // as the count copied and trims the decoded string, e.g. bytes A B 0 C with length 4 give
        // "AB". Bytes are decoded with the platform default charset, and an index past the array
        // end is logged and yields an empty string.
        int i = 0;
        String strReturn = "";
        byte[] byteCommand = new byte[pLen + 1];
        try {
            for (; i < pLen && pOffset + i < (pOffset + pLen); i++) {
                if (pCommbytes[pOffset + i] == 0) {
                    break;
                } else {
                    byteCommand[i] = pCommbytes[pOffset + i];
                }
            }
            strReturn = new String(byteCommand);
        } catch (Exception e) {
            Logger.e(e, "Resolve");
        }
        return strReturn.substring(0, Math.min(i, strReturn.length()));
    }

    /**
     * @description double to string
     */
    public static String doubleToPlainString(double value) {
        try {
            // 將 -0.0 轉為 0.0
            if(value == 0.0){
                value = 0.0;
            }
            // Going through String.valueOf uses the double's shortest decimal text, then trailing
            // zeros are stripped: 1.50 gives "1.5" and 100.0 gives "100" with no exponent. NaN and
            // infinities make BigDecimal throw, so they come back as "0".
            return new BigDecimal(String.valueOf(value))
                    .stripTrailingZeros().toPlainString();
        } catch (Exception e) {
            Log.e("Resolve", e.toString());
            return "0";
        }
    }

    /**
     * Null, the text "null" or an empty string are replaced by defaultVal before parsing, but text
     * that is present and not numeric returns 0, not defaultVal, e.g. "abc" with default -1 gives
     * 0.
     */
    public static double toDoubleOrDefault(final Object doubleToCover, final double defaultVal) {
        try {
            Object tempVar = doubleToCover;
            if ((tempVar == null || "null".equalsIgnoreCase(String.valueOf(tempVar)) ||
                    String.valueOf(tempVar).isEmpty())) {
                tempVar = defaultVal;
            }

            return Double.parseDouble(new BigDecimal(String.valueOf(tempVar)).stripTrailingZeros()
                    .toPlainString());
        } catch (Exception e) {
            Log.e("Resolve", e.toString());
            return 0;
        }
    }

    /**
     * @description string to double
     */
    public static double parseDoubleSafe(String payload) {
        // Null, "null" and empty input count as "0", and non-numeric text is logged and also gives
        // 0, so callers cannot tell a bad value from zero.
        try {
            String data = payload;
            if ((data == null || "null".equalsIgnoreCase(data) || data.isEmpty())) {
                data = "0";
            }
            return Double.parseDouble(new BigDecimal(data).stripTrailingZeros().toPlainString());
        } catch (Exception e) {
            Log.e("Resolve", e.toString());
            return 0;
        }
    }

    public static double parseNumberSafe(String payload) {
        return parseDoubleSafe(payload);
    }

    /**
     * @description object to string
     */
    public static String toPlainNumberString(final Object payload) {
        // Null or empty input gives "0", as does any text that is not a number, including "null",
        // because Double.parseDouble throws on it.
        String result = "0";
        try {
            if ((payload == null || String.valueOf(payload).isEmpty())) {
                return result;
            }

            String data = String.valueOf(payload);
            // Any value equal to zero, such as "0.000" or "-0.0", becomes plain "0" before
            // formatting; other values lose trailing zeros, e.g. "12.500" gives "12.5" and "1E3"
            // gives "1000".
            if (Double.parseDouble(data) == 0) {
                data = "0";
            }
            result = new BigDecimal(String.valueOf(data)).stripTrailingZeros().toPlainString();
        } catch (Exception e) {
            Log.e("Resolve", e.toString());
            return result;
        }
        return result;
    }

    /**
     * @description object to string (w/ default string value)
     */
    public static String toPlainNumberStringOr(final Object payload, final String defaultStr) {
        // Same conversion as toPlainNumberString, but null, empty or non-numeric input returns
        // defaultStr instead of "0".
        String result;
        try {
            if ((payload == null || String.valueOf(payload).isEmpty())) {
                return defaultStr;
            }

            String data = String.valueOf(payload);
            if (Double.parseDouble(data) == 0) {
                data = "0";
            }
            result = new BigDecimal(String.valueOf(data)).stripTrailingZeros().toPlainString();
        } catch (Exception e) {
            Log.e("Resolve", e.toString());
            return defaultStr;
        }
        return result;
    }

    /**
     * @description calculate string divide by given number with formatting
     */
    public static String divideFormatted(String wholeData, int divideBy, int decimalPlace) {
        // Formats the quotient US-style with at most decimalPlace fraction digits and no grouping;
        // NumberFormat rounds half-even by default, so "1234" / 100 with 1 place gives "12.3" and
        // "125" / 100 with 1 place gives "1.2". Null, "null", empty or non-numeric input gives
        // "0".
        String returnData = "0";
        if(wholeData != null && !"null".equalsIgnoreCase(wholeData) && !wholeData.isEmpty()) {
            try {
                double dataForm2 = Double.parseDouble(wholeData);
                dataForm2 = dataForm2 / divideBy;
                NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
                nf.setMaximumFractionDigits(decimalPlace);
                nf.setGroupingUsed(false);
                returnData = String.valueOf(nf.format(dataForm2));
            } catch (Exception e) {
                // 解析失敗時保留預設值
            }
            returnData = returnData.replace(",", "");
            return returnData;
        }else{
            return returnData;
        }
    }

    /**
     * @description calculate string divide by given number with formatting (w/ default string value)
     */
    public static String divideFormattedOr(String wholeData, int divideBy, int decimalPlace, String defaultStr) {
        String returnData = defaultStr;
        // Unlike divideFormatted, null, "null", empty, "--" and non-numeric input all return
        // defaultStr, so a placeholder passes straight through.
        if(wholeData != null && !"null".equalsIgnoreCase(wholeData) && !wholeData.isEmpty() && !"--".equals(wholeData)) {
            try {
                double dataForm2 = Double.parseDouble(wholeData);
                dataForm2 = dataForm2 / divideBy;
                NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
                nf.setMaximumFractionDigits(decimalPlace);
                nf.setGroupingUsed(false);
                returnData = String.valueOf(nf.format(dataForm2));
            } catch (Exception e) {
                return returnData;
            }
            returnData = returnData.replace(",", "");
            return returnData;
        }else{
            return returnData;
        }
    }

    /**
     * @description reads file from asset and outputs as string
     */
    public static String readAssetText(String pFilename) {
        // Concatenates every line of the asset with no separator, since readLine drops line
        // breaks; any failure is logged and "" returned, and the reader is closed in finally
        // whether or not it was opened.
        String strReturn = "";
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        try {
            AssetManager am = BaseApplication.getInstance().getApplicationContext().getAssets();
            reader = new BufferedReader(new InputStreamReader(am.open(pFilename), StandardCharsets.UTF_8));
            String line = "";
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            strReturn = builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(e, "Resolve");
        } finally {
            closeReader(reader);
        }
        return strReturn;
    }

    /** Closes an asset reader that may not have been opened; a failure to close is logged. */
    private static void closeReader(BufferedReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (Exception e) {
                Logger.e(e, "Resolve");
            }
        }
    }

    /**
     * Reads the asset as a JSON array of objects and returns the text of the value under pFindKey.
     * Every key of every object is scanned and the last match wins, e.g. [{"k":1},{"k":2}] with
     * "k" gives "2"; a missing key, or a parse error before the key is reached, leaves "".
     */
    public static String readAssetJsonValue(String pFilename, String pFindKey) {
        String strReturn = "";
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        try {
            AssetManager am = BaseApplication.getInstance().getApplicationContext().getAssets();
            reader = new BufferedReader(new InputStreamReader(am.open(pFilename), StandardCharsets.UTF_8));
            String line = "";
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            String content = builder.toString();
            JSONReader jreader = null;
            try {
                jreader = new JSONReader(new StringReader(content));
                jreader.startArray();
                List<Map<String, String>> nModuleList = new ArrayList<Map<String, String>>();
                while (jreader.hasNext()) {
                    jreader.startObject();
                    while (jreader.hasNext()) {
                        String key = jreader.readString();
                        String data = jreader.readObject().toString();
                        if (pFindKey.equals(key)) {
                            strReturn = data;
                        }
                    }
                    jreader.endObject();
                }
                jreader.endArray();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(e, "Resolve");
        } finally {
            closeReader(reader);
        }
        return strReturn;
    }

    /**
     * Returns each element's toString, so nested objects come back as their JSON text; a parse
     * error is printed and an empty array returned.
     */
    public static String[] parseStringArray(String pResponse) {
        String[] aryResult = new String[0];
        try {
            JSONArray list = JSON.parseArray(pResponse);
            aryResult = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                aryResult[i] = list.get(i).toString();
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        return aryResult;
    }

    /**
     * Null input returns an empty array; fastjson converts each element to String, and JSON nulls
     * are replaced by defaultValue.
     */
    public static String[] parseStringArrayOrDefault(String pResponse, final String defaultValue) {
        if (pResponse == null) {
            return new String[0];
        }
        String[] aryResult = new String[0];
        try {
            List<String> list = JSON.parseArray(pResponse, String.class);
            aryResult = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) == null) {
                    aryResult[i] = defaultValue;
                } else {
                    aryResult[i] = list.get(i);
                }
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        return aryResult;
    }

    /**
     * JSON nulls and elements whose text is empty both become defaultValue; a parse error is
     * printed and an empty list returned.
     */
    public static List<String> parseStringList(String pResponse, final String defaultValue) {
        List<String> aryResult = new ArrayList<String>();
        try {
            JSONArray list = JSON.parseArray(pResponse);
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) == null || list.get(i).toString().isEmpty()) {
                    aryResult.add(defaultValue);
                } else {
                    aryResult.add(list.get(i).toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return aryResult;
    }

    /**
     * Accepts a JSON array of objects or a single bare object, turning each object into a HashMap
     * of text values with JSON null stored as "". Input that starts with a newline has every
     * newline removed first. Null or "null" input gives an empty list, and on a parse error the
     * rows finished so far are returned.
     */
    public static List<Map<String, String>> parseStringMapList(String strReturn) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        if(strReturn != null && !"null".equalsIgnoreCase(strReturn)) {
            if (strReturn.startsWith("\n")) {
                strReturn = strReturn.replace("\n", "");
            }
            // Wrapping happens only when the text neither starts with "[" nor ends with "]", e.g.
            // {"a":1} becomes [{"a":1}] while an array is left alone.
            if (!strReturn.startsWith("[") && !strReturn.endsWith("]")) {
                strReturn = "[" + strReturn + "]";
            }
            JSONReader jreader = null;
            try {
                jreader = new JSONReader(new StringReader(strReturn));
                jreader.startArray();

                while (jreader.hasNext()) {
                    jreader.startObject();
                    Map<String, String> row = new HashMap<String, String>();
                    while (jreader.hasNext()) {
                        String key = jreader.readString();
                        Object data = jreader.readObject();
                        if (data != null) {
                            row.put(key, data.toString());
                        } else {
                            row.put(key, "");
                        }
                    }
                    rows.add(row);
                    jreader.endObject();
                }
                jreader.endArray();
            } catch (Exception e) {
                System.out.println(e.toString());
            }
        }
        return rows;
    }

    /**
     * Same normalising and reading as parseStringMapList, but values keep the types fastjson
     * reads, such as numbers, strings or nested JSON values, and JSON null is stored as the string
     * "0". CommUtils decodes replies and their nested messagedata through this method.
     */
    public static List<Map<String, Object>> parseObjectMapList(String strReturn) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        if(strReturn != null && !"null".equalsIgnoreCase(strReturn)) {
            if (strReturn.startsWith("\n")) {
                strReturn = strReturn.replace("\n", "");
            }
            if (!strReturn.startsWith("[") && !strReturn.endsWith("]")) {
                strReturn = "[" + strReturn + "]";
            }
            JSONReader jreader = null;
            try {
                jreader = new JSONReader(new StringReader(strReturn));
                jreader.startArray();

                while (jreader.hasNext()) {
                    jreader.startObject();
                    Map<String, Object> row = new HashMap<String, Object>();
                    while (jreader.hasNext()) {
                        String key = jreader.readString();
                        Object data = jreader.readObject();
                        if (data != null) {
                            row.put(key, data);
                        } else {
                            row.put(key, "0");
                        }
                    }
                    rows.add(row);
                    jreader.endObject();
                }
                jreader.endArray();
            } catch (Exception e) {
                System.out.println(e.toString());
            }
        }
        return rows;
    }

    /**
     * Sorts in place by the value under cmdKey, read with parseDoubleSafe and truncated to long,
     * so "3.9" and "3.1" tie and missing or non-numeric values sort as 0. Collections.sort is
     * stable, so tied rows keep their order.
     */
    public static void sortByNumericKeyAsc(List<Map<String, Object>> response, final String cmdKey) {
        Collections.sort(response, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                Long l = new Double(parseDoubleSafe(String.valueOf(o1.get(cmdKey)))).longValue();
                return l.compareTo(Long.valueOf(new Double(parseDoubleSafe(String.valueOf(o2.get(cmdKey)))).longValue()));
            }
        });
    }

    /**
     * Same keys as sortByNumericKeyAsc, compared the other way round to give descending order.
     */
    public static void sortByNumericKeyDesc(List<Map<String, Object>> response, final String cmdKey) {
        Collections.sort(response, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                Long lA = new Double(parseDoubleSafe(String.valueOf(o1.get(cmdKey)))).longValue();
                Long lB = new Double(parseDoubleSafe(String.valueOf(o2.get(cmdKey)))).longValue();
                return lB.compareTo(lA);
            }
        });
    }

    /**
     * Values are normalised by toPlainNumberString before Long.valueOf, so "10.0" compares as 10
     * and a missing value as 0. They must be whole numbers: a remaining fraction such as "2.5"
     * makes Long.valueOf throw NumberFormatException out of the sort.
     */
    public static void sortByLongKey(List<Map<String, String>> response, final String cmdKey) {
        Collections.sort(response, new Comparator<Map<String, String>>() {
            public int compare(Map<String, String> o1, Map<String, String> o2) {
                return Long.valueOf(toPlainNumberString((o1.get(cmdKey)))).compareTo(Long.valueOf(toPlainNumberString(o2.get(cmdKey))));
            }
        });
    }

    /**
     * Compares the raw strings lexicographically, so "10" sorts before "9"; every map needs a
     * non-null value for cmdKey, since compareTo is called on both sides.
     */
    public static void sortByStringKey(List<Map<String, String>> response, final String cmdKey) {
        Collections.sort(response, new Comparator<Map<String, String>>() {
            public int compare(Map<String, String> o1, Map<String, String> o2) {
                return o1.get(cmdKey).compareTo(o2.get(cmdKey));
            }
        });
    }

    /**
     * Natural String order, comparing char values so uppercase letters sort before lowercase; null
     * elements are not allowed.
     */
    public static void sortStrings(List<String> response) {
        Collections.sort(response, new Comparator<String>() {
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });
    }

    /**
     * Copies each element into a new list through Class.cast, which lets null through and throws
     * ClassCastException for an element of another type; anything that is not a List gives an
     * empty list.
     */
    public static <T> List<T> castList(Object obj, Class<T> clazz) {
        List<T> result = new ArrayList<T>();
        if (obj instanceof List<?>) {
            for (Object o : (List<?>) obj) {
                result.add(clazz.cast(o));
            }
            return result;
        }
        return result;
    }

    /**
     * @description reads file from asset and outputs as string, keeping line breaks
     */
    public static String readAssetTextWithLineBreaks(String pFilename) {
        // Like readAssetText but appends "\n" after every line, including the last, so a file
        // ending without a newline still gains one.
        String strReturn = "";
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        try {
            AssetManager am = BaseApplication.getInstance().getApplicationContext().getAssets();
            reader = new BufferedReader(new InputStreamReader(am.open(pFilename), StandardCharsets.UTF_8));
            String line = "";
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }
            strReturn = builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(e, "Resolve");
        } finally {
            closeReader(reader);
        }
        return strReturn;
    }

    /**
     * Keeps one row per value of key: the LinkedHashMap keeps the order in which each value first
     * appears, but a later row with the same value replaces the earlier one, e.g. rows a1 (id 1),
     * b (id 2), a2 (id 1) give [a2, b]. Rows lacking the key are grouped under null. The returned
     * maps are the input maps themselves, each with key written back to its own value.
     */
    public static List<Map<String, String>> distinctByKey(List<Map<String, String>> dataList, String key){
        List<Map<String, String>> mapList = new ArrayList();
        Map<String, Map<String, String>> maps = new LinkedHashMap<String, Map<String, String>>();
        List<Map<String,String>> keyList = new ArrayList<Map<String, String>>();
        for(int i = 0; i < dataList.size(); i++){
            Map<String, String> data = dataList.get(i);
            maps.put(data.get(key), data);
        }
        for(String dataKey : maps.keySet()){
            Map<String, String> dataS = maps.get(dataKey);
            dataS.put(key, dataKey);
            mapList.add(dataS);
        }
        return mapList;
    }

    /**
     * Same de-duplication as distinctByKey for object-valued rows; the value under key is cast to
     * String, so a non-String value, such as a number read by parseObjectMapList, throws
     * ClassCastException.
     */
    public static List<Map<String, Object>> distinctByKeyObject(List<Map<String, Object>> dataList, String key){
        List<Map<String, Object>> mapList = new ArrayList();
        Map<String, Map<String, Object>> maps = new LinkedHashMap<String, Map<String, Object>>();
        List<Map<String,Object>> keyList = new ArrayList<Map<String, Object>>();
        for(int i = 0; i < dataList.size(); i++){
            Map<String, Object> data = dataList.get(i);
            maps.put((String) data.get(key), data);
        }
        for(String dataKey : maps.keySet()){
            Map<String, Object> dataS = maps.get(dataKey);
            dataS.put(key, dataKey);
            mapList.add(dataS);
        }
        return mapList;
    }
}

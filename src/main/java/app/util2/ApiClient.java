/*
 * Builds signed form POST requests to the configured API server and reduces two of its JSON
 * replies to lists of string maps. postRequest adds the fixed credential and language fields to
 * the caller's map. It then joins the sorted pairs with buildSortedParams, signs that text with
 * signParams (which first reshapes it through buildParamString), adds the signature as checkcode
 * and posts every entry synchronously. addUserInfo and checkSystemInfoValid each call postRequest
 * with a fixed path and turn the nested code/data replies parsed by ParseUtils into small result
 * maps.
 */
package app.util2;

import android.util.Log;

import com.lorsator.emapp.BaseApplication;

import app.util.ApiUrls;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Orders keys by String.compareTo, that is by UTF-16 code units, which is the same order a TreeMap
 * without a comparator already uses.
 */
class KeyComparator implements Comparator<String> {
    public int compare(String o1, String o2) {
        return o1.compareTo(o2);
    }
}



public class ApiClient {
    /**
     * Log tag for the failed-response message in postRequest.
     */
    private final String tag = "Communication";

    // Compares letter by letter in A-Z, a-z order; an equal prefix counts as before when first is not longer
    private static boolean isAlphabeticallyBefore(String first, String second) {
        // Any character outside these 52 letters gets indexOf -1, so digits, underscores and other
        // symbols rank before every letter and tie with each other. Upper case ranks before all
        // lower case, e.g. "Z" (25) comes before "a" (26).
        String abcBig = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String abcSmall = "abcdefghijklmnopqrstuvwxyz";
        String abc = abcBig + abcSmall;
        int minLength = 0;
        if (first.length() <= second.length()) {
            minLength = first.length();
        } else {
            minLength = second.length();
        }
        for (int i = 0; i < minLength; i++) {
            int pos1 = abc.indexOf(first.substring(i, i + 1));
            int pos2 = abc.indexOf(second.substring(i, i + 1));
            if (pos1 < pos2) {
                return true;
            } else if (pos1 > pos2) {
                return false;
            }
        }
        // Reached only when the shared prefix matches; "ab" against "abc" gives true, and two
        // equal strings also give true, which the sort below treats as already in order.
        return first.length() <= second.length();
    }

    //param sort
    public static String buildSortedParams(HashMap<String, String> params) {
        StringBuilder join = new StringBuilder();
        List<String> keys = new ArrayList<String>();
        Iterator keyIt = params.keySet().iterator();
        while (keyIt.hasNext()) {
            keys.add((String) keyIt.next());
        }
        // Swap sort: min never moves from i, so position i is swapped with each later key that
        // ranks strictly before it, leaving the smallest key at i after the inner loop; e.g. [b,
        // a] becomes [a, b] because "b" (27) is not before "a" (26).
        for (int i = 0; i < keys.size(); i++) {
            int min = i;
            for (int j = i + 1; j < keys.size(); j++) {
                if (!(isAlphabeticallyBefore(keys.get(min), keys.get(j)) == true)) {
                    String temp = keys.get(min);
                    keys.set(min, keys.get(j));
                    keys.set(j, temp);
                }
            }
        }
        // Keys and values are appended with no separator, so {b=2, a=1} yields "a1b2".
        for (String key : keys) {
            String value = params.get(key);
            join.append(key);
            join.append(value);
        }
        return join.toString();
    }

    // HMAC-SHA1 of the URL-encoded parameter string as 40 upper-case hex digits
    private String signParams(String joinedParams) {
        // Stays null if anything in the try block throws, and postRequest then stores that null as
        // checkcode.
        String result = null;
        // The secret's bytes come from the platform default charset.
        SecretKeySpec signingKey = new SecretKeySpec(ApiUrls.appSecret.getBytes(), "HmacSHA1");
        try {
            String paramString = buildParamString(joinedParams);
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
            // URLEncoder turns spaces into "+", so the replace rewrites them as %20; a literal
            // plus is already encoded as %2B and is not touched.
            byte[] rawHmac = mac.doFinal((URLEncoder.encode(paramString, "utf-8").replaceAll("\\+", "%20").getBytes()));
            if (rawHmac != null) {
                // BigInteger drops leading zeros, so the hex can be shorter than 40 digits; %40s
                // left-pads it with spaces, which become zeros, restoring the full 20-byte SHA-1
                // width.
                result = String.format("%40s", new BigInteger(1, rawHmac).toString(16)).replace(" ", "0").toUpperCase();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Splits the text on & into pairs and each pair on =, keeping the key and the part up to the
     * next = (a pair with no = gets an empty value). It then concatenates key and value in key
     * order, and a later pair with the same key replaces an earlier one.
     */
    private String buildParamString(String paramString) {
        StringBuilder paramValueBuilder = new StringBuilder();
        String str_params[] = paramString.split("&");
        Map<String, String> param_key_values = new TreeMap<String, String>();
        for (String str_temp : str_params) {
            String tp[] = str_temp.split("=");
            if (tp.length < 2) {
                param_key_values.put(tp[0], "");
            } else {
                param_key_values.put(tp[0], tp[1]);
            }
        }
        if (param_key_values.isEmpty()) {
            return "";
        }
        // KeyComparator gives the same order the first TreeMap already has, so this copy keeps the
        // sequence unchanged.
        Map<String, String> resultMap = new TreeMap<String, String>(new KeyComparator());
        resultMap.putAll(param_key_values);
        Iterator iterator = resultMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            paramValueBuilder.append(key);
            paramValueBuilder.append(value);
        }
        return paramValueBuilder.toString();
    }


    /**
     * Blocks on call.execute until the server answers or a timeout expires, so on Android it must
     * run off the main thread. It returns an empty string when offline, on a non-2xx status or on
     * an IOException, and it adds its own entries to the caller's map.
     */
    public String postRequest(HashMap<String, String> params, String urluri) {
        String sResponse = "";
        // The request is made only when CommUtils.isNetworkConnected() returns true.
        if (CommUtils.isNetworkConnected()) {
            // A new client is built for every call, with 10 s to connect and 60 s per read or
            // write.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
            String urlProtocol = ApiUrls.scheme;
            String urlHost = ApiUrls.host;
            String urlPort = ApiUrls.port;
            String strUrl = urlProtocol + urlHost + ":" + urlPort + "/" + ApiUrls.path + urluri;

            // These entries overwrite any caller values with the same keys and become part of the
            // signed text.
            params.put("apiuser", ApiUrls.apiUser);
            params.put("access_token", ApiUrls.accessToken);
            params.put("openId", ApiUrls.accessToken);
            params.put("language", BaseApplication.getLanguage());

            // checkcode is put only after the signature is computed, so it is not part of its own
            // input.
            String apiParam = buildSortedParams(params);
            params.put("checkcode", signParams(apiParam));
            FormBody.Builder formBodyBuilder = new FormBody.Builder();

            for (Map.Entry<String, String> param : params.entrySet()) {
                // The concatenation turns a null value into the text null.
                formBodyBuilder.add(param.getKey(), "" + param.getValue());
            }

            FormBody formBody = formBodyBuilder.build();

            Request request = new Request.Builder().url(strUrl).post(formBody).build();
            Call call = httpClient.newCall(request);
            // try-with-resources closes the response; body().string() reads the whole body before
            // that.
            try (Response response = call.execute()) {
                if (response.isSuccessful()) {
                    sResponse = response.body().string();
                } else {
                    Log.i(this.tag, "execute isFailed");
                }
            } catch (
                    IOException e) {
                e.printStackTrace();
            }
        }
        return sResponse;
    }

    /**
     * Returns an empty list when the request yields nothing or the reply parses to no items;
     * otherwise it returns one map whose resultcode is "0" on success.
     */
    public List<Map<String, String>> addUserInfo(String userDataStr) {
        String response;
        List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();
        HashMap<String, String> param = new HashMap();
        param.put("dataStr", userDataStr);

        response = this.postRequest(param, "api/register/user/addUserInfoForDIY");

        Map<String, String> result_code;
        if (!response.isEmpty()) {
            List<Map<String, String>> resultListtemp = ParseUtils.parseStringMapList(response);
            // The reply's data field holds a further JSON list; dataListtemp is null when the
            // outer list is empty.
            List<Map<String, String>> dataListtemp = resultListtemp.size() == 0 ? null : ParseUtils.parseStringMapList(resultListtemp.get(0).get("data"));
            if (resultListtemp.size() != 0 && "1".equals(resultListtemp.get(0).get("code"))
                    && dataListtemp != null && !dataListtemp.isEmpty()
                    && "0".equals(dataListtemp.get(0).get("resultcode"))) {
                result_code = new HashMap<String, String>();
                result_code.put("resultcode", "0");
                resultList.add(result_code);
            } else if (resultListtemp.size() != 0) {
                result_code = new HashMap<String, String>();
                // Defaults to "4" when data parsed to nothing, else takes the server's value; e.g.
                // outer code "1" with resultcode "2" gives resultcode 2 plus the outer message.
                String resultcode = "4";
                if (dataListtemp != null && !dataListtemp.isEmpty()) {
                    resultcode = dataListtemp.get(0).get("resultcode");
                }
                result_code.put("resultcode", resultcode);
                result_code.put("resultstring", resultListtemp.get(0).get("message"));
                resultList.add(result_code);
            }
        }
        return resultList;
    }

    /**
     * Code -1 means no response or no parsed items, code 1 with error_code_key reports a failed
     * field, and any other outer code is copied through. An empty list means no field was "0" or
     * the innermost list was empty.
     */
    public List<Map<String, String>> checkSystemInfoValid(HashMap<String, String> param) {
        List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();

        String response = this.postRequest(param, "api/view/registration/user/checkSystemInfoValidForDIYEncrypt");

        Map<String, String> result_code;
        if (response != null && !response.isEmpty()) {
            List<Map<String, String>> resultListtemp = ParseUtils.parseStringMapList(response);

            if (resultListtemp.isEmpty()) {
                result_code = new HashMap<String, String>();
                result_code.put("code", "-1");
                resultList.add(result_code);
            } else if ("1".equals(resultListtemp.get(0).get("code"))) {
                // Nested two levels: the outer data holds a list whose first item carries its own
                // code and data.
                List<Map<String, String>> dataListtemp = ParseUtils.parseStringMapList(resultListtemp.get(0).get("data"));

                if (!dataListtemp.isEmpty() && "1".equals(dataListtemp.get(0).get("code"))) {
                    List<Map<String, String>> listMap = ParseUtils.parseStringMapList(dataListtemp.get(0).get("data"));

                    if (!listMap.isEmpty()) {
                        result_code = new HashMap<String, String>();
                        // For each map, the first key other than msg whose value is "0" in the
                        // map's iteration order is reported, and break limits each map to one
                        // entry; e.g. {name=1, email=0, msg=bad} gives code 1, resultcode 1,
                        // error_code_key email, msg bad.
                        for (Map<String, String> map : listMap) {
                            String key = "";
                            java.util.Iterator iterator = map.keySet().iterator();
                            while (iterator.hasNext()) {
                                key = (String) iterator.next();
                                if (!"msg".equals(key)) {
                                    if ("0".equals(map.get(key))) {
                                        result_code = new HashMap<String, String>();
                                        result_code.put("code", "1");
                                        result_code.put("resultcode", dataListtemp.get(0).get("code"));
                                        result_code.put("error_code_key", key);
                                        result_code.put("msg", map.get("msg"));
                                        resultList.add(result_code);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // An inner code other than "1", or no inner items, is reported under the fixed
                    // key unknowcode, with resultcode "4" when data parsed to nothing.
                    result_code = new HashMap<String, String>();
                    result_code.put("code", "1");
                    result_code.put("resultcode", dataListtemp.isEmpty() ? "4" : dataListtemp.get(0).get("code"));
                    result_code.put("error_code_key", "unknowcode");
                    resultList.add(result_code);
                }
            } else {
                result_code = new HashMap<String, String>();
                result_code.put("code", resultListtemp.get(0).get("code"));
                resultList.add(result_code);
            }

        } else {
            result_code = new HashMap<String, String>();
            result_code.put("code", "-1");
            resultList.add(result_code);
        }
        return resultList;
    }
}

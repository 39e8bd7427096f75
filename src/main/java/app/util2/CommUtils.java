/*
 * Helpers shared by the device-communication screens: a network check, Wi-Fi address text, list
 * deep copy, regex and substring position search, and localized resource lookup. Their main job is
 * decoding JSON replies. Replies are parsed by ParseUtils.parseObjectMapList into lists of maps.
 * resolveCommResponse packs the first row into a StorageCommunicationResolve. handleReply matches
 * a reply against the request map and derives a result code, an error code and a data string. It
 * can show one toast at a time through the shared lastToast field, then reports to the observer.
 */
package app.util2;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationResolve;

import app.util.AppUtils;
import device.protocol.ResultCode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.observer.ErrorObserver;
import app.observer.Observer2;

public class CommUtils {
    /**
     * description：網路狀態
     */
    public static boolean isNetworkConnected() {
        // Reads the active network from the system connectivity service; the result is true only
        // when such a network exists and reports itself connected, and false when there is none.
        ConnectivityManager connectivity = (ConnectivityManager) BaseApplication.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
        // if no network is available networkInfo will be null
        // otherwise check if we are connected
        System.out.println("activeNetwork" + activeNetwork);
        if (activeNetwork != null) {
            System.out.println("activeNetwork。getType" + activeNetwork.getType());
            return activeNetwork.isConnected();
        }
        return false;
    }

    /**
     * Deep-copies by writing the whole list through Java serialization and reading it back, so the
     * list and every element must be Serializable. Any IOException or ClassNotFoundException,
     * including one raised by a non-serializable element, is printed and an empty new list is
     * returned instead of a copy.
     */
    public static <T> List<T> deepCopyList(List<T> src) {
        List<T> result = new ArrayList<T>();
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(byteOut);
            out.writeObject(src);

            /**
             * 通过输入流的形式将对象反序列化
             * 从而实现深度复制。
             */
            ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
            ObjectInputStream in = new ObjectInputStream(byteIn);
            result = (List<T>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getWifiIpAddress() {
        try {
            WifiManager wifiService = (WifiManager) BaseApplication.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiService != null) {
                WifiInfo wifiInfo = wifiService.getConnectionInfo();
                int ipAddress = wifiInfo.getIpAddress();
                return formatIpAddress(ipAddress);
            }
            return "0.0.0.0";
        } catch (Exception e) {
            System.out.println(e.toString());
            return "0.0.0.0";
        }
    }

    /**
     * The int holds the first octet in its lowest byte, so bytes are emitted from low to high;
     * e.g. 0x0101A8C0 gives 192.168.1.1. Masking with 0xff after each shift keeps every octet in
     * 0–255 even when the sign bit is set.
     */
    private static String formatIpAddress(int ipAddress) {
        return (ipAddress & 0xff) + "." + ((ipAddress >> 8) & 0xff) + "." + ((ipAddress >> 16) & 0xff) + "."
                + (ipAddress >> 24 & 0xff);
    }

    /**
     * Returns the start index of each match of regexFind in wholeString, in order; Matcher.find
     * never reports overlapping matches, so "aaaa" with "aa" gives [0, 2]. The pattern is compiled
     * again on every call.
     */
    public static List<Integer> findRegexPositions(String wholeString, String regexFind) {
        Matcher m;
        List<Integer> listPos = new ArrayList<Integer>();
        Pattern regexPattern = Pattern.compile(regexFind);
        m = regexPattern.matcher(wholeString);
        while (m.find()) {
            listPos.add(m.start());
        }
        return listPos;
    }

    /**
     * Unpacks the first row of a JSON reply into a StorageCommunicationResolve: "result" becomes
     * the result code, the first row nested in "messagedata" supplies the error code, and the
     * whole parsed list plus the context are attached. The text "null" or an empty string leaves
     * the object unset, and an exception is printed and the object is returned as filled so far.
     */
    public static StorageCommunicationResolve resolveCommResponse(String strResult, Context context) {
        StorageCommunicationResolve resolvecommand = new StorageCommunicationResolve();
        try {
            if (!"null".equalsIgnoreCase(strResult) && !strResult.isEmpty()) {
                List<Map<String, Object>> builderResult = new ArrayList<Map<String, Object>>();
                List<Map<String, Object>> responseResult = new ArrayList<Map<String, Object>>();
                responseResult = ParseUtils.parseObjectMapList(strResult);
                // A missing "messagedata" key leaves builderResult empty, so the error code stays
                // unset; a missing "result" key yields the text "null" through String.valueOf.
                if (responseResult.get(0).get("messagedata") != null) {
                    builderResult = ParseUtils.parseObjectMapList(String.valueOf(responseResult.get(0).get("messagedata")));
                }
                if (builderResult != null && builderResult.size() != 0) {
                    resolvecommand.setErrorCode(String.valueOf(builderResult.get(0).get("code")));
                }
                resolvecommand.setResultCode(String.valueOf(responseResult.get(0).get("result")));
                resolvecommand.setCommData(responseResult);
                resolvecommand.setCommContext(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resolvecommand;
    }

    /**
     * Checks that a reply answers the request in map, turns it into a result code, an error code
     * and a data string, optionally toasts a failure, then notifies the observer. Replies that are
     * "null", empty or unparsable, or whose first row lacks the matching ids, return early with no
     * callback. Callbacks run in a fixed order: onError for an ErrorObserver, then onRemove(data),
     * onUpdate(errorCode) and onAdd(resultCode).
     */
    public static void handleReply(Map<String, Object> map, String strResult, boolean isShowToast, Context context,
                                   final Observer2 observer) {
        StorageCommunicationResolve resolvecommand = new StorageCommunicationResolve();
        try {
            if ("null".equalsIgnoreCase(strResult) || strResult == null || strResult.isEmpty()) {
                return;
            }
            final List<Map<String, Object>> resultList = new ArrayList<>();
            final List<Map<String, Object>> errorResultList = new ArrayList<>();
            resultList.clear();
            errorResultList.clear();

            resultList.addAll(ParseUtils.parseObjectMapList(strResult));
            if (resultList == null || resultList.size() == 0) {
                return;
            }

            // These defaults reach the observer whenever no branch overrides them, e.g. a failed
            // identifier reply sends null data and a null errorCode along with its code.
            int resultCode = -1;
            boolean isSet = false;
            String errorCode = null;
            String data = null;
            // Message-id replies must carry the same messageid and messagetype as the request,
            // compared without case; their "messagedata" is parsed as a nested list whose first
            // row holds the device's code.
            if (resultList.get(0).get("messageid") != null
                    && String.valueOf(map.get("messageid")).equalsIgnoreCase(String.valueOf(resultList.get(0).get("messageid")))
                    && String.valueOf(map.get("messagetype")).equalsIgnoreCase(String.valueOf(resultList.get(0).get("messagetype")))) {
                errorResultList.addAll(ParseUtils.parseObjectMapList(String.valueOf(resultList.get(0).get("messagedata"))));

                if ("set".equalsIgnoreCase(String.valueOf(resultList.get(0).get("messagetype")))) {
                    isSet = true;
                }

                // A top-level result of "1" is a failure; only set requests report it through
                // errorCode, while get requests leave errorCode null.
                if ("1".equals(String.valueOf(resultList.get(0).get("result")))) {
                    resultCode = ResultCode.failedCode.getCode();
                    if (!isSet) {
                        errorCode = null;
                    } else {
                        errorCode = String.valueOf(resultCode);
                    }
                } else {
                    if (!isSet) {
                        // For get requests the nested code decides the outcome: "1" is success and
                        // fills data, 1001 and 1007 map to their ResultCode values, 1012 becomes
                        // the marker 999999999 that later suppresses the toast, and anything else
                        // is unknown.
                        switch (String.valueOf(errorResultList.get(0).get("code"))) {
                            case "1":
                                resultCode = ResultCode.successCode.getCode();
                                // With datatype EPS the nested EPS value is wrapped back into a
                                // one-key JSON object, e.g. EPS 5 gives {"EPS":5}; otherwise the
                                // nested data field is passed on as text.
                                if ("EPS".equalsIgnoreCase(String.valueOf(resultList.get(0).get("datatype")))){
                                    data = "{\"EPS\":" + errorResultList.get(0).get("EPS") + "}";
                                }else {
                                    data = String.valueOf(errorResultList.get(0).get("data"));
                                }
                                break;
                            case "1001":// id不匹配
                                resultCode = ResultCode.idMismatchCode.getCode();
                                break;
                            case "1007":// 報文格式錯誤
                                resultCode = ResultCode.formatErrorCode.getCode();
                                break;
                            case "1012":
                                resultCode = 999999999;
                                break;
                            default:
                                resultCode = ResultCode.unknowCode.getCode();
                                break;
                        }
                    } else {
                        // A set reply whose result is anything but "1" counts as success, whatever
                        // its nested code.
                        resultCode = ResultCode.successCode.getCode();
                        errorCode = String.valueOf(resultCode);
                    }
                }
            }
            else{
                // Identifier replies are accepted only when the identifier matches the request's
                // and the method contains the request's messagetype, e.g. method "set_reply" for
                // messagetype "set"; otherwise the reply is ignored.
                if (resultList.get(0).get("identifier") == null
                        || !String.valueOf(map.get("identifier")).equalsIgnoreCase(String.valueOf(resultList.get(0).get("identifier")))
                        || !String.valueOf(resultList.get(0).get("method")).contains(String.valueOf(map.get("messagetype")))) {
                    return;
                }
                if ("set_reply".equalsIgnoreCase(String.valueOf(resultList.get(0).get("method")))) {
                    isSet = true;
                }
                resultCode = (int) ParseUtils.toDoubleOrDefault(resultList.get(0).get("code"), -1);
                if (ResultCode.successCode.getCode() == resultCode) {
                    if (isSet) {
                        errorCode = String.valueOf(resultCode);
                    } else {
                        data = String.valueOf(resultList.get(0).get("data"));
                    }
                }
            }

            // Most failures show setting_fail for set requests and getting_fail for get requests;
            // id mismatch and format errors have their own strings, an unknown code always shows
            // getting_fail, and success leaves the message empty so no new toast is made.
            if (isShowToast) {
                // 顯示錯誤訊息
                String showToast = "";
                if (resultCode != ResultCode.successCode.getCode()) {
                    if (resultCode == ResultCode.idMismatchCode.getCode()) {
                        showToast = getResStringOrDefault(R.string.ecunotcompare, "");
                    } else if (resultCode == ResultCode.failedCode.getCode() && isSet) {
                        showToast = getResStringOrDefault(R.string.setting_fail, "");
                    } else if (resultCode == ResultCode.failedCode.getCode() && !isSet) {
                        showToast = getResStringOrDefault(R.string.getting_fail, "");
                    } else if (resultCode == ResultCode.formatErrorCode.getCode()) {
                        showToast = getResStringOrDefault(R.string.ecu_value_invalid, "");
                    } else if (resultCode == 999999999) {
                        // Returning here skips the observer calls, so with toasts enabled a 1012
                        // reply is never reported; with toasts disabled the observer receives
                        // 999999999 through onAdd.
                        return;
                    } else if (resultCode == ResultCode.unknowCode.getCode()) {
                        showToast = getResStringOrDefault(R.string.getting_fail, "");
                    } else if (resultCode == ResultCode.deviceReadFailedCode.getCode() && isSet) {
                        showToast = getResStringOrDefault(R.string.setting_fail, "");
                    } else if (resultCode == ResultCode.deviceReadFailedCode.getCode() && !isSet) {
                        showToast = getResStringOrDefault(R.string.getting_fail, "");
                    } else if (isSet) {
                        showToast = getResStringOrDefault(R.string.setting_fail, "");
                    } else {
                        showToast = getResStringOrDefault(R.string.getting_fail, "");
                    }
                }

                // The earlier toast is cancelled even when this reply succeeds, so a stale failure
                // message does not stay on screen.
                if (null != lastToast) {
                    lastToast.cancel();
                }
                if (!TextUtils.isEmpty(showToast)) {
                    lastToast = Toast.makeText(context.getApplicationContext(), showToast, Toast.LENGTH_SHORT);
                    lastToast.show();
                }
            }
            if(observer instanceof ErrorObserver){
                // The error callback gets sendtime, or deviceTime when sendtime is absent and
                // String.valueOf therefore gives "null".
                String sendTime = String.valueOf(resultList.get(0).get("sendtime"));
                String deviceTime = String.valueOf(resultList.get(0).get("deviceTime"));
                ((ErrorObserver) observer).onError(sendTime.equals("null") ? deviceTime : sendTime);
            }
            observer.onRemove(data);
            observer.onUpdate(errorCode);
            observer.onAdd(resultCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Last toast shown by handleReply, shared by all calls so each new reply can cancel the
     * previous one before showing its own.
     */
    private static Toast lastToast = null;

    /**
     * Looks a resource up by name and type in the app package, using resources localized to the
     * app's language; getIdentifier returns 0 when nothing matches.
     */
    public static int getResourceId(String name, String type) {
        Resources resources = AppUtils.createLocalizedResources(BaseApplication.getLanguage());
        return resources.getIdentifier(name, type, BaseApplication.getInstance().getPackageName());
    }

    /**
     * Same lookup as getResourceId but returns the localized string, or "NA" when the name is not
     * found.
     */
    public static String getResourceString(String name, String type) {
        Resources resources = AppUtils.createLocalizedResources(BaseApplication.getLanguage());
        int resId = resources.getIdentifier(name, type, AppContext.getAppContext().getPackageName());
        if (resId <= 0) {
            return "NA";
        }
        return resources.getString(resId);
    }

    /**
     * Non-positive ids yield an empty string without a lookup; getResStringOrDefault returns the
     * caller's default in that case instead.
     */
    public static String getResString(int id) {
        Resources res = AppUtils.createLocalizedResources(BaseApplication.getLanguage());
        if (id <= 0) {
            return "";
        }
        return res.getString(id);
    }

    public static String getResStringOrDefault(int id, String defaultValue) {
        Resources res = AppUtils.createLocalizedResources(BaseApplication.getLanguage());
        if (id <= 0) {
            return defaultValue;
        }
        return res.getString(id);
    }

    /**
     * Returns the start of each non-overlapping occurrence of substring in text, as decimal
     * strings. Each pass cuts text after the match and adds the cut length to startIndex to map
     * back to the original. E.g. "aXbXc" with "X": index 1 is stored, startIndex becomes 2 and
     * text "bXc", whose index 1 is stored as 3, giving ["1", "3"].
     */
    public static List<String> findSubstringPositions(String text, String substring) {
        List<String> positions = new ArrayList<>();
        int startIndex = 0;
        int subLength = substring.length();

        while (text.contains(substring)) {
            int index = text.indexOf(substring);
            positions.add(String.valueOf(index + startIndex));
            startIndex += substring.length() + index;
            text = text.substring(index + subLength);
        }

        return positions;
    }

    /**
     * 依螢幕密度換算單位值（數值除以 density 後四捨五入）
     *
     * @param context  上下文
     * @param pxValue  要換算的單位值
     * @return 換算後的單位值
     */
    public static int pxToDp(Context context, float pxValue) {
        // Adding 0.5 before the int cast rounds half up for positive values, e.g. 301 px at
        // density 2.0 gives 150.5 + 0.5 = 151; negative results are truncated toward zero.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
}

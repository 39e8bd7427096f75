package com.lorsator.emapp.apStorage.StorageCommunication;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.lorsator.emapp.BaseApplication;
import com.meltato.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util2.CommUtils;
import app.util2.ParseUtils;

/**
 * The answer to one StorageCommunication request (formats: see StorageCommunication).
 * <p>
 * commData is the reply list as received. Two reply forms are read:
 * <ul>
 * <li>messageid form (TCP devices, cloud): [{messageid, messagetype, datatype, result ("0" ok,
 * "1" failed), deviceTime, messagedata: [{code ("1" ok, "1001" id mismatch, "1007" bad format,
 * other = error), data: [..]}]}]</li>
 * <li>identifier form (Bluetooth devices): [{identifier, method ("get_reply"/"set_reply"), code
 * (200 ok), deviceTime, data: [..]}]</li>
 * </ul>
 * resultCode is the top-level "result" ("mqttApiTrue" when the request went out over MQTT and the
 * answer will arrive as an "mqtt_service" broadcast); errorCode is messagedata[0].code, the
 * identifier form's code, or "5" when the Bluetooth link is down.
 */
public class StorageCommunicationResolve {

    private List<Map<String, Object>> commData = new ArrayList<>();
    private String errorCode = "";
    private String resultCode = "";
    private String deviceTime = "";
    private Context commContext;

    public List<Map<String, Object>> getCommData() {
        return commData;
    }

    public void setCommData(List<Map<String, Object>> commData) {
        this.commData = commData;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getDeviceTime() {
        return deviceTime;
    }

    public void setDeviceTime(String deviceTime) {
        this.deviceTime = deviceTime;
    }

    public void setCommContext(Context commContext) {
        this.commContext = commContext;
    }

    private boolean isMessageForm() {
        return !commData.isEmpty() && (commData.get(0).get("messagedata") != null || commData.get(0).get("messageid") != null);
    }

    /**
     * messagedata of a messageid-form reply; for an identifier-form reply, its data list.
     */
    public List<Map<String, Object>> getMessageData() {
        if (commData.isEmpty()) {
            return new ArrayList<>();
        }
        if (isMessageForm()) {
            return ParseUtils.parseObjectMapList(String.valueOf(commData.get(0).get("messagedata")));
        }
        return getReplyData();
    }

    /**
     * The reply's data list: messagedata[0].data, or data of an identifier-form reply. A data
     * object is returned as a one-element list.
     */
    public List<Map<String, Object>> getReplyData() {
        if (commData.isEmpty()) {
            return new ArrayList<>();
        }
        if (isMessageForm()) {
            List<Map<String, Object>> messageData = getMessageData();
            if (messageData.isEmpty()) {
                return new ArrayList<>();
            }
            return ParseUtils.parseObjectMapList(String.valueOf(messageData.get(0).get("data")));
        }
        return ParseUtils.parseObjectMapList(String.valueOf(commData.get(0).get("data")));
    }

    /**
     * The first entry of the data list, or an empty map.
     */
    public Map<String, Object> getReplyDataNew() {
        List<Map<String, Object>> data = getReplyData();
        return data.isEmpty() ? new HashMap<>() : data.get(0);
    }

    /**
     * The reply's first data entry as text, e.g. "{CurrentLevel=2, Current=16}": what a page is
     * handed when a bridge passes the resolve on (PeakValleyJsBridge).
     */
    @Override
    public String toString() {
        return String.valueOf(getReplyDataNew());
    }

    public List<Map<String, Object>> getPCSList() {
        return getReplyData();
    }

    public List<Map<String, Object>> getSSIDList() {
        return getReplyData();
    }

    public List<Map<String, Object>> getWiFiConnection() {
        return getReplyData();
    }

    public List<Map<String, Object>> getZeroExport() {
        return getReplyData();
    }

    /**
     * Returns "result": "true" (the device did it), "mqttApiTrue" (sent over MQTT, the answer
     * comes as a broadcast) or "false", and "code": the errorCode ("5" = Bluetooth link down, ""
     * = no answer). With showToast a failure other than code "5" is shown as a toast.
     */
    public Map<String, Object> dealWithCode(boolean showToast) {
        Map<String, Object> map = new HashMap<>();
        String code = errorCode == null ? "" : errorCode;
        String result;
        if ("mqttApiTrue".equals(resultCode)) {
            result = "mqttApiTrue";
        } else if (commData.isEmpty()) {
            result = "false";
        } else if (isMessageForm()) {
            result = !"1".equals(resultCode) && (code.isEmpty() || "1".equals(code)) ? "true" : "false";
        } else {
            result = "200".equals(code) ? "true" : "false";
        }
        map.put("result", result);
        map.put("code", code);
        if (showToast && "false".equals(result) && !"5".equals(code)) {
            showFailure(code);
        }
        return map;
    }

    private void showFailure(String code) {
        boolean isSet = !commData.isEmpty() && ("set".equalsIgnoreCase(String.valueOf(commData.get(0).get("messagetype")))
                || "set_reply".equalsIgnoreCase(String.valueOf(commData.get(0).get("method"))));
        final String text;
        if ("1001".equals(code)) {
            text = CommUtils.getResStringOrDefault(R.string.ecunotcompare, "");
        } else if ("1007".equals(code)) {
            text = CommUtils.getResStringOrDefault(R.string.ecu_value_invalid, "");
        } else if (isSet) {
            text = CommUtils.getResStringOrDefault(R.string.setting_fail, "");
        } else {
            text = CommUtils.getResStringOrDefault(R.string.getting_fail, "");
        }
        final Context context = commContext != null ? commContext : BaseApplication.getAppContext();
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show());
    }
}

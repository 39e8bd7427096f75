package com.lorsator.emapp.apStorage.StorageCommunication;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.mqtt.MyMQTTService;

import java.util.HashMap;
import java.util.Map;

/**
 * Storage-device requests for devices reached over MQTT (ApStorageInfo mqttFlag). Nothing is
 * returned: the answer arrives as an "mqtt_service" broadcast, which the screen matches with
 * CommUtils.handleReply against the header map it passed here.
 * <p>
 * The header gets the missing keys as in StorageCommunication (ecuid, sendtime, messageid,
 * messagetype, datatype, identifier); the message published with MyMQTTService.publishMessage is
 * that header plus "deviceId" (current device), "method" ("get"/"set") and, when there is a body,
 * "data" = the body. Topic: /properties/PCS/&lt;deviceId&gt;/&lt;method&gt;. The device answers
 * on /properties/PCS/&lt;deviceId&gt;/get_reply or set_reply with
 * [{"identifier": as sent, "method": "get_reply"|"set_reply", "code": 200, "deviceTime",
 * "data": [..]}].
 */
public class StorageCommunicationMqtt {

    static void publish(Map header, Map body, String messagetype, String datatype, String identifier) {
        StorageCommunication.fillHeader(header, messagetype, datatype, identifier);
        Map<String, Object> message = new HashMap<>(header);
        message.put("deviceId", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        message.put("method", String.valueOf(header.get("messagetype")));
        if (body != null) {
            message.put("data", body);
        }
        MyMQTTService.publishMessage(message);
    }

    /**
     * A get with the header's own datatype and identifier ("sysmode" / "getSystemMode" when it has
     * none); body {systemId, deviceId}.
     */
    public static void getSystemMode(Map header, String systemId, String deviceId) {
        Map<String, Object> body = new HashMap<>();
        body.put("systemId", systemId);
        body.put("deviceId", deviceId);
        publish(header, body, "get", "sysmode", "getSystemMode");
    }

    public static void getLan(Map header, Map body) {
        publish(header, body, "get", "lan", "getLan");
    }

    public static void getPCSList(Map header, Map body) {
        publish(header, body, "get", "PCSList", "getPCSList");
    }

    public static void setPCSList(Map header, Map body) {
        publish(header, body, "set", "PCSList", "setPCSList");
    }

    public static void getSSIDList(Map header, Map body) {
        publish(header, body, "get", "ssidList", "getSSIDList");
    }

    public static void getWiFiconnection(Map header, Map body) {
        publish(header, body, "get", "wifiConnection", "getWiFiconnection");
    }

    public static void getSelfCheckInfo(Map header, Map body) {
        publish(header, body, "get", "selfCheckInfo", "getSelfCheckInfo");
    }

    public static void getTime(Map header, Map body) {
        publish(header, body, "get", "time", "getTime");
    }

    public static void setTime(Map header, Map body) {
        publish(header, body, "set", "time", "setTime");
    }

    public static void getZeroExport(Map header, Map body) {
        publish(header, body, "get", "zeroExport", "getZeroExport");
    }

    public static void setZeroExport(Map header, Map body) {
        publish(header, body, "set", "zeroExport", "setZeroExport");
    }
}

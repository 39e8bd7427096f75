package com.lorsator.emapp.apStorage.StorageCommunication;

import com.alibaba.fastjson.JSON;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.communication.bean.Request;
import com.lorsator.emapp.communication.request.HttpDataRequest;
import com.lorsator.emapp.po.FullUser;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import api.DeviceRequestParams;
import api.EndpointSelector;
import app.util.ApiUrls;
import app.util2.DateUtils;
import app.util2.ParseUtils;

/**
 * Requests to a storage device, answered with a StorageCommunicationResolve. Every method blocks;
 * call it from a worker thread.
 * <p>
 * <b>Request.</b> One JSON object: the header map the caller passes (normally
 * DeviceRequestParams.buildRequestHeader() plus its own keys) with these keys filled in when
 * missing: "ecuid" (current device id), "sendtime" (yyyyMMddHHmmss), "messageid" (32 hex),
 * "messagetype" ("get"/"set"), "datatype" and "identifier" (the function, e.g. "getEPS"); the body
 * map, when there is one, is put under "messagedata". The missing keys are also written into the
 * caller's header map, so that a broadcast reply can be matched against it
 * (CommUtils.handleReply). The datatype/identifier of each method is given at the method.
 * <p>
 * <b>Where it goes.</b>
 * <ul>
 * <li>Offline (ApStorageInfo onlineFlag "offline"): to the local device through
 * BaseApplication.getService() (client type = ApStorageInfo connectToEcuType), as the JSON text
 * followed by "\n". "AP" and "LAN": TCP port 8899 of ApStorageInfo localIp, one request per
 * connection, the reply is an APS frame (see common.ByteUtils) holding the reply JSON.
 * "BltConnected", and "AP"/"LAN" while ApStorageInfo's BluFi flag is set: BluFi custom data
 * (see BlufiManager, LXDataRequest). "BltUnConnected": nothing is sent, the resolve carries
 * errorCode "5". The answer must come within 60 s.</li>
 * <li>Online, device with MQTT (ApStorageInfo mqttFlag, "B" devices): published with
 * StorageCommunicationMqtt; the resolve says "mqttApiTrue".</li>
 * <li>Online, other devices: POSTed to the cloud, ApiUrls.apiUrl + "storage/device" (form fields =
 * the request's fields, "messagedata" as JSON text; see HttpDataRequest). The cloud answers
 * {"code": 1} when it passed the request on; the device's answer then arrives over MQTT
 * (topic storage/enddevice/&lt;id&gt;/...) as an "mqtt_service" broadcast. The resolve says
 * "mqttApiTrue"; another code gives result "false" with that code.</li>
 * </ul>
 * <b>Reply</b> of a local device (JSON list; all values are JSON strings unless noted):
 * <pre>
 * [{"messageid": as sent, "messagetype": as sent, "datatype": as sent, "result": "0" | "1" (failed),
 *   "deviceTime": "yyyyMMddHHmmss",
 *   "messagedata": [{"code": "1" ok | "1001" id mismatch | "1007" bad format | "7" no data | other,
 *                    "data": [ { ..fields of the function.. } ] }]}]
 * </pre>
 * Over BluFi the device may also answer in the identifier form
 * [{"identifier", "method": "get_reply"|"set_reply", "code": 200, "deviceTime", "data": [..]}].
 * <p>
 * <b>Cloud-only calls</b> (user data, charts) are POSTed to the cloud the same way and answer
 * {"code": 1, "message", "data": object or list}; the data becomes the resolve's data list.
 * <p>
 * <b>Discovery</b>: see sendUDPMsg / receUDPMsg.
 */
public class StorageCommunication {

    /** UDP port on which the devices listen for the discovery broadcast. */
    public static final int UDP_PORT = 8899;
    private static final long TIMEOUT_MS = 60000;
    private static DatagramSocket udpSocket;

    // ---------------------------------------------------------------- local login and commands

    /**
     * Logs in to the device at the current local address (always local). datatype "login",
     * identifier "login", no body. Reply data[0]: {storageFunction, pvFunction, EID} over Wi-Fi
     * (0/1 flags, EID = device id), {dcmIP, deviceId} over BluFi.
     */
    public StorageCommunicationResolve loginToLocal() {
        Map<String, Object> header = new HashMap<>();
        fillHeader(header, "get", "login", "login");
        return local(header, null);
    }

    /**
     * A request with the caller's header and body; identifier = the endpoint's name, datatype
     * and messagetype from the header or else from the endpoint (GetEPS: get, "EPS").
     */
    public StorageCommunicationResolve sendNewCommand(Map body, Map header, EndpointSelector.Endpoint endpoint) {
        return request(header, body, messageTypeOf(endpoint), dataTypeOf(endpoint), EndpointSelector.methodNameOf(endpoint));
    }

    /**
     * A request for an endpoint with this body and a fresh header, e.g. GetCurrentLevel: get,
     * datatype "currentLevel", identifier "getCurrentLevel". SetCurrentLevel body {CurrentLevel,
     * Current}.
     */
    public StorageCommunicationResolve sendCommand(Map body, EndpointSelector.Endpoint endpoint) {
        return sendNewCommand(body, new HashMap<>(DeviceRequestParams.buildRequestHeader()), endpoint);
    }

    /** set "clearBuzzer" / "setClearBuzzer", no body. */
    public StorageCommunicationResolve closeBuzzer(Map header) {
        return request(header, null, "set", "clearBuzzer", "setClearBuzzer");
    }

    /** get "storageConfigInfo" / "getStorageConfigurationInfo". Reply data[0]: bean StorageBaseInfo. */
    public StorageCommunicationResolve getStorageConfigInfo(Map header) {
        return request(header, null, "get", "storageConfigInfo", "getStorageConfigurationInfo");
    }

    /**
     * get "deviceLastData" / "getDeviceLastData", body {systemId, deviceId, commands: [names]}.
     * Reply data[0]: the live values (status, P0..P5, DE0..DE5, SSOC, MODE, ABD, BUZ, ...).
     */
    public StorageCommunicationResolve getDeviceLastData(Map header, String systemId, String deviceId, List<String> commands) {
        Map<String, Object> body = new HashMap<>();
        body.put("systemId", systemId);
        body.put("deviceId", deviceId);
        body.put("commands", commands);
        return request(header, body, "get", "deviceLastData", "getDeviceLastData");
    }

    /** "sysmode" getSystemMode. Reply data[0]: {mode, peakTime[], valleyTime[], ...}. */
    public StorageCommunicationResolve getSystemMode(Map header) {
        return request(header, null, "get", "sysmode", "getSystemMode");
    }

    /** "sysmode" setSystemMode, body = the edited settings. */
    public StorageCommunicationResolve setSystemMode(Map header, Map body) {
        return request(header, body, "set", "sysmode", "setSystemMode");
    }

    /** "EPS" getEPS. Reply messagedata[0] (data[0] over BluFi): {EPS}. */
    public StorageCommunicationResolve getStorageEPS(Map header) {
        return request(header, null, "get", "EPS", "getEPS");
    }

    /** "EPS" setEPS, body {systemId, deviceId, EPS "1"/"0"}. */
    public StorageCommunicationResolve setStorageEPS(Map header, Map body) {
        return request(header, body, "set", "EPS", "setEPS");
    }

    /** "awaken" getAwaken. Reply data[0]: {awakenStatus, pvTime, pvTimeInterval}. */
    public StorageCommunicationResolve getAwaken(Map header) {
        return request(header, null, "get", "awaken", "getAwaken");
    }

    /** "awaken" setAwaken, body {awakenStatus, pvTime, pvTimeInterval, ...}. */
    public StorageCommunicationResolve setAwaken(Map header, Map body) {
        return request(header, body, "set", "awaken", "setAwaken");
    }

    /** "storageFunction" getStorageFunction. Reply messagedata[0]: {pvConnectComm, connectStatus, pvECUID}. */
    public StorageCommunicationResolve getStorageFunction(Map header) {
        return request(header, null, "get", "storageFunction", "getStorageFunction");
    }

    /** "storageFunction" setStorageFunction, body {pvConnectComm, pvECUID}. */
    public StorageCommunicationResolve setStorageFunction(Map header, Map body) {
        return request(header, body, "set", "storageFunction", "setStorageFunction");
    }

    /** "Ats" getAts. Reply data[0]: {enableStatus, switchStatus}. */
    public StorageCommunicationResolve getAts(Map header) {
        return request(header, null, "get", "Ats", "getAts");
    }

    /** "Ats" setAts, body {enableStatus, switchStatus, ...}. */
    public StorageCommunicationResolve setAts(Map header, Map body) {
        return request(header, body, "set", "Ats", "setAts");
    }

    /** "GridType" getGridType. Reply data[0]: {gridType}. */
    public StorageCommunicationResolve getGridType(Map header) {
        return request(header, null, "get", "GridType", "getGridType");
    }

    /** "GridType" setGridType, body {data: {gridType}, ...}. */
    public StorageCommunicationResolve setGridType(Map header, Map body) {
        return request(header, body, "set", "GridType", "setGridType");
    }

    /** "GridParam" getGridParam. Reply data[0]: {code: value, ...}. */
    public StorageCommunicationResolve getGridParam(Map header) {
        return request(header, null, "get", "GridParam", "getGridParam");
    }

    /** "GridParam" setGridParam, body {data: {code: value}, ...}. */
    public StorageCommunicationResolve setGridParam(Map header, Map body) {
        return request(header, body, "set", "GridParam", "setGridParam");
    }

    /** "Signalisland" getSignalIsland. Reply data[0]: {status}. */
    public StorageCommunicationResolve getSignalIsland(Map header) {
        return request(header, null, "get", "Signalisland", "getSignalIsland");
    }

    /** "Signalisland" setSignalIsland, body {status, ...}. */
    public StorageCommunicationResolve setSignalIsland(Map header, Map body) {
        return request(header, body, "set", "Signalisland", "setSignalIsland");
    }

    /** "PCSList" getPCSList, body {storageId}. Reply data: one entry per PCS. */
    public StorageCommunicationResolve getPCSList(Map header, Map body) {
        return request(header, body, "get", "PCSList", "getPCSList");
    }

    /** "PCSList" setPCSList (the caller may give its own datatype), body {storageId, option, uids, data_list}. */
    public StorageCommunicationResolve setPCSList(Map header, Map body) {
        return request(header, body, "set", "PCSList", "setPCSList");
    }

    /** "zeroExport" getZeroExport, body {storageId}. Reply data[0]: {meter_status, function_select, param}. */
    public StorageCommunicationResolve getZeroExport(Map header, Map body) {
        return request(header, body, "get", "zeroExport", "getZeroExport");
    }

    /** "zeroExport" setZeroExport, body {meter_status, function_select, param}. */
    public StorageCommunicationResolve setZeroExport(Map header, Map body) {
        return request(header, body, "set", "zeroExport", "setZeroExport");
    }

    /** "time" getTime, body {storageId}. Reply data[0]: {TM yyyyMMddHHmmss, timezone}. */
    public StorageCommunicationResolve getTime(Map header, Map body) {
        return request(header, body, "get", "time", "getTime");
    }

    /** "time" setTime, body {TM, timezone}. */
    public StorageCommunicationResolve setTime(Map header, Map body) {
        return request(header, body, "set", "time", "setTime");
    }

    /** "lan" getLan. Reply data[0]: {TY ("1" static), IA, IM, IG, D1, D2, MAC}. */
    public StorageCommunicationResolve getLan(Map header, Map body) {
        return request(header, body, "get", "lan", "getLan");
    }

    /** "lan" setLan, body {TY, IA, IM, IG, D1, D2}. */
    public StorageCommunicationResolve setLan(Map header, Map body) {
        return request(header, body, "set", "lan", "setLan");
    }

    /** "wifiConnection" getWiFiconnection, body {storageId}. Reply data: [{connectStatus "1", ssid, mac, ifkey}]. */
    public StorageCommunicationResolve getWiFiconnection(Map header, Map body) {
        return request(header, body, "get", "wifiConnection", "getWiFiconnection");
    }

    /** "ssidList" getSSIDList, body {storageId}. Reply data: [{ssid, level, ifkey, mac, encrymode, connectStatus}]. */
    public StorageCommunicationResolve getSSIDList(Map header, Map body) {
        return request(header, body, "get", "ssidList", "getSSIDList");
    }

    /**
     * "wifiConnection" setWiFiconnection, body {operation (0 connect, 1 disconnect), ifkey,
     * encryption ("WPA_PSK"), ssid, psk}. Reply data[0]: {RV} (1 connected, 2 disconnected,
     * -2 accepted over BluFi).
     */
    public StorageCommunicationResolve setWiFiconnection(int operation, int ifkey, String encryption, String ssid, String psk) {
        Map<String, Object> body = new HashMap<>();
        body.put("operation", operation);
        body.put("ifkey", ifkey);
        body.put("encryption", encryption);
        body.put("ssid", ssid);
        body.put("psk", psk);
        return request(new HashMap<>(DeviceRequestParams.buildRequestHeader()), body, "set", "wifiConnection", "setWiFiconnection");
    }

    /**
     * "wifiAP" setAP, body {ssid, channel, mode ("2" new password, "0" open), oldPassword,
     * newPassword}. Reply data[0]: {RV "1" done}.
     */
    public StorageCommunicationResolve setAP(String ssid, String channel, String mode, String oldPassword, String newPassword) {
        Map<String, Object> body = new HashMap<>();
        body.put("ssid", ssid);
        body.put("channel", channel);
        body.put("mode", mode);
        body.put("oldPassword", oldPassword);
        body.put("newPassword", newPassword);
        return request(new HashMap<>(DeviceRequestParams.buildRequestHeader()), body, "set", "wifiAP", "setAP");
    }

    /**
     * "lanPwd" setLanPwd, body {user, oldPassword, newPassword}. Returns the reply data:
     * [{answer "0" done, resultValue "1" changed, errCode}], empty when there was no answer.
     */
    public List<Map<String, Object>> setLanPwd(String user, String oldPassword, String newPassword) {
        Map<String, Object> body = new HashMap<>();
        body.put("user", user);
        body.put("oldPassword", oldPassword);
        body.put("newPassword", newPassword);
        return request(new HashMap<>(DeviceRequestParams.buildRequestHeader()), body, "set", "lanPwd", "setLanPwd").getReplyData();
    }

    /**
     * "selfCheckInfo" getSelfCheckInfo; path is the header, query the body {APpcsId, APSwitchId}.
     * Reply data[0]: {APecu[], APpcs[], APSwitch[]} of {ID, time, alarm}; the reply's top level
     * may carry "essType".
     */
    public StorageCommunicationResolve getSelfCheckInfo(Map path, Map query) {
        return request(path, query, "get", "selfCheckInfo", "getSelfCheckInfo");
    }

    /**
     * Chart data of the whole system. Offline: a local request, datatype and identifier = method
     * ("getStoragePowerOnCurrentDay", "getStorageDailyEnergyInPeriod", ...), body = params.
     * Online: the cloud's storage chart of the same period (see getStoragePowerEnergy).
     */
    public StorageCommunicationResolve getUserPowerEnergy(Map params, String method) {
        if (isOnline()) {
            return cloud(chartUrl(method, ApiUrls.storagePowerOnDay, ApiUrls.storageDailyEnergy,
                    ApiUrls.storageMonthlyEnergy, ApiUrls.storageYearlyEnergy), params);
        }
        return request(new HashMap<>(DeviceRequestParams.buildRequestHeader()), params, "get", method, method);
    }

    // ---------------------------------------------------------------- cloud

    /** Cloud storage charts: ApiUrls.storagePowerOnDay / storageDailyEnergy / storageMonthlyEnergy / storageYearlyEnergy by type. */
    public StorageCommunicationResolve getStoragePowerEnergy(Map params, String type) {
        return cloud(chartUrl(type, ApiUrls.storagePowerOnDay, ApiUrls.storageDailyEnergy,
                ApiUrls.storageMonthlyEnergy, ApiUrls.storageYearlyEnergy), params);
    }

    /** Cloud ECU charts: ApiUrls.URL_DAY_CHART_DATA / URL_DAILY_CHART_DATA / URL_MONTH_CHART_DATA / URL_YEAR_CHART_DATA by type. */
    public StorageCommunicationResolve getEcuPowerEnergy(Map params, String type) {
        return cloud(chartUrl(type, ApiUrls.URL_DAY_CHART_DATA, ApiUrls.URL_DAILY_CHART_DATA,
                ApiUrls.URL_MONTH_CHART_DATA, ApiUrls.URL_YEAR_CHART_DATA), params);
    }

    /** Cloud meter charts: ApiUrls.METER_POWER_DAY / METER_ENERGY_DAILY / METER_ENERGY_MONTHLY / METER_ENERGY_YEARLY by method. */
    public StorageCommunicationResolve getMeterPowerEnergy(Map params, String method) {
        return cloud(chartUrl(method, ApiUrls.METER_POWER_DAY, ApiUrls.METER_ENERGY_DAILY,
                ApiUrls.METER_ENERGY_MONTHLY, ApiUrls.METER_ENERGY_YEARLY), params);
    }

    /** storage/getStorageInfoList {userId} -> data {list: [{ecuDevId, systemId, ecuCfgOrderId, timezone, timezoneId, id, ecuInfoId}]}. */
    public StorageCommunicationResolve getStorageInfoList() {
        return cloud(ApiUrls.apiUrl + "storage/getStorageInfoList", userParams());
    }

    /**
     * storage/getMqttEndDeviceAuthInfo {userId, deviceId} -> data {mqttUsername, mqttPassword},
     * for MQTT devices {authInfoList: [{deviceId, mqttUsername, mqttPassword}]}.
     */
    public StorageCommunicationResolve getMqttEndDeviceAuthInfo() {
        return cloud(ApiUrls.apiUrl + "storage/getMqttEndDeviceAuthInfo", userParams());
    }

    /** storage/getMqttClientOnlineStatus {userId, deviceId} -> data {isOnline: true/false}. */
    public StorageCommunicationResolve getMqttClientOnlineStatus() {
        return cloud(ApiUrls.apiUrl + "storage/getMqttClientOnlineStatus", userParams());
    }

    /** storage/getEcuInfoBelowUser {userId} -> data {&lt;key&gt;: [{ecuId, systemId}]}. */
    public StorageCommunicationResolve getEcuInfoBelowUser() {
        return cloud(ApiUrls.apiUrl + "storage/getEcuInfoBelowUser", userParams());
    }

    /** storage/getPvEcuListToConnectStorage {systemId, deviceId, ecuDevId} -> data {list: [ECU ids]}. */
    public StorageCommunicationResolve getPvEcuListToConnectStorage(Map params) {
        return cloud(ApiUrls.apiUrl + "storage/getPvEcuListToConnectStorage", params);
    }

    // ---------------------------------------------------------------- discovery

    /**
     * Sends the discovery text as one UDP datagram from the shared discovery socket to UDP_PORT of
     * ip (the broadcast address). Devices answer to the sender's address and port; receUDPMsg
     * reads the answers from the same socket. Returns false when sending failed.
     */
    public boolean sendUDPMsg(String message, String ip) {
        try {
            byte[] data = message.getBytes(StandardCharsets.UTF_8);
            udpSocket().send(new DatagramPacket(data, data.length, ApiUrls.deviceAddress(ip, UDP_PORT)));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Collects discovery answers for 3 s, then closes the socket. Each answer is one datagram
     * holding a JSON object {deviceId, ip, softVersion, model, storageFunction, pvFunction}; a
     * missing "ip" is taken from the sender. One entry per device id.
     */
    public List<Map<String, String>> receUDPMsg() {
        List<Map<String, String>> devices = new ArrayList<>();
        long end = System.currentTimeMillis() + 3000;
        try {
            DatagramSocket socket = udpSocket();
            byte[] buffer = new byte[2048];
            while (System.currentTimeMillis() < end) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                try {
                    socket.receive(packet);
                } catch (java.net.SocketTimeoutException e) {
                    break;
                }
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                List<Map<String, String>> reply = ParseUtils.parseStringMapList(text.trim());
                if (reply.isEmpty() || reply.get(0).get("deviceId") == null) {
                    continue;
                }
                Map<String, String> device = reply.get(0);
                if (device.get("ip") == null || device.get("ip").isEmpty()) {
                    device.put("ip", packet.getAddress().getHostAddress());
                }
                boolean known = false;
                for (Map<String, String> d : devices) {
                    known |= device.get("deviceId").equals(d.get("deviceId"));
                }
                if (!known) {
                    devices.add(device);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeUdpSocket();
        }
        return devices;
    }

    private static synchronized DatagramSocket udpSocket() throws java.net.SocketException {
        if (udpSocket == null || udpSocket.isClosed()) {
            udpSocket = new DatagramSocket();
            udpSocket.setBroadcast(true);
        }
        return udpSocket;
    }

    private static synchronized void closeUdpSocket() {
        if (udpSocket != null) {
            udpSocket.close();
            udpSocket = null;
        }
    }

    // ---------------------------------------------------------------- plumbing

    /**
     * Puts the missing header keys into header (see the class comment) and returns it.
     */
    @SuppressWarnings("unchecked")
    static Map fillHeader(Map header, String messagetype, String datatype, String identifier) {
        for (Map.Entry<String, String> entry : DeviceRequestParams.buildRequestHeader().entrySet()) {
            header.putIfAbsent(entry.getKey(), entry.getValue());
        }
        header.putIfAbsent("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        header.putIfAbsent("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
        header.putIfAbsent("messageid", UUID.randomUUID().toString().replace("-", ""));
        header.putIfAbsent("messagetype", messagetype);
        header.putIfAbsent("datatype", datatype);
        header.putIfAbsent("identifier", identifier);
        return header;
    }

    private static boolean isOnline() {
        return "online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag());
    }

    private StorageCommunicationResolve request(Map header, Map body, String messagetype, String datatype, String identifier) {
        fillHeader(header, messagetype, datatype, identifier);
        if (!isOnline()) {
            return local(header, body);
        }
        if (BaseApplication.getApStorageInfo().getMqttFlag()) {
            StorageCommunicationMqtt.publish(header, body, messagetype, datatype, identifier);
            StorageCommunicationResolve resolve = new StorageCommunicationResolve();
            resolve.setResultCode("mqttApiTrue");
            return resolve;
        }
        Map<String, Object> message = new HashMap<>(header);
        if (body != null) {
            message.put("messagedata", body);
        }
        String reply = new HttpDataRequest().sendData(new Request(String.valueOf(header.get("messageid")), null, message, null, null));
        List<Map<String, Object>> answer = ParseUtils.parseObjectMapList(reply);
        StorageCommunicationResolve resolve = new StorageCommunicationResolve();
        String code = answer.isEmpty() ? "" : ParseUtils.toPlainNumberStringOr(answer.get(0).get("code"), "");
        if ("1".equals(code)) {
            resolve.setResultCode("mqttApiTrue");
        } else if (!code.isEmpty()) {
            resolve.setCommData(answer);
            resolve.setResultCode("1");
            resolve.setErrorCode(code);
        }
        return resolve;
    }

    private StorageCommunicationResolve local(Map header, Map body) {
        String type = BaseApplication.getApStorageInfo().getConnectToEcuType();
        if ("BltUnConnected".equals(type)) {
            StorageCommunicationResolve resolve = new StorageCommunicationResolve();
            resolve.setErrorCode("5");
            return resolve;
        }
        // Entered over Bluetooth: the log-in runs before the type is set to "BltConnected".
        if (BaseApplication.getApStorageInfo().isBluFiFlag() && ("AP".equals(type) || "LAN".equals(type))) {
            type = "BltConnected";
        }
        Map<String, Object> message = new HashMap<>(header);
        if (body != null) {
            message.put("messagedata", body);
        }
        String reply = BaseApplication.getService().sendAndWait(type, JSON.toJSONString(message) + "\n",
                String.valueOf(header.get("messageid")), TIMEOUT_MS);
        return resolve(reply);
    }

    /**
     * Builds the resolve of a reply text in either reply form.
     */
    static StorageCommunicationResolve resolve(String reply) {
        StorageCommunicationResolve resolve = new StorageCommunicationResolve();
        List<Map<String, Object>> list = ParseUtils.parseObjectMapList(reply);
        if (list.isEmpty()) {
            return resolve;
        }
        Map<String, Object> first = list.get(0);
        resolve.setCommData(list);
        resolve.setResultCode(String.valueOf(first.get("result")));
        if (first.get("messagedata") != null) {
            List<Map<String, Object>> messageData = ParseUtils.parseObjectMapList(String.valueOf(first.get("messagedata")));
            if (!messageData.isEmpty()) {
                resolve.setErrorCode(String.valueOf(messageData.get(0).get("code")));
            }
        } else if (first.get("code") != null) {
            resolve.setErrorCode(ParseUtils.toPlainNumberStringOr(first.get("code"), ""));
        }
        resolve.setDeviceTime(String.valueOf(first.get("deviceTime") != null ? first.get("deviceTime") : first.get("sendtime")));
        return resolve;
    }

    private static Map<String, Object> userParams() {
        Map<String, Object> params = new HashMap<>();
        FullUser user = BaseApplication.getLoginInfo();
        if (user != null && user.getUser() != null) {
            params.put("userId", user.getUser().getId());
        }
        params.put("deviceId", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        return params;
    }

    /**
     * POSTs params with the request header to a cloud URL and turns {"code", "message", "data"}
     * into a resolve: code 1 gives result "0", messagedata [{code "1", data}]; another code gives
     * result "1" with that code; no answer gives an empty resolve.
     */
    @SuppressWarnings("unchecked")
    private StorageCommunicationResolve cloud(String url, Map params) {
        Map<String, Object> form = new HashMap<>(DeviceRequestParams.buildRequestHeader());
        form.putAll(params);
        String reply = new HttpDataRequest(url).sendData(new Request(UUID.randomUUID().toString(), null, form, null, null));
        StorageCommunicationResolve resolve = new StorageCommunicationResolve();
        List<Map<String, Object>> list = ParseUtils.parseObjectMapList(reply);
        if (list.isEmpty()) {
            return resolve;
        }
        String code = ParseUtils.toPlainNumberStringOr(list.get(0).get("code"), "");
        Map<String, Object> messageData = new HashMap<>();
        messageData.put("code", "1".equals(code) ? "1" : code);
        messageData.put("data", list.get(0).get("data"));
        List<Map<String, Object>> messageDataList = new ArrayList<>();
        messageDataList.add(messageData);
        Map<String, Object> first = new HashMap<>();
        first.put("result", "1".equals(code) ? "0" : "1");
        first.put("messagedata", JSON.toJSONString(messageDataList));
        List<Map<String, Object>> commData = new ArrayList<>();
        commData.add(first);
        resolve.setCommData(commData);
        resolve.setResultCode(String.valueOf(first.get("result")));
        resolve.setErrorCode(String.valueOf(messageData.get("code")));
        return resolve;
    }

    private static String chartUrl(String type, String powerOnDay, String daily, String monthly, String yearly) {
        if (type.contains("Daily")) {
            return daily;
        } else if (type.contains("Monthly")) {
            return monthly;
        } else if (type.contains("Yearly")) {
            return yearly;
        }
        return powerOnDay;
    }

    private static String messageTypeOf(EndpointSelector.Endpoint endpoint) {
        return endpoint.name().startsWith("Set") ? "set" : "get";
    }

    private static String dataTypeOf(EndpointSelector.Endpoint endpoint) {
        String name = endpoint.name().substring(3);
        if (name.length() > 1 && Character.isUpperCase(name.charAt(1))) {
            return name;
        }
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }
}

package app.util2;

import android.annotation.SuppressLint;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.alibaba.fastjson.JSON;
import com.lorsator.emapp.BaseApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import device.protocol.StatusCode;

/**
 * Client of the local ECU. Every method blocks until the ECU answered (at most 60 s); call it from
 * a worker thread.
 * <p>
 * <b>Transport.</b> BaseApplication.getService() with client type = ApStorageInfo
 * connectToEcuType: "AP" and "LAN" = TCP port 8899 of ApStorageInfo localIp (the ECU's own
 * hotspot address 10.10.100.254, or the address found on the LAN), one request per connection;
 * "DONGLE" = the Bluetooth dongle (BluetoothClient); "BltUnConnected" = nothing is sent.
 * <p>
 * <b>Request</b>: one JSON object followed by "\n":
 * {"APS": "ASK", "VERSION": "1.1", "Command_Id": "&lt;id&gt;", "ECUID": "&lt;current ECU id&gt;", ..}.
 * <br><b>Reply</b>: an APS frame (see common.ByteUtils) holding a JSON list of rows, all values
 * JSON strings unless noted. Row 0 echoes "Command_Id" and carries "error": "0" done, "2" ECUID is
 * not this ECU, anything else failed; an error reply is the single row {Command_Id, error}. A
 * data reply may leave out "error" ("0" is meant), and "[]" is a done reply with no rows.
 * <pre>
 * id  methods                                     request keys             reply rows
 * 01  getEcuData getEcuInfo getEcuInfoMap          (ECUID ignored: the ECU  [{ecu_id, ecu_model, software_version,
 *     fetchEcuInfo fetchEcuStatus getInverterInfo   answers any id)           last_system_power W, inverter_number, inverter_number_online,
 *                                                                              current_day_energy kWh, lift_time_energy kWh}]
 * 02  getStatus getCheckStatus getInternetStatus   index (2 = internet)     [{status}] (index 2: "1" = ECU reaches the internet)
 * 03  getEcuTime getTime                           -                        [{time yyyyMMddHHmmss}]
 * 04  setEcuTime setTime setDate                   time (14 chars; a run of  [{}]
 *                                                  9s keeps that part)
 * 05  requestTimezone sendCommand(cmd, tz)         Command "01" read|"02"   [{command, timezone "Area/City", result "0"}]
 *                                                  write, timezone
 * 06  getComponentData getMatchResult              -                        one row per inverter: {match_status "0" ok|"2" no data,
 *                                                                              date_time yyyyMMddHHmm.., ecu_model, inverter_id, inverter_type,
 *                                                                              machine_code, grid_frequency, temperature, power_1..8
 *                                                                              (W; with one decimal from an ECU of model "02"),
 *                                                                              grid_voltage_1..3, ... (ComponentFragmentByEcu)}
 * 07  getDayPowerList                              date yyyyMMdd            [{time HHmm, value W}]
 * 08  getPeriodEnergyList                          period "00" week|"01"    [{time yyyyMMdd (a month's first day for a year), value kWh}]
 *                                                  month|"02" year
 * 09  getSystemCheckInfo getWarningInfo            -                        [{ecuWarningInfo 12 hex, inverterWarningIdNum N},
 *                                                                              {inverterWarningId, inverterWarningInfo 12 hex} x N]
 * 10  getEcuUid readEcuInfo readUidString fetchUids -                       [{ecu_id, uids: [12-digit UIDs] (a JSON list)}]
 * 11  syncUids updateUids                          name yyyyMMddHHmmss      [{}]  opens a UID list upload
 * 12  compareUids applyUids setUidList             uids [12-digit UIDs]     [{}]  the ECU's inverter list becomes uids
 * 13  getLanNetwork                                -                        [{mode "00" DHCP|"01" static, ip, mask, gateway,
 *                                                                              dns1, dns2, mac "aa:bb:cc:dd:ee:ff"}]
 * 14  setLanNetwork                                mode ip mask gateway     [{}]
 *                                                  dns1 dns2
 * 15  changePassword (ECU hotspot)                 oldPassword newPassword  [{}]; error "3" = wrong old password
 * 16  mode (Wi-Fi module type)                     -                        [{mode "00"|"01"|"02"}]
 * 17  getConnectedWifi queryConnectedInfo          -                        [{ssid ("Disconnected" when none), mac, level}]
 *     connectedInfo
 * 18  scanApList networkList                       -                        [{ssid, level 0..100, encrymode, mac}]
 * 19  setWifi connectWithEncryption connect        encrymode ("00" open,    [{}]
 *                                                  "01" WEP, "02" WPA),
 *                                                  ssid, password
 * 20  getNetworkProgress getNetworkingInverters    -                        [{uid, short_address, network_progress 0..100}]
 * 21  getSignalLevels getInverterSignals           -                        [{uid, level 0..255}]
 * 22  sendCommand(5 args) requestZalleRio          Command "03" read|"02"   read: [{ty profile code, &lt;parameter code&gt;: value, ..}],
 *     (grid profile)                               write, page, data        write: [{ty "set_success"}]
 *                                                  [rows], id, code (profile)
 * 23  requestZalleRioData                          Command "01" page|"05"   "01": [{uid, allnum, ty, &lt;parameter code&gt;: value, ..}]
 *     (grid profile per inverter)                  re-read, page, data, id  x 10 a page; "05": [{ty "set_success"}]
 *                                                  (ECU id), code (serial)
 * 24  sendAnswerCommand (ECU-R meter data)         Command "01"|"02" +the   [{Command, answer "00" ok|"01" id mismatch, result "0" done, ..}]
 *                                                  caller's keys
 * 25  sendMeterCommand (ECU-R third meter)         Command "01"|"02" +the   [{answer, result, meterInfo (JSON list text)}]
 *                                                  caller's keys
 * 26  sendCommandByType (master/slave)             Command "01" read|"02"   [{command, error, ..}]
 *                                                  write, data (text)
 * 27  sendDongleCommand (Modbus port)              Command "01" read|"02"   [{command, error, ..}]
 *                                                  write, data (text)
 * 52  sendRequest sendAskCommand                   the caller's whole map:  [{Command_Id, Command, error, meter_flag, meter_func,
 *     (meter configuration)                        Command "2" read|"1"      zero_limit_power, redundant_energy_power, THREE_PHASE_FLAG,
 *                                                  write with the values     PHASE_A/B/C}]
 * 53  queryMeterData (meter history)               the caller's whole map   Command "1": [{time, power1A..power2C, emptyData, error}],
 *                                                                            Command "2": [{date, energy1, energy2, emptyData, error}]
 * 57  getModbusSettings setModbusSettings          the caller's whole map   [{Command_Id "57", error, modbusSwitch, modbusRate,
 *     queryCommandData submitCommandData (SunSpec)  (write when it has       addrData (JSON list)}]
 *                                                  modbusSwitch)
 * </pre>
 * Return conventions: int methods 0 no answer, 1 done, 2 id mismatch, 3 failed. String methods
 * null for no answer or id mismatch, "fail" when the ECU answered with an error. Map methods an
 * empty map when nothing usable came. List methods null for no answer or failure; an id mismatch
 * gives the marker row the screen looks for (written at each method).
 */
public class EcuApi {

    private static final long TIMEOUT_MS = 60000;

    /** The value left-padded with zeros to width, e.g. ("2", 2) gives "02". */
    public static String formatValue(String value, int width) {
        return ParseUtils.padString(true, value, width);
    }

    // ---------------------------------------------------------------- transport

    private List<Map<String, Object>> send(String json) {
        String type = BaseApplication.getApStorageInfo().getConnectToEcuType();
        if ("BltUnConnected".equals(type)) {
            return null;
        }
        String reply = BaseApplication.getService().sendAndWait(type, json + "\n",
                UUID.randomUUID().toString().replace("-", ""), TIMEOUT_MS);
        if (reply == null || reply.trim().isEmpty()) {
            return null;
        }
        return ParseUtils.parseObjectMapList(reply.trim());
    }

    private List<Map<String, Object>> ask(String commandId, Map<String, Object> params, String ecuId) {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("APS", "ASK");
        request.put("VERSION", "1.1");
        request.put("Command_Id", commandId);
        request.put("ECUID", ecuId);
        request.putAll(params);
        return send(JSON.toJSONString(request));
    }

    private List<Map<String, Object>> ask(String commandId, Map<String, Object> params) {
        return ask(commandId, params, BaseApplication.getApStorageInfo().getCurrentDeviceId());
    }

    private List<Map<String, Object>> ask(String commandId) {
        return ask(commandId, new HashMap<>());
    }

    private static Map<String, Object> params(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static String error(List<Map<String, Object>> rows) {
        if (rows.isEmpty() || rows.get(0).get("error") == null) {
            return "0";
        }
        return String.valueOf(rows.get(0).get("error"));
    }

    private static int result(List<Map<String, Object>> rows) {
        if (rows == null) {
            return 0;
        }
        switch (error(rows)) {
            case "0":
                return 1;
            case "2":
                return 2;
            default:
                return 3;
        }
    }

    private static String text(List<Map<String, Object>> rows, String key) {
        if (rows == null || "2".equals(error(rows))) {
            return null;
        }
        if (!"0".equals(error(rows)) || rows.isEmpty()) {
            return "fail";
        }
        return String.valueOf(rows.get(0).get(key));
    }

    /** "00" done, "01" id mismatch, "02" wrong old password, null otherwise. */
    private static String answer(List<Map<String, Object>> rows) {
        if (rows == null) {
            return null;
        }
        switch (error(rows)) {
            case "0":
                return "00";
            case "2":
                return "01";
            case "3":
                return "02";
            default:
                return null;
        }
    }

    private static Map<String, Object> first(List<Map<String, Object>> rows) {
        if (rows == null || rows.isEmpty() || !"0".equals(error(rows))) {
            return new HashMap<>();
        }
        return rows.get(0);
    }

    /**
     * The rows; for an id mismatch the one row the screen looks for, made of mismatch (keys and
     * values); null for no answer or another error.
     */
    private static List<Map<String, Object>> rows(List<Map<String, Object>> rows, Object... mismatch) {
        if (rows == null) {
            return null;
        }
        String error = error(rows);
        if ("2".equals(error)) {
            List<Map<String, Object>> marker = new ArrayList<>();
            marker.add(params(mismatch));
            return marker;
        }
        if ("0".equals(error) && !rows.isEmpty()) {
            // row 0 also carries the reply's Command_Id and error; the screens read every key of a
            // row as data (e.g. the grid profile parameters of each inverter)
            rows.get(0).remove("Command_Id");
            rows.get(0).remove("error");
        }
        return "0".equals(error) ? rows : null;
    }

    private static List<Map<String, String>> strings(List<Map<String, Object>> rows) {
        if (rows == null) {
            return null;
        }
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Map<String, String> map = new HashMap<>();
            for (Map.Entry<String, Object> entry : row.entrySet()) {
                map.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
            list.add(map);
        }
        return list;
    }

    private static List<String> uidList(String uids) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i + 12 <= uids.length(); i += 12) {
            list.add(uids.substring(i, i + 12));
        }
        return list;
    }

    // ---------------------------------------------------------------- 01 ECU information

    /** Command 01; an empty map when the ECU did not answer. */
    public Map<String, Object> getEcuData() {
        return first(ask("01"));
    }

    /** Command 01 with "aipResultCode" = StatusCode "1" added; empty when the ECU did not answer. */
    public Map<String, Object> getEcuInfo() {
        Map<String, Object> info = getEcuData();
        if (!info.isEmpty()) {
            info.put("aipResultCode", StatusCode.Success.getCode());
        }
        return info;
    }

    public Map<String, Object> getEcuInfoMap() {
        return getEcuData();
    }

    public Map<String, Object> fetchEcuInfo() {
        return getEcuData();
    }

    public Map<String, Object> fetchEcuStatus() {
        return getEcuData();
    }

    /** Command 01: inverter_number and inverter_number_online are read from it. */
    public Map<String, Object> getInverterInfo() {
        return getEcuData();
    }

    // ---------------------------------------------------------------- 02 status

    /** Command 02: the status with this index. */
    public String getStatus(int index) {
        return text(ask("02", params("index", String.valueOf(index))), "status");
    }

    public String getCheckStatus(int index) {
        return getStatus(index);
    }

    public String getInternetStatus(int index) {
        return getStatus(index);
    }

    // ---------------------------------------------------------------- 03/04/05 time

    /** Command 03: "yyyyMMddHHmmss". */
    public String getEcuTime() {
        return text(ask("03"), "time");
    }

    public String getTime() {
        return getEcuTime();
    }

    /** Command 04. */
    public int setTime(String time) {
        return result(ask("04", params("time", time)));
    }

    public void setEcuTime(String time) {
        setTime(time);
    }

    public int setDate(String date) {
        return setTime(date);
    }

    /** Command 05; id mismatch gives [{command, result "-1"}]; null for no answer or failure. */
    public List<Map<String, String>> requestTimezone(String command, String timezone) {
        return strings(rows(ask("05", params("Command", command, "timezone", timezone)), "command", command, "result", "-1"));
    }

    public List<Map<String, String>> sendCommand(String command, String timezone) {
        return requestTimezone(command, timezone);
    }

    // ---------------------------------------------------------------- 06/07/08 production

    /** Command 06; id mismatch gives [{match_status "1"}]. */
    public List<Map<String, Object>> getComponentData() {
        return rows(ask("06"), "match_status", "1");
    }

    public List<Map<String, Object>> getMatchResult() {
        return getComponentData();
    }

    /** Command 07; null also for an id mismatch. */
    public List<Map<String, Object>> getDayPowerList(String date) {
        List<Map<String, Object>> rows = ask("07", params("date", date));
        return rows == null || !"0".equals(error(rows)) ? null : rows;
    }

    /** Command 08; null also for an id mismatch. */
    public List<Map<String, Object>> getPeriodEnergyList(String period) {
        List<Map<String, Object>> rows = ask("08", params("period", period));
        return rows == null || !"0".equals(error(rows)) ? null : rows;
    }

    // ---------------------------------------------------------------- 09 warnings

    /** Command 09 with row 0 marked result "1"; id mismatch gives [{result "2"}]. */
    public List<Map<String, Object>> getWarningInfo() {
        List<Map<String, Object>> rows = rows(ask("09"), "result", "2");
        if (rows != null && !rows.isEmpty() && !"2".equals(rows.get(0).get("result"))) {
            rows.get(0).put("result", "1");
        }
        return rows;
    }

    public List<Map<String, String>> getSystemCheckInfo() {
        return strings(getWarningInfo());
    }

    // ---------------------------------------------------------------- 10/11/12 inverter UIDs

    /** Command 10 for this ECU id: "&lt;ECU id&gt;&lt;UID&gt;&lt;UID&gt;..." (12 characters each). */
    public String fetchUids(String ecuId) {
        List<Map<String, Object>> rows = ask("10", new HashMap<>(), ecuId);
        String ecu = text(rows, "ecu_id");
        if (ecu == null || "fail".equals(ecu)) {
            return ecu;
        }
        StringBuilder sb = new StringBuilder(ecu);
        for (String uid : ParseUtils.parseStringList(String.valueOf(rows.get(0).get("uids")), "")) {
            sb.append(uid);
        }
        return sb.toString();
    }

    public String getEcuUid() {
        return fetchUids(BaseApplication.getApStorageInfo().getCurrentDeviceId());
    }

    public String readEcuInfo() {
        return getEcuUid();
    }

    public String readUidString() {
        return getEcuUid();
    }

    /** Command 11 for this ECU id. */
    public int updateUids(String name, String ecuId) {
        return result(ask("11", params("name", name), ecuId));
    }

    public int syncUids(String name) {
        return updateUids(name, BaseApplication.getApStorageInfo().getCurrentDeviceId());
    }

    /** Command 12 for this ECU id; uids are 12-character UIDs written one after the other. */
    public int applyUids(String uids, String ecuId) {
        return result(ask("12", params("uids", uidList(uids)), ecuId));
    }

    public int compareUids(String uids) {
        return applyUids(uids, BaseApplication.getApStorageInfo().getCurrentDeviceId());
    }

    public int setUidList(String uids) {
        return compareUids(uids);
    }

    // ---------------------------------------------------------------- 13/14/15 LAN and hotspot

    /**
     * Command 13 as "mode.ip.mask.gateway.dns1.dns2.mac": four numbers per address and the six MAC
     * bytes, all separated by dots.
     */
    public String getLanNetwork() {
        List<Map<String, Object>> rows = ask("13");
        String mode = text(rows, "mode");
        if (mode == null || "fail".equals(mode)) {
            return mode;
        }
        Map<String, Object> row = rows.get(0);
        return mode + "." + row.get("ip") + "." + row.get("mask") + "." + row.get("gateway") + "." + row.get("dns1")
                + "." + row.get("dns2") + "." + String.valueOf(row.get("mac")).replace(":", ".");
    }

    /** Command 14: "00" done, "01" id mismatch, null otherwise. */
    public String setLanNetwork(String mode, String ip, String mask, String gateway, String dns1, String dns2) {
        return answer(ask("14", params("mode", mode, "ip", ip, "mask", mask, "gateway", gateway, "dns1", dns1, "dns2", dns2)));
    }

    /** Command 15: "00" done, "01" id mismatch, "02" wrong old password, null otherwise. */
    public String changePassword(String oldPassword, String newPassword) {
        return answer(ask("15", params("oldPassword", oldPassword, "newPassword", newPassword)));
    }

    // ---------------------------------------------------------------- 16..19 Wi-Fi

    /** Command 16: the Wi-Fi module type "00", "01" or "02". */
    public String mode() {
        return text(ask("16"), "mode");
    }

    /** Command 17: {ssid, mac, level}; null when the ECU did not answer. */
    public Map<String, Object> getConnectedWifi() {
        List<Map<String, Object>> rows = ask("17");
        return rows == null ? null : first(rows);
    }

    public Map<String, Object> queryConnectedInfo() {
        return getConnectedWifi();
    }

    /**
     * The network the ECU is connected to (command 17); a missing mac is taken from the phone's
     * scan results for that SSID.
     */
    @SuppressLint("MissingPermission")
    public Map<String, Object> connectedInfo(WifiManager wifiManager) {
        Map<String, Object> info = getConnectedWifi();
        if (info == null || info.isEmpty()) {
            return new HashMap<>();
        }
        if (info.get("mac") == null || String.valueOf(info.get("mac")).isEmpty()) {
            for (ScanResult scan : wifiManager.getScanResults()) {
                if (String.valueOf(info.get("ssid")).equals(scan.SSID)) {
                    info.put("mac", scan.BSSID);
                }
            }
        }
        return info;
    }

    /** Command 18. */
    public List<Map<String, Object>> scanApList() {
        List<Map<String, Object>> rows = ask("18");
        return rows == null || !"0".equals(error(rows)) ? null : rows;
    }

    public List<Map<String, Object>> networkList() {
        return scanApList();
    }

    /**
     * The networks the phone sees, for an ECU whose module cannot scan: {ssid, level (RSSI dBm +
     * 125), encrymode ("00" open, "01" WEP, "02" WPA), mac}.
     */
    @SuppressLint("MissingPermission")
    public List<Map<String, Object>> scanResults(WifiManager wifiManager) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (ScanResult scan : wifiManager.getScanResults()) {
            if (scan.SSID == null || scan.SSID.isEmpty()) {
                continue;
            }
            list.add(params("ssid", scan.SSID, "level", String.valueOf(scan.level + 125),
                    "encrymode", encryptionOf(scan.capabilities), "mac", scan.BSSID));
        }
        return list;
    }

    private static String encryptionOf(String capabilities) {
        if (capabilities == null) {
            return "00";
        }
        if (capabilities.contains("WPA") || capabilities.contains("RSN")) {
            return "02";
        }
        return capabilities.contains("WEP") ? "01" : "00";
    }

    /** Command 19: "00" done, "01" id mismatch, null otherwise. */
    public String setWifi(String encryption, String ssid, String password) {
        return answer(ask("19", params("encrymode", encryption, "ssid", ssid, "password", password)));
    }

    public String connectWithEncryption(String encryption, String ssid, String password) {
        return setWifi(encryption, ssid, password);
    }

    /** Command 19 with the encryption the phone's scan shows for ssid; true when done. */
    public boolean connect(WifiManager wifiManager, String ssid, String password) {
        String encryption = password.isEmpty() ? "00" : "02";
        for (Map<String, Object> network : scanResults(wifiManager)) {
            if (ssid.equals(network.get("ssid"))) {
                encryption = String.valueOf(network.get("encrymode"));
            }
        }
        return "00".equals(setWifi(encryption, ssid, password));
    }

    // ---------------------------------------------------------------- 20/21 inverter network

    /** Command 20; id mismatch gives [{uid "error_ecuid"}]. */
    public List<Map<String, Object>> getNetworkProgress() {
        return rows(ask("20"), "uid", "error_ecuid");
    }

    public List<Map<String, Object>> getNetworkingInverters() {
        return getNetworkProgress();
    }

    /** Command 21; id mismatch gives [{uid "error_ecuid"}]. */
    public List<Map<String, Object>> getSignalLevels() {
        return rows(ask("21"), "uid", "error_ecuid");
    }

    public List<Map<String, Object>> getInverterSignals() {
        return getSignalLevels();
    }

    // ---------------------------------------------------------------- 22/23 grid profile

    /** Command 22; id mismatch gives [{ty "error_ecuid"}]. */
    public List<Map<String, Object>> sendCommand(String command, int page, List<Map<String, Object>> data, String id, String code) {
        return rows(ask("22", params("Command", command, "page", String.valueOf(page), "data", data, "id", id, "code", code)),
                "ty", "error_ecuid");
    }

    public List<Map<String, Object>> requestZalleRio(String command, int page, List<Map<String, Object>> data, String id, String code) {
        return sendCommand(command, page, data, id, code);
    }

    /** Command 23; id mismatch gives [{uid "error_ecuid", ty "error_ecuid"}]. */
    public List<Map<String, Object>> requestZalleRioData(String command, int page, List<Map<String, Object>> data, String id, String code) {
        return rows(ask("23", params("Command", command, "page", String.valueOf(page), "data", data, "id", id, "code", code)),
                "uid", "error_ecuid", "ty", "error_ecuid");
    }

    // ---------------------------------------------------------------- 24..27 meters and ports

    /** Command 24 with the caller's keys; the rows as the ECU sent them. */
    public List<Map<String, Object>> sendAnswerCommand(String command, Map<String, Object> data) {
        Map<String, Object> params = params("Command", command);
        params.putAll(data);
        return ask("24", params);
    }

    /** Command 25 with the caller's keys; row 0, or an empty map when nothing came. */
    public Map<String, Object> sendMeterCommand(String command, Map<String, Object> data) {
        Map<String, Object> params = params("Command", command);
        params.putAll(data);
        List<Map<String, Object>> rows = ask("25", params);
        return rows == null || rows.isEmpty() ? new HashMap<>() : rows.get(0);
    }

    /** Command 26; the rows as the ECU sent them. */
    public List<Map<String, Object>> sendCommandByType(String command, String data) {
        return ask("26", params("Command", command, "data", data));
    }

    /** Command 27; the rows as the ECU sent them. */
    public List<Map<String, Object>> sendDongleCommand(String command, String data) {
        return ask("27", params("Command", command, "data", data));
    }

    // ---------------------------------------------------------------- caller-built ASK commands

    /** The caller's ASK map as it is (52, 53, 57); the rows as the ECU sent them. */
    public List<Map<String, Object>> sendAskCommand(Map<String, Object> request) {
        return send(JSON.toJSONString(request));
    }

    /** The caller's ASK JSON text as it is; the rows as the ECU sent them. */
    public List<Map<String, Object>> queryCommandData(String request) {
        return send(request);
    }

    public List<Map<String, Object>> submitCommandData(String request) {
        return send(request);
    }

    public List<Map<String, Object>> getModbusSettings(Map<String, Object> request) {
        return sendAskCommand(request);
    }

    public List<Map<String, Object>> setModbusSettings(Map<String, Object> request) {
        return sendAskCommand(request);
    }

    public List<Map<String, String>> sendRequest(Map<String, Object> request) {
        return strings(sendAskCommand(request));
    }

    public List<Map<String, String>> queryMeterData(Map<String, Object> request) {
        return strings(sendAskCommand(request));
    }
}

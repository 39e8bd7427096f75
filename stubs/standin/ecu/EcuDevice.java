// Stand-in for the ECU (the inverter gateway the app reaches over TCP port 8899 through
// app.util2.EcuApi and app.ecu.EcuCommands). It keeps: the ECU id, model code, firmware text, its
// clock (an offset from this machine's clock) and time zone; the inverters (UID, signal level,
// warning bits) and their power readings (time, W per channel, grid frequency and voltage,
// temperature); meter readings (W per phase of meter 1 = production and meter 2 = grid); the ECU's
// warning bits; the LAN settings, the cable state, the hotspot password, the Wi-Fi module type,
// the Wi-Fi networks in reach and the one joined; when inverter networking started; the grid
// profile and its parameters; the meter, SunSpec Modbus, master/slave and Modbus dongle settings.
// A Wi-Fi module of type "01" (RAK475) answers its HTTP pages on the same address (see
// serveModulePage). Every reply is computed from that state: power and energy from the stored readings (a reading's
// power counts until the inverter's next reading of the same day), "online" = a reading in the
// last 30 minutes of the ECU's clock, "today" = the ECU clock's date.
//
// Wire format (fixed by EcuTcpDataRequest and common.ByteUtils): a request is one JSON object and
// "\n", {"APS":"ASK","VERSION":"1.1","Command_Id":id,"ECUID":id,...}; the reply is one write of
// "APS11" + 4 decimal digits + JSON list + "\n", the digits giving the byte count before the "\n"
// (so a reply must stay under 10000 bytes). All values are JSON strings except lists. Row 0 echoes
// Command_Id and carries "error": "0" done, "2" the ECUID is not this ECU (command 01 answers any
// id), "1" bad request; commands 24/25 answer with "answer" ("00"/"01") instead, 26/27 with
// "command" + "error". Listens on 127.0.0.1 only.
package standin.ecu;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import standin.DeviceStandIn;

public class EcuDevice extends DeviceStandIn {

    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("yyyyMM");
    private static final String NO_WARNING = "000000000000";
    private static final int ONLINE_MINUTES = 30;

    private static class Inverter {
        int level;
        String warning = NO_WARNING;
    }

    private static class Reading {
        String uid;
        LocalDateTime time;
        double[] power;
        double frequency;
        double voltage;
        double temperature;

        double total() {
            double sum = 0;
            for (double p : power) {
                sum += p;
            }
            return sum;
        }
    }

    private static class MeterReading {
        LocalDateTime time;
        double[] power; // 1A, 1B, 1C, 2A, 2B, 2C
    }

    private String ecuId = "";
    private String ecuModel = "01";
    private String softwareVersion = "";
    private String timezone = "Europe/Berlin";
    private final Map<String, Inverter> inverters = new LinkedHashMap<>();
    private final List<Reading> readings = new ArrayList<>();
    private final List<MeterReading> meterReadings = new ArrayList<>();
    private String ecuWarning = NO_WARNING;
    private final Map<String, String> lan = new LinkedHashMap<>();
    private boolean lanCable;
    private String apPassword = "88888888";
    private String wifiModule = "02";
    private final Map<String, String[]> networks = new LinkedHashMap<>(); // ssid -> password, level, mac
    private String joinedSsid = "";
    private long networkingStart;
    private int networkingSeconds = 60;
    private String uploadName = "";
    private String gridProfile = "0";
    private final Map<String, Object> gridParams = new LinkedHashMap<>();
    private final Map<String, Object> meterConfig = new LinkedHashMap<>();
    private final Map<String, Object> ecuRMeter = new LinkedHashMap<>();
    private final Map<String, Object> thirdMeter = new LinkedHashMap<>();
    private String masterSlave = "";
    private String dongle = "";
    private String modbusSwitch = "0";
    private String modbusRate = "9600";
    private List<Object> modbusAddresses;


    private EcuDevice() {
        lan.put("mode", "00");
        lan.put("ip", "0.0.0.0");
        lan.put("mask", "0.0.0.0");
        lan.put("gateway", "0.0.0.0");
        lan.put("dns1", "0.0.0.0");
        lan.put("dns2", "0.0.0.0");
        lan.put("mac", "00:00:00:00:00:00");
        meterConfig.put("meter_flag", "0");
        meterConfig.put("meter_func", "0");
        meterConfig.put("zero_limit_power", "0");
        meterConfig.put("redundant_energy_power", "0");
        meterConfig.put("THREE_PHASE_FLAG", "0");
        meterConfig.put("PHASE_A", new JSONArray());
        meterConfig.put("PHASE_B", new JSONArray());
        meterConfig.put("PHASE_C", new JSONArray());
    }

    // ---------------------------------------------------------------- start and stop

    /** An ECU with no id, no inverters and no readings on 127.0.0.1:tcpPort (0 = a free port). */
    public static EcuDevice start(int tcpPort) throws IOException {
        EcuDevice ecu = new EcuDevice();
        ecu.listenTcp(tcpPort, "ecu-standin");
        return ecu;
    }

    /**
     * ECU "216000012345" (firmware ECU_R_PRO_2.1.0) with inverters 806000012341 (4 channels) and
     * 704000012342 (2 channels), a reading every 15 minutes of today up to now, LAN by DHCP on
     * 192.168.1.50, joined to Wi-Fi "HomeNet" (password homenet123; "Cafe-Guest" open in reach),
     * hotspot password 88888888.
     */
    public static EcuDevice startWithDefaults(int tcpPort) throws IOException {
        EcuDevice ecu = new EcuDevice();
        ecu.setEcuId("216000012345");
        ecu.setSoftwareVersion("ECU_R_PRO_2.1.0");
        ecu.setLan("00", "192.168.1.50", "255.255.255.0", "192.168.1.1", "192.168.1.1", "8.8.8.8");
        ecu.lan.put("mac", "80:97:1b:21:60:45");
        ecu.addWifiNetwork("HomeNet", "homenet123", 78, "a4:2b:b0:11:22:33");
        ecu.addWifiNetwork("Cafe-Guest", "", 35, "c8:3a:35:44:55:66");
        ecu.joinedSsid = "HomeNet";
        ecu.addInverter("806000012341");
        ecu.addInverter("704000012342");
        ecu.setSignalLevel("806000012341", 210);
        ecu.setSignalLevel("704000012342", 185);
        ecu.networkingStart = 0;
        LocalDateTime now = ecu.now();
        for (LocalDateTime t = now.toLocalDate().atStartOfDay(); !t.isAfter(now); t = t.plusMinutes(15)) {
            double hour = t.getHour() + t.getMinute() / 60.0;
            double sun = Math.max(0, Math.sin(Math.PI * (hour - 6) / 12));
            String time = t.format(TIME);
            ecu.addReading("806000012341", time, 50.0, 230.0, 25 + 20 * sun, new double[]{300 * sun, 295 * sun, 290 * sun, 305 * sun});
            ecu.addReading("704000012342", time, 50.0, 231.0, 24 + 18 * sun, new double[]{350 * sun, 340 * sun});
        }
        ecu.listenTcp(tcpPort, "ecu-standin");
        return ecu;
    }

    /** Starts the seeded ECU (port from the first argument, default 0) and prints its port. */
    public static void main(String[] args) throws IOException {
        EcuDevice ecu = startWithDefaults(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("ECU stand-in on 127.0.0.1:" + ecu.port());
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    @Override
    protected boolean serveOther(String line, BufferedReader in, OutputStream out) throws IOException {
        if (line.startsWith("GET /") || line.startsWith("POST /")) {
            serveModulePage(line, in, out);
            return true;
        }
        return false;
    }

    /**
     * The Wi-Fi module (type "01") answers HTTP on the same address: GET scanlist.cgi lists the
     * networks in reach ({"ssid":"<ssid>" ,"rssi":-<dBm>} each), GET parameter.cgi gives the
     * settings ("wlan_mode=0&sta_ssid=<joined>&sta_sec_mode=<0|1>"), POST parameter.cgi with
     * sta_ssid (and sta_psk) joins like command 19. Basic authentication admin:admin.
     */
    private void serveModulePage(String requestLine, BufferedReader in, OutputStream out) throws IOException {
        int length = 0;
        boolean authorized = false;
        String header;
        while ((header = in.readLine()) != null && !header.isEmpty()) {
            String lower = header.toLowerCase(Locale.ROOT);
            if (lower.startsWith("content-length:")) {
                length = Integer.parseInt(header.substring(15).trim());
            } else if (lower.startsWith("authorization: basic ")) {
                authorized = "admin:admin".equals(new String(java.util.Base64.getDecoder().decode(header.substring(21).trim()), StandardCharsets.UTF_8));
            }
        }
        char[] body = new char[length];
        for (int read = 0; read < length; ) {
            int n = in.read(body, read, length - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        String path = requestLine.split(" ")[1];
        String status = "200 OK";
        StringBuilder page = new StringBuilder();
        synchronized (this) {
            if (!authorized) {
                status = "401 Unauthorized";
            } else if (path.startsWith("/scanlist.cgi")) {
                for (Map.Entry<String, String[]> e : networks.entrySet()) {
                    int dbm = Integer.parseInt(e.getValue()[1]) - 125;
                    page.append("{\"ssid\":\"").append(e.getKey()).append("\" ,\"rssi\":").append(dbm).append("}");
                }
            } else if (path.startsWith("/parameter.cgi") && requestLine.startsWith("POST")) {
                Map<String, String> form = new HashMap<>();
                for (String pair : new String(body).split("&")) {
                    String[] kv = pair.split("=", 2);
                    form.put(kv[0], kv.length > 1 ? java.net.URLDecoder.decode(kv[1], "UTF-8") : "");
                }
                String password = form.getOrDefault("sta_psk", "");
                joinWifi(password.isEmpty() ? "00" : "02", form.get("sta_ssid"), password);
                page.append("OK");
            } else if (path.startsWith("/parameter.cgi")) {
                String[] network = networks.get(joinedSsid);
                page.append("wlan_mode=0&sta_ssid=").append(joinedSsid).append("&sta_sec_mode=")
                        .append(network == null || network[0].isEmpty() ? "0" : "1");
            } else {
                status = "404 Not Found";
            }
        }
        byte[] bytes = page.toString().getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    // ---------------------------------------------------------------- state for tests

    public synchronized void setEcuId(String ecuId) {
        this.ecuId = ecuId;
    }

    public synchronized String getEcuId() {
        return ecuId;
    }

    /** The "ecu_model" of commands 01 and 06 ("01"). */
    public synchronized void setEcuModel(String ecuModel) {
        this.ecuModel = ecuModel;
    }

    /** The firmware text of command 01, e.g. "ECU_R_PRO_2.1.0" (the app's feature gates read it). */
    public synchronized void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public synchronized void addInverter(String uid) {
        if (!inverters.containsKey(uid)) {
            inverters.put(uid, new Inverter());
        }
    }

    public synchronized List<String> getUids() {
        return new ArrayList<>(inverters.keySet());
    }

    public synchronized void setSignalLevel(String uid, int level) {
        inverters.get(uid).level = level;
    }

    /** 12 hex digits, one byte per warning group, bit i = warning i of that group. */
    public synchronized void setInverterWarning(String uid, String warning) {
        inverters.get(uid).warning = warning;
    }

    public synchronized void setEcuWarning(String warning) {
        ecuWarning = warning;
    }

    /** A reading of grid 50 Hz, 230 V, 25 °C. time "yyyyMMddHHmmss" (ECU clock), power W per channel. */
    public void addReading(String uid, String time, double... power) {
        addReading(uid, time, 50.0, 230.0, 25.0, power);
    }

    /** A reading with grid frequency (Hz), voltage (V) and temperature (°C). */
    public synchronized void addReading(String uid, String time, double frequency, double voltage, double temperature, double[] power) {
        Reading r = new Reading();
        r.uid = uid;
        r.time = LocalDateTime.parse(time, TIME);
        r.power = power;
        r.frequency = frequency;
        r.voltage = voltage;
        r.temperature = temperature;
        readings.add(r);
        readings.sort(Comparator.comparing(x -> x.time));
    }

    /** Meter readings in W: meter 1 (production) phases A-C, meter 2 (grid, + = import) phases A-C. */
    public synchronized void addMeterReading(String time, double p1A, double p1B, double p1C, double p2A, double p2B, double p2C) {
        MeterReading r = new MeterReading();
        r.time = LocalDateTime.parse(time, TIME);
        r.power = new double[]{p1A, p1B, p1C, p2A, p2B, p2C};
        meterReadings.add(r);
        meterReadings.sort(Comparator.comparing(x -> x.time));
    }

    public synchronized String getTimezone() {
        return timezone;
    }

    public synchronized void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    /** mode "00" DHCP / "01" static and the addresses. */
    public synchronized void setLan(String mode, String ip, String mask, String gateway, String dns1, String dns2) {
        lan.put("mode", mode);
        lan.put("ip", ip);
        lan.put("mask", mask);
        lan.put("gateway", gateway);
        lan.put("dns1", dns1);
        lan.put("dns2", dns2);
    }

    /** mode, ip, mask, gateway, dns1, dns2, mac. */
    public synchronized Map<String, String> getLan() {
        return new LinkedHashMap<>(lan);
    }

    /** With the cable plugged in the ECU reaches the internet without Wi-Fi. */
    public synchronized void setLanCable(boolean plugged) {
        lanCable = plugged;
    }

    public synchronized String getApPassword() {
        return apPassword;
    }

    public synchronized void setApPassword(String apPassword) {
        this.apPassword = apPassword;
    }

    /** "00", "01" (RAK475 module, configured over HTTP on the same address) or "02". */
    public synchronized void setWifiModule(String wifiModule) {
        this.wifiModule = wifiModule;
    }

    /** A network in reach; password "" = open. level 0..100. */
    public synchronized void addWifiNetwork(String ssid, String password, int level, String mac) {
        networks.put(ssid, new String[]{password, String.valueOf(level), mac});
    }

    /** The joined network's SSID, "" when none. */
    public synchronized String getConnectedSsid() {
        return joinedSsid;
    }

    /** How long inverter networking (command 20) takes after the UID list is written. */
    public synchronized void setNetworkingSeconds(int seconds) {
        networkingSeconds = seconds;
    }

    /** The name of the last UID upload opened (command 11). */
    public synchronized String getUploadName() {
        return uploadName;
    }

    public synchronized String getGridProfile() {
        return gridProfile;
    }

    /** The grid profile in use (code of the app's profile list) and its parameters (code -> value). */
    public synchronized void setGridProfile(String code, Map<String, Object> params) {
        gridProfile = code;
        gridParams.clear();
        gridParams.putAll(params);
    }

    public synchronized Map<String, Object> getGridParams() {
        return new LinkedHashMap<>(gridParams);
    }

    public synchronized Map<String, Object> getMeterConfig() {
        return new LinkedHashMap<>(meterConfig);
    }

    /** modbusSwitch, modbusRate, addrData. */
    public synchronized Map<String, Object> getModbusSettings() {
        Map<String, Object> settings = new LinkedHashMap<>();
        settings.put("modbusSwitch", modbusSwitch);
        settings.put("modbusRate", modbusRate);
        settings.put("addrData", modbusAddresses());
        return settings;
    }

    // ---------------------------------------------------------------- commands

    protected synchronized String answer(String line) {
        JSONObject request;
        try {
            request = JSON.parseObject(line);
        } catch (RuntimeException e) {
            return JSON.toJSONString(rows(row("error", "1")));
        }
        String id = String.valueOf(request.get("Command_Id"));
        String command = request.getString("Command");
        if (!"01".equals(id) && !ecuId.equals(request.getString("ECUID"))) {
            if ("24".equals(id) || "25".equals(id)) {
                return JSON.toJSONString(rows(row("Command", command, "answer", "01")));
            }
            if ("26".equals(id) || "27".equals(id)) {
                return JSON.toJSONString(rows(row("command", command, "error", "2")));
            }
            if ("53".equals(id)) {
                return JSON.toJSONString(rows(row("Command_Id", id, "emptyData", "0", "error", "2")));
            }
            return JSON.toJSONString(rows(row("Command_Id", id, "error", "2")));
        }
        List<Map<String, Object>> rows;
        try {
            rows = command(id, request);
        } catch (RuntimeException e) {
            rows = null;
        }
        if (rows == null) {
            if ("24".equals(id) || "25".equals(id)) {
                rows = rows(row("Command", command, "answer", "02"));
            } else if ("26".equals(id) || "27".equals(id)) {
                rows = rows(row("command", command, "error", "1"));
            } else {
                rows = rows(row("Command_Id", id, "error", "1"));
            }
        } else if (!rows.isEmpty() && !id.matches("2[4-7]")) {
            Map<String, Object> first = new LinkedHashMap<>();
            first.put("Command_Id", id);
            first.put("error", "0");
            first.putAll(rows.get(0));
            rows.set(0, first);
        }
        return JSON.toJSONString(rows);
    }

    /** The reply rows of a command; null = bad request. */
    private List<Map<String, Object>> command(String id, JSONObject request) {
        String command = request.getString("Command");
        switch (String.valueOf(id)) {
            case "01":
                return rows(ecuInfo());
            case "02":
                return rows(row("status", "2".equals(request.getString("index")) ? (internet() ? "1" : "0") : "0"));
            case "03":
                return rows(row("time", now().format(TIME)));
            case "04":
                return setClock(request.getString("time")) ? rows(row()) : null;
            case "05":
                if ("02".equals(command)) {
                    String zone = request.getString("timezone");
                    if (zone == null || !zone.contains("/")) {
                        return null;
                    }
                    timezone = zone;
                } else if (!"01".equals(command)) {
                    return null;
                }
                return rows(row("command", command, "timezone", timezone, "result", "0"));
            case "06":
                return componentData();
            case "07":
                return dayPower(LocalDate.parse(request.getString("date"), DAY));
            case "08":
                return periodEnergy(request.getString("period"));
            case "09":
                return warnings();
            case "10":
                return rows(row("ecu_id", ecuId, "uids", getUids()));
            case "11":
                uploadName = request.getString("name");
                return rows(row());
            case "12":
                return writeUids(request.getJSONArray("uids")) ? rows(row()) : null;
            case "13":
                return rows(new LinkedHashMap<>(lan));
            case "14":
                return writeLan(request) ? rows(row()) : null;
            case "15":
                if (!apPassword.equals(request.getString("oldPassword"))) {
                    return rows(row("error", "3"));
                }
                apPassword = request.getString("newPassword");
                return rows(row());
            case "16":
                return rows(row("mode", wifiModule));
            case "17":
                return rows(connectedWifi());
            case "18":
                return scanWifi();
            case "19":
                joinWifi(request.getString("encrymode"), request.getString("ssid"), request.getString("password"));
                return rows(row());
            case "20":
                return networkingProgress();
            case "21":
                return signalLevels();
            case "22":
                return gridProfile(command, request);
            case "23":
                return gridProfilePerInverter(command, request.getString("page"));
            case "24":
                return keyedSettings(ecuRMeter, command, request, "Command", "answer", "00");
            case "25":
                return thirdMeter(command, request);
            case "26":
                if ("02".equals(command)) {
                    masterSlave = request.getString("data");
                } else if (!"01".equals(command)) {
                    return null;
                }
                return rows(row("command", command, "error", "0", "data", masterSlave));
            case "27":
                return dongleCommand(command, request.getString("data"));
            case "52":
                return meterConfig(command, request);
            case "53":
                return meterHistory(command, request);
            case "57":
                return modbus(request);
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- 01..09

    private Map<String, Object> ecuInfo() {
        Map<String, Double> daily = dailyEnergy();
        double lifetime = 0;
        for (double e : daily.values()) {
            lifetime += e;
        }
        Double today = daily.get(now().toLocalDate().format(DAY));
        double power = 0;
        int online = 0;
        for (String uid : inverters.keySet()) {
            Reading last = lastReading(uid);
            if (isOnline(last)) {
                online++;
                power += last.total();
            }
        }
        return row("ecu_id", ecuId, "ecu_model", ecuModel, "software_version", softwareVersion,
                "last_system_power", watts(power), "inverter_number", String.valueOf(inverters.size()),
                "inverter_number_online", String.valueOf(online), "current_day_energy", kwh(today == null ? 0 : today),
                "lift_time_energy", kwh(lifetime));
    }

    private boolean internet() {
        return lanCable || !joinedSsid.isEmpty();
    }

    /** Sets the clock from 14 digits; a field written as 9s keeps its current value. */
    private boolean setClock(String time) {
        if (time == null || !time.matches("[0-9]{14}")) {
            return false;
        }
        String current = now().format(TIME);
        int[] ends = {4, 6, 8, 10, 12, 14};
        StringBuilder merged = new StringBuilder();
        int start = 0;
        for (int end : ends) {
            String part = time.substring(start, end);
            merged.append(part.matches("9+") ? current.substring(start, end) : part);
            start = end;
        }
        LocalDateTime target;
        try {
            target = LocalDateTime.parse(merged.toString(), TIME);
        } catch (RuntimeException e) {
            return false;
        }
        clockOffset = Duration.between(LocalDateTime.now(), target);
        return true;
    }

    private List<Map<String, Object>> componentData() {
        LocalDateTime lastPoll = null;
        for (Reading r : readings) {
            if (inverters.containsKey(r.uid)) {
                lastPoll = r.time;
            }
        }
        if (lastPoll == null) {
            return rows(row("match_status", "2"));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String uid : inverters.keySet()) {
            Reading last = lastReading(uid);
            Map<String, Object> row = row("match_status", "0", "date_time", lastPoll.format(TIME), "ecu_model", ecuModel,
                    "inverter_id", uid, "inverter_type", inverterType(uid), "machine_code", uid.startsWith("30") ? "03" : "01",
                    "equipment_status", isOnline(last) ? "1" : "0");
            if (last != null) {
                row.put("grid_frequency", String.format(Locale.US, "%.1f", last.frequency));
                row.put("temperature", String.format(Locale.US, "%.0f", last.temperature));
                for (int i = 0; i < last.power.length; i++) {
                    row.put("power_" + (i + 1), "02".equals(ecuModel)
                            ? String.format(Locale.US, "%.1f", last.power[i]) : watts(last.power[i]));
                }
                int phases = "02".equals(inverterType(uid)) || "04".equals(inverterType(uid)) ? 3 : 1;
                for (int i = 1; i <= phases; i++) {
                    row.put("grid_voltage_" + i, String.format(Locale.US, "%.0f", last.voltage));
                }
            }
            rows.add(row);
        }
        return rows;
    }

    /** inverter_type of command 06 by UID prefix: 50x three-phase 4 panels "02", 80x "03", 90x "04", else "01". */
    private static String inverterType(String uid) {
        if (uid.startsWith("50")) {
            return "02";
        } else if (uid.startsWith("80")) {
            return "03";
        } else if (uid.startsWith("90")) {
            return "04";
        }
        return "01";
    }

    private List<Map<String, Object>> dayPower(LocalDate date) {
        Map<String, Double> power = new TreeMap<>();
        for (Reading r : readings) {
            if (r.time.toLocalDate().equals(date)) {
                power.merge(r.time.format(DateTimeFormatter.ofPattern("HHmm")), r.total(), Double::sum);
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<String, Double> e : power.entrySet()) {
            rows.add(row("time", e.getKey(), "value", watts(e.getValue())));
        }
        return rows;
    }

    /** "00" the last 7 days, "01" the last 30 days, "02" the last 12 months (each month's first day), all yyyyMMdd. */
    private List<Map<String, Object>> periodEnergy(String period) {
        Map<String, Double> daily = dailyEnergy();
        LocalDate today = now().toLocalDate();
        Map<String, Double> values = new TreeMap<>();
        if ("00".equals(period) || "01".equals(period)) {
            LocalDate first = today.minusDays("00".equals(period) ? 6 : 29);
            for (Map.Entry<String, Double> e : daily.entrySet()) {
                LocalDate day = LocalDate.parse(e.getKey(), DAY);
                if (!day.isBefore(first) && !day.isAfter(today)) {
                    values.put(e.getKey(), e.getValue());
                }
            }
        } else if ("02".equals(period)) {
            YearMonth first = YearMonth.from(today).minusMonths(11);
            for (Map.Entry<String, Double> e : daily.entrySet()) {
                YearMonth month = YearMonth.from(LocalDate.parse(e.getKey(), DAY));
                if (!month.isBefore(first) && !month.isAfter(YearMonth.from(today))) {
                    values.merge(month.atDay(1).format(DAY), e.getValue(), Double::sum);
                }
            }
        } else {
            return null;
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<String, Double> e : values.entrySet()) {
            rows.add(row("time", e.getKey(), "value", kwh(e.getValue())));
        }
        return rows;
    }

    private List<Map<String, Object>> warnings() {
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(row("ecuWarningId", ecuId, "ecuWarningInfo", ecuWarning));
        for (Map.Entry<String, Inverter> e : inverters.entrySet()) {
            if (!NO_WARNING.equals(e.getValue().warning)) {
                rows.add(row("inverterWarningId", e.getKey(), "inverterWarningInfo", e.getValue().warning));
            }
        }
        rows.get(0).put("inverterWarningIdNum", String.valueOf(rows.size() - 1));
        return rows;
    }

    // ---------------------------------------------------------------- 10..21

    /** The inverter list becomes uids (12 digits each); kept inverters keep their state. Networking restarts. */
    private boolean writeUids(JSONArray uids) {
        Map<String, Inverter> next = new LinkedHashMap<>();
        for (int i = 0; i < uids.size(); i++) {
            String uid = uids.getString(i);
            if (uid == null || !uid.matches("[0-9]{12}")) {
                return false;
            }
            next.put(uid, inverters.containsKey(uid) ? inverters.get(uid) : new Inverter());
        }
        inverters.clear();
        inverters.putAll(next);
        networkingStart = System.currentTimeMillis();
        return true;
    }

    /** Mode "00" (DHCP) keeps the current addresses; "01" takes the static ones sent. */
    private boolean writeLan(JSONObject request) {
        String mode = request.getString("mode");
        if ("00".equals(mode)) {
            lan.put("mode", mode);
            return true;
        }
        if (!"01".equals(mode)) {
            return false;
        }
        String[] keys = {"ip", "mask", "gateway", "dns1", "dns2"};
        for (String key : keys) {
            if (!isIpv4(request.getString(key))) {
                return false;
            }
        }
        for (String key : keys) {
            lan.put(key, request.getString(key));
        }
        lan.put("mode", mode);
        return true;
    }

    private Map<String, Object> connectedWifi() {
        if (joinedSsid.isEmpty() || !networks.containsKey(joinedSsid)) {
            return row("ssid", "Disconnected", "mac", "", "level", "0");
        }
        String[] network = networks.get(joinedSsid);
        return row("ssid", joinedSsid, "mac", network[2], "level", network[1]);
    }

    private List<Map<String, Object>> scanWifi() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<String, String[]> e : networks.entrySet()) {
            rows.add(row("ssid", e.getKey(), "level", e.getValue()[1], "encrymode", e.getValue()[0].isEmpty() ? "00" : "02",
                    "mac", e.getValue()[2]));
        }
        return rows;
    }

    /** Like the ECU: the command is taken; the ECU stays joined only when the network and password fit. */
    private void joinWifi(String encryption, String ssid, String password) {
        String[] network = networks.get(ssid);
        boolean open = network != null && network[0].isEmpty();
        if (network != null && (open ? "00".equals(encryption) : network[0].equals(password))) {
            joinedSsid = ssid;
        } else {
            joinedSsid = "";
        }
    }

    private List<Map<String, Object>> networkingProgress() {
        long elapsed = System.currentTimeMillis() - networkingStart;
        int progress = (int) Math.min(100, elapsed * 100 / Math.max(1, networkingSeconds * 1000L));
        List<Map<String, Object>> rows = new ArrayList<>();
        int index = 1;
        for (String uid : inverters.keySet()) {
            rows.add(row("uid", uid, "short_address", progress == 100 ? String.valueOf(index) : "0",
                    "network_progress", String.valueOf(progress)));
            index++;
        }
        return rows;
    }

    private List<Map<String, Object>> signalLevels() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<String, Inverter> e : inverters.entrySet()) {
            rows.add(row("uid", e.getKey(), "level", String.valueOf(e.getValue().level)));
        }
        return rows;
    }

    // ---------------------------------------------------------------- 22..27

    /** "03" read: {ty, code: value..}; "02" write: profile = code, parameters = the rows' code/value. */
    private List<Map<String, Object>> gridProfile(String command, JSONObject request) {
        if ("03".equals(command)) {
            Map<String, Object> row = row("ty", gridProfile);
            row.putAll(gridParams);
            return rows(row);
        }
        if (!"02".equals(command) || request.getString("code") == null) {
            return null;
        }
        JSONArray data = request.getJSONArray("data");
        Map<String, Object> params = new LinkedHashMap<>();
        for (int i = 0; data != null && i < data.size(); i++) {
            JSONObject item = data.getJSONObject(i);
            params.put(item.getString("code"), item.getString("value"));
        }
        gridProfile = request.getString("code");
        gridParams.clear();
        gridParams.putAll(params);
        return rows(row("ty", "set_success"));
    }

    /** "01": 10 inverters a page (page from 1) with the profile's parameters; "05": re-read taken. */
    private List<Map<String, Object>> gridProfilePerInverter(String command, String page) {
        if ("05".equals(command)) {
            return rows(row("ty", "set_success"));
        }
        if (!"01".equals(command)) {
            return null;
        }
        List<String> uids = getUids();
        int first = (Integer.parseInt(page) - 1) * 10;
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = Math.max(0, first); i < Math.min(uids.size(), first + 10); i++) {
            Map<String, Object> row = row("uid", uids.get(i), "allnum", String.valueOf(uids.size()), "ty", gridProfile);
            row.putAll(gridParams);
            rows.add(row);
        }
        return rows;
    }

    /**
     * Settings kept as the caller's keys: "01" reads them, "02" stores the request's other keys.
     * The row echoes the command under echoKey and carries okKey = okValue and result "0".
     */
    private List<Map<String, Object>> keyedSettings(Map<String, Object> settings, String command, JSONObject request,
                                                    String echoKey, String okKey, String okValue) {
        if ("02".equals(command)) {
            for (Map.Entry<String, Object> e : request.entrySet()) {
                if (!isEnvelopeKey(e.getKey())) {
                    settings.put(e.getKey(), e.getValue());
                }
            }
            return rows(row(echoKey, command, okKey, okValue, "result", "0"));
        }
        if (!"01".equals(command)) {
            return null;
        }
        Map<String, Object> row = row(echoKey, command, okKey, okValue, "result", "0");
        row.putAll(settings);
        return rows(row);
    }

    private static boolean isEnvelopeKey(String key) {
        return "APS".equals(key) || "VERSION".equals(key) || "Command_Id".equals(key) || "ECUID".equals(key) || "Command".equals(key);
    }

    /** "01" reads the third meter as meterInfo (JSON list text, [] when none); "02" stores the keys sent. */
    private List<Map<String, Object>> thirdMeter(String command, JSONObject request) {
        if ("01".equals(command)) {
            List<Object> info = new ArrayList<>();
            if (!thirdMeter.isEmpty()) {
                info.add(new LinkedHashMap<>(thirdMeter));
            }
            return rows(row("Command", command, "answer", "00", "result", "0", "meterInfo", JSON.toJSONString(info)));
        }
        return keyedSettings(thirdMeter, command, request, "Command", "answer", "00");
    }

    /** "01" reads the dongle settings, or, when data is an ASK request, answers that request; "02" stores data. */
    private List<Map<String, Object>> dongleCommand(String command, String data) {
        if ("02".equals(command)) {
            dongle = data;
            return rows(row("command", command, "error", "0"));
        }
        if (!"01".equals(command)) {
            return null;
        }
        if (data != null && data.contains("\"Command_Id\"")) {
            List<Map<String, Object>> inner = JSON.parseObject(answer(data), new TypeReference<List<Map<String, Object>>>() {
            });
            inner.get(0).put("command", command);
            return inner;
        }
        return rows(row("command", command, "error", "0", "data", dongle));
    }

    // ---------------------------------------------------------------- 52 / 53 / 57

    /** Command "2" reads, "1" writes the keys sent. */
    private List<Map<String, Object>> meterConfig(String command, JSONObject request) {
        if ("1".equals(command)) {
            for (String key : new ArrayList<>(meterConfig.keySet())) {
                if (request.containsKey(key)) {
                    meterConfig.put(key, request.get(key));
                }
            }
            return rows(row("Command", command));
        }
        if (!"2".equals(command)) {
            return null;
        }
        Map<String, Object> row = row("Command", command);
        row.putAll(meterConfig);
        return rows(row);
    }

    /**
     * Command "1": the readings of date_time (yyyy-MM-dd); "2": energy of period weekly (7 days
     * to date_time), monthly (days of its month) or yearly (months of its year). emptyData "1" =
     * rows follow, "0" = nothing stored.
     */
    private List<Map<String, Object>> meterHistory(String command, JSONObject request) {
        LocalDate date = LocalDate.parse(request.getString("date_time"));
        List<Map<String, Object>> rows = new ArrayList<>();
        if ("1".equals(command)) {
            String[] keys = {"power1A", "power1B", "power1C", "power2A", "power2B", "power2C"};
            for (MeterReading r : meterReadings) {
                if (r.time.toLocalDate().equals(date)) {
                    Map<String, Object> row = row("time", r.time.format(TIME));
                    for (int i = 0; i < keys.length; i++) {
                        row.put(keys[i], watts(r.power[i]));
                    }
                    row.put("emptyData", "1");
                    rows.add(row);
                }
            }
        } else if ("2".equals(command)) {
            String period = request.getString("period");
            Map<String, double[]> energy = new TreeMap<>();
            MeterReading previous = null;
            for (MeterReading r : meterReadings) {
                if (previous != null && previous.time.toLocalDate().equals(r.time.toLocalDate())) {
                    double hours = Duration.between(previous.time, r.time).getSeconds() / 3600.0;
                    LocalDate day = previous.time.toLocalDate();
                    String key;
                    if ("weekly".equals(period) && !day.isBefore(date.minusDays(6)) && !day.isAfter(date)) {
                        key = day.format(DAY);
                    } else if ("monthly".equals(period) && YearMonth.from(day).equals(YearMonth.from(date))) {
                        key = day.format(DAY);
                    } else if ("yearly".equals(period) && day.getYear() == date.getYear()) {
                        key = day.format(MONTH);
                    } else {
                        key = null;
                    }
                    if (key != null) {
                        double[] sum = energy.computeIfAbsent(key, k -> new double[2]);
                        sum[0] += (previous.power[0] + previous.power[1] + previous.power[2]) * hours / 1000;
                        sum[1] += (previous.power[3] + previous.power[4] + previous.power[5]) * hours / 1000;
                    }
                }
                previous = r;
            }
            for (Map.Entry<String, double[]> e : energy.entrySet()) {
                rows.add(row("date", e.getKey(), "energy1", kwh(e.getValue()[0]), "energy2", kwh(e.getValue()[1]), "emptyData", "1"));
            }
        } else {
            return null;
        }
        if (rows.isEmpty()) {
            rows.add(row("emptyData", "0"));
        }
        return rows;
    }

    /** A request with modbusSwitch writes modbusSwitch, modbusRate and addrData; every reply carries the settings. */
    private List<Map<String, Object>> modbus(JSONObject request) {
        if (request.containsKey("modbusSwitch")) {
            modbusSwitch = request.getString("modbusSwitch");
            if (request.containsKey("modbusRate")) {
                modbusRate = request.getString("modbusRate");
            }
            Object addresses = request.get("addrData");
            if (addresses instanceof String) {
                addresses = JSON.parseArray((String) addresses);
            }
            if (addresses instanceof List) {
                modbusAddresses = new ArrayList<>((List<?>) addresses);
            }
        }
        return rows(new LinkedHashMap<>(getModbusSettings()));
    }

    /** The stored address list, or one address per inverter (1, 2, ..) while none was written. */
    private List<Object> modbusAddresses() {
        if (modbusAddresses != null) {
            return new ArrayList<>(modbusAddresses);
        }
        List<Object> list = new ArrayList<>();
        int addr = 1;
        for (String uid : inverters.keySet()) {
            list.add(row("uid", uid, "addr", String.valueOf(addr++)));
        }
        return list;
    }

    // ---------------------------------------------------------------- readings

    private Reading lastReading(String uid) {
        Reading last = null;
        for (Reading r : readings) {
            if (r.uid.equals(uid) && !r.time.isAfter(now())) {
                last = r;
            }
        }
        return last;
    }

    private boolean isOnline(Reading last) {
        return last != null && !last.time.isBefore(now().minusMinutes(ONLINE_MINUTES));
    }

    /** kWh per day (yyyyMMdd): each reading's power counts until the same inverter's next reading of that day. */
    private Map<String, Double> dailyEnergy() {
        Map<String, Double> daily = new TreeMap<>();
        Map<String, Reading> previous = new HashMap<>();
        for (Reading r : readings) {
            Reading p = previous.put(r.uid, r);
            if (p != null && p.time.toLocalDate().equals(r.time.toLocalDate())) {
                double hours = Duration.between(p.time, r.time).getSeconds() / 3600.0;
                daily.merge(p.time.toLocalDate().format(DAY), p.total() * hours / 1000, Double::sum);
            }
        }
        return daily;
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, Object> row(Object... keysAndValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    private static List<Map<String, Object>> rows(Map<String, Object> row) {
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(row);
        return rows;
    }
}

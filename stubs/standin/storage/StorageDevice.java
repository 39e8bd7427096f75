// Stand-in for the home-storage device (the battery system the app reaches over TCP port 8899 and
// finds by UDP broadcast, through com.lorsator.emapp.apStorage.StorageCommunication). It keeps:
// device id, model, firmware versions, storage/PV function flags, the log-in password, whether it
// is initialised, its clock (an offset from this machine's clock) and time zone; the working mode
// and its parameters; the settings of EPS, wake-up, PV coexistence, ATS, grid type, grid
// parameters, signal island, zero export and charge-current level; the feature flags; the PCS
// units (and the list found by the last PCS read); the power readings (time, PV, load, battery
// (+ charging), grid (+ importing) in W and battery SoC %); the LAN settings, the Wi-Fi networks
// in reach and the one joined, the device's own AP; the buzzer alarms, grid availability, minimum
// SoC; the self-check alarms. Replies are computed from that state: live values from the latest
// reading, energies from the readings (a reading's power counts until the next reading of the
// same day), "today" = the device clock's date.
//
// Wire format (fixed by StorageCommunication, StorageCommunicationResolve, EcuTcpDataRequest and
// common.ByteUtils): a request is one JSON object and "\n": the header (apiuser, language, ...,
// ecuid, sendtime, messageid, messagetype get|set, datatype, identifier) with the body under
// "messagedata". The reply is one write of "APS11" + 4 decimal digits + JSON + "\n", the digits
// giving the byte count before the "\n" (so a reply must stay under 10000 bytes); the JSON is
// [{messageid, messagetype, datatype (as sent), result "0"|"1", deviceTime yyyyMMddHHmmss,
// messagedata: [{code "1" ok | "1001" ecuid is not this device | "1007" bad request, data: [..]}]}].
// Requests are told apart by datatype (case ignored), except that a "sysmode" set with identifier
// "setPCSList" (or an "option" in its body) is the PCS read. Discovery: a UDP datagram
// {"T":"APS","V":"1","C":"A0"} is answered to its sender with one datagram {deviceId, ip,
// softVersion, model, storageFunction, pvFunction}. A request in the ECU protocol ({"APS": "ASK",
// "Command_Id", ..}, app.util2.EcuApi) is answered with that protocol's rows: command 22 reads and
// writes the grid profile (see ask). Listens on 127.0.0.1 only. A request that came over Bluetooth
// is answered by answerOverBluetooth (the identifier form; its log-in rows add deviceId, dcmIP).
package standin.storage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import standin.DeviceStandIn;

public class StorageDevice extends DeviceStandIn {

    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("yyyyMM");
    private static final String[] CATEGORIES = {"APecu", "APpcs", "APSwitch"};

    private static class Reading {
        LocalDateTime time;
        double pv;
        double load;
        double battery;
        double grid;
        double soc;

        /** produced, consumed, exported, imported, charged, discharged (W). */
        double[] flows() {
            return new double[]{pv, load, Math.max(-grid, 0), Math.max(grid, 0), Math.max(battery, 0), Math.max(-battery, 0)};
        }
    }

    private String deviceId = "";
    private String model = "";
    private String softVersion = "";
    private String hwVersion = "";
    private String dcmVersion = "";
    private final String[] moduleVersions = {"", "", ""};
    private String storageFunction = "1";
    private String pvFunction = "0";
    private String loginPassword = "";
    private boolean initialized;
    private String timezone = "Europe/Berlin";
    private final Map<String, Object> mode = new LinkedHashMap<>();
    private String maxChargePower = "2500";
    private String maxDischargePower = "2500";
    private final Map<String, Map<String, Object>> settings = new LinkedHashMap<>();
    private final Map<String, String> features = new LinkedHashMap<>();
    private final List<Map<String, Object>> pcsUnits = new ArrayList<>();
    private final List<Map<String, Object>> pcsFound = new ArrayList<>();
    private final List<Reading> readings = new ArrayList<>();
    private final Map<String, String> lan = new LinkedHashMap<>();
    private String wifiMac = "";
    private String wifiIp = "";
    private final Map<String, String[]> networks = new LinkedHashMap<>(); // ssid -> password, level, mac
    private String joinedSsid = "";
    private String apSsid = "";
    private String apPassword = "";
    private final boolean[] buzzer = new boolean[3];
    private boolean gridAvailable = true;
    private int socMin = 10;
    private final Map<String, List<Map<String, Object>>> alarms = new LinkedHashMap<>();
    private String essType = "1";
    private int wakeUps;
    private String gridProfile = "0";
    private final Map<String, Object> gridProfileParams = new LinkedHashMap<>();

    private DatagramSocket udp;

    private StorageDevice() {
        mode.put("mode", "1");
        mode.put("peakTime", list("080000220000"));
        mode.put("valleyTime", list("220000080000"));
        mode.put("essStatus", "2");
        mode.put("backupSOC", "20");
        mode.put("peakPower", "5000");
        mode.put("sellingFirst", "0");
        mode.put("area", "");
        mode.put("income", "1");
        mode.put("valleycharge", "1");
        settings.put("eps", map("EPS", "0"));
        settings.put("awaken", map("awakenStatus", "1", "pvTime", "070000170000", "pvTimeInterval", "3600"));
        settings.put("storagefunction", map("pvConnectComm", "0", "pvECUID", ""));
        settings.put("ats", map("enableStatus", "0", "switchStatus", "0"));
        settings.put("gridtype", map("gridType", "-1"));
        settings.put("gridparam", map());
        settings.put("signalisland", map("status", "0"));
        settings.put("zeroexport", map("meter_status", "0", "function_select", "0", "param", "0"));
        settings.put("currentlevel", map("CurrentLevel", "0", "Current", "0"));
        lan.put("TY", "0");
        lan.put("IA", "0.0.0.0");
        lan.put("IM", "0.0.0.0");
        lan.put("IG", "0.0.0.0");
        lan.put("D1", "0.0.0.0");
        lan.put("D2", "0.0.0.0");
        lan.put("MAC", "00:00:00:00:00:00");
        for (String category : CATEGORIES) {
            alarms.put(category, new ArrayList<>());
        }
    }

    // ---------------------------------------------------------------- start and stop

    /** An empty device on 127.0.0.1: TCP tcpPort, UDP udpPort (0 = a free port). */
    public static StorageDevice start(int tcpPort, int udpPort) throws IOException {
        StorageDevice device = new StorageDevice();
        device.listen(tcpPort, udpPort);
        return device;
    }

    /**
     * Device "218000000001" (model ESS-5K, storage function, no PV), initialised, log-in password
     * "admin123", working mode 1, one PCS with a 10.24 kWh battery, a reading every 15 minutes of
     * today up to now, LAN by DHCP on 192.168.1.60, joined to Wi-Fi "HomeNet" (password
     * homenet123; "Cafe-Guest" open in reach), own AP "ESS_218000000001" with password 88888888.
     * The id is numeric like every device id the app reads from a log-in reply on the device's
     * own Wi-Fi (LoginActivity, LocalConnectionActivityByEcu and the set-up page parse "EID" as a
     * number); "B..." ids are the MQTT devices the cloud lists.
     */
    public static StorageDevice startWithDefaults(int tcpPort, int udpPort) throws IOException {
        StorageDevice d = new StorageDevice();
        d.deviceId = "218000000001";
        d.model = "ESS-5K";
        d.softVersion = "1.3.2";
        d.hwVersion = "1.0";
        d.dcmVersion = "2.0.1";
        d.moduleVersions[0] = "1.0.4";
        d.moduleVersions[1] = "1.0.4";
        d.moduleVersions[2] = "1.0.2";
        d.loginPassword = "admin123";
        d.initialized = true;
        for (String feature : new String[]{"ZalleRioInStorage", "PeakShavingModeInStorage", "OffGridCharging", "SellingFirst",
                "GridParam", "ATS", "SignalIsland", "GridType", "Coexistence", "ElectricityPrice"}) {
            d.features.put(feature, "1");
        }
        d.addPcs("PCS000000001", 10.24);
        d.pcsFound.addAll(d.pcsUnits);
        d.setLan("0", "192.168.1.60", "255.255.255.0", "192.168.1.1", "192.168.1.1", "8.8.8.8");
        d.lan.put("MAC", "80:97:1b:00:00:01");
        d.wifiMac = "80:97:1b:00:00:02";
        d.wifiIp = "192.168.1.61";
        d.addWifiNetwork("HomeNet", "homenet123", 35, "a4:2b:b0:11:22:33");
        d.addWifiNetwork("Cafe-Guest", "", 12, "c8:3a:35:44:55:66");
        d.joinedSsid = "HomeNet";
        d.apSsid = "ESS_218000000001";
        d.apPassword = "88888888";
        LocalDateTime now = d.now();
        double soc = 50;
        for (LocalDateTime t = now.toLocalDate().atStartOfDay(); !t.isAfter(now); t = t.plusMinutes(15)) {
            double hour = t.getHour() + t.getMinute() / 60.0;
            double pv = 4000 * Math.max(0, Math.sin(Math.PI * (hour - 6) / 12));
            double load = 400 + (hour >= 18 && hour < 22 ? 1200 : 0);
            double battery = Math.max(-2500, Math.min(2500, pv - load));
            if (battery > 0 && soc >= 100 || battery < 0 && soc <= d.socMin) {
                battery = 0;
            }
            d.addReading(t.format(TIME), Math.round(pv), load, Math.round(battery), Math.round(load + battery - pv), Math.round(soc * 10) / 10.0);
            soc = Math.max(d.socMin, Math.min(100, soc + battery * 0.25 / 10240 * 100));
        }
        d.listen(tcpPort, udpPort);
        return d;
    }

    /** Starts the seeded device (TCP and UDP ports from the arguments, default 0) and prints the ports. */
    public static void main(String[] args) throws IOException {
        StorageDevice d = startWithDefaults(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Storage stand-in on 127.0.0.1: TCP " + d.tcpPort() + ", UDP " + d.udpPort());
    }

    public int tcpPort() {
        return server.getLocalPort();
    }

    public int udpPort() {
        return udp.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
        udp.close();
    }

    private void listen(int tcpPort, int udpPort) throws IOException {
        listenTcp(tcpPort, "storage-standin-tcp");
        udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), udpPort));
        Thread discovery = new Thread(this::discovery, "storage-standin-udp");
        discovery.setDaemon(true);
        discovery.start();
    }

    private void discovery() {
        byte[] buffer = new byte[2048];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                JSONObject request = JSON.parseObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim());
                if (request != null && "A0".equals(request.getString("C"))) {
                    byte[] reply = discoveryReply().getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                return;
            } catch (RuntimeException e) {
                // not a discovery request
            }
        }
    }

    private synchronized String discoveryReply() {
        return JSON.toJSONString(map("deviceId", deviceId, "ip", udp.getLocalAddress().getHostAddress(), "softVersion", softVersion,
                "model", model, "storageFunction", storageFunction, "pvFunction", pvFunction));
    }

    // ---------------------------------------------------------------- state for tests

    public synchronized void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public synchronized String getDeviceId() {
        return deviceId;
    }

    public synchronized void setModel(String model) {
        this.model = model;
    }

    public synchronized void setSoftVersion(String softVersion) {
        this.softVersion = softVersion;
    }

    /** The storageFunction / pvFunction flags of log-in and discovery (0/1). */
    public synchronized void setFunctions(int storage, int pv) {
        storageFunction = String.valueOf(storage);
        pvFunction = String.valueOf(pv);
    }

    public synchronized void setLoginPassword(String password) {
        loginPassword = password;
    }

    public synchronized String getLoginPassword() {
        return loginPassword;
    }

    public synchronized void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    public synchronized String getTimezone() {
        return timezone;
    }

    /** The working mode and its parameters (the sysmode keys). */
    public synchronized Map<String, Object> getMode() {
        return new LinkedHashMap<>(mode);
    }

    public synchronized void setMode(String key, Object value) {
        mode.put(key, value);
    }

    /**
     * The settings of a datatype (case ignored): EPS, awaken, storageFunction, Ats, GridType,
     * GridParam, Signalisland, zeroExport, currentLevel.
     */
    public synchronized Map<String, Object> getSetting(String datatype) {
        return new LinkedHashMap<>(settings.get(datatype.toLowerCase(Locale.ROOT)));
    }

    public synchronized void setSetting(String datatype, String key, String value) {
        settings.get(datatype.toLowerCase(Locale.ROOT)).put(key, value);
    }

    /** How often "wake now" (awakenStatus "2") was sent. */
    public synchronized int getWakeUps() {
        return wakeUps;
    }

    /** A feature flag of the function list (device.protocol.FeatureName names). */
    public synchronized void setFeature(String name, boolean on) {
        features.put(name, on ? "1" : "0");
    }

    /** A PCS unit; the app sees it after its next PCS read. */
    public synchronized void addPcs(String pcsId, double batteryKwh) {
        pcsUnits.add(map("pcs_id", pcsId, "battery_model", model, "battery_capacity", String.format(Locale.US, "%.2f", batteryKwh)));
    }

    /** The PCS ids found by the last PCS read. */
    public synchronized List<String> getFoundPcsIds() {
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> pcs : pcsFound) {
            ids.add(String.valueOf(pcs.get("pcs_id")));
        }
        return ids;
    }

    /** time "yyyyMMddHHmmss" (device clock); W: PV, load, battery (+ charging), grid (+ importing); SoC %. */
    public synchronized void addReading(String time, double pv, double load, double battery, double grid, double soc) {
        Reading r = new Reading();
        r.time = LocalDateTime.parse(time, TIME);
        r.pv = pv;
        r.load = load;
        r.battery = battery;
        r.grid = grid;
        r.soc = soc;
        readings.add(r);
        readings.sort(Comparator.comparing(x -> x.time));
    }

    /** The SoC of the latest reading, -1 when there is none. */
    public synchronized double getSoc() {
        Reading last = lastReading();
        return last == null ? -1 : last.soc;
    }

    /** TY ("1" static, "0" DHCP) and the addresses. */
    public synchronized void setLan(String type, String ip, String mask, String gateway, String dns1, String dns2) {
        lan.put("TY", type);
        lan.put("IA", ip);
        lan.put("IM", mask);
        lan.put("IG", gateway);
        lan.put("D1", dns1);
        lan.put("D2", dns2);
    }

    /** TY, IA, IM, IG, D1, D2, MAC. */
    public synchronized Map<String, String> getLan() {
        return new LinkedHashMap<>(lan);
    }

    /** A network in reach; password "" = open. */
    public synchronized void addWifiNetwork(String ssid, String password, int level, String mac) {
        networks.put(ssid, new String[]{password, String.valueOf(level), mac});
    }

    /** The joined network's SSID, "" when none. */
    public synchronized String getConnectedSsid() {
        return joinedSsid;
    }

    public synchronized String getApPassword() {
        return apPassword;
    }

    /** Sounds the buzzer for alarm 1, 2 or 3 (BUZAlarm1..3) until the app clears it. */
    public synchronized void setBuzzerAlarm(int alarm) {
        buzzer[alarm - 1] = true;
    }

    public synchronized boolean isBuzzing() {
        return buzzer[0] || buzzer[1] || buzzer[2];
    }

    public synchronized void setGridAvailable(boolean available) {
        gridAvailable = available;
    }

    public synchronized void setSocMin(int socMin) {
        this.socMin = socMin;
    }

    /** A self-check alarm: category APecu, APpcs or APSwitch; bits "0"/"1", bit i = alarm i. */
    public synchronized void addAlarm(String category, String id, String bits) {
        alarms.get(category).add(map("ID", id, "time", now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), "alarm", bits));
    }

    /** The grid profile code ("0" none) and its parameters (code -> value), as the ECU protocol sets them. */
    public synchronized String getGridProfile() {
        return gridProfile;
    }

    public synchronized void setGridProfile(String code) {
        gridProfile = code;
    }

    public synchronized Map<String, Object> getGridProfileParams() {
        return new LinkedHashMap<>(gridProfileParams);
    }

    /** The essType of the self-check reply (alarm texts of the PCS category). */
    public synchronized void setEssType(String essType) {
        this.essType = essType;
    }

    // ---------------------------------------------------------------- requests

    /** What one request gives: code, the data rows, fields also put into messagedata[0], top-level fields. */
    private static class Reply {
        String code = "1";
        List<Map<String, Object>> data = new ArrayList<>();
        Map<String, Object> inMessage = new LinkedHashMap<>();
        Map<String, Object> top = new LinkedHashMap<>();

        Reply data(Map<String, Object> row) {
            data.add(row);
            return this;
        }
    }

    /** The reply (messageid form) to one request line. */
    public synchronized String answer(String line) {
        JSONObject request;
        try {
            request = JSON.parseObject(line);
        } catch (RuntimeException e) {
            request = new JSONObject();
        }
        if ("ASK".equals(request.getString("APS"))) {
            return JSON.toJSONString(ask(request));
        }
        String datatype = request.getString("datatype") == null ? "" : request.getString("datatype");
        boolean set = "set".equalsIgnoreCase(request.getString("messagetype"));
        Object messageData = request.get("messagedata");
        JSONObject body = messageData instanceof JSONObject ? (JSONObject) messageData : new JSONObject();
        String ecuid = request.getString("ecuid");
        Reply reply;
        if (!"login".equalsIgnoreCase(datatype) && ecuid != null && !ecuid.isEmpty() && !ecuid.equals(deviceId)) {
            reply = new Reply();
            reply.code = "1001";
        } else {
            try {
                reply = handle(datatype.toLowerCase(Locale.ROOT), set, String.valueOf(request.get("identifier")), body);
            } catch (RuntimeException e) {
                reply = null;
            }
            if (reply == null) {
                reply = new Reply();
                reply.code = "1007";
            }
        }
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("code", reply.code);
        message.putAll(reply.inMessage);
        message.put("data", reply.data);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("messageid", request.getString("messageid"));
        answer.put("messagetype", request.getString("messagetype"));
        answer.put("datatype", request.getString("datatype"));
        answer.put("result", "1".equals(reply.code) ? "0" : "1");
        answer.put("deviceTime", now().format(TIME));
        answer.putAll(reply.top);
        answer.put("messagedata", list(message));
        return JSON.toJSONString(list(answer));
    }

    /**
     * The answer to a request that came over Bluetooth (BluFi custom data, one JSON object, as
     * over TCP). The device answers the same request in the identifier form: [{identifier (as
     * sent), method "&lt;messagetype&gt;_reply", code 200 ok | the error code (1001, 1007),
     * deviceTime, data: [..]}], without the APS frame.
     */
    public synchronized String answerOverBluetooth(String request) {
        JSONObject sent;
        try {
            sent = JSON.parseObject(request);
        } catch (RuntimeException e) {
            sent = new JSONObject();
        }
        JSONObject reply = JSON.parseArray(answer(request)).getJSONObject(0);
        JSONObject message = reply.getJSONArray("messagedata").getJSONObject(0);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("identifier", sent.getString("identifier"));
        answer.put("method", sent.getString("messagetype") + "_reply");
        answer.put("code", "1".equals(message.getString("code")) ? 200 : Integer.parseInt(message.getString("code")));
        answer.put("deviceTime", reply.getString("deviceTime"));
        if ("login".equalsIgnoreCase(sent.getString("datatype")) && "1".equals(message.getString("code"))) {
            // over Bluetooth the log-in also names the device and its address on the LAN
            message.getJSONArray("data").getJSONObject(0).fluentPut("deviceId", deviceId)
                    .put("dcmIP", server.getInetAddress().getHostAddress());
        }
        answer.put("data", message.get("data"));
        return JSON.toJSONString(list(answer));
    }

    /** The reply to one request; null = bad request. */
    private Reply handle(String datatype, boolean set, String identifier, JSONObject body) {
        Reply reply = new Reply();
        switch (datatype) {
            case "login":
                return reply.data(map("storageFunction", storageFunction, "pvFunction", pvFunction, "EID", deviceId));
            case "initializationinfo":
                return reply.data(map("status", initialized ? "2" : "0"));
            case "storageconfiginfo":
            case "storageconfigurationinfo":
                return reply.data(config());
            case "devicelastdata":
                return reply.data(lastData());
            case "clearbuzzer":
                buzzer[0] = buzzer[1] = buzzer[2] = false;
                return reply;
            case "sysmode":
            case "systemmode":
                if (set && ("setPCSList".equals(identifier) || body.containsKey("option"))) {
                    return readPcs();
                }
                return set ? (writeMode(body) ? reply : null) : reply.data(modeRow());
            case "pcslist":
                if (set) {
                    return readPcs();
                }
                reply.data.addAll(pcsFound);
                return reply;
            case "eps":
            case "storagefunction":
                if (set) {
                    return writeSettings(datatype, body) ? reply : null;
                }
                Map<String, Object> row = settingRow(datatype);
                reply.inMessage.putAll(row);
                return reply.data(row);
            case "awaken":
            case "ats":
            case "gridtype":
            case "gridparam":
            case "signalisland":
            case "zeroexport":
            case "currentlevel":
                if (set) {
                    return writeSettings(datatype, body) ? reply : null;
                }
                return reply.data(settingRow(datatype));
            case "time":
                if (set) {
                    return writeTime(body) ? reply : null;
                }
                return reply.data(map("TM", now().format(TIME), "timezone", timezone));
            case "lan":
                if (set) {
                    return writeLan(body) ? reply : null;
                }
                return reply.data(new LinkedHashMap<>(lan));
            case "wificonnection":
                if (set) {
                    return reply.data(map("RV", joinWifi(body)));
                }
                return reply.data(connectedWifi());
            case "ssidlist":
                return scanWifi(reply);
            case "wifiap":
                return reply.data(map("RV", writeAp(body)));
            case "lanpwd":
                return reply.data(writeLoginPassword(body));
            case "selfcheckinfo":
                reply.top.put("essType", essType);
                return reply.data(selfCheck(body));
            case "getstoragepoweroncurrentday":
                return reply.data(dayChart(LocalDate.parse(body.getString("date"), DAY)));
            case "getstoragedailyenergyinperiod":
                return reply.data(periodChart(LocalDate.parse(body.getString("start"), DAY), LocalDate.parse(body.getString("end"), DAY), DAY));
            case "getstoragemonthlyenergyinperiod":
                return reply.data(periodChart(YearMonth.parse(body.getString("start"), MONTH).atDay(1),
                        YearMonth.parse(body.getString("end"), MONTH).atEndOfMonth(), MONTH));
            case "getstorageyearlyenergyinall":
                LocalDate first = readings.isEmpty() ? now().toLocalDate() : readings.get(0).time.toLocalDate();
                return reply.data(periodChart(first.withDayOfYear(1), now().toLocalDate(), DateTimeFormatter.ofPattern("yyyy")));
            default:
                return null;
        }
    }

    /**
     * A request in the ECU protocol (app.util2.EcuApi: {"APS": "ASK", "Command_Id", "ECUID", ..}),
     * which the storage screens use for the grid profile: Command_Id "22", Command "03" reads
     * [{ty profile code ("0" none), <parameter code>: value, ..}], "02" with code (the profile) and
     * data [{code, value, ..}] makes them the device's and answers [{ty "set_success"}]. Another
     * ECUID gives [{Command_Id, error "2"}], anything else [{Command_Id, error "1"}].
     */
    private List<Object> ask(JSONObject request) {
        String id = request.getString("Command_Id");
        if (!deviceId.equals(request.getString("ECUID"))) {
            return list(map("Command_Id", id, "error", "2"));
        }
        String command = request.getString("Command");
        if ("22".equals(id) && "03".equals(command)) {
            Map<String, Object> row = map("ty", gridProfile);
            row.putAll(gridProfileParams);
            return list(row);
        }
        if ("22".equals(id) && "02".equals(command) && request.getString("code") != null && request.getJSONArray("data") != null) {
            JSONArray data = request.getJSONArray("data");
            gridProfileParams.clear();
            for (int i = 0; i < data.size(); i++) {
                gridProfileParams.put(data.getJSONObject(i).getString("code"), data.getJSONObject(i).getString("value"));
            }
            gridProfile = request.getString("code");
            return list(map("ty", "set_success"));
        }
        return list(map("Command_Id", id, "error", "1"));
    }

    // ---------------------------------------------------------------- device information and live data

    private Map<String, Object> config() {
        List<Object> functions = new ArrayList<>();
        for (Map.Entry<String, String> e : features.entrySet()) {
            functions.add(map("name", e.getKey(), "value", e.getValue()));
        }
        double capacity = 0;
        for (Map<String, Object> pcs : pcsUnits) {
            capacity += Double.parseDouble(String.valueOf(pcs.get("battery_capacity")));
        }
        Map<String, Object> wifi = map("CS", joinedSsid.isEmpty() ? "0" : "1", "CI", map("ssid", joinedSsid,
                "ip", joinedSsid.isEmpty() ? "" : wifiIp, "mac", wifiMac, "quality", joinedSsid.isEmpty() ? "0" : networks.get(joinedSsid)[1]));
        Map<String, Object> row = map("function", functions, "model", model, "capacity", String.format(Locale.US, "%.2f", capacity),
                "storageId", deviceId, "sw_version", softVersion, "hw_version", hwVersion, "pcs_num", String.valueOf(pcsUnits.size()),
                "pcs_list", new ArrayList<>(pcsUnits), "battery_num", String.valueOf(pcsUnits.size()), "inverter_num", "0",
                "apswitch_num", "0", "charger_num", "0", "Mac_Address", lan.get("MAC"), "Wifi_Mac", wifiMac, "dcmVer", dcmVersion,
                "moduleVer1", moduleVersions[0], "moduleVer2", moduleVersions[1], "moduleVer3", moduleVersions[2], "wifi", wifi,
                "lan", new LinkedHashMap<>(lan), "timezone", timezone, "send_time", now().format(TIME));
        return row;
    }

    private Map<String, Object> lastData() {
        Reading last = lastReading();
        double[] now = last == null ? new double[6] : last.flows();
        Map<LocalDate, double[]> daily = dailyEnergy();
        double[] today = daily.containsKey(now().toLocalDate()) ? daily.get(now().toLocalDate()) : new double[6];
        double produced = 0;
        double consumed = 0;
        for (double[] day : daily.values()) {
            produced += day[0];
            consumed += day[1];
        }
        String status = last == null || last.battery == 0 ? "2" : last.battery > 0 ? "1" : "0";
        return map("status", status, "APStoragePower", watts(last == null ? 0 : Math.abs(last.battery)),
                "P0", watts(now[5]), "P1", watts(now[4]), "P2", watts(now[0]), "P3", watts(now[1]), "P4", watts(now[2]), "P5", watts(now[3]),
                "DE0", kwh(today[5]), "DE1", kwh(today[4]), "DE2", kwh(today[0]), "DE3", kwh(today[1]), "DE4", kwh(today[2]),
                "DE5", kwh(today[3]), "T2", kwh(produced), "T3", kwh(consumed), "CO2", kwh(produced / 1.36),
                "MODE", String.valueOf(mode.get("mode")), "SSOC", last == null ? "0" : String.format(Locale.US, "%.1f", last.soc),
                "selfUsedPercent", today[0] > 0 ? String.valueOf(Math.round((today[0] - today[2]) / today[0] * 100)) : "0",
                "ABD", list(map("GS", gridAvailable ? "0" : "1", "IMS", "0", "SM", String.valueOf(socMin))),
                "BUZ", isBuzzing() ? "1" : "0", "BUZAlarm1", buzzer[0] ? "1" : "0", "BUZAlarm2", buzzer[1] ? "1" : "0",
                "BUZAlarm3", buzzer[2] ? "1" : "0");
    }

    // ---------------------------------------------------------------- working mode and settings

    private Map<String, Object> modeRow() {
        Map<String, Object> row = new LinkedHashMap<>(mode);
        row.put("maxChargePower", maxChargePower);
        row.put("maxDischargePower", maxDischargePower);
        row.put("B", String.valueOf(pcsUnits.size()));
        return row;
    }

    /** Takes the mode keys the body has; mode 0..6, backupSOC from the minimum SoC to 100. */
    private boolean writeMode(JSONObject body) {
        String newMode = body.containsKey("mode") ? body.getString("mode") : String.valueOf(mode.get("mode"));
        if (!newMode.matches("[0-6]")) {
            return false;
        }
        if (body.containsKey("backupSOC")) {
            int backup = (int) Double.parseDouble(body.getString("backupSOC"));
            if (backup < socMin || backup > 100) {
                return false;
            }
        }
        for (String key : new ArrayList<>(mode.keySet())) {
            if (body.containsKey(key)) {
                Object value = body.get(key);
                mode.put(key, value instanceof List ? new ArrayList<>((List<?>) value) : String.valueOf(value));
            }
        }
        return true;
    }

    /** The PCS read: the list the app gets becomes the PCS units there are now. */
    private Reply readPcs() {
        pcsFound.clear();
        pcsFound.addAll(pcsUnits);
        return new Reply();
    }

    private Map<String, Object> settingRow(String datatype) {
        Map<String, Object> row = new LinkedHashMap<>(settings.get(datatype));
        if ("storagefunction".equals(datatype)) {
            boolean linked = !"0".equals(row.get("pvConnectComm")) && String.valueOf(row.get("pvECUID")).matches("2[0-9]{11}");
            row.put("connectStatus", linked ? "1" : "0");
        }
        return row;
    }

    /**
     * Takes the body's values (those under "data" when the body has that map) for the keys the
     * setting has (any key for gridparam). awakenStatus "2" wakes the battery now and is not kept.
     */
    private boolean writeSettings(String datatype, JSONObject body) {
        JSONObject values = body.get("data") instanceof JSONObject ? body.getJSONObject("data") : body;
        Map<String, Object> setting = settings.get(datatype);
        if ("awaken".equals(datatype) && "2".equals(values.getString("awakenStatus"))) {
            wakeUps++;
            return true;
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (setting.containsKey(e.getKey()) || "gridparam".equals(datatype)) {
                setting.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        return true;
    }

    private boolean writeTime(JSONObject body) {
        String tm = body.getString("TM");
        if (tm != null && !tm.isEmpty()) {
            clockOffset = Duration.between(LocalDateTime.now(), LocalDateTime.parse(tm, TIME));
        }
        String zone = body.getString("timezone");
        if (zone != null && !zone.isEmpty()) {
            timezone = zone;
        }
        return true;
    }

    /** TY "1" takes the static addresses sent; any other TY (DHCP) keeps the current addresses. */
    private boolean writeLan(JSONObject body) {
        String type = body.getString("TY");
        if (!"1".equals(type)) {
            lan.put("TY", "0");
            return true;
        }
        String[] keys = {"IA", "IM", "IG", "D1", "D2"};
        for (String key : keys) {
            if (!isIpv4(body.getString(key))) {
                return false;
            }
        }
        for (String key : keys) {
            lan.put(key, body.getString(key));
        }
        lan.put("TY", "1");
        return true;
    }

    // ---------------------------------------------------------------- Wi-Fi, AP, password

    private Map<String, Object> connectedWifi() {
        if (joinedSsid.isEmpty()) {
            return map("connectStatus", "0", "ssid", "", "mac", "", "ifkey", "0");
        }
        String[] network = networks.get(joinedSsid);
        return map("connectStatus", "1", "ssid", joinedSsid, "mac", network[2], "ifkey", network[0].isEmpty() ? "0" : "1");
    }

    private Reply scanWifi(Reply reply) {
        for (Map.Entry<String, String[]> e : networks.entrySet()) {
            boolean open = e.getValue()[0].isEmpty();
            reply.data(map("ssid", e.getKey(), "level", e.getValue()[1], "ifkey", open ? "0" : "1", "mac", e.getValue()[2],
                    "encrymode", open ? "" : "WPA_PSK", "connectStatus", e.getKey().equals(joinedSsid) ? "1" : "0"));
        }
        return reply;
    }

    /** operation 0 joins ssid when it is in reach and psk fits ("1"; else "0", unchanged); 1 leaves ("2"). */
    private String joinWifi(JSONObject body) {
        if ("1".equals(body.getString("operation"))) {
            joinedSsid = "";
            return "2";
        }
        String ssid = body.getString("ssid");
        String[] network = networks.get(ssid);
        if (network != null && (network[0].isEmpty() || network[0].equals(body.getString("psk")))) {
            joinedSsid = ssid;
            return "1";
        }
        return "0";
    }

    /** mode "2" sets newPassword, "0" makes the AP open; the old password must match ("1", else "0"). */
    private String writeAp(JSONObject body) {
        if (!apPassword.equals(body.getString("oldPassword"))) {
            return "0";
        }
        String apMode = body.getString("mode");
        if ("2".equals(apMode) && body.getString("newPassword") != null && body.getString("newPassword").length() >= 8) {
            apPassword = body.getString("newPassword");
            return "1";
        }
        if ("0".equals(apMode)) {
            apPassword = "";
            return "1";
        }
        return "0";
    }

    /** answer "0" = taken; resultValue "1" changed, "0" old password wrong (errCode "1"). */
    private Map<String, Object> writeLoginPassword(JSONObject body) {
        if (!loginPassword.equals(body.getString("oldPassword")) || body.getString("newPassword") == null
                || body.getString("newPassword").isEmpty()) {
            return map("answer", "0", "resultValue", "0", "errCode", "1");
        }
        loginPassword = body.getString("newPassword");
        return map("answer", "0", "resultValue", "1", "errCode", "0");
    }

    /** The alarms of the three categories; APpcsId / APSwitchId other than "all" pick one unit. */
    private Map<String, Object> selfCheck(JSONObject body) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String category : CATEGORIES) {
            String wanted = "APpcs".equals(category) ? body.getString("APpcsId") : "APSwitch".equals(category) ? body.getString("APSwitchId") : null;
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> alarm : alarms.get(category)) {
                if (wanted == null || "all".equals(wanted) || wanted.equals(alarm.get("ID"))) {
                    list.add(alarm);
                }
            }
            row.put(category, list);
        }
        return row;
    }

    // ---------------------------------------------------------------- charts

    /** One day in 15-minute slots (the mean of the slot's readings); times "HH:mm:ss". */
    private Map<String, Object> dayChart(LocalDate date) {
        Map<Integer, List<Reading>> slots = new TreeMap<>();
        for (Reading r : readings) {
            if (r.time.toLocalDate().equals(date)) {
                slots.computeIfAbsent((r.time.getHour() * 60 + r.time.getMinute()) / 15, k -> new ArrayList<>()).add(r);
            }
        }
        String[] keys = {"producedPower", "consumedPower", "exportedPower", "importedPower", "chargePower", "dischargePower"};
        Map<String, List<String>> series = new LinkedHashMap<>();
        series.put("timeString", new ArrayList<>());
        for (String key : keys) {
            series.put(key, new ArrayList<>());
        }
        series.put("gridPower", new ArrayList<>());
        series.put("power", new ArrayList<>());
        series.put("soc", new ArrayList<>());
        for (Map.Entry<Integer, List<Reading>> slot : slots.entrySet()) {
            double[] mean = new double[9];
            for (Reading r : slot.getValue()) {
                double[] flows = r.flows();
                for (int i = 0; i < 6; i++) {
                    mean[i] += flows[i] / slot.getValue().size();
                }
                mean[6] += r.grid / slot.getValue().size();
                mean[7] += r.battery / slot.getValue().size();
                mean[8] += r.soc / slot.getValue().size();
            }
            int minute = slot.getKey() * 15;
            series.get("timeString").add(String.format(Locale.US, "%02d:%02d:00", minute / 60, minute % 60));
            for (int i = 0; i < 6; i++) {
                series.get(keys[i]).add(watts(mean[i]));
            }
            series.get("gridPower").add(watts(mean[6]));
            series.get("power").add(watts(mean[7]));
            series.get("soc").add(String.format(Locale.US, "%.1f", mean[8]));
        }
        Map<String, Object> row = new LinkedHashMap<>(series);
        row.put("price", new ArrayList<>());
        double[] day = dailyEnergy().get(date);
        putTotals(row, day == null ? new double[6] : day);
        return row;
    }

    /**
     * Energy of every day (format yyyyMMdd), month (yyyyMM) or year (yyyy) from first to last,
     * with the SoC at the end of each and the totals.
     */
    private Map<String, Object> periodChart(LocalDate first, LocalDate last, DateTimeFormatter format) {
        Map<String, double[]> periods = new TreeMap<>();
        for (LocalDate day = first; !day.isAfter(last); day = day.plusDays(1)) {
            periods.put(day.format(format), new double[6]);
        }
        for (Map.Entry<LocalDate, double[]> e : dailyEnergy().entrySet()) {
            double[] sum = periods.get(e.getKey().format(format));
            if (sum != null && !e.getKey().isBefore(first) && !e.getKey().isAfter(last)) {
                for (int i = 0; i < 6; i++) {
                    sum[i] += e.getValue()[i];
                }
            }
        }
        Map<String, String> socs = new TreeMap<>();
        for (Reading r : readings) {
            socs.put(r.time.toLocalDate().format(format), String.format(Locale.US, "%.1f", r.soc));
        }
        String[] keys = {"producedEnergy", "consumedEnergy", "exportedEnergy", "importedEnergy", "chargeEnergy", "dischargeEnergy"};
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("timeString", new ArrayList<>(periods.keySet()));
        double[] totals = new double[6];
        for (int i = 0; i < 6; i++) {
            List<String> values = new ArrayList<>();
            for (double[] sum : periods.values()) {
                values.add(kwh(sum[i]));
                totals[i] += sum[i];
            }
            row.put(keys[i], values);
        }
        List<String> selfUsed = new ArrayList<>();
        List<String> soc = new ArrayList<>();
        for (Map.Entry<String, double[]> e : periods.entrySet()) {
            selfUsed.add(kwh(Math.max(0, e.getValue()[0] - e.getValue()[2])));
            soc.add(socs.containsKey(e.getKey()) ? socs.get(e.getKey()) : "0");
        }
        row.put("selfUsedEnergy", selfUsed);
        row.put("soc", soc);
        row.put("price", new ArrayList<>());
        putTotals(row, totals);
        return row;
    }

    private static void putTotals(Map<String, Object> row, double[] e) {
        row.put("producedTotal", kwh(e[0]));
        row.put("consumedTotal", kwh(e[1]));
        row.put("exportedTotal", kwh(e[2]));
        row.put("importedTotal", kwh(e[3]));
        row.put("chargeTotal", kwh(e[4]));
        row.put("dischargeTotal", kwh(e[5]));
        row.put("selfUsedTotal", kwh(Math.max(0, e[0] - e[2])));
    }

    // ---------------------------------------------------------------- readings

    private Reading lastReading() {
        Reading last = null;
        for (Reading r : readings) {
            if (!r.time.isAfter(now())) {
                last = r;
            }
        }
        return last;
    }

    /** kWh per day of produced, consumed, exported, imported, charged, discharged. */
    private Map<LocalDate, double[]> dailyEnergy() {
        Map<LocalDate, double[]> daily = new TreeMap<>();
        Reading previous = null;
        for (Reading r : readings) {
            if (previous != null && previous.time.toLocalDate().equals(r.time.toLocalDate())) {
                double hours = Duration.between(previous.time, r.time).getSeconds() / 3600.0;
                double[] sum = daily.computeIfAbsent(previous.time.toLocalDate(), k -> new double[6]);
                double[] flows = previous.flows();
                for (int i = 0; i < 6; i++) {
                    sum[i] += flows[i] * hours / 1000;
                }
            }
            previous = r;
        }
        return daily;
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static List<Object> list(Object... items) {
        List<Object> list = new ArrayList<>();
        for (Object item : items) {
            list.add(item);
        }
        return list;
    }
}

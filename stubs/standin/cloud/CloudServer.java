// Stand-in for the app's cloud API (the current app, com.lorsator.emapp.*), the server that
// app.util.ApiUrls points at (System property "emapp.cloud.url"). A small HTTP server on the JDK's
// com.sun.net.httpserver that keeps in memory: users (password, profile, installer, log-in lock,
// privacy version read, tips), log-in sessions (access_token, openId), e-mailed verification codes,
// systems, ECUs, meters, inverters, modules, views, panel models, storage devices, power readings
// of modules, meters and storage devices, the online storage devices connected to the MQTT broker
// (StorageDeviceLink), messages and who read them, policy versions, the offered
// app version and firmware versions, devices' warranty ends, users' open API keys. It answers from that state: summaries and charts are computed
// from the stored readings (power in W, energy in kWh, days in the system's time zone).
//
// Every API call is a form POST to base + "api/<path>", signed with "checkcode" (see Checkcode),
// answered with the envelope {"code", "message", "data"}: code 1 = success, 0 = refused (bad
// checkcode, unknown id, bad date), 8 = access_token unknown (the app logs in again). While
// maintenance is set every API POST gets HTTP 503 with the maintenance HTML. GET base + "web/..."
// (or any *.html) gives a stub page naming the page; GET api/app/update.xml the offered app version,
// GET download/EMAApp.apk its package (offerAppPackage).
package standin.cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the app's API from in-memory maps on the loopback address: handle answers GETs (update
 * XML, the offered package, named placeholder pages), turns non-maintenance POSTs under /api/ into
 * a decoded form map, and then, holding this object's lock, lets checked verify the checkcode
 * (Checkcode.apiClient for the two DIY paths, Checkcode.signUtils for the rest) and, for
 * non-public paths, the access_token before route picks the handler. The synchronized setters,
 * loadSeed and the handlers all read and change the same maps, so state a caller puts in shows up
 * in the next API answer. Readings are TreeMaps keyed by epoch ms whose arrays have the widths
 * METER, STORAGE or 1; the Charts helpers turn them into energies over day, month or year ranges
 * built in the system's time zone. Ids come from newId as 32 random hex characters. A
 * DateTimeException or NumberFormatException inside a handler becomes a code 0 reply, and any
 * other exception becomes HTTP 500 with the exception text.
 */
public class CloudServer {

    static final double CO2_KG_PER_KWH = 0.5;
    static final double CO2_KG_PER_TREE = 18.3;
    static final String NO_ID = "00000000000000000000000000000000";
    static final String DIY_ADD = "register/user/addUserInfoForDIY";
    static final String DIY_CHECK = "view/registration/user/checkSystemInfoValidForDIYEncrypt";
    /** Calls made before log-in: they need a valid checkcode but no access_token. */
    static final Set<String> PUBLIC = new HashSet<>(Arrays.asList("user/login", "user/sendCode",
            "user/verifyCode", "user/resetPassword", "user/register", "app/policyVersions", "app/contacts", "message/list",
            DIY_ADD, DIY_CHECK));
    /** Widths of the stored series: module [W]; meter [production, usage, grid, buy, sell]; storage below. */
    static final int METER = 5;
    /** [produced, consumed, grid (+import), battery (+discharge), soc, imported, exported, charged, discharged, selfUsed] */
    static final int STORAGE = 10;

    static class User {
        String id, username, password, email = "", grade = "0", installerId, area;
        String firstName = "", lastName = "", tel = "", address = "", country = "", countryName = "";
        String state = "", stateCode = "", city = "", zip = "", language = "en_US", stcPower;
        String privacyRead = "", tips = "", openApiKey;
        int firstLogin = 1, tipsShowTime = 3, failures;
        boolean disabled;
        long created = System.currentTimeMillis(), lockedUntil;
        List<String> roles = new ArrayList<>();
    }

    static class PvSystem {
        String id, userId, name = "", timezone = "UTC", country = "", state = "", city = "", address = "";
        String latitude = "", longitude = "", moduleType = "";
        /** "1": the home page is the power-flow web page (MaterFragment). */
        String flowShowFlag = "0";
        int gridType;
        long created = System.currentTimeMillis();
    }

    static class Ecu {
        String id, showEcuId, systemId, name = "", version = "";
        boolean meter, upgrading;
    }

    static class Inverter {
        String uid, ecuId, type = "0", subName, version = "";
        boolean upgrading;
    }

    /** One module (an inverter channel) with its place on a view: col/row grid cells. */
    static class Module {
        String id, inverter, view, panel;
        int channel, col, row, angle;
    }

    static class View {
        String id, ecuId, name;
    }

    static class Panel {
        String id, ownerId, systemId, company, model, stc, type, panelName, panelSign;
    }

    static class StorageDevice {
        String id, systemId, currentLevel = "0", current = "0";
        /** A home storage system (AHS): its owner is routed to the remote AHS pages. */
        boolean ahs;
    }

    static class Message {
        String versionId, application = "11", description = "", detail = "", newVersion, onlineDatetime;
        int type;
        List<String> countries = new ArrayList<>(), grades = new ArrayList<>();
    }

    static class Session {
        String token, openId, userId;
    }

    static class Code {
        String email, username, code;
        long expires;
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, PvSystem> systems = new LinkedHashMap<>();
    final Map<String, Ecu> ecus = new LinkedHashMap<>();
    final Map<String, Inverter> inverters = new LinkedHashMap<>();
    final Map<String, Module> modules = new LinkedHashMap<>();
    final Map<String, View> views = new LinkedHashMap<>();
    final Map<String, Panel> panels = new LinkedHashMap<>();
    final Map<String, StorageDevice> storages = new LinkedHashMap<>();
    /** The online storage devices connected to the MQTT broker (see StorageDeviceLink), by device id. */
    final Map<String, StorageDeviceLink> storageLinks = new HashMap<>();
    final Map<String, Message> messages = new LinkedHashMap<>();
    final Map<String, TreeMap<Long, double[]>> moduleReadings = new HashMap<>();
    final Map<String, TreeMap<Long, double[]>> meterReadings = new HashMap<>();
    final Map<String, TreeMap<Long, double[]>> storageReadings = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Code> codes = new HashMap<>();
    final Set<String> resetGrants = new HashSet<>();
    final Map<String, Set<String>> readMessages = new HashMap<>();
    final Map<String, String> apiKeys = new HashMap<>();
    final Map<String, String> dcTypes = new LinkedHashMap<>();
    final Map<String, String> dcMaxPower = new LinkedHashMap<>();
    final Map<String, String> firmware = new HashMap<>();
    /** Device id (showEcuId or inverter UID) -> last day of its warranty (yyyy-MM-dd). */
    final Map<String, String> warranty = new HashMap<>();
    final Map<String, List<String>> priceAreas = new HashMap<>();
    final Map<String, List<String>> energyFunctions = new HashMap<>();
    final List<Object> contacts = new ArrayList<>();
    String area = "com", appVersion = "", appDescription = "", apkUrl = "";
    String privacyVersion = "1", serviceVersion = "1";
    volatile String maintenanceHtml;
    /** The offered app's package, served at base + "download/EMAApp.apk". */
    volatile byte[] appPackage;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;

    CloudServer() {
        // the placeholder keys of app.util.SignUtils.initKeys (normal and test environment)
        apiKeys.put("YOUR_APP_ID", "YOUR_APP_SECRET");
        apiKeys.put("YOUR_TEST_APP_ID", "YOUR_TEST_APP_SECRET");
    }

    // ---- start and stop ------------------------------------------------------------------------

    /** An empty server on 127.0.0.1:port (0 = a free port). */
    public static CloudServer start(int port) throws IOException {
        CloudServer s = new CloudServer();
        s.listen(port);
        return s;
    }

    /**
     * A server holding seed.json (user "demo"/"demo123"), read from the class path next to this
     * class or else from stubs/standin/cloud/seed.json under the working directory.
     */
    public static CloudServer startWithSeed(int port) throws IOException {
        CloudServer s = new CloudServer();
        s.loadSeed(JsonParser.parseString(new String(readSeed(), StandardCharsets.UTF_8)).getAsJsonObject());
        s.listen(port);
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT/", the value for ApiUrls.setBaseUrl / "emapp.cloud.url". */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    // ---- state a test puts in or reads -------------------------------------------------------

    /** An end user (user_grade "0") in this server's area; returns the user id. */
    public synchronized String addUser(String username, String password, String email) {
        User u = new User();
        u.id = newId();
        u.username = username;
        u.password = password;
        u.email = email;
        u.area = area;
        u.privacyRead = privacyVersion;
        users.put(u.id, u);
        return u.id;
    }

    public synchronized String userId(String username) {
        User u = userByName(username);
        return u == null ? null : u.id;
    }

    /** The user's roles (log-in "role"); e.g. "15f536eb5118aca67d3df87f23cc0002" gets the module tab. */
    public synchronized void setRoles(String username, String... roles) {
        userByName(username).roles = new ArrayList<>(Arrays.asList(roles));
    }

    /** Whether the ECU (ecuId) has a meter; a system without one has meter_flag 0. */
    public synchronized void setMeter(String ecuId, boolean meter) {
        ecus.get(ecuId).meter = meter;
    }

    /** "1" makes the user's home page the power-flow web page (log-in flowShowFlag). */
    public synchronized void setFlowShowFlag(String systemId, String flag) {
        systems.get(systemId).flowShowFlag = flag;
    }

    /** The id of the user whose system holds this ECU (its 12-digit id), null when none. */
    public synchronized String ecuOwner(String showEcuId) {
        Ecu e = ecuByShowId(showEcuId);
        PvSystem sys = e == null ? null : systems.get(e.systemId);
        return sys == null ? null : sys.userId;
    }

    /** A disabled account logs in with flag 4. */
    public synchronized void setUserDisabled(String username, boolean disabled) {
        userByName(username).disabled = disabled;
    }

    /** firstLogin 0 or less: the log-in asks the user to set a new password first. */
    public synchronized void setFirstLogin(String username, int firstLogin) {
        userByName(username).firstLogin = firstLogin;
    }

    /** An account of another area than this server's ("com") logs in with flag 5. */
    public synchronized void setUserArea(String username, String userArea) {
        userByName(username).area = userArea;
    }

    public synchronized void setTips(String userId, String tips, int showTimeSeconds) {
        User u = users.get(userId);
        u.tips = tips;
        u.tipsShowTime = showTimeSeconds;
    }

    /** A message for application 11 (the app), to everyone; returns its versionId. */
    public synchronized String addMessage(int type, String description, String detail, String onlineDatetime) {
        Message m = new Message();
        m.versionId = newId();
        m.type = type;
        m.description = description;
        m.detail = detail;
        m.onlineDatetime = onlineDatetime;
        messages.put(m.versionId, m);
        return m.versionId;
    }

    public synchronized boolean isMessageRead(String userId, String versionId) {
        return readMessages.getOrDefault(userId, Collections.emptySet()).contains(versionId);
    }

    /** New versions: users who read an older privacy version get privacyFlag 0 until they read it. */
    public synchronized void setPolicyVersions(String privacy, String service) {
        privacyVersion = privacy;
        serviceVersion = service;
    }

    public synchronized void setAppVersion(String version, String description, String apkurl) {
        appVersion = version;
        appDescription = description;
        apkUrl = apkurl;
    }

    /** Offers a new app version whose package (apk) is downloaded from base + "download/EMAApp.apk". */
    public synchronized void offerAppPackage(String version, String description, byte[] apk) {
        setAppVersion(version, description, baseUrl() + "download/EMAApp.apk");
        appPackage = apk;
    }

    /** Latest firmware of "ECU" or an inverter type name (dcTypes value, e.g. "DS3"). */
    public synchronized void setLatestFirmware(String deviceType, String version) {
        firmware.put(deviceType, version);
    }

    /** A module's power sample (W) at time (epoch ms). */
    public synchronized void addReading(String moduleId, long time, double watts) {
        moduleReadings.computeIfAbsent(moduleId, k -> new TreeMap<>()).put(time, new double[]{watts});
    }

    /** A meter sample of an ECU's meter: PV production and home usage in W; the grid takes the rest. */
    public synchronized void addMeterReading(String ecuId, long time, double production, double usage) {
        double grid = usage - production;
        meterReadings.computeIfAbsent(ecuId, k -> new TreeMap<>())
                .put(time, new double[]{production, usage, grid, Math.max(0, grid), Math.max(0, -grid)});
    }

    public synchronized void addStorageDevice(String systemId, String deviceId) {
        StorageDevice d = new StorageDevice();
        d.id = deviceId;
        d.systemId = systemId;
        storages.put(deviceId, d);
    }

    /** A home storage system (AHS) of the user, in the user's system (made when there is none); returns the system id. */
    public synchronized String addAhsDevice(String userId, String deviceId) {
        User u = users.get(userId);
        PvSystem sys = systemOf(u);
        if (sys == null) {
            sys = new PvSystem();
            sys.id = newId();
            sys.userId = u.id;
            sys.name = u.username;
            systems.put(sys.id, sys);
        }
        addStorageDevice(sys.id, deviceId);
        storages.get(deviceId).ahs = true;
        return sys.id;
    }

    /**
     * Connects the storage device (one of the cloud's storage devices, by its id) to the MQTT
     * broker, where it answers the app's requests; it counts as online while connected.
     */
    public void connectStorageDevice(standin.storage.StorageDevice device, String brokerUri, javax.net.SocketFactory socketFactory)
            throws org.eclipse.paho.client.mqttv3.MqttException {
        StorageDeviceLink link = new StorageDeviceLink(device, brokerUri, socketFactory);
        synchronized (this) {
            storageLinks.put(device.getDeviceId(), link);
        }
    }

    /** Disconnects the storage devices from the broker. */
    public synchronized void disconnectStorageDevices() throws org.eclipse.paho.client.mqttv3.MqttException {
        for (StorageDeviceLink link : storageLinks.values()) {
            link.close();
        }
        storageLinks.clear();
    }

    /** A storage sample in W: grid + = import, battery + = discharge; soc in %. */
    public synchronized void addStorageReading(String deviceId, long time, double produced, double consumed,
                                               double grid, double battery, double soc) {
        double exported = Math.max(0, -grid);
        storageReadings.computeIfAbsent(deviceId, k -> new TreeMap<>()).put(time, new double[]{
                produced, consumed, grid, battery, soc, Math.max(0, grid), exported,
                Math.max(0, -battery), Math.max(0, battery), Math.max(0, produced - exported)});
    }

    /** HTML answered with HTTP 503 to every API call; null ends the maintenance. */
    public void setMaintenance(String html) {
        maintenanceHtml = html;
    }

    /** Forgets every access_token: the next call of each client gets code 8. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    /** The verification code last "e-mailed" to this address by user/sendCode, or null. */
    public synchronized String lastSentCode(String email) {
        Code c = codes.get(email.toLowerCase(Locale.ROOT));
        return c == null ? null : c.code;
    }

    // ---- HTTP --------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod())) {
                if (path.equals("/api/app/update.xml")) {
                    send(ex, 200, "text/xml; charset=utf-8", updateXml());
                } else if (path.equals("/download/EMAApp.apk") && appPackage != null) {
                    send(ex, 200, "application/vnd.android.package-archive", appPackage);
                } else if (path.startsWith("/web/") || path.endsWith(".html")) {
                    String name = xml(path.substring(path.lastIndexOf('/') + 1));
                    send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                            + name + "</title></head><body><h1>" + name + "</h1></body></html>");
                } else {
                    send(ex, 404, "text/plain", "not found");
                }
                return;
            }
            if (!"POST".equals(ex.getRequestMethod()) || !path.startsWith("/api/")) {
                send(ex, 404, "text/plain", "not found");
                return;
            }
            String html = maintenanceHtml;
            if (html != null) {
                send(ex, 503, "text/html; charset=utf-8", html);
                return;
            }
            Map<String, String> params = parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            Object reply;
            synchronized (this) {
                reply = checked(path.substring("/api/".length()), params);
            }
            if (reply == null) {
                send(ex, 404, "text/plain", "not found");
            } else {
                send(ex, 200, "application/json; charset=utf-8", gson.toJson(reply));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** Checks checkcode and access_token, then answers; null for an unknown path. */
    private Object checked(String name, Map<String, String> p) {
        Map<String, String> signed = new LinkedHashMap<>(p);
        String sent = signed.remove("checkcode");
        String secret = apiKeys.get(p.get("apiuser"));
        boolean diy = name.equals(DIY_ADD) || name.equals(DIY_CHECK);
        if (secret == null || sent == null
                || !sent.equals(diy ? Checkcode.apiClient(signed, secret) : Checkcode.signUtils(signed, secret))) {
            return fail("checkcode invalid");
        }
        if (!PUBLIC.contains(name) && !sessions.containsKey(p.get("access_token"))) {
            return obj("code", 8, "message", "access_token invalid");
        }
        try {
            return route(name, p);
        } catch (DateTimeException | NumberFormatException e) {
            return fail("bad parameter: " + e.getMessage());
        }
    }

    private Object route(String name, Map<String, String> p) {
        switch (name) {
            case "user/login": return login(p);
            case "user/sendCode": return sendCode(p);
            case "user/verifyCode": return verifyCode(p);
            case "user/resetPassword": return resetPassword(p);
            case "user/info": return userInfo(p);
            case "user/detail": return userDetail(p);
            case "user/updateAccount": return updateAccount(p);
            case "user/register": return register(p);
            case "inverter/list": return inverterList(p);
            case "warranty/list": return warrantyList(p);
            case "openapi/info": return openApi(p, false);
            case "openapi/apply": return openApi(p, true);
            case "user/summary": return summary(p, false);
            case "user/tips": return tips(p);
            case "user/privacyNoticeRead": return privacyNoticeRead(p);
            case "user/priceArea": return priceArea(p);
            case "user/energyManagementMenu": return energyManagementMenu(p);
            case "app/policyVersions":
                return ok(obj("privacy", obj("version", privacyVersion), "service", obj("version", serviceVersion)));
            case "app/contacts": return ok(obj("list", contacts));
            case "message/list": return messageList(p);
            case "message/user": return messageUser(p);
            case "message/status": return messageStatus(p);
            case "upgrade/notification": return upgrades(p, true);
            case "upgrade/devices": return upgrades(p, false);
            case "meter/info": return meterInfo(p);
            case "production/user/getDashboardProductionInfo":
            case "production/demo/getDashboardProductionInfo": return meterHome(p);
            case "meter/powerOnDay":
            case "meter/energyDaily":
            case "meter/energyMonthly":
            case "meter/energyYearly": return meterChart(name.substring(6), p);
            case "ecu/list": return ecuList(p);
            case "ecu/powerOnDay":
            case "ecu/energyDaily":
            case "ecu/energyMonthly":
            case "ecu/energyYearly": return ecuChart(name.substring(4), p);
            case "view/panels": return panelsOf(p);
            case "view/outlines": return outlines(p);
            case "view/info": return viewInfo(p);
            case "view/typeData": return typeData(p);
            case "view/dcTypes": return ok(dcTypes);
            case "view/dcSubTypes": return dcSubTypes(p);
            case "view/dcMaxPower": return dcMaxPowerOf(p);
            case "view/dayPower": return modulePower(p, false);
            case "view/nowPower": return modulePower(p, true);
            case "view/energyRange": return moduleEnergy(p);
            case "storage/summary": return summary(p, true);
            case "storage/powerOnDay":
            case "storage/energyDaily":
            case "storage/energyMonthly":
            case "storage/energyYearly": return storageChart(name.substring(8), p);
            case "storage/getCurrentLevel": return currentLevel(p, false);
            case "storage/setCurrentLevel": return currentLevel(p, true);
            case "storage/getStorageInfoList": return storageInfoList(p);
            case "storage/addAhsDevice": return addAhs(p);
            case "storage/getMqttEndDeviceAuthInfo": return mqttAuthInfo(p);
            case "storage/getMqttClientOnlineStatus": return mqttOnlineStatus(p);
            case "storage/device": return deviceRequest(p);
            case "storage/getPvEcuListToConnectStorage": return pvEcuList(p);
            case "storage/getEcuInfoBelowUser": return ecuInfoBelowUser(p);
            case DIY_ADD: return diyAddUser(p);
            case DIY_CHECK: return diyCheck(p);
            default: return null;
        }
    }

    // ---- user and account --------------------------------------------------------------------

    /** data.flag: 1 ok, 0 wrong name or password, 4 disabled, 5 other area, 6 locked (tips). */
    private Object login(Map<String, String> p) {
        User u = userByName(p.get("username"));
        long now = System.currentTimeMillis();
        if (u != null && u.lockedUntil > now) {
            String tips = "Too many failed log-ins. Try again in " + ((u.lockedUntil - now) / 60_000 + 1) + " minutes.";
            return reply(1, tips, obj("flag", 6, "tips", tips));
        }
        if (u == null || !u.password.equals(p.get("password"))) {
            // five wrong passwords in a row lock the account for ten minutes
            if (u != null && ++u.failures >= 5) {
                u.failures = 0;
                u.lockedUntil = now + 10 * 60_000L;
            }
            return reply(1, "Incorrect username or password.", obj("flag", 0));
        }
        u.failures = 0;
        if (u.disabled) {
            return reply(1, "The account is disabled.", obj("flag", 4));
        }
        if (!area.equals(u.area)) {
            String tips = "This account belongs to the \"" + u.area + "\" area. Please use the app of that area.";
            return reply(1, tips, obj("flag", 5, "areaCode", u.area, "application", application(u), "areaErrorTips", tips));
        }
        Session s = new Session();
        s.token = newId();
        s.openId = newId();
        s.userId = u.id;
        sessions.put(s.token, s);
        PvSystem sys = systemOf(u);
        return ok(obj("flag", 1, "access_token", s.token, "openId", s.openId, "firstLogin", u.firstLogin,
                "user", userJson(u), "system", sys == null ? null : systemJson(sys), "role", u.roles,
                "pvFlag", sys != null && !ecusOf(sys).isEmpty() ? 1 : 0,
                "storageFlag", sys != null && hasStorage(sys, false) ? 1 : 0, "ahsFlag", sys != null && hasStorage(sys, true) ? 1 : 0,
                "meterFlag", sys != null && hasMeter(sys) ? 1 : 0, "flowShowFlag", sys == null ? "0" : sys.flowShowFlag,
                "timezone", sys == null ? "" : sys.timezone, "version", "V" + appVersion,
                "privacyFlag", privacyVersion.equals(u.privacyRead) ? 1 : 0, "privacy", 1, "dataPrivacyAgreement", 1,
                "areaError", 0, "areaCode", u.area, "application", application(u)));
    }

    /** type 1 (password reset): the e-mail must be the account's; the code is kept 10 minutes. */
    private Object sendCode(Map<String, String> p) {
        String email = p.getOrDefault("email", "");
        String username = p.get("username");
        User u = userByName(username);
        if ("1".equals(p.get("type")) && (u == null || !u.email.equalsIgnoreCase(email))) {
            return ok(obj("send", false, "reason", 1));
        }
        if (email.isEmpty()) {
            return ok(obj("send", false, "reason", 2));
        }
        Code c = new Code();
        c.email = email;
        c.username = username;
        c.code = String.format("%06d", random.nextInt(1_000_000));
        c.expires = System.currentTimeMillis() + 10 * 60_000L;
        codes.put(email.toLowerCase(Locale.ROOT), c);
        return ok(obj("send", true));
    }

    /** reason 1 = wrong code, 2 = expired; success grants one password reset of that user ("id"). */
    private Object verifyCode(Map<String, String> p) {
        String key = p.getOrDefault("email", "").toLowerCase(Locale.ROOT);
        Code c = codes.get(key);
        if (c == null || !c.code.equals(p.get("verifyCode")) || !Objects.equals(c.username, p.get("username"))) {
            return ok(obj("verify", false, "reason", 1));
        }
        codes.remove(key);
        if (c.expires < System.currentTimeMillis()) {
            return ok(obj("verify", false, "reason", 2));
        }
        User u = userByName(c.username);
        if (u == null) {
            return ok(obj("verify", true, "id", ""));
        }
        resetGrants.add(u.id);
        return ok(obj("verify", true, "id", u.id));
    }

    /**
     * Allowed after a verified code for userId (forgotten password) or from a session of that user
     * (access_token or openId; first log-in or change). Ends the user's sessions.
     */
    private Object resetPassword(Map<String, String> p) {
        User u = users.get(p.get("userId"));
        String password = p.get("password");
        if (u == null || password == null || password.isEmpty()
                || !(resetGrants.remove(u.id) || ownSession(p, u.id))) {
            return ok(obj("edit", false));
        }
        u.password = password;
        u.firstLogin = Math.max(u.firstLogin, 1);
        sessions.values().removeIf(s -> s.userId.equals(u.id));
        return ok(obj("edit", true));
    }

    private Object userInfo(Map<String, String> p) {
        User u = users.get(p.get("userId"));
        if (u == null) {
            return fail("unknown user");
        }
        PvSystem sys = systemOf(u);
        List<Ecu> es = sys == null ? Collections.<Ecu>emptyList() : ecusOf(sys);
        User installer = u.installerId == null ? null : users.get(u.installerId);
        return ok(obj("ecuInfo", es.isEmpty() ? null : ecuJson(es.get(0)),
                "parentName", installer == null ? "" : installer.username,
                "systemInfo", sys == null ? null : systemJson(sys), "userInfo", userJson(u)));
    }

    /** The user or the installer (userId = installerId) as a FullUser. */
    private Object userDetail(Map<String, String> p) {
        User u = users.get(p.get("userId"));
        if (u == null) {
            return fail("unknown user");
        }
        PvSystem sys = systemOf(u);
        return ok(obj("flag", 1, "user", userJson(u), "system", sys == null ? null : systemJson(sys)));
    }

    /** The account page's fields, named as in the user JSON. */
    private Object updateAccount(Map<String, String> p) {
        User u = users.get(p.getOrDefault("userId", p.get("operateId")));
        if (u == null) {
            return fail("unknown user");
        }
        u.email = p.getOrDefault("email", u.email);
        u.tel = p.getOrDefault("user_tel", u.tel);
        u.address = p.getOrDefault("user_addr", u.address);
        u.firstName = p.getOrDefault("firstName", u.firstName);
        u.lastName = p.getOrDefault("lastName", u.lastName);
        u.country = p.getOrDefault("country", u.country);
        u.state = p.getOrDefault("state", u.state);
        u.stateCode = p.getOrDefault("state_code", u.stateCode);
        u.city = p.getOrDefault("city", u.city);
        u.zip = p.getOrDefault("zip_postal_code", u.zip);
        u.language = p.getOrDefault("language", u.language);
        return ok(obj("update", true));
    }

    /**
     * The register page's form: username, password, email [, ecuId (shown id), uids (comma list),
     * systemName, timezone, country]. Stores the user and, with an ECU, the system, ECU and
     * inverters. reason 1 = user name taken, 2 = ECU or an inverter registered already, 3 = a
     * field missing.
     */
    private Object register(Map<String, String> p) {
        String username = p.getOrDefault("username", ""), password = p.getOrDefault("password", "");
        String ecuId = p.getOrDefault("ecuId", "");
        List<String> uids = new ArrayList<>();
        for (String uid : p.getOrDefault("uids", "").split(",")) {
            if (!uid.trim().isEmpty()) {
                uids.add(uid.trim());
            }
        }
        String timezone = p.getOrDefault("timezone", "UTC");
        if (username.isEmpty() || password.isEmpty() || p.getOrDefault("email", "").isEmpty()
                || (ecuId.isEmpty() && !uids.isEmpty())) {
            return ok(obj("register", false, "reason", 3));
        }
        ZoneId.of(timezone);
        if (userByName(username) != null) {
            return ok(obj("register", false, "reason", 1));
        }
        boolean taken = !ecuId.isEmpty() && ecuByShowId(ecuId) != null;
        for (String uid : uids) {
            taken |= inverters.containsKey(uid);
        }
        if (taken) {
            return ok(obj("register", false, "reason", 2));
        }
        String userId = addUser(username, password, p.get("email"));
        User u = users.get(userId);
        u.country = p.getOrDefault("country", "");
        if (!ecuId.isEmpty()) {
            PvSystem sys = new PvSystem();
            sys.id = newId();
            sys.userId = userId;
            sys.name = p.getOrDefault("systemName", username);
            sys.timezone = timezone;
            sys.country = u.country;
            systems.put(sys.id, sys);
            Ecu e = new Ecu();
            e.id = newId();
            e.showEcuId = ecuId;
            e.systemId = sys.id;
            ecus.put(e.id, e);
            for (String uid : uids) {
                Inverter inv = new Inverter();
                inv.uid = uid;
                inv.ecuId = e.id;
                inverters.put(uid, inv);
            }
        }
        return ok(obj("register", true, "userId", userId));
    }

    /** The inverters of the user's systems with their ECU and type name. */
    private Object inverterList(Map<String, String> p) {
        User u = users.get(p.get("userId"));
        if (u == null) {
            return fail("unknown user");
        }
        List<Object> list = new ArrayList<>();
        for (PvSystem sys : systemsOf(u)) {
            for (Ecu e : ecusOf(sys)) {
                for (Inverter inv : invertersOf(e)) {
                    list.add(obj("uid", inv.uid, "ecuId", e.id, "showEcuId", e.showEcuId, "type", dcTypes.get(inv.type),
                            "version", inv.version, "channels", modulesFor("1", inv.uid).size()));
                }
            }
        }
        return ok(obj("list", list));
    }

    /** Each ECU and inverter of the user: the last day of its warranty and whether that is today or later. */
    private Object warrantyList(Map<String, String> p) {
        User u = users.get(p.get("userId"));
        if (u == null) {
            return fail("unknown user");
        }
        List<Object> list = new ArrayList<>();
        for (PvSystem sys : systemsOf(u)) {
            LocalDate today = LocalDate.now(zone(sys));
            for (Ecu e : ecusOf(sys)) {
                List<String[]> devices = new ArrayList<>();
                devices.add(new String[]{e.showEcuId, "ECU"});
                for (Inverter inv : invertersOf(e)) {
                    devices.add(new String[]{inv.uid, dcTypes.getOrDefault(inv.type, "")});
                }
                for (String[] d : devices) {
                    String end = warranty.get(d[0]);
                    list.add(obj("deviceId", d[0], "deviceType", d[1], "warrantyEnd", end,
                            "inWarranty", end != null && !LocalDate.parse(end).isBefore(today)));
                }
            }
        }
        return ok(obj("list", list));
    }

    /** The user's open API access; apply creates the key once. */
    private Object openApi(Map<String, String> p, boolean apply) {
        User u = users.get(p.get("userId"));
        if (u == null) {
            return fail("unknown user");
        }
        if (apply && u.openApiKey == null) {
            u.openApiKey = newId();
        }
        return ok(obj("enabled", u.openApiKey != null, "appId", u.id, "appSecret", u.openApiKey));
    }

    /** Map systemId -> SummaryInfo of PV production (or, for storage, of the storage devices). */
    private Object summary(Map<String, String> p, boolean storage) {
        User u = users.get(p.get("userId"));
        if (u == null) {
            return fail("unknown user");
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (PvSystem sys : systemsOf(u)) {
            if (storage && storagesOf(sys).isEmpty()) {
                continue;
            }
            ZoneId zone = zone(sys);
            TreeMap<Long, double[]> s = storage ? storageSeries(sys) : systemSeries(sys);
            int width = storage ? STORAGE : 1;
            LocalDate today = LocalDate.now(zone);
            long end = Charts.start(today.plusDays(1), zone);
            double total = Charts.energy(s, Long.MIN_VALUE, Long.MAX_VALUE, width)[0];
            out.put(sys.id, obj("power", round(latest(s, zone)[0]),
                    "today", round(Charts.energy(s, Charts.start(today, zone), end, width)[0]),
                    "month", round(Charts.energy(s, Charts.start(today.withDayOfMonth(1), zone), end, width)[0]),
                    "year", round(Charts.energy(s, Charts.start(today.withDayOfYear(1), zone), end, width)[0]),
                    "total", round(total), "capacity", round(capacityKw(sys)), "co2", round(total * CO2_KG_PER_KWH),
                    "tree", round(total * CO2_KG_PER_KWH / CO2_KG_PER_TREE), "type", storage ? 1 : 0));
        }
        return ok(out);
    }

    private Object tips(Map<String, String> p) {
        User u = users.get(p.get("userId"));
        if (u == null) {
            return fail("unknown user");
        }
        return ok(obj("hasTips", !u.tips.isEmpty(), "tips", u.tips, "showTime", u.tipsShowTime));
    }

    private Object privacyNoticeRead(Map<String, String> p) {
        User u = users.get(p.get("userId"));
        if (u == null) {
            return fail("unknown user");
        }
        u.privacyRead = privacyVersion;
        return ok(obj("read", true));
    }

    private Object priceArea(Map<String, String> p) {
        User u = users.get(p.get("userId"));
        if (u == null) {
            return fail("unknown user");
        }
        return ok(obj("country", u.country, "area", priceAreas.getOrDefault(u.country, Collections.<String>emptyList())));
    }

    private Object energyManagementMenu(Map<String, String> p) {
        User u = users.get(p.get("userId"));
        if (u == null) {
            return fail("unknown user");
        }
        List<String> functions = energyFunctions.getOrDefault(u.country, Collections.<String>emptyList());
        return ok(obj("energyManagementMenuFlag", !functions.isEmpty(), "functionList", functions));
    }

    // ---- messages and upgrades ---------------------------------------------------------------

    /** The application's messages; update notices for a version not above the caller's are left out. */
    private Object messageList(Map<String, String> p) {
        String version = p.get("applicationVersion");
        List<Object> list = new ArrayList<>();
        for (Message m : messages.values()) {
            if (m.application.equals(p.getOrDefault("application", "11"))
                    && (m.newVersion == null || version == null || compareVersions(m.newVersion, version) > 0)) {
                list.add(messageJson(m));
            }
        }
        return ok(obj("list", list));
    }

    /** Unread messages for this user's country and grade, newest first. */
    private Object messageUser(Map<String, String> p) {
        User u = users.get(p.get("userId"));
        if (u == null) {
            return fail("unknown user");
        }
        Set<String> read = readMessages.getOrDefault(u.id, Collections.<String>emptySet());
        List<Message> found = new ArrayList<>();
        for (Message m : messages.values()) {
            if (m.application.equals(p.getOrDefault("application", "11")) && !read.contains(m.versionId)
                    && (m.countries.isEmpty() || m.countries.contains(p.get("countryId")))
                    && (m.grades.isEmpty() || m.grades.contains(p.get("userGrade")))) {
                found.add(m);
            }
        }
        found.sort((a, b) -> String.valueOf(b.onlineDatetime).compareTo(String.valueOf(a.onlineDatetime)));
        List<Object> list = new ArrayList<>();
        for (Message m : found) {
            list.add(messageJson(m));
        }
        return ok(obj("list", list));
    }

    /** The user closed the message (handleType 0) or followed its link (1): it counts as read. */
    private Object messageStatus(Map<String, String> p) {
        User u = users.get(p.get("userId"));
        Message m = messages.get(p.get("versionId"));
        if (u == null || m == null) {
            return ok(obj("flag", false));
        }
        readMessages.computeIfAbsent(u.id, k -> new HashSet<>()).add(m.versionId);
        return ok(obj("flag", true));
    }

    /** Devices of the user's systems below the latest firmware, or busy upgrading. */
    private Object upgrades(Map<String, String> p, boolean notification) {
        User u = users.get(p.get("userId"));
        if (u == null) {
            return fail("unknown user");
        }
        List<Object> ecuNeed = new ArrayList<>(), dcNeed = new ArrayList<>(), all = new ArrayList<>();
        List<String> ecuBusy = new ArrayList<>(), dcBusy = new ArrayList<>();
        for (PvSystem sys : systemsOf(u)) {
            for (Ecu e : ecusOf(sys)) {
                String latest = firmware.get("ECU");
                if (e.upgrading) {
                    ecuBusy.add(e.showEcuId);
                } else if (latest != null && compareVersions(latest, e.version) > 0) {
                    ecuNeed.add(obj("deviceId", e.showEcuId, "currentVersion", e.version, "newVersion", latest));
                    all.add(obj("deviceId", e.showEcuId, "deviceType", "ECU", "currentVersion", e.version, "newVersion", latest));
                }
                for (Inverter inv : invertersOf(e)) {
                    String type = dcTypes.get(inv.type);
                    latest = type == null ? null : firmware.get(type);
                    if (inv.upgrading) {
                        dcBusy.add(inv.uid);
                    } else if (latest != null && compareVersions(latest, inv.version) > 0) {
                        dcNeed.add(obj("deviceId", inv.uid, "currentVersion", inv.version, "newVersion", latest));
                        all.add(obj("deviceId", inv.uid, "deviceType", type, "currentVersion", inv.version, "newVersion", latest));
                    }
                }
            }
        }
        if (notification) {
            return ok(obj("list", all));
        }
        return ok(obj("needUpgrade", obj("ecu", ecuNeed, "dc", dcNeed), "upgrading", obj("ecu", ecuBusy, "dc", dcBusy)));
    }

    private String updateXml() {
        synchronized (this) {
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update><newVersion>" + xml(appVersion)
                    + "</newVersion><description>" + xml(appDescription) + "</description><apkurl>" + xml(apkUrl)
                    + "</apkurl></update>\n";
        }
    }

    // ---- meter -------------------------------------------------------------------------------

    /** flag 1 and the ECUs with a meter, keyed by ecuId; flag 0 without any. */
    private Object meterInfo(Map<String, String> p) {
        User u = users.get(p.get("userId"));
        if (u == null) {
            return fail("unknown user");
        }
        Map<String, Object> meters = new LinkedHashMap<>();
        for (PvSystem sys : systemsOf(u)) {
            for (Ecu e : ecusOf(sys)) {
                if (e.meter) {
                    meters.put(e.id, obj("ecuId", e.id, "meterFlag", "1", "showEcuId", e.showEcuId, "systemId", sys.id,
                            "timezone", offsetName(zone(sys)), "timezone_name", sys.timezone));
                }
            }
        }
        return ok(obj("flag", meters.isEmpty() ? 0 : 1, "meter", meters, "thirdMeter", new LinkedHashMap<>()));
    }

    /** Today's and lifetime energies and the latest powers of the user's first meter (MeterHomeInfo). */
    private Object meterHome(Map<String, String> p) {
        User u = users.get(p.get("userId"));
        if (u == null) {
            return fail("unknown user");
        }
        for (PvSystem sys : systemsOf(u)) {
            for (Ecu e : ecusOf(sys)) {
                if (!e.meter) {
                    continue;
                }
                ZoneId zone = zone(sys);
                TreeMap<Long, double[]> s = series(meterReadings, e.id);
                LocalDate today = LocalDate.now(zone);
                double[] t = Charts.energy(s, Charts.start(today, zone), Charts.start(today.plusDays(1), zone), METER);
                double[] life = Charts.energy(s, Long.MIN_VALUE, Long.MAX_VALUE, METER);
                double[] now = latest(s, zone);
                return ok(obj("pEnergy", Charts.num(t[0]), "uEnergy", Charts.num(t[1]), "cEnergy", Charts.num(t[2]),
                        "bEnergy", Charts.num(t[3]), "sEnergy", Charts.num(t[4]),
                        "pPower", Charts.num(now[0]), "uPower", Charts.num(now[1]), "cPower", Charts.num(now[2]),
                        "lastPower", Charts.num(now[0]),
                        "pLifetimeEnergy", Charts.num(life[0]), "uLifetimeEnergy", Charts.num(life[1]),
                        "cLifetimeEnergy", Charts.num(life[2]), "bLifetimeEnergy", Charts.num(life[3]),
                        "sLifetimeEnergy", Charts.num(life[4]),
                        "co2", Charts.num(life[0] * CO2_KG_PER_KWH), "pCo2", Charts.num(life[0] * CO2_KG_PER_KWH),
                        "meterPercent", t[0] > 0 ? Charts.num((t[0] - t[4]) / t[0]) : null,
                        "today", Charts.num(t[0]), "productionEnergy", Charts.num(t[0]), "usageEnergy", Charts.num(t[1]),
                        "lifetime", Charts.num(life[0]), "ecuSign", e.showEcuId, "meterFlag", 1));
            }
        }
        return ok(obj("meterFlag", 0));
    }

    /** MeterPowerOnCurrentDay: powers of a day, or energies per day/month/year, with totals. */
    private Object meterChart(String kind, Map<String, String> p) {
        Ecu e = ecus.get(p.get("ecuId"));
        if (e == null || !e.meter) {
            return fail("unknown meter");
        }
        ZoneId zone = zone(systems.get(e.systemId));
        TreeMap<Long, double[]> s = series(meterReadings, e.id);
        Map<String, Object> data = new LinkedHashMap<>();
        double[] totals;
        if (kind.equals("powerOnDay")) {
            long[] day = dayRange(p.get("date"), zone);
            NavigableMap<Long, double[]> points = s.subMap(day[0], true, day[1], false);
            data.put("time", labelTimes(points.keySet(), zone));
            data.put("productionPower", column(points, 0));
            data.put("usagePower", column(points, 1));
            data.put("consumptionPower", column(points, 2));
            data.put("productionMax", Charts.num(max(points, 0)));
            data.put("usageMax", Charts.num(max(points, 1)));
            data.put("consumptionMax", Charts.num(max(points, 2)));
            totals = Charts.energy(s, day[0], day[1], METER);
        } else {
            List<long[]> periods = periods(kind, p, zone, s);
            data.put("time", labelTimes(starts(periods), zone));
            data.put("productionEnergy", Charts.nums(Charts.energies(s, periods, 0, METER)));
            data.put("usageEnergy", Charts.nums(Charts.energies(s, periods, 1, METER)));
            data.put("consumptionEnergy", Charts.nums(Charts.energies(s, periods, 2, METER)));
            data.put("buyEnergy", Charts.nums(Charts.energies(s, periods, 3, METER)));
            data.put("sellEnergy", Charts.nums(Charts.energies(s, periods, 4, METER)));
            totals = Charts.energy(s, periods.get(0)[0], periods.get(periods.size() - 1)[1], METER);
        }
        data.put("productionTotal", Charts.num(totals[0]));
        data.put("usageTotal", Charts.num(totals[1]));
        data.put("consumptionTotal", Charts.num(totals[2]));
        data.put("buyTotal", Charts.num(totals[3]));
        data.put("sellTotal", Charts.num(totals[4]));
        data.put("co2", Charts.num(totals[0] * CO2_KG_PER_KWH));
        return ok(data);
    }

    // ---- ECU ---------------------------------------------------------------------------------

    private Object ecuList(Map<String, String> p) {
        User u = users.get(p.get("userId"));
        if (u == null) {
            return fail("unknown user");
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (PvSystem sys : systemsOf(u)) {
            for (Ecu e : ecusOf(sys)) {
                out.put(e.id, ecuJson(e));
            }
        }
        return ok(out);
    }

    /** ECUPowerOnCurrentDay: the ECU's total power over a day, or its energy per day/month/year. */
    private Object ecuChart(String kind, Map<String, String> p) {
        Ecu e = ecus.get(p.get("ecuId"));
        if (e == null) {
            return fail("unknown ECU");
        }
        ZoneId zone = zone(systems.get(e.systemId));
        TreeMap<Long, double[]> s = ecuSeries(e);
        if (kind.equals("powerOnDay")) {
            long[] day = dayRange(p.get("date"), zone);
            NavigableMap<Long, double[]> points = s.subMap(day[0], true, day[1], false);
            double total = Charts.energy(s, day[0], day[1], 1)[0];
            return ok(obj("time", labelTimes(points.keySet(), zone), "power", column(points, 0),
                    "total", Charts.num(total), "max", Charts.num(max(points, 0)), "co2", Charts.num(total * CO2_KG_PER_KWH)));
        }
        List<long[]> periods = periods(kind, p, zone, s);
        List<Double> energies = Charts.energies(s, periods, 0, 1);
        double total = Charts.total(energies);
        long from = periods.get(0)[0], to = periods.get(periods.size() - 1)[1];
        int days = Charts.producingDays(s, from, Math.min(to, System.currentTimeMillis() + 1), 0, 1, zone);
        return ok(obj("time", labelTimes(starts(periods), zone), "energy", Charts.nums(energies), "total", Charts.num(total),
                "average", Charts.num(days == 0 ? 0 : total / days), "co2", Charts.num(total * CO2_KG_PER_KWH)));
    }

    // ---- module views (ComponentFragment) ----------------------------------------------------

    /** Panel models registered by this user (the app sends the integrator's id). */
    private Object panelsOf(Map<String, String> p) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Panel pn : panels.values()) {
            if (pn.ownerId.equals(p.get("userId"))) {
                out.put(pn.id, obj("company", pn.company, "stc", pn.stc, "systemId", pn.systemId, "model", pn.model,
                        "type", pn.type, "panelName", pn.panelName, "panelSign", pn.panelSign));
            }
        }
        return ok(out);
    }

    /** The user's views keyed by name: viewType 0 (a drawn view), type 0. */
    private Object outlines(Map<String, String> p) {
        User u = users.get(p.get("userId"));
        if (u == null) {
            return fail("unknown user");
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (PvSystem sys : systemsOf(u)) {
            for (Ecu e : ecusOf(sys)) {
                for (View v : views.values()) {
                    if (v.ecuId.equals(e.id)) {
                        out.put(v.name, obj("systemId", sys.id, "viewInfoId", v.id, "infoId", v.id, "ecuId", e.id,
                                "viewType", 0, "type", 0));
                    }
                }
            }
        }
        return ok(out);
    }

    /** ViewShell of a drawn view: its modules packed as app.util.SignUtils.parseComponents reads them. */
    private Object viewInfo(Map<String, String> p) {
        View v = views.get(p.get("viewInfoId"));
        if (v == null) {
            return fail("unknown view");
        }
        List<Module> ms = modulesFor("2", v.id);
        ms.sort((a, b) -> a.row != b.row ? a.row - b.row : a.col - b.col);
        StringBuilder detail = new StringBuilder();
        for (Module m : ms) {
            detail.append(pack(m, m.col * 2, m.row * 2));
        }
        return ok(obj("detail", detail.toString(), "appendModule", "", "rsd2", ""));
    }

    /** ViewShell of the modules of an ECU (type 0) or inverter (type 1), laid out `column` per row. */
    private Object typeData(Map<String, String> p) {
        List<Module> ms = modulesFor(p.get("type"), p.get("infoId"));
        ms.sort((a, b) -> (a.inverter + a.channel).compareTo(b.inverter + b.channel));
        int column = Integer.parseInt(p.getOrDefault("column", "10"));
        StringBuilder detail = new StringBuilder();
        for (int i = 0; i < ms.size(); i++) {
            detail.append(pack(ms.get(i), i % column * 2, i / column * 2));
        }
        return ok(obj("detail", detail.toString(), "appendModule", "", "rsd2", ""));
    }

    private Object dcSubTypes(Map<String, String> p) {
        List<Object> list = new ArrayList<>();
        for (Inverter inv : invertersOfSystem(p.get("systemId"))) {
            if (inv.subName != null) {
                list.add(obj("deviceNo", inv.uid, "dcSubName", inv.subName));
            }
        }
        return ok(obj("dcSubName", list));
    }

    /** Max DC power per type name of the inverters on the ECU shown as ecuDevId. */
    private Object dcMaxPowerOf(Map<String, String> p) {
        Map<String, Object> max = new LinkedHashMap<>();
        for (Inverter inv : invertersOfSystem(p.get("systemId"))) {
            Ecu e = ecus.get(inv.ecuId);
            if (p.get("ecuDevId") != null && !e.showEcuId.equals(p.get("ecuDevId"))) {
                continue;
            }
            for (String name : Arrays.asList(dcTypes.get(inv.type), inv.subName)) {
                if (name != null && dcMaxPower.containsKey(name)) {
                    max.put(name, dcMaxPower.get(name));
                }
            }
        }
        return ok(obj("maxPower", max));
    }

    /**
     * ComponentSummary of module powers: of a day (time = sample times, power = totals, detail =
     * "moduleId/p1,p2,..&..") or now (the latest sample of today per module, detail "moduleId/p&..").
     */
    private Object modulePower(Map<String, String> p, boolean now) {
        PvSystem sys = systems.get(p.get("systemId"));
        if (sys == null) {
            return fail("unknown system");
        }
        ZoneId zone = zone(sys);
        List<Module> ms = modulesFor(p.get("type"), p.get("infoId"));
        List<String> entries = new ArrayList<>();
        if (now) {
            double total = 0;
            long last = 0;
            long dayStart = Charts.start(LocalDate.now(zone), zone);
            for (Module m : ms) {
                Map.Entry<Long, double[]> e = series(moduleReadings, m.id).floorEntry(System.currentTimeMillis());
                double w = e != null && e.getKey() >= dayStart ? e.getValue()[0] : 0;
                last = e != null && e.getKey() >= dayStart ? Math.max(last, e.getKey()) : last;
                total += w;
                entries.add(m.id + "/" + Charts.num(w));
            }
            return ok(obj("time", last == 0 ? "" : String.valueOf(last), "power", Charts.num(total),
                    "detail", String.join("&", entries)));
        }
        long[] day = dayRange(p.get("date"), zone);
        TreeSet<Long> times = new TreeSet<>();
        for (Module m : ms) {
            times.addAll(series(moduleReadings, m.id).subMap(day[0], true, day[1], false).keySet());
        }
        if (times.isEmpty()) {
            return fail("no data");
        }
        double[] totals = new double[times.size()];
        double energy = 0;
        for (Module m : ms) {
            TreeMap<Long, double[]> s = series(moduleReadings, m.id);
            List<String> values = new ArrayList<>();
            int i = 0;
            for (Long t : times) {
                double w = s.containsKey(t) ? s.get(t)[0] : 0;
                totals[i++] += w;
                values.add(Charts.num(w));
            }
            energy += Charts.energy(s, day[0], day[1], 1)[0];
            entries.add(m.id + "/" + String.join(",", values));
        }
        return ok(obj("time", joinLongs(labelTimes(times, zone)), "power", joinNums(totals), "detail", String.join("&", entries),
                "energy", Charts.num(energy)));
    }

    /** ComponentSummary of module energies per day from start to end (yyyyMMdd). */
    private Object moduleEnergy(Map<String, String> p) {
        PvSystem sys = systems.get(p.get("systemId"));
        if (sys == null) {
            return fail("unknown system");
        }
        ZoneId zone = zone(sys);
        LocalDate end = date(p.get("end"), LocalDate.now(zone));
        List<long[]> days = nonEmpty(Charts.days(date(p.get("start"), end.minusDays(29)), end, zone));
        List<Module> ms = modulesFor(p.get("type"), p.get("infoId"));
        double[] totals = new double[days.size()];
        List<String> entries = new ArrayList<>();
        for (Module m : ms) {
            List<Double> energies = Charts.energies(series(moduleReadings, m.id), days, 0, 1);
            for (int i = 0; i < totals.length; i++) {
                totals[i] += energies.get(i);
            }
            entries.add(m.id + "/" + String.join(",", Charts.nums(energies)));
        }
        List<Long> starts = starts(days);
        return ok(obj("time", joinLongs(labelTimes(starts, zone)), "energy", joinNums(totals), "detail", String.join("&", entries),
                "power", ""));
    }

    // ---- storage -----------------------------------------------------------------------------

    /** AhsChartInfo of a storage device: powers and per-sample energies of a day, or energies per period. */
    private Object storageChart(String kind, Map<String, String> p) {
        StorageDevice d = storages.get(p.getOrDefault("ecuDevId", p.get("storageId")));
        if (d == null) {
            return fail("unknown device");
        }
        ZoneId zone = zone(systems.get(d.systemId));
        TreeMap<Long, double[]> s = series(storageReadings, d.id);
        List<long[]> periods = new ArrayList<>();
        DateTimeFormatter label;
        Map<String, Object> data = new LinkedHashMap<>();
        long from, to;
        if (kind.equals("powerOnDay")) {
            long[] day = dayRange(p.get("date"), zone);
            NavigableMap<Long, double[]> points = s.subMap(day[0], true, day[1], false);
            for (Long t : points.keySet()) {
                periods.add(new long[]{t, t + 1});
            }
            data.put("producedPower", column(points, 0));
            data.put("consumedPower", column(points, 1));
            data.put("gridPower", column(points, 2));
            data.put("power", column(points, 3));
            data.put("soc", column(points, 4));
            label = DateTimeFormatter.ofPattern("HH:mm:ss");
            from = day[0];
            to = day[1];
        } else {
            periods = periods(kind, p, zone, s);
            label = DateTimeFormatter.ofPattern(kind.equals("energyDaily") ? "yyyyMMdd" : kind.equals("energyMonthly") ? "yyyyMM" : "yyyy");
            from = periods.get(0)[0];
            to = periods.get(periods.size() - 1)[1];
        }
        List<String> times = new ArrayList<>(), labels = new ArrayList<>();
        for (long[] period : periods) {
            times.add(String.valueOf(period[0]));
            labels.add(label.format(Instant.ofEpochMilli(period[0]).atZone(zone)));
        }
        data.put("time", times);
        data.put("timeString", labels);
        String[] names = {"produced", "consumed", "imported", "exported", "charge", "discharge", "selfUsed"};
        int[] channels = {0, 1, 5, 6, 7, 8, 9};
        double[] totals = Charts.energy(s, from, to, STORAGE);
        for (int i = 0; i < names.length; i++) {
            data.put(names[i] + "Energy", Charts.nums(Charts.energies(s, periods, channels[i], STORAGE)));
            data.put(names[i] + "Total", Charts.num(totals[channels[i]]));
        }
        return ok(data);
    }

    private Object currentLevel(Map<String, String> p, boolean set) {
        StorageDevice d = storages.get(p.get("deviceId"));
        if (d == null) {
            return fail("unknown device");
        }
        if (!set) {
            return ok(obj("currentlevel", d.currentLevel, "current", d.current));
        }
        d.currentLevel = p.getOrDefault("currentlevel", d.currentLevel);
        d.current = p.getOrDefault("current", d.current);
        return ok(obj("set", true));
    }

    /** The user's storage devices: data {list: [{ecuDevId, systemId, ecuCfgOrderId, timezone, timezoneId, id, ecuInfoId}]}. */
    private Object storageInfoList(Map<String, String> p) {
        User u = users.get(p.get("userId"));
        if (u == null) {
            return fail("unknown user");
        }
        List<Object> list = new ArrayList<>();
        for (PvSystem sys : systemsOf(u)) {
            for (StorageDevice d : storagesOf(sys)) {
                list.add(obj("ecuDevId", d.id, "systemId", sys.id, "ecuCfgOrderId", "", "timezone", sys.timezone,
                        "timezoneId", sys.timezone, "id", d.id, "ecuInfoId", d.id));
            }
        }
        return ok(obj("list", list));
    }

    /**
     * MQTT credentials of the user for the device {userId, deviceId}: data {mqttUsername,
     * mqttPassword, authInfoList: [{deviceId, mqttUsername, mqttPassword}] (one per storage device
     * of the user)}; the broker of the stand-ins accepts any.
     */
    private Object mqttAuthInfo(Map<String, String> p) {
        User u = users.get(p.get("userId"));
        if (u == null) {
            return fail("unknown user");
        }
        List<Object> auth = new ArrayList<>();
        for (PvSystem sys : systemsOf(u)) {
            for (StorageDevice d : storagesOf(sys)) {
                auth.add(obj("deviceId", d.id, "mqttUsername", u.username, "mqttPassword", u.id));
            }
        }
        return ok(obj("mqttUsername", u.username, "mqttPassword", u.id, "authInfoList", auth));
    }

    /** data {isOnline}: whether the device {deviceId} is connected to the broker now. */
    private Object mqttOnlineStatus(Map<String, String> p) {
        StorageDeviceLink link = storageLinks.get(p.get("deviceId"));
        return ok(obj("isOnline", link != null && link.isConnected()));
    }

    /** The ECUs (shown ids) of the storage device's system, which it may link to: data {list}. */
    private Object pvEcuList(Map<String, String> p) {
        StorageDevice d = storages.get(p.get("ecuDevId"));
        if (d == null) {
            return fail("unknown device");
        }
        List<String> ids = new ArrayList<>();
        for (Ecu e : ecusOf(systems.get(d.systemId))) {
            ids.add(e.showEcuId);
        }
        return ok(obj("list", ids));
    }

    /**
     * A request for an online storage device without MQTT topics of its own (form fields = the
     * request): passed on to the device, whose answer goes out over MQTT (StorageDeviceLink.passOn).
     */
    private Object deviceRequest(Map<String, String> p) {
        StorageDeviceLink link = storageLinks.get(p.get("ecuid"));
        if (link == null || !link.isConnected()) {
            return fail("device offline");
        }
        try {
            link.passOn(p);
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            return fail(e.getMessage());
        }
        return ok(null);
    }

    /** The user's ECUs by system: data {<systemId>: [{ecuId (the id of the ecu/* calls), systemId}]}. */
    private Object ecuInfoBelowUser(Map<String, String> p) {
        User u = users.get(p.get("userId"));
        if (u == null) {
            return fail("unknown user");
        }
        Map<String, Object> bySystem = new LinkedHashMap<>();
        for (PvSystem sys : systemsOf(u)) {
            List<Object> list = new ArrayList<>();
            for (Ecu e : ecusOf(sys)) {
                list.add(obj("ecuId", e.id, "systemId", sys.id));
            }
            if (!list.isEmpty()) {
                bySystem.put(sys.id, list);
            }
        }
        return ok(bySystem);
    }

    /** {userId, deviceId}: the user's new home storage system; an empty or known id is refused. */
    private Object addAhs(Map<String, String> p) {
        String deviceId = p.getOrDefault("deviceId", "").trim();
        if (!users.containsKey(p.get("userId"))) {
            return fail("unknown user");
        }
        if (deviceId.isEmpty() || storages.containsKey(deviceId)) {
            return fail(deviceId.isEmpty() ? "no device id" : "device already added");
        }
        return ok(obj("deviceId", deviceId, "systemId", addAhsDevice(p.get("userId"), deviceId)));
    }

    // ---- DIY registration (app.util2.ApiClient; codes are strings there) ----------------------

    /**
     * Per field "1" = fine, "0" = taken. The ECU id is checked; the user name only when it came
     * unencrypted (empty "key"): the app RSA-encrypts it for a key this stand-in does not hold.
     */
    private Object diyCheck(Map<String, String> p) {
        Map<String, Object> record = new LinkedHashMap<>();
        if (p.getOrDefault("key", "").isEmpty()) {
            record.put("usernamecode", userByName(p.get("username")) == null ? "1" : "0");
        }
        record.put("ecucode", ecuByShowId(p.get("ecu")) == null ? "1" : "0");
        record.put("msg", "");
        return obj("code", "1", "message", "success", "data", obj("code", "1", "data", Collections.singletonList(record)));
    }

    /**
     * Registers user, system, ECU, views, inverters and modules of the DIY page's dataStr.
     * resultcode "0" ok, "4" unreadable, "99" an inverter is registered already, else three digits
     * "user taken, 0, ECU taken" ("100", "001", "101").
     */
    private Object diyAddUser(Map<String, String> p) {
        JsonObject d, info, ecu;
        try {
            d = JsonParser.parseString(p.get("dataStr")).getAsJsonObject();
            info = d.getAsJsonObject("userinfo");
            ecu = d.getAsJsonArray("eculist").get(0).getAsJsonObject();
            ZoneId.of(zoneOf(str(ecu, "timezone", "UTC")));
        } catch (RuntimeException e) {
            return diyResult("4", "dataStr unreadable");
        }
        String username = str(info, "username", ""), password = str(info, "password", ""), ecuDevId = str(ecu, "ecudevid", "");
        if (username.isEmpty() || password.isEmpty() || ecuDevId.isEmpty()) {
            return diyResult("4", "username, password and ECU are needed");
        }
        boolean userTaken = userByName(username) != null, ecuTaken = ecuByShowId(ecuDevId) != null;
        if (userTaken || ecuTaken) {
            return diyResult((userTaken ? "1" : "0") + "0" + (ecuTaken ? "1" : "0"), "already registered");
        }
        JsonArray inverterInfos = d.has("inverterinfolist") ? d.getAsJsonArray("inverterinfolist") : new JsonArray();
        for (JsonElement el : inverterInfos) {
            if (inverters.containsKey(str(el.getAsJsonObject(), "inverterdevid", ""))) {
                return diyResult("99", "inverter registered already");
            }
        }
        User u = new User();
        u.id = newId();
        u.username = username;
        u.password = password;
        u.email = str(info, "email", "");
        u.firstName = str(info, "truename", "");
        u.country = str(info, "country", "");
        u.state = str(info, "states", "");
        u.stateCode = str(info, "statecode", "");
        u.city = str(info, "city", "");
        u.tel = str(info, "tel", "");
        u.address = str(info, "address", "");
        u.stcPower = str(info, "stc_power", null);
        u.area = area;
        users.put(u.id, u);
        PvSystem sys = new PvSystem();
        sys.id = newId();
        sys.userId = u.id;
        sys.name = username;
        sys.timezone = zoneOf(str(ecu, "timezone", "UTC"));
        sys.country = u.country;
        sys.state = u.state;
        sys.city = u.city;
        sys.address = u.address;
        String gridType = str(info, "grid_type", "");
        sys.gridType = gridType.isEmpty() ? 0 : Integer.parseInt(gridType);
        systems.put(sys.id, sys);
        Ecu e = new Ecu();
        e.id = newId();
        e.showEcuId = ecuDevId;
        e.systemId = sys.id;
        ecus.put(e.id, e);
        Map<String, String> viewIds = new HashMap<>();
        if (d.has("groupviewinfolist")) {
            for (JsonElement el : d.getAsJsonArray("groupviewinfolist")) {
                View v = new View();
                v.id = newId();
                v.ecuId = e.id;
                v.name = str(el.getAsJsonObject(), "name", "view");
                views.put(v.id, v);
                viewIds.put(str(el.getAsJsonObject(), "groupviewid", "0"), v.id);
            }
        }
        for (JsonElement el : inverterInfos) {
            JsonObject o = el.getAsJsonObject();
            String uid = str(o, "inverterdevid", "");
            if (!inverters.containsKey(uid)) {
                Inverter inv = new Inverter();
                inv.uid = uid;
                inv.ecuId = e.id;
                inverters.put(uid, inv);
            }
            Module m = new Module();
            m.id = newId();
            m.inverter = uid;
            m.channel = Integer.parseInt(str(o, "channel", "1"));
            m.view = viewIds.get(str(o, "groupviewid", "0"));
            m.col = Integer.parseInt(str(o, "xposition", "0")) / 2;
            m.row = Integer.parseInt(str(o, "yposition", "0")) / 2;
            m.angle = Integer.parseInt(str(o, "vertical", "0"));
            modules.put(m.id, m);
        }
        return diyResult("0", "success");
    }

    /** The DIY page sends the time zone as "<number>/<zone name>" (e.g. "854/Etc/GMT+1"). */
    private static String zoneOf(String timezone) {
        return timezone.matches("[0-9]+/.+") ? timezone.substring(timezone.indexOf('/') + 1) : timezone;
    }

    private Map<String, Object> diyResult(String resultcode, String message) {
        return obj("code", "1", "message", message, "data", obj("resultcode", resultcode));
    }

    // ---- JSON of the po classes ----------------------------------------------------------------

    /** po.User (no password). */
    private Map<String, Object> userJson(User u) {
        return obj("id", u.id, "userName", u.username, "email", u.email, "user_tel", u.tel, "user_addr", u.address,
                "country", u.country, "country_name", u.countryName, "state", u.state, "state_code", u.stateCode,
                "city", u.city, "zip_postal_code", u.zip, "firstName", u.firstName, "lastName", u.lastName,
                "true_name", (u.firstName + " " + u.lastName).trim(), "language", u.language,
                "integratorId", u.installerId, "installerId", u.installerId, "create_dateTime", u.created,
                "stc_power", u.stcPower, "user_grade", u.grade, "demo_flag", false);
    }

    /** po.System. */
    private Map<String, Object> systemJson(PvSystem s) {
        return obj("id", s.id, "system_id", s.id, "user_id", s.userId, "system_name", s.name, "country", s.country,
                "state", s.state, "city", s.city, "user_addr", s.address, "capacity", Charts.num(capacityKw(s)),
                "module_type", s.moduleType, "grid_type", s.gridType, "latitude", s.latitude, "longitude", s.longitude,
                "pv_flag", ecusOf(s).isEmpty() ? 0 : 1, "storage_flag", hasStorage(s, false) ? 1 : 0,
                "meter_flag", hasMeter(s) ? 1 : 0, "ahs_flag", hasStorage(s, true) ? 1 : 0, "create_datetime", s.created,
                "stc_power", users.containsKey(s.userId) ? users.get(s.userId).stcPower : null);
    }

    /** po.ECUInfo. */
    private Map<String, Object> ecuJson(Ecu e) {
        PvSystem s = systems.get(e.systemId);
        return obj("systemId", e.systemId, "showEcuId", e.showEcuId, "timezone", offsetName(zone(s)),
                "timezone_name", s.timezone, "ecuId", e.id, "ecuName", e.name, "pvFlag", "1",
                "meterFlag", e.meter ? "1" : "0", "storageFlag", storagesOf(s).isEmpty() ? "0" : "1", "storageName", "");
    }

    /** MessageInfo.DataBean.ListBean. */
    private Map<String, Object> messageJson(Message m) {
        return obj("type", m.type, "onlineDatetime", m.onlineDatetime, "detail", m.detail, "newVersion", m.newVersion,
                "description", m.description, "versionId", m.versionId);
    }

    /**
     * One record of SignUtils.parseComponents: uid 12, channel 1, type 2, module id 32, x 4, y 4,
     * angle 1, panel id 32, ECU id 32, string (view) id 32, substring count 3.
     */
    private String pack(Module m, int x, int y) {
        Inverter inv = inverters.get(m.inverter);
        return inv.uid + m.channel + String.format("%02d", Integer.parseInt(inv.type)) + m.id
                + String.format("%04d%04d", x, y) + m.angle + (m.panel == null ? NO_ID : m.panel) + inv.ecuId
                + (m.view == null ? NO_ID : m.view) + "000";
    }

    // ---- lookups and series ------------------------------------------------------------------

    private User userByName(String username) {
        for (User u : users.values()) {
            if (u.username.equals(username)) {
                return u;
            }
        }
        return null;
    }

    private Ecu ecuByShowId(String showEcuId) {
        for (Ecu e : ecus.values()) {
            if (e.showEcuId.equals(showEcuId)) {
                return e;
            }
        }
        return null;
    }

    private boolean ownSession(Map<String, String> p, String userId) {
        for (Session s : sessions.values()) {
            if (s.userId.equals(userId) && (s.token.equals(p.get("access_token")) || s.openId.equals(p.get("openId")))) {
                return true;
            }
        }
        return false;
    }

    private List<PvSystem> systemsOf(User u) {
        List<PvSystem> out = new ArrayList<>();
        for (PvSystem s : systems.values()) {
            if (s.userId.equals(u.id)) {
                out.add(s);
            }
        }
        return out;
    }

    private PvSystem systemOf(User u) {
        List<PvSystem> all = systemsOf(u);
        return all.isEmpty() ? null : all.get(0);
    }

    private List<Ecu> ecusOf(PvSystem s) {
        List<Ecu> out = new ArrayList<>();
        for (Ecu e : ecus.values()) {
            if (e.systemId.equals(s.id)) {
                out.add(e);
            }
        }
        return out;
    }

    private boolean hasMeter(PvSystem s) {
        for (Ecu e : ecusOf(s)) {
            if (e.meter) {
                return true;
            }
        }
        return false;
    }

    private List<Inverter> invertersOf(Ecu e) {
        List<Inverter> out = new ArrayList<>();
        for (Inverter inv : inverters.values()) {
            if (inv.ecuId.equals(e.id)) {
                out.add(inv);
            }
        }
        return out;
    }

    private List<Inverter> invertersOfSystem(String systemId) {
        List<Inverter> out = new ArrayList<>();
        for (Inverter inv : inverters.values()) {
            if (ecus.get(inv.ecuId).systemId.equals(systemId)) {
                out.add(inv);
            }
        }
        return out;
    }

    private List<StorageDevice> storagesOf(PvSystem s) {
        List<StorageDevice> out = new ArrayList<>();
        for (StorageDevice d : storages.values()) {
            if (d.systemId.equals(s.id)) {
                out.add(d);
            }
        }
        return out;
    }

    /** Whether the system has a home storage system (ahs) or another storage device (!ahs). */
    private boolean hasStorage(PvSystem s, boolean ahs) {
        for (StorageDevice d : storagesOf(s)) {
            if (d.ahs == ahs) {
                return true;
            }
        }
        return false;
    }

    /** Modules of a view (type "2"), an inverter (type "1") or an ECU (type "0", infoId = ecuId). */
    private List<Module> modulesFor(String type, String infoId) {
        List<Module> out = new ArrayList<>();
        for (Module m : modules.values()) {
            String owner = "2".equals(type) ? m.view : "1".equals(type) ? m.inverter : inverters.get(m.inverter).ecuId;
            if (owner != null && owner.equals(infoId)) {
                out.add(m);
            }
        }
        return out;
    }

    /** kW of panels: the module's panel stc, else the user's stc_power, per module. */
    private double capacityKw(PvSystem s) {
        double w = 0;
        User u = users.get(s.userId);
        for (Ecu e : ecusOf(s)) {
            for (Module m : modulesFor("0", e.id)) {
                String stc = m.panel != null && panels.containsKey(m.panel) ? panels.get(m.panel).stc : u == null ? null : u.stcPower;
                w += stc == null || stc.isEmpty() ? 0 : Double.parseDouble(stc);
            }
        }
        return w / 1000;
    }

    private static TreeMap<Long, double[]> series(Map<String, TreeMap<Long, double[]>> store, String id) {
        return store.containsKey(id) ? store.get(id) : new TreeMap<>();
    }

    /** Sum of the ECU's module powers, sample time by sample time. */
    private TreeMap<Long, double[]> ecuSeries(Ecu e) {
        List<TreeMap<Long, double[]>> all = new ArrayList<>();
        for (Module m : modulesFor("0", e.id)) {
            all.add(series(moduleReadings, m.id));
        }
        return Charts.sum(all, 1);
    }

    private TreeMap<Long, double[]> systemSeries(PvSystem s) {
        List<TreeMap<Long, double[]>> all = new ArrayList<>();
        for (Ecu e : ecusOf(s)) {
            all.add(ecuSeries(e));
        }
        return Charts.sum(all, 1);
    }

    private TreeMap<Long, double[]> storageSeries(PvSystem s) {
        List<TreeMap<Long, double[]>> all = new ArrayList<>();
        for (StorageDevice d : storagesOf(s)) {
            all.add(series(storageReadings, d.id));
        }
        return Charts.sum(all, STORAGE);
    }

    /** The latest sample of today, or zeros. */
    private static double[] latest(TreeMap<Long, double[]> s, ZoneId zone) {
        Map.Entry<Long, double[]> e = s.floorEntry(System.currentTimeMillis());
        if (e == null || e.getKey() < Charts.start(LocalDate.now(zone), zone)) {
            return new double[s.isEmpty() ? STORAGE : s.firstEntry().getValue().length];
        }
        return e.getValue();
    }

    private static ZoneId zone(PvSystem s) {
        return ZoneId.of(s.timezone);
    }

    private static String offsetName(ZoneId zone) {
        ZoneOffset offset = zone.getRules().getOffset(Instant.now());
        return "GMT" + (offset.equals(ZoneOffset.UTC) ? "+00:00" : offset.getId());
    }

    // ---- periods and dates -------------------------------------------------------------------

    /** [start, end) of the day "date" (yyyyMMdd or yyyy-MM-dd; today when missing). */
    private static long[] dayRange(String date, ZoneId zone) {
        LocalDate d = date(date, LocalDate.now(zone));
        return new long[]{Charts.start(d, zone), Charts.start(d.plusDays(1), zone)};
    }

    /**
     * energyDaily: days start..end (yyyyMMdd; end defaults to today, start to 29 days before);
     * energyMonthly: months start..end (yyyyMM; 11 months before); energyYearly: every year from
     * the first reading to this year.
     */
    private static List<long[]> periods(String kind, Map<String, String> p, ZoneId zone, TreeMap<Long, double[]> s) {
        LocalDate today = LocalDate.now(zone);
        if (kind.equals("energyDaily")) {
            LocalDate end = date(p.get("end"), today);
            return nonEmpty(Charts.days(date(p.get("start"), end.minusDays(29)), end, zone));
        }
        if (kind.equals("energyMonthly")) {
            YearMonth end = month(p.get("end"), YearMonth.from(today));
            return nonEmpty(Charts.months(month(p.get("start"), end.minusMonths(11)), end, zone));
        }
        int first = s.isEmpty() ? today.getYear() : Charts.day(s.firstKey(), zone).getYear();
        return Charts.years(first, today.getYear(), zone);
    }

    private static List<long[]> nonEmpty(List<long[]> periods) {
        if (periods.isEmpty()) {
            throw new DateTimeException("start is after end");
        }
        return periods;
    }

    private static LocalDate date(String value, LocalDate orElse) {
        if (value == null || value.isEmpty()) {
            return orElse;
        }
        return LocalDate.parse(value.replace("-", ""), DateTimeFormatter.BASIC_ISO_DATE);
    }

    private static YearMonth month(String value, YearMonth orElse) {
        if (value == null || value.isEmpty()) {
            return orElse;
        }
        String v = value.replace("-", "");
        return YearMonth.of(Integer.parseInt(v.substring(0, 4)), Integer.parseInt(v.substring(4, 6)));
    }

    /**
     * The app labels the chart times of ECUs, meters and modules in GMT+08:00 (AppUtils.formatMillis,
     * ComponentFragment's frame labels), so those times go out as the system's local wall-clock time
     * written as a GMT+08:00 instant: a reading at 10:00 in the system's zone is labelled 10:00.
     */
    private static List<Long> labelTimes(Collection<Long> times, ZoneId zone) {
        List<Long> out = new ArrayList<>();
        for (Long t : times) {
            out.add(Instant.ofEpochMilli(t).atZone(zone).toLocalDateTime().atOffset(ZoneOffset.ofHours(8)).toInstant().toEpochMilli());
        }
        return out;
    }

    private static List<Long> starts(List<long[]> periods) {
        List<Long> out = new ArrayList<>();
        for (long[] p : periods) {
            out.add(p[0]);
        }
        return out;
    }

    private static List<String> column(NavigableMap<Long, double[]> points, int ch) {
        List<String> out = new ArrayList<>();
        for (double[] v : points.values()) {
            out.add(Charts.num(v[ch]));
        }
        return out;
    }

    private static double max(NavigableMap<Long, double[]> points, int ch) {
        double m = 0;
        for (double[] v : points.values()) {
            m = Math.max(m, v[ch]);
        }
        return m;
    }

    private static String joinLongs(Iterable<Long> values) {
        List<String> out = new ArrayList<>();
        for (Long v : values) {
            out.add(String.valueOf(v));
        }
        return String.join(",", out);
    }

    private static String joinNums(double[] values) {
        List<String> out = new ArrayList<>();
        for (double v : values) {
            out.add(Charts.num(v));
        }
        return String.join(",", out);
    }

    /** Dot-separated numeric versions: >0 when a is newer than b. */
    static int compareVersions(String a, String b) {
        String[] x = a.replaceAll("^[vV]", "").split("\\."), y = b.replaceAll("^[vV]", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    // ---- small helpers -----------------------------------------------------------------------

    /** "0" for an end user's monitoring app, "1" for an installer's tool (LoginActivity's pick). */
    private static String application(User u) {
        return "0".equals(u.grade) ? "0" : "1";
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> reply(int code, String message, Object data) {
        return obj("code", code, "message", message, "data", data);
    }

    private static Map<String, Object> ok(Object data) {
        return reply(1, "success", data);
    }

    private static Map<String, Object> fail(String message) {
        return obj("code", 0, "message", message);
    }

    private static Double round(double v) {
        return Double.valueOf(Charts.num(v));
    }

    private String newId() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    private static String xml(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return p;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String str(JsonObject o, String key, String orElse) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : orElse;
    }

    // ---- seed --------------------------------------------------------------------------------

    private static byte[] readSeed() throws IOException {
        InputStream in = CloudServer.class.getResourceAsStream("seed.json");
        if (in == null) {
            return Files.readAllBytes(Paths.get("stubs/standin/cloud/seed.json"));
        }
        try (InputStream i = in) {
            return readAll(i);
        }
    }

    /**
     * Loads seed.json. Its readings are an hourly profile per module (W) and per meter (home
     * usage, W) at "times", repeated for today and the days before with the factors of "days"
     * (index 0 = today); samples after now are left out. A meter's production is the sum of its
     * ECU's modules at the same time.
     */
    void loadSeed(JsonObject seed) {
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("apiKeys").entrySet()) {
            apiKeys.put(e.getKey(), e.getValue().getAsString());
        }
        area = str(seed, "area", area);
        JsonObject app = seed.getAsJsonObject("app");
        setAppVersion(str(app, "version", ""), str(app, "description", ""), str(app, "apkurl", ""));
        JsonObject policies = seed.getAsJsonObject("policyVersions");
        setPolicyVersions(str(policies, "privacy", "1"), str(policies, "service", "1"));
        for (JsonElement c : seed.getAsJsonArray("contacts")) {
            contacts.add(gson.fromJson(c, Map.class));
        }
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("priceAreas").entrySet()) {
            priceAreas.put(e.getKey(), strings(e.getValue().getAsJsonArray()));
        }
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("energyManagementFunctions").entrySet()) {
            energyFunctions.put(e.getKey(), strings(e.getValue().getAsJsonArray()));
        }
        copy(seed.getAsJsonObject("dcTypes"), dcTypes);
        copy(seed.getAsJsonObject("dcMaxPower"), dcMaxPower);
        copy(seed.getAsJsonObject("firmware"), firmware);
        if (seed.has("warranty")) {
            copy(seed.getAsJsonObject("warranty"), warranty);
        }
        // the records' field names are the seed's keys; fields a record leaves out keep their defaults
        for (JsonElement el : seed.getAsJsonArray("users")) {
            User u = gson.fromJson(el, User.class);
            u.area = u.area == null ? area : u.area;
            users.put(u.id, u);
        }
        for (JsonElement el : seed.getAsJsonArray("systems")) {
            PvSystem sys = gson.fromJson(el, PvSystem.class);
            systems.put(sys.id, sys);
        }
        for (JsonElement el : seed.getAsJsonArray("ecus")) {
            Ecu e = gson.fromJson(el, Ecu.class);
            ecus.put(e.id, e);
        }
        for (JsonElement el : seed.getAsJsonArray("inverters")) {
            Inverter inv = gson.fromJson(el, Inverter.class);
            inverters.put(inv.uid, inv);
        }
        for (JsonElement el : seed.getAsJsonArray("panels")) {
            Panel pn = gson.fromJson(el, Panel.class);
            panels.put(pn.id, pn);
        }
        for (JsonElement el : seed.getAsJsonArray("views")) {
            View v = gson.fromJson(el, View.class);
            views.put(v.id, v);
        }
        for (JsonElement el : seed.getAsJsonArray("modules")) {
            Module m = gson.fromJson(el, Module.class);
            modules.put(m.id, m);
        }
        for (JsonElement el : seed.getAsJsonArray("messages")) {
            Message m = gson.fromJson(el, Message.class);
            messages.put(m.versionId, m);
        }
        loadReadings(seed.getAsJsonObject("readings"));
    }

    private void loadReadings(JsonObject r) {
        List<String> times = strings(r.getAsJsonArray("times"));
        JsonArray factors = r.getAsJsonArray("days");
        JsonObject moduleProfiles = r.getAsJsonObject("modules");
        JsonObject usageProfiles = r.getAsJsonObject("meterUsage");
        long now = System.currentTimeMillis();
        for (Ecu e : ecus.values()) {
            ZoneId zone = zone(systems.get(e.systemId));
            List<Module> ms = modulesFor("0", e.id);
            for (int d = 0; d < factors.size(); d++) {
                LocalDate day = LocalDate.now(zone).minusDays(d);
                double factor = factors.get(d).getAsDouble();
                for (int i = 0; i < times.size(); i++) {
                    long t = day.atTime(LocalTime.parse(times.get(i))).atZone(zone).toInstant().toEpochMilli();
                    if (t > now) {
                        continue;
                    }
                    double production = 0;
                    for (Module m : ms) {
                        if (moduleProfiles.has(m.id)) {
                            double w = moduleProfiles.getAsJsonArray(m.id).get(i).getAsDouble() * factor;
                            addReading(m.id, t, w);
                            production += w;
                        }
                    }
                    if (e.meter && usageProfiles.has(e.id)) {
                        addMeterReading(e.id, t, production, usageProfiles.getAsJsonArray(e.id).get(i).getAsDouble());
                    }
                }
            }
        }
    }

    private static List<String> strings(JsonArray a) {
        List<String> out = new ArrayList<>();
        for (JsonElement el : a) {
            out.add(el.getAsString());
        }
        return out;
    }

    private static void copy(JsonObject from, Map<String, String> to) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            to.put(e.getKey(), e.getValue().getAsString());
        }
    }
}

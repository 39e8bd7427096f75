// Stand-in for the cloud server of the older app family (com.meltato.*), the one that
// com.meltato.util.format.ConnectParam points at (System property "emapp.legacy.url"). A small HTTP
// server on the JDK's com.sun.net.httpserver that keeps users, tokens, ECUs, views, module layouts,
// module readings, installers and the offered app version in memory and answers from them. Every
// request is a form POST answered with JSON {"code":..,"data":..} (code 1 = success, 0 = bad
// token, unknown id or no data); only the APK download is a GET. Times of readings are the ECU's
// local time, "yyyy-MM-dd HH:mm"; power is in W, energy in kWh.
package standin.legacy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

public class LegacyCloudServer {

    /** A user account: login data, profile, installer and the systems it sees. */
    public static class User {
        public final String userId;
        public final String username;
        public String password;
        public String firstname = "";
        public String lastname = "";
        public String email = "";
        public String countryEn = "";
        public String countryZh = "";
        public String state = "";
        public String city = "";
        public String address = "";
        public String tel = "";
        /** "" or the 12-char id of a shared ECU plus a flag ("2" = shared ECU). */
        public String shareId = "";
        public String installerName = "";
        public String installerEmail = "";
        public String installerTel = "";
        final List<String> systemIds = new ArrayList<String>();

        User(String userId, String username, String password) {
            this.userId = userId;
            this.username = username;
            this.password = password;
        }
    }

    /** An ECU (12-char id) of one system, with its modules and their layouts (view1, view2, ...). */
    public static class Ecu {
        public final String ecuId;
        public final String systemId;
        public String timeZone;
        public int cfgOrder = 1;
        final List<String> modules = new ArrayList<String>();
        final Map<String, List<Position>> layouts = new LinkedHashMap<String, List<Position>>();

        Ecu(String ecuId, String systemId, String timeZone) {
            this.ecuId = ecuId;
            this.systemId = systemId;
            this.timeZone = timeZone;
        }
    }

    static class View {
        String viewId;
        String ecuId;
        String name;
        final List<Position> positions = new ArrayList<Position>();
    }

    static class Position {
        String uid;
        int x;
        int y;
        int angle;
    }

    static class Reading {
        int power;
        double energy;
    }

    private final HttpServer server;
    private final Set<String> appIds = new HashSet<String>();
    private final Set<String> tokens = new HashSet<String>();
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, List<Ecu>> systems = new LinkedHashMap<String, List<Ecu>>();
    private final Map<String, Ecu> ecus = new LinkedHashMap<String, Ecu>();
    private final Map<String, View> views = new LinkedHashMap<String, View>();
    private final Map<String, Ecu> moduleEcus = new HashMap<String, Ecu>();
    private final Map<String, TreeMap<String, Reading>> readings = new HashMap<String, TreeMap<String, Reading>>();
    private String upgradeVersion;
    private byte[] apk;

    private LegacyCloudServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                LegacyCloudServer.this.handle(exchange);
            }
        });
    }

    /** Starts an empty server on port (0 = a free port). */
    public static LegacyCloudServer start(int port) throws IOException {
        LegacyCloudServer legacy = new LegacyCloudServer(port);
        legacy.server.start();
        return legacy;
    }

    /**
     * Starts a server holding the demo data of seed.json (user "demo"/"demo123"), read from the
     * class path next to this class or else from stubs/standin/legacy/seed.json under the working
     * directory.
     */
    public static LegacyCloudServer startWithSeed(int port) throws IOException {
        LegacyCloudServer legacy = new LegacyCloudServer(port);
        legacy.loadSeed(JSON.parseObject(new String(readSeed(), StandardCharsets.UTF_8)));
        legacy.server.start();
        return legacy;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** An app key ema/token gives tokens for. */
    public synchronized void addAppId(String appId) {
        appIds.add(appId);
    }

    /** Adds a user; the profile and installer fields are set on the returned object. */
    public synchronized User addUser(String userId, String username, String password) {
        User user = new User(userId, username, password);
        users.put(userId, user);
        return user;
    }

    /**
     * Adds the ECU to the system, creating either if new, and the system to the user. Adding an
     * existing system to a second user shares it.
     */
    public synchronized Ecu addEcu(String userId, String systemId, String ecuId, String timeZone) {
        User user = users.get(userId);
        if (!user.systemIds.contains(systemId)) {
            user.systemIds.add(systemId);
        }
        List<Ecu> systemEcus = systems.get(systemId);
        if (systemEcus == null) {
            systemEcus = new ArrayList<Ecu>();
            systems.put(systemId, systemEcus);
        }
        Ecu ecu = ecus.get(ecuId);
        if (ecu == null) {
            ecu = new Ecu(ecuId, systemId, timeZone);
            ecus.put(ecuId, ecu);
            systemEcus.add(ecu);
        }
        return ecu;
    }

    /**
     * Adds a module to the ECU and places it in the named layout. uid is the 12-char inverter id,
     * or that id, "-" and a one-char channel (e.g. "801000012345-1"); x is the column, y the row
     * (0-999), angle 0 upright, else lying. Layout names hold no "/" or ",".
     */
    public synchronized void addModule(String ecuId, String uid, String layout, int x, int y, int angle) {
        Ecu ecu = ecus.get(ecuId);
        if (!ecu.modules.contains(uid)) {
            ecu.modules.add(uid);
        }
        moduleEcus.put(uid, ecu);
        List<Position> positions = ecu.layouts.get(layout);
        if (positions == null) {
            positions = new ArrayList<Position>();
            ecu.layouts.put(layout, positions);
        }
        positions.add(position(uid, x, y, angle));
    }

    /** Adds a group view (32-char id, name without "/") on the modules of one ECU. */
    public synchronized void addView(String viewId, String ecuId, String name) {
        View view = new View();
        view.viewId = viewId;
        view.ecuId = ecuId;
        view.name = name;
        views.put(viewId, view);
    }

    public synchronized void addViewModule(String viewId, String uid, int x, int y, int angle) {
        views.get(viewId).positions.add(position(uid, x, y, angle));
    }

    /**
     * A report of one module: its power at time ("yyyy-MM-dd HH:mm", the ECU's local time) and the
     * energy it made since its previous report. The module must have been added.
     */
    public synchronized void addReading(String uid, String time, int power, double energy) {
        TreeMap<String, Reading> moduleReadings = readings.get(uid);
        if (moduleReadings == null) {
            moduleReadings = new TreeMap<String, Reading>();
            readings.put(uid, moduleReadings);
        }
        Reading reading = new Reading();
        reading.power = power;
        reading.energy = energy;
        moduleReadings.put(time, reading);
    }

    /** The newest app version offered (number text, e.g. "1.3") and its APK (null = no file). */
    public synchronized void setUpgrade(String version, byte[] apkBytes) {
        upgradeVersion = version;
        apk = apkBytes;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            if (path.equals("ema/upgrade/EMAApp.apk")) {
                byte[] file;
                synchronized (this) {
                    file = apk;
                }
                if (file == null || !"GET".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                exchange.sendResponseHeaders(200, file.length);
                exchange.getResponseBody().write(file);
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            Map<String, String> form = readForm(exchange.getRequestBody());
            JSONObject reply;
            synchronized (this) {
                try {
                    reply = answer(path, form);
                } catch (RuntimeException e) {
                    // a missing or malformed parameter (date, cfg, ...)
                    reply = fail(0);
                }
            }
            if (reply == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    private JSONObject answer(String path, Map<String, String> p) {
        switch (path) {
            case "ema/token": {
                if (!appIds.contains(p.get("appId"))) {
                    return fail(0);
                }
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.add(token);
                return ok(token);
            }
            case "ema/upgrade/check":
                if (!"android".equals(p.get("devicetype")) || upgradeVersion == null) {
                    return fail(0);
                }
                return ok(upgradeVersion);
            case "ema/user/login": {
                if (!tokens.contains(p.get("access_token"))) {
                    return fail(0);
                }
                User user = null;
                for (User candidate : users.values()) {
                    if (candidate.username.equals(p.get("username"))) {
                        user = candidate;
                    }
                }
                if (user == null || !user.password.equals(p.get("password"))) {
                    return fail(2);
                }
                List<Ecu> userEcus = ecusOf(user);
                if (userEcus.isEmpty()) {
                    return fail(3);
                }
                if (inverterCount(userEcus) == 0) {
                    return fail(4);
                }
                JSONObject data = profile(user);
                JSONArray zones = new JSONArray();
                for (Ecu ecu : userEcus) {
                    JSONObject zone = new JSONObject(true);
                    zone.put("ecu_dev_id", ecu.ecuId);
                    zone.put("timezone", ecu.timeZone);
                    zones.add(zone);
                }
                data.put("viewList", ok(zones).toJSONString());
                return ok(data);
            }
            case "ema/user/logout":
                return users.containsKey(p.get("userId")) ? ok("") : fail(0);
            case "ema/user/info": {
                User user = users.get(p.get("userId"));
                if (!tokens.contains(p.get("access_token")) || user == null) {
                    return fail(0);
                }
                if (!"i".equals(p.get("filter"))) {
                    return ok(profile(user));
                }
                JSONObject installer = new JSONObject(true);
                installer.put("installerName", user.installerName);
                installer.put("installerEmail", user.installerEmail);
                installer.put("installerTel", user.installerTel);
                return ok(installer);
            }
            case "ema/user/ecuList": {
                User user = users.get(p.get("userId"));
                if (!tokens.contains(p.get("access_token")) || user == null) {
                    return fail(0);
                }
                JSONObject zones = new JSONObject(true);
                for (Ecu ecu : ecusOf(user)) {
                    zones.put(ecu.ecuId, ecu.timeZone);
                }
                return ok(zones);
            }
            case "ema/energy/summary":
                return summary(p);
            case "ema/energy/chart":
                return chart(p);
            case "ema/view/list": {
                StringBuilder list = new StringBuilder();
                for (View view : views.values()) {
                    Ecu ecu = ecus.get(view.ecuId);
                    if (ecu.systemId.equals(p.get("sid"))) {
                        list.append(list.length() > 0 ? "/" : "").append(view.viewId)
                                .append(String.format("%03d", ecu.cfgOrder)).append(ecu.ecuId).append(view.name);
                    }
                }
                return list.length() > 0 ? ok(list.toString()) : fail(0);
            }
            case "ema/view/detailByEcu": {
                Ecu ecu = ecus.get(p.get("eid"));
                String cfg = p.get("cfg");
                if (ecu == null || ecu.layouts.isEmpty()
                        || (cfg != null && !cfg.equals("") && Integer.parseInt(cfg) != ecu.cfgOrder)) {
                    return fail(0);
                }
                StringBuilder detail = new StringBuilder();
                for (Map.Entry<String, List<Position>> layout : ecu.layouts.entrySet()) {
                    detail.append(detail.length() > 0 ? "," : "").append(layout.getKey()).append("/")
                            .append(records(layout.getValue()));
                }
                return ok(detail.toString());
            }
            case "ema/view/detailByView": {
                View view = views.get(p.get("vid"));
                return view == null ? fail(0) : ok(records(view.positions));
            }
            case "ema/module/powerByEcu": {
                Ecu ecu = ecus.get(p.get("eid"));
                return ecu == null ? fail(0) : modulePower(ecu.modules, day(p.get("date")));
            }
            case "ema/module/powerByView": {
                View view = views.get(p.get("vid"));
                return view == null ? fail(0) : modulePower(uids(view.positions), day(p.get("date")));
            }
            case "ema/module/dayEnergyByEcu": {
                Ecu ecu = ecus.get(p.get("eid"));
                return ecu == null ? fail(0) : moduleDayEnergy(ecu.modules, day(p.get("date")));
            }
            case "ema/module/dayEnergyByView": {
                View view = views.get(p.get("vid"));
                return view == null ? fail(0) : moduleDayEnergy(uids(view.positions), day(p.get("date")));
            }
            default:
                return null;
        }
    }

    /** The 14 profile fields of the login reply, each a string. */
    private JSONObject profile(User user) {
        JSONObject country = new JSONObject(true);
        country.put("en", user.countryEn);
        country.put("zh", user.countryZh);
        JSONObject ecuIds = new JSONObject(true);
        for (String systemId : user.systemIds) {
            JSONArray ids = new JSONArray();
            for (Ecu ecu : systems.get(systemId)) {
                ids.add(ecu.ecuId);
            }
            ecuIds.put(systemId, ids);
        }
        JSONObject data = new JSONObject(true);
        data.put("firstname", user.firstname);
        data.put("lastname", user.lastname);
        data.put("username", user.username);
        data.put("inverterNum", String.valueOf(inverterCount(ecusOf(user))));
        data.put("email", user.email);
        data.put("country", country.toJSONString());
        data.put("state", user.state);
        data.put("city", user.city);
        data.put("userAddr", user.address);
        data.put("userTel", user.tel);
        data.put("ecuId", ecuIds.toJSONString());
        data.put("userId", user.userId);
        data.put("systemId", JSON.toJSONString(user.systemIds));
        data.put("shareId", user.shareId);
        return data;
    }

    /** Today, this month, this year and lifetime energy of all the user's ECUs, and their power now. */
    private JSONObject summary(Map<String, String> p) {
        User user = users.get(p.get("userId"));
        if (!tokens.contains(p.get("access_token")) || user == null || !"total".equals(p.get("filter"))) {
            return fail(0);
        }
        double day = 0;
        double month = 0;
        double year = 0;
        double all = 0;
        int power = 0;
        for (Ecu ecu : ecusOf(user)) {
            String today = LocalDate.now(ZoneId.of(ecu.timeZone)).toString();
            day += value(energy(ecu.modules, today));
            month += value(energy(ecu.modules, today.substring(0, 7)));
            year += value(energy(ecu.modules, today.substring(0, 4)));
            all += value(energy(ecu.modules, ""));
            // the power of the ECU's latest report, if that report is from today
            TreeSet<String> times = reportTimes(ecu.modules, "");
            if (!times.isEmpty() && times.last().startsWith(today)) {
                power += powerAt(ecu.modules, times.last());
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("day", round(day).toPlainString());
        data.put("month", round(month).toPlainString());
        data.put("year", round(year).toPlainString());
        data.put("all", round(all).toPlainString());
        data.put("power", power);
        return ok(data);
    }

    /**
     * One ECU's chart: "power" the power at each report of a day, "day_of_month" the energy of each
     * day of the month, "month_of_year" of each month of the year, "years" of each year from the
     * first report to now. A period without reports is null.
     */
    private JSONObject chart(Map<String, String> p) {
        Ecu ecu = ecus.get(p.get("ecuId"));
        String filter = p.get("filter");
        if (!tokens.contains(p.get("access_token")) || ecu == null) {
            return fail(0);
        }
        JSONArray time = new JSONArray();
        JSONArray values = new JSONArray();
        JSONObject data = new JSONObject(true);
        if ("power".equals(filter)) {
            TreeSet<String> times = reportTimes(ecu.modules, day(p.get("date")).toString());
            for (String t : times) {
                time.add(t.substring(11));
                values.add(powerAt(ecu.modules, t));
            }
            if (times.isEmpty()) {
                // one empty slot: the app takes a series of only nulls as no data
                time.add("00:00");
                values.add(null);
            }
            data.put("time", time);
            data.put("power", values);
            return ok(data);
        }
        List<String> periods = new ArrayList<String>();
        if ("day_of_month".equals(filter)) {
            LocalDate date = day(p.get("date"));
            for (int d = 1; d <= date.lengthOfMonth(); d++) {
                periods.add(date.withDayOfMonth(d).toString());
            }
        } else if ("month_of_year".equals(filter)) {
            LocalDate date = day(p.get("date"));
            for (int m = 1; m <= 12; m++) {
                periods.add(String.format("%04d-%02d", date.getYear(), m));
            }
        } else if ("years".equals(filter)) {
            int last = LocalDate.now(ZoneId.of(ecu.timeZone)).getYear();
            TreeSet<String> times = reportTimes(ecu.modules, "");
            int first = times.isEmpty() ? last : Integer.parseInt(times.first().substring(0, 4));
            for (int y = first; y <= last; y++) {
                periods.add(String.valueOf(y));
            }
        } else {
            return fail(0);
        }
        for (String period : periods) {
            Double energy = energy(ecu.modules, period);
            time.add(period);
            values.add(energy == null ? null : round(energy));
        }
        data.put("time", time);
        data.put("energy", values);
        return ok(data);
    }

    /**
     * "uid/p1,p2,...*uid/...*t1,t2,..": each module's power at every report time of the day
     * ("null" where it did not report), then the times (HH:mm). No reports that day is no data:
     * the app cannot take an empty times segment.
     */
    private JSONObject modulePower(List<String> uids, LocalDate day) {
        TreeSet<String> times = reportTimes(uids, day.toString());
        if (times.isEmpty()) {
            return fail(0);
        }
        StringBuilder data = new StringBuilder();
        for (String uid : uids) {
            data.append(uid).append("/");
            String separator = "";
            for (String t : times) {
                Reading reading = readingsOf(uid).get(t);
                data.append(separator).append(reading == null ? "null" : String.valueOf(reading.power));
                separator = ",";
            }
            data.append("*");
        }
        String separator = "";
        for (String t : times) {
            data.append(separator).append(t.substring(11));
            separator = ",";
        }
        return ok(data.toString());
    }

    /** "uid/e1,...,e30*uid/...": each module's energy of the 30 days ending at day ("null" = no report). */
    private JSONObject moduleDayEnergy(List<String> uids, LocalDate day) {
        if (uids.isEmpty()) {
            return fail(0);
        }
        StringBuilder data = new StringBuilder();
        for (String uid : uids) {
            data.append(data.length() > 0 ? "*" : "").append(uid).append("/");
            for (int d = 29; d >= 0; d--) {
                Double energy = energy(Collections.singletonList(uid), day.minusDays(d).toString());
                data.append(energy == null ? "null" : round(energy).toPlainString()).append(d > 0 ? "," : "");
            }
        }
        return ok(data.toString());
    }

    /** Blocks of 22 chars: uid (12), channel ("0" = none), x (3), y (3), angle (1), "00". */
    private static String records(List<Position> positions) {
        StringBuilder records = new StringBuilder();
        for (Position position : positions) {
            String channel = position.uid.length() > 12 ? position.uid.substring(13) : "0";
            records.append(String.format("%s%s%03d%03d%d00", position.uid.substring(0, 12), channel,
                    position.x, position.y, position.angle));
        }
        return records.toString();
    }

    private List<Ecu> ecusOf(User user) {
        List<Ecu> userEcus = new ArrayList<Ecu>();
        for (String systemId : user.systemIds) {
            userEcus.addAll(systems.get(systemId));
        }
        return userEcus;
    }

    /** The number of inverters (distinct 12-char ids) behind the modules of the ECUs. */
    private static int inverterCount(List<Ecu> userEcus) {
        Set<String> inverters = new HashSet<String>();
        for (Ecu ecu : userEcus) {
            for (String uid : ecu.modules) {
                inverters.add(uid.substring(0, 12));
            }
        }
        return inverters.size();
    }

    private TreeMap<String, Reading> readingsOf(String uid) {
        TreeMap<String, Reading> moduleReadings = readings.get(uid);
        return moduleReadings != null ? moduleReadings : new TreeMap<String, Reading>();
    }

    /** The report times of the modules that start with prefix ("" = all). */
    private TreeSet<String> reportTimes(Collection<String> uids, String prefix) {
        TreeSet<String> times = new TreeSet<String>();
        for (String uid : uids) {
            for (String t : readingsOf(uid).keySet()) {
                if (t.startsWith(prefix)) {
                    times.add(t);
                }
            }
        }
        return times;
    }

    private int powerAt(Collection<String> uids, String time) {
        int power = 0;
        for (String uid : uids) {
            Reading reading = readingsOf(uid).get(time);
            if (reading != null) {
                power += reading.power;
            }
        }
        return power;
    }

    /** The energy of the modules' reports whose time starts with prefix, or null without reports. */
    private Double energy(Collection<String> uids, String prefix) {
        Double sum = null;
        for (String uid : uids) {
            for (Map.Entry<String, Reading> reading : readingsOf(uid).entrySet()) {
                if (reading.getKey().startsWith(prefix)) {
                    sum = (sum == null ? 0 : sum) + reading.getValue().energy;
                }
            }
        }
        return sum;
    }

    private static double value(Double energy) {
        return energy == null ? 0 : energy;
    }

    private static BigDecimal round(double energy) {
        return BigDecimal.valueOf(energy).setScale(2, RoundingMode.HALF_UP);
    }

    private static LocalDate day(String yyyyMMdd) {
        return LocalDate.parse(yyyyMMdd, DateTimeFormatter.BASIC_ISO_DATE);
    }

    private static List<String> uids(List<Position> positions) {
        List<String> uids = new ArrayList<String>();
        for (Position position : positions) {
            uids.add(position.uid);
        }
        return uids;
    }

    private static Position position(String uid, int x, int y, int angle) {
        Position position = new Position();
        position.uid = uid;
        position.x = x;
        position.y = y;
        position.angle = angle;
        return position;
    }

    private static JSONObject ok(Object data) {
        JSONObject reply = new JSONObject(true);
        reply.put("code", 1);
        reply.put("data", data);
        return reply;
    }

    private static JSONObject fail(int code) {
        JSONObject reply = new JSONObject(true);
        reply.put("code", code);
        reply.put("data", "");
        return reply;
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        String body = new String(readAll(in), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int pos = pair.indexOf('=');
            if (pos > 0) {
                form.put(pair.substring(0, pos), URLDecoder.decode(pair.substring(pos + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] readSeed() throws IOException {
        InputStream in = LegacyCloudServer.class.getResourceAsStream("seed.json");
        if (in == null) {
            return Files.readAllBytes(Paths.get("stubs/standin/legacy/seed.json"));
        }
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    /**
     * Loads seed.json. Its readings are a day profile per module (power at each of "times"), scaled
     * by each day's factor; "days" counts back from today in the ECU's zone, and today's reports
     * after the current time are left out. Each report made its power for "minutes" minutes.
     */
    private synchronized void loadSeed(JSONObject seed) {
        for (Object appId : seed.getJSONArray("appIds")) {
            addAppId((String) appId);
        }
        setUpgrade(seed.getString("upgradeVersion"), null);
        for (Object u : seed.getJSONArray("users")) {
            JSONObject json = (JSONObject) u;
            User user = addUser(json.getString("userId"), json.getString("username"), json.getString("password"));
            user.firstname = json.getString("firstname");
            user.lastname = json.getString("lastname");
            user.email = json.getString("email");
            user.countryEn = json.getString("countryEn");
            user.countryZh = json.getString("countryZh");
            user.state = json.getString("state");
            user.city = json.getString("city");
            user.address = json.getString("address");
            user.tel = json.getString("tel");
            user.installerName = json.getString("installerName");
            user.installerEmail = json.getString("installerEmail");
            user.installerTel = json.getString("installerTel");
        }
        for (Object e : seed.getJSONArray("ecus")) {
            JSONObject json = (JSONObject) e;
            String ecuId = json.getString("ecuId");
            addEcu(json.getString("userId"), json.getString("systemId"), ecuId, json.getString("timeZone"));
            for (Object m : json.getJSONArray("modules")) {
                JSONObject module = (JSONObject) m;
                addModule(ecuId, module.getString("uid"), module.getString("layout"),
                        module.getIntValue("x"), module.getIntValue("y"), module.getIntValue("angle"));
            }
        }
        for (Object v : seed.getJSONArray("views")) {
            JSONObject json = (JSONObject) v;
            String viewId = json.getString("viewId");
            addView(viewId, json.getString("ecuId"), json.getString("name"));
            for (Object m : json.getJSONArray("modules")) {
                JSONObject module = (JSONObject) m;
                addViewModule(viewId, module.getString("uid"),
                        module.getIntValue("x"), module.getIntValue("y"), module.getIntValue("angle"));
            }
        }
        JSONObject seedReadings = seed.getJSONObject("readings");
        JSONArray times = seedReadings.getJSONArray("times");
        int minutes = seedReadings.getIntValue("minutes");
        JSONObject profiles = seedReadings.getJSONObject("power");
        JSONObject days = seedReadings.getJSONObject("days");
        for (String uid : profiles.keySet()) {
            ZoneId zone = ZoneId.of(moduleEcus.get(uid).timeZone);
            LocalDateTime now = LocalDateTime.now(zone);
            JSONArray profile = profiles.getJSONArray(uid);
            for (String daysAgo : days.keySet()) {
                LocalDate date = now.toLocalDate().minusDays(Integer.parseInt(daysAgo));
                for (int i = 0; i < times.size(); i++) {
                    String time = date + " " + times.getString(i);
                    if (LocalDateTime.parse(time.replace(' ', 'T')).isAfter(now)) {
                        continue;
                    }
                    int power = (int) Math.round(profile.getIntValue(i) * days.getDoubleValue(daysAgo));
                    addReading(uid, time, power, power * minutes / 60000.0);
                }
            }
        }
    }
}

package app.util;

import android.util.Log;

import com.lorsator.emapp.po.Environment;

import java.net.URI;

/**
 * Every cloud address the app uses, in one place.
 * <p>
 * The base URL is the setting "emapp.cloud.url" (System property, default
 * "http://127.0.0.1:8090/"); setBaseUrl changes it at run time. All fields below are computed from
 * it by refresh(), so they are plain statics that callers read directly. setEnvironment only
 * records which of the Environment values is active (the *_DEV ones are test environments with
 * the test sign keys); every environment resolves against the same base.
 * <p>
 * Layout under the base:
 * <pre>
 *   base + "api/..."   cloud API: signed form POSTs (network.OkHttpRequester), answer JSON
 *   base + "web/..."   web pages loaded in WebViews (callers append "/page.html#/?locale=..")
 * </pre>
 * Every API call is an HTTP POST with a form body. OkHttpRequester adds apiuser, operateId,
 * access_token, openId, language and checkcode (HMAC-SHA1, see SignUtils) to the caller's
 * parameters. Unless noted, the answer is the envelope {"code": 1 = ok, "message", "data"}
 * (po.BaseData), code 8 = token invalid (the app logs in again and repeats), 9999 = forced logout.
 */
public class ApiUrls {

    // ---- switches ----------------------------------------------------------------------------

    /** Overseas build: follows the system locale, offers registration and English. */
    public static Boolean useSystemLocale = Boolean.TRUE;
    /** Shows the debug marker on the login screen. */
    public static boolean DEBUG = false;
    /** Test environment: SignUtils uses the test keys. Set by setEnvironment. */
    public static boolean isTest = false;
    /** Shows the privacy notice after login while the user has not read it. */
    public static boolean SHOW_PRIVACY_NOTICE = true;
    /** With no language saved, the system language decides. */
    public static boolean followSystemLanguage = true;

    public static Environment environment = Environment.AWS;

    // ---- bases -------------------------------------------------------------------------------

    /** The cloud base, always ending in "/". */
    public static String cloudUrl;
    /** Parts of the base, as app.util2.ApiClient joins them: scheme + host + ":" + port + "/" + path. */
    public static String scheme, host, port, path;

    /** API root, ending in "/"; web pages get it as "&api=". */
    public static String apiUrl, apiBaseUrl, API_URL;
    /** Web page root, without a trailing "/" (callers append "/page.html"). */
    public static String webBaseUrl, WEB_BASE_URL, BASE_URL, baseUrl, webUrl, webAppBaseUrl, pageBaseUrl;

    /** The privacy agreement and terms of service page the register page opens. */
    public static String privacyAgreementUrl;

    /** MQTT broker ("emapp.mqtt.url", default tcp://127.0.0.1:1883) for storage devices. */
    public static String pcsMqttServerUri, endDeviceMqttServerUri;

    // ---- credentials (placeholders, no real values) --------------------------------------------

    /** apiuser and HMAC key of app.util2.ApiClient; SignUtils.initKeys sets them to its own. */
    public static String apiUser, appSecret;
    /** access_token and openId that app.util2.ApiClient sends (no user is logged in there). */
    public static String accessToken = "YOUR_ACCESS_TOKEN";
    /** HMAC key of the local storage device protocol (StorageCommunicationUtil.encryptCode). */
    public static String signKey = "YOUR_SIGN_KEY";

    // ---- endpoints (full URLs; the path after base + "api/" is given) ----------------------------

    // user and account
    /** user/login: username, password, type=0 -> BaseData&lt;FullUser&gt;. */
    public static String LOGIN, LOGIN_URL, login, loginUrl;
    /** user/info: userId -> BaseData&lt;FullUser2&gt; (systemInfo, userInfo). */
    public static String CHECK_USER_URL;
    /** user/detail: userId -> BaseData&lt;FullUser&gt; (the user or the installer). */
    public static String USER_DETAIL_URL;
    /** user/updateAccount: posted by the account web page (fields of the page). */
    public static String updateAccount;
    /** user/sendCode: email, username, type=1 -> BaseData&lt;Map&gt;. */
    public static String SEND_CODE_URL;
    /** user/verifyCode: email, username, verifyCode, type=1 -> BaseData&lt;Map&gt; with "id". */
    public static String VERIFY_CODE_URL;
    /** user/resetPassword: userId, password [, loginFlag 0/1] -> BaseData&lt;Map&gt;. */
    public static String RESET_PASSWORD_URL, resetPassword;
    /** user/summary: userId -> BaseData&lt;Map&lt;String, SummaryInfo&gt;&gt;. */
    public static String USER_SUMMARY, summaryUrl;
    /** user/tips: userId -> BaseData&lt;Map&gt; (tip text and showTime in s). */
    public static String TIPS;
    /** user/privacyNoticeRead: userId, application=1 -> BaseData&lt;Map&gt;. */
    public static String PRIVACY_NOTICE_READ;
    /** user/priceArea: userId -> BaseData&lt;PriceAreaPo&gt;. */
    public static String PRICE_AREA, PRICE_AREA_URL, userPriceAreaUrl;
    /** user/energyManagementMenu: userId -> EnergyManagementResponse. */
    public static String energyManagementMenuUrl;

    // app
    /** app/policyVersions: none -> BaseData {privacy: {version}, service: {version}}. */
    public static String POLICY_VERSIONS_URL;
    /** app/contacts: none -> BaseData&lt;Map&lt;String, List&lt;Map&lt;String, String&gt;&gt;&gt;&gt;. */
    public static String contactListUrl;
    /** app/update.xml: HTTP GET, XML with newVersion, description, apkurl. */
    public static String CHECK_UPDATE_URL;

    // messages
    /** message/list: application, applicationVersion (no user) -> MessageInfo; HTTP 503 = maintenance (body is HTML). */
    public static String MESSAGE_LIST_URL;
    /** message/user: userId, countryId, userGrade, application=11 -> MessageInfo. */
    public static String MESSAGES, MESSAGE_INFO;
    /** message/status: userId, versionId, type, handleType -> MessageStatus. */
    public static String MESSAGE_STATUS;

    // upgrades
    /** upgrade/notification: userId -> UpgradeNotification. */
    public static String UPGRADE_NOTIFICATION;
    /** upgrade/devices: userId -> UpgradeInfo. */
    public static String DEVICE_UPGRADE, UPGRADE_INFO;

    // meter
    /** meter/info: userId -> BaseData&lt;FullMeter&gt;. */
    public static String METER_URL, METER_INFO_URL, meterInfoUrl, METER_LIST;
    /** production/user/getDashboardProductionInfo: userId -> BaseData&lt;MeterHomeInfo&gt;. */
    public static String meterHomeUrl;
    /** production/demo/getDashboardProductionInfo: same, for demo users (OkHttpRequester swaps it in). */
    public static String DEMO_PRODUCTION_INFO_URL;
    /** meter/powerOnDay, energyDaily, energyMonthly, energyYearly: ecuId, systemId, date | start, end -> BaseData&lt;MeterPowerOnCurrentDay&gt;. */
    public static String METER_POWER_DAY, METER_ENERGY_DAILY, METER_ENERGY_MONTHLY, METER_ENERGY_YEARLY;

    // ECU
    /** ecu/list: userId -> BaseData&lt;LinkedHashMap&lt;String, ECUInfo&gt;&gt;. */
    public static String ECU_LIST, URL_ECU_LIST;
    /** ecu/powerOnDay, energyDaily, energyMonthly, energyYearly: ecuId, systemId, date | start, end -> BaseData&lt;ECUPowerOnCurrentDay&gt;. */
    public static String URL_DAY_CHART_DATA, URL_DAILY_CHART_DATA, URL_MONTH_CHART_DATA, URL_YEAR_CHART_DATA;

    // module views (component page)
    /** view/panels: userId -> BaseData&lt;HashMap&lt;String, Panel&gt;&gt;. */
    public static String PANELS;
    /** view/outlines: userId -> BaseData&lt;LinkedHashMap&lt;String, ViewOutline&gt;&gt;. */
    public static String VIEW_OUTLINES;
    /** view/info: systemId, viewInfoId -> BaseData&lt;ComponentDetail&gt;. */
    public static String VIEW_INFO;
    /** view/typeData: systemId, infoId, type, column -> BaseData&lt;ComponentDetail&gt;. */
    public static String TYPE_VIEW_DATA;
    /** view/dcTypes: none -> BaseData&lt;HashMap&lt;String, String&gt;&gt;. */
    public static String DC_TYPES;
    /** view/dcSubTypes: systemId -> BaseData&lt;HashMap&lt;String, List&lt;HashMap&lt;String, String&gt;&gt;&gt;&gt;. */
    public static String DC_SUB_TYPES;
    /** view/dcMaxPower: systemId, ecuDevId -> BaseData&lt;HashMap&lt;String, HashMap&lt;String, String&gt;&gt;&gt;. */
    public static String DC_MAX_POWER;
    /** view/dayPower, nowPower, energyRange: systemId, type, infoId, date | start, end -> BaseData&lt;ComponentSummary&gt;. */
    public static String DAY_POWER, NOW_POWER, ENERGY_RANGE;

    // DIY registration page (local ECU)
    /** The legal notice: the server's document viewer page showing web/files/police_flag_downloadfile.pdf. */
    public static String LEGAL_NOTICE_URL;

    // storage
    /** storage/summary: userId -> BaseData&lt;Map&lt;String, SummaryInfo&gt;&gt;. */
    public static String storageSummaryUrl;
    /** storage/powerOnDay, energyDaily, energyMonthly, energyYearly: systemId, ecuDevId | storageId, date | start, end -> BaseData&lt;AhsChartInfo&gt;. */
    public static String storagePowerOnDay, storageDailyEnergy, storageMonthlyEnergy, storageYearlyEnergy;
    /** storage/getCurrentLevel: deviceId -> BaseData&lt;Map&gt;; storage/setCurrentLevel: deviceId, currentlevel, current. */
    public static String GET_CURRENT_LEVEL, SET_CURRENT_LEVEL;

    static {
        setBaseUrl(System.getProperty("emapp.cloud.url", "http://127.0.0.1:8090/"));
        // fills apiUser and appSecret
        SignUtils.initKeys();
    }

    /** Sets the cloud base URL and recomputes every address. */
    public static void setBaseUrl(String url) {
        cloudUrl = url.endsWith("/") ? url : url + "/";
        refresh();
    }

    /** Switches the environment; *_DEV are test environments. All use the same base. */
    public static void setEnvironment(Environment env) {
        environment = env;
        isTest = env == Environment.AWS_DEV || env == Environment.CN_DEV;
        SignUtils.initKeys();
        refresh();
    }

    /** Logs which server a user action goes to. */
    public static void track(String url) {
        Log.i("ApiUrls", environment + " " + url);
    }

    private static void refresh() {
        URI uri = URI.create(cloudUrl);
        scheme = uri.getScheme() + "://";
        host = uri.getHost();
        port = String.valueOf(uri.getPort() != -1 ? uri.getPort() : "https".equals(uri.getScheme()) ? 443 : 80);
        path = uri.getPath().substring(1);

        apiUrl = apiBaseUrl = API_URL = cloudUrl + "api/";
        webBaseUrl = WEB_BASE_URL = BASE_URL = baseUrl = webUrl = webAppBaseUrl = pageBaseUrl = cloudUrl + "web";
        privacyAgreementUrl = webBaseUrl + "/portal/intoPrivacyAgreementAndTermsOfService.action";
        pcsMqttServerUri = endDeviceMqttServerUri = System.getProperty("emapp.mqtt.url", "tcp://127.0.0.1:1883");

        LOGIN = LOGIN_URL = login = loginUrl = apiUrl + "user/login";
        CHECK_USER_URL = apiUrl + "user/info";
        USER_DETAIL_URL = apiUrl + "user/detail";
        updateAccount = apiUrl + "user/updateAccount";
        SEND_CODE_URL = apiUrl + "user/sendCode";
        VERIFY_CODE_URL = apiUrl + "user/verifyCode";
        RESET_PASSWORD_URL = resetPassword = apiUrl + "user/resetPassword";
        USER_SUMMARY = summaryUrl = apiUrl + "user/summary";
        TIPS = apiUrl + "user/tips";
        PRIVACY_NOTICE_READ = apiUrl + "user/privacyNoticeRead";
        PRICE_AREA = PRICE_AREA_URL = userPriceAreaUrl = apiUrl + "user/priceArea";
        energyManagementMenuUrl = apiUrl + "user/energyManagementMenu";

        POLICY_VERSIONS_URL = apiUrl + "app/policyVersions";
        contactListUrl = apiUrl + "app/contacts";
        CHECK_UPDATE_URL = apiUrl + "app/update.xml";

        MESSAGE_LIST_URL = apiUrl + "message/list";
        MESSAGES = MESSAGE_INFO = apiUrl + "message/user";
        MESSAGE_STATUS = apiUrl + "message/status";

        UPGRADE_NOTIFICATION = apiUrl + "upgrade/notification";
        DEVICE_UPGRADE = UPGRADE_INFO = apiUrl + "upgrade/devices";

        METER_URL = METER_INFO_URL = meterInfoUrl = METER_LIST = apiUrl + "meter/info";
        meterHomeUrl = apiUrl + "production/user/getDashboardProductionInfo";
        DEMO_PRODUCTION_INFO_URL = apiUrl + "production/demo/getDashboardProductionInfo";
        METER_POWER_DAY = apiUrl + "meter/powerOnDay";
        METER_ENERGY_DAILY = apiUrl + "meter/energyDaily";
        METER_ENERGY_MONTHLY = apiUrl + "meter/energyMonthly";
        METER_ENERGY_YEARLY = apiUrl + "meter/energyYearly";

        ECU_LIST = URL_ECU_LIST = apiUrl + "ecu/list";
        URL_DAY_CHART_DATA = apiUrl + "ecu/powerOnDay";
        URL_DAILY_CHART_DATA = apiUrl + "ecu/energyDaily";
        URL_MONTH_CHART_DATA = apiUrl + "ecu/energyMonthly";
        URL_YEAR_CHART_DATA = apiUrl + "ecu/energyYearly";

        PANELS = apiUrl + "view/panels";
        VIEW_OUTLINES = apiUrl + "view/outlines";
        VIEW_INFO = apiUrl + "view/info";
        TYPE_VIEW_DATA = apiUrl + "view/typeData";
        DC_TYPES = apiUrl + "view/dcTypes";
        DC_SUB_TYPES = apiUrl + "view/dcSubTypes";
        DC_MAX_POWER = apiUrl + "view/dcMaxPower";
        DAY_POWER = apiUrl + "view/dayPower";
        NOW_POWER = apiUrl + "view/nowPower";
        ENERGY_RANGE = apiUrl + "view/energyRange";

        LEGAL_NOTICE_URL = webBaseUrl + "/gview?embedded=true&url=" + webBaseUrl + "/files/police_flag_downloadfile.pdf";

        storageSummaryUrl = apiUrl + "storage/summary";
        storagePowerOnDay = apiUrl + "storage/powerOnDay";
        storageDailyEnergy = apiUrl + "storage/energyDaily";
        storageMonthlyEnergy = apiUrl + "storage/energyMonthly";
        storageYearlyEnergy = apiUrl + "storage/energyYearly";
        GET_CURRENT_LEVEL = apiUrl + "storage/getCurrentLevel";
        SET_CURRENT_LEVEL = apiUrl + "storage/setCurrentLevel";
    }

    /**
     * The device addresses the code fixes (the ECU's hotspot 10.10.100.254, the storage device's
     * 172.30.1.1, the discovery broadcast 255.255.255.255, a discovered device's address) are
     * reached through System property "emapp.device.&lt;address&gt;" = "host:port" when it is set,
     * so that runs talk to the stand-in devices on this machine.
     */
    public static java.net.InetSocketAddress deviceAddress(String host, int port) {
        String mapped = System.getProperty("emapp.device." + host);
        if (mapped == null) {
            return new java.net.InetSocketAddress(host, port);
        }
        int colon = mapped.lastIndexOf(':');
        return new java.net.InetSocketAddress(mapped.substring(0, colon), Integer.parseInt(mapped.substring(colon + 1)));
    }
}

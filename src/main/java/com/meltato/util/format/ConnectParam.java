package com.meltato.util.format;

/**
 * Every cloud address of the EMA app. The base comes from the system property "emapp.legacy.url"
 * (default "http://127.0.0.1:8091/", ending in "/"); setBaseUrl changes it at run time. All requests are form POSTs answered with
 * JSON {"code":..,"data":..}, code 1 meaning success; only the APK download is a plain GET.
 *
 * Paths (one list, relative to the base):
 *   ema/token                  getTokenURL              app token (GetToken)
 *   ema/upgrade/check          checkUpgradeURL          newest app version (CheckUpgrade)
 *   ema/upgrade/EMAApp.apk     getUpgradeAPKURL         GET, the APK file (DownloadNewAPK)
 *   ema/user/login             loginEMAURL              log in (LoginEMAApp)
 *   ema/user/logout            loginOutEMAURL           log out (LoginOutEMAApp)
 *   ema/user/info              getUserURL               user or installer profile (GetUserInfo, GetInstallerInfo)
 *   ema/user/ecuList           getEcuListViewURL        ECU id to time zone map (GetEcuListView)
 *   ema/energy/summary         getDayEnergyURL          day/month/year/lifetime energy and power (DayEnergy)
 *   ema/energy/chart           getPowerInfoURL          chart series of one ECU (DayPower, MonthEnergy, YearEnergy, LifetimeEnergy)
 *   ema/view/list              getViewListBySystemIdURL group views of a system (GetViewBySystemId)
 *   ema/view/detailByEcu       getViewDetailByECUURL    module positions of an ECU (GetViewDetailByECU)
 *   ema/view/detailByView      getViewDetailByViewURL   module positions of a view (GetViewDetailByView)
 *   ema/module/powerByEcu      getUIDPowerByECUURL      per-module power of a day, by ECU (GetUIDPowerByECU)
 *   ema/module/powerByView     getUIDPowerByViewURL     per-module power of a day, by view (GetUIDPowerByView)
 *   ema/module/dayEnergyByEcu  getUIDDayEnergyByECUURL  per-module daily energy, by ECU (GetUIDDayEnergyByECU)
 *   ema/module/dayEnergyByView getUIDDayEnergyByViewURL per-module daily energy, by view (GetUIDDayEnergyByView)
 */
public class ConnectParam {
	public static String baseURL;

	public static String getTokenURL;
	public static String checkUpgradeURL;
	public static String getUpgradeAPKURL;
	public static String loginEMAURL;
	public static String loginOutEMAURL;
	public static String getUserURL;
	public static String getEcuListViewURL;
	public static String getDayEnergyURL;
	public static String getPowerInfoURL;
	public static String getViewListBySystemIdURL;
	public static String getViewDetailByECUURL;
	public static String getViewDetailByViewURL;
	public static String getUIDPowerByECUURL;
	public static String getUIDPowerByViewURL;
	public static String getUIDDayEnergyByECUURL;
	public static String getUIDDayEnergyByViewURL;

	static {
		setBaseUrl(System.getProperty("emapp.legacy.url", "http://127.0.0.1:8091/"));
	}

	/** Sets the server base URL and recomputes every address. */
	public static void setBaseUrl(String url) {
		baseURL = url.endsWith("/") ? url : url + "/";
		getTokenURL = baseURL + "ema/token";
		checkUpgradeURL = baseURL + "ema/upgrade/check";
		getUpgradeAPKURL = baseURL + "ema/upgrade/EMAApp.apk";
		loginEMAURL = baseURL + "ema/user/login";
		loginOutEMAURL = baseURL + "ema/user/logout";
		getUserURL = baseURL + "ema/user/info";
		getEcuListViewURL = baseURL + "ema/user/ecuList";
		getDayEnergyURL = baseURL + "ema/energy/summary";
		getPowerInfoURL = baseURL + "ema/energy/chart";
		getViewListBySystemIdURL = baseURL + "ema/view/list";
		getViewDetailByECUURL = baseURL + "ema/view/detailByEcu";
		getViewDetailByViewURL = baseURL + "ema/view/detailByView";
		getUIDPowerByECUURL = baseURL + "ema/module/powerByEcu";
		getUIDPowerByViewURL = baseURL + "ema/module/powerByView";
		getUIDDayEnergyByECUURL = baseURL + "ema/module/dayEnergyByEcu";
		getUIDDayEnergyByViewURL = baseURL + "ema/module/dayEnergyByView";
	}
}

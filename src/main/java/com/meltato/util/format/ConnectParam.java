package com.meltato.util.format;

/**
 * Every cloud address of the EMA app. The base comes from the system property "emapp.legacy.url"
 * (default "http://127.0.0.1:8091/", ending in "/"). All requests are form POSTs answered with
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
	public static final String baseURL = System.getProperty("emapp.legacy.url", "http://127.0.0.1:8091/");

	public static final String getTokenURL = baseURL + "ema/token";
	public static final String checkUpgradeURL = baseURL + "ema/upgrade/check";
	public static final String getUpgradeAPKURL = baseURL + "ema/upgrade/EMAApp.apk";
	public static final String loginEMAURL = baseURL + "ema/user/login";
	public static final String loginOutEMAURL = baseURL + "ema/user/logout";
	public static final String getUserURL = baseURL + "ema/user/info";
	public static final String getEcuListViewURL = baseURL + "ema/user/ecuList";
	public static final String getDayEnergyURL = baseURL + "ema/energy/summary";
	public static final String getPowerInfoURL = baseURL + "ema/energy/chart";
	public static final String getViewListBySystemIdURL = baseURL + "ema/view/list";
	public static final String getViewDetailByECUURL = baseURL + "ema/view/detailByEcu";
	public static final String getViewDetailByViewURL = baseURL + "ema/view/detailByView";
	public static final String getUIDPowerByECUURL = baseURL + "ema/module/powerByEcu";
	public static final String getUIDPowerByViewURL = baseURL + "ema/module/powerByView";
	public static final String getUIDDayEnergyByECUURL = baseURL + "ema/module/dayEnergyByEcu";
	public static final String getUIDDayEnergyByViewURL = baseURL + "ema/module/dayEnergyByView";
}

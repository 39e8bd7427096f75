/*
 * Keeps per-session values for the connected ECU and storage system (ids, MQTT credentials, device
 * flags, operating mode) and mirrors most of them into one preference file. Each persisting setter
 * writes both the field and a preference keyed by the field's name. The matching getter returns
 * the field while it holds a set value and otherwise falls back to the stored preference, so
 * values outlive this instance. String fields count as unset when null or empty, and int flags
 * when -1. A few values live only in memory, and two getters read only the preference file.
 */
package com.lorsator.emapp.apStorage.bean;

import android.content.res.Resources;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;

import app.util.AppUtils;
import app.util.ApiUrls;

import java.util.ArrayList;
import java.util.List;

import device.protocol.FeatureName;

import app.util2.PreferenceUtil;
import app.util2.ParseUtils;

import app.locale.JsonUtils;

public class ApStorageInfo {

    /**
     * Name of the preference file that every read, write and clear in this class uses; the
     * individual keys reuse the field names.
     */
    private final String KeyFileName = "ApStorageInfo";
    private String onlineFlag = "online";//版本类型 online/offline
    private String systemId = "";
    private String currentDeviceId = "";
    private String ecuId = "";
    private String mqttUsername = "";
    private String mqttPassword = "";
    /**
     * Chosen from ApiUrls.useSystemLocale when the instance is created and never persisted, so
     * each new instance starts from this default again.
     */
    private String appArea = ApiUrls.useSystemLocale ? "AWS" : "CN";
    private String appType = "emaApp";//emaApp,managerApp
    private boolean mqttFlag = false;//用于判断mqtt是否初始化
    private boolean enterFlag = true;
    private boolean demoFlag = false;
    /**
     * -1 marks the flag as not held in memory, so getIntValue reads it from preferences instead;
     * the same holds for pvFlag, ahsFlag and meterFlag.
     */
    private int storageFlag = -1;//是否含有电池
    private int pvFlag = -1;//是否含有PV
    private int ahsFlag = -1;
    private String storageOperatingMode = "";
    private String storageSoftwareVersion = "";
    /**
     * setListStorageDeviceInfo refills this same list object rather than replacing it, and while
     * it is empty the getter falls back to the stored JSON.
     */
    private List<StorageDeviceInfo> listStorageDeviceInfo = new ArrayList<>();
    private int meterFlag = -1;
    private String localIp = "";//当前本地ip
    private String connectToEcuType = "AP";//本地连接ECU类型 AP WIFI ALL
    /**
     * Starts at 30 rather than empty, so getSocMin returns this default without consulting
     * preferences until a setter stores something else.
     */
    private String socMin = "30";
    /**
     * Never persisted; setStorageBaseInfo turns a null argument into a fresh instance, so this
     * field stays non-null through the setter.
     */
    private StorageBaseInfo storageBaseInfo = new StorageBaseInfo();
    private boolean BluFiFlag = false;//是否用蓝牙方式进入ecu
    private String model = "";

    public void ApStorageInfo() {
    }

    /**
     * Removes only the stored preferences; fields already set on this instance keep their values,
     * and getters keep returning them.
     */
    public void clearLocalStorage() {
        PreferenceUtil.clearPreferences(KeyFileName);
    }

    /**
     * Maps null to an empty string so getStringValue can test emptiness without its own null
     * check; any other string comes back unchanged.
     */
    private String formatString(String str) {
        if (str == null) {
            return "";
        }
        return String.valueOf(str);
    }

    /**
     * @param keyValue 当前值
     * @param prefKey  参数key
     * @return 参数值
     */
    private String getStringValue(String keyValue, String prefKey) {
        // A null or empty in-memory value means nothing was set on this instance, so the stored
        // preference is returned instead; e.g. a fresh instance whose ecuId is empty returns
        // whatever setEcuId last persisted.
        String strStatic = formatString(keyValue);
        if (strStatic.isEmpty()) {
            return PreferenceUtil.getPreference(prefKey, KeyFileName);
        }
        return keyValue;
    }

    /**
     * @param keyValue 当前值
     * @param prefKey  参数key
     * @return 参数值
     */
    private int getIntValue(int keyValue, String prefKey) {
        // -1 is the unset marker. A missing or empty preference gives 0, so callers cannot tell an
        // absent flag from a stored 0. A stored value is parsed as a double and truncated, e.g.
        // "1.0" gives 1 and "2.9" gives 2, while a non-numeric string throws
        // NumberFormatException.
        if (-1 == keyValue) {
            String str = PreferenceUtil.getPreference(prefKey, KeyFileName);
            if (str == null || str.isEmpty()) {
                return 0;
            } else {
                return (int) Double.parseDouble(str);
            }
        }
        return keyValue;
    }

    public int getAhsFlag() {
        return getIntValue(ahsFlag, "ahsFlag");
    }

    public String getAppArea() {
        return appArea;
    }

    /**
     * 手机和本地
     */
    public String getAppType() {
        return appType;
    }

    /**
     * 获取ECU通讯方式 (0 Wi-Fi STA 1 Wi-Fi AP 2 RF 3 4G)
     */
    public String getCommunicationType() {
        // Only the managerApp type, compared ignoring case, maps to code 1; every other appType,
        // including the emaApp default, maps to 0.
        if ("managerApp".equalsIgnoreCase(appType)) {
            return "1";
        } else {
            return "0";
        }
    }

    public String getConnectToEcuType() {
        // Reads the preference only, never the field, so a value set on this instance is seen here
        // only because the setter also persisted it; with nothing stored the result is AP.
        String str = PreferenceUtil.getPreference("connectToEcuType", KeyFileName);
        if (str == null || str.isEmpty()) {
            return "AP";
        } else {
            return str;
        }
    }

    public String getCurrentDeviceId() {
        return getStringValue(currentDeviceId, "currentDeviceId");
    }

    public boolean getDemoFlag() {
        return demoFlag;
    }


    public String getEcuId() {
        return getStringValue(ecuId, "ecuId");
    }


    public boolean getEnterFlag() {
        return enterFlag;
    }

    public List<StorageDeviceInfo> getListStorageDeviceInfo() {
        // A non-empty in-memory list wins. Otherwise the JSON saved by setListStorageDeviceInfo is
        // parsed through ParseUtils.castList, and a null parse result becomes an empty list. Each
        // call parses again, because the result is not stored back into the field.
        if (listStorageDeviceInfo != null && !listStorageDeviceInfo.isEmpty()) {
            return listStorageDeviceInfo;
        } else {
            List<StorageDeviceInfo> list = new ArrayList<>();
            List<StorageDeviceInfo> savedList = ParseUtils.castList(PreferenceUtil.getPreference("listStorageDeviceInfo", KeyFileName), StorageDeviceInfo.class);
            if (savedList == null) {
                return list;
            } else {
                return ParseUtils.castList(PreferenceUtil.getPreference("listStorageDeviceInfo", KeyFileName), StorageDeviceInfo.class);
            }
        }
    }

    public String getLocalIp() {
        return getStringValue(localIp, "localIp");
    }

    public int getMeterFlag() {
        return getIntValue(meterFlag, "meterFlag");
    }

    public String getModel() {
        return model;
    }

    public boolean getMqttFlag() {
        return mqttFlag;
    }

    public String getMqttPassword() {
        // When both the field and the preference are empty, this falls back to a fixed placeholder
        // credential, so it never returns empty; getMqttUsername follows the same rule.
        String str = getStringValue(mqttPassword, "mqttPassword");
        if (str == null || str.equalsIgnoreCase("")) {
            return "test";
        } else {
            return str;
        }
    }

    public String getMqttUsername() {
        String str = getStringValue(mqttUsername, "mqttUsername");
        if (str == null || str.equalsIgnoreCase("")) {
            return "test";
        } else {
            return str;
        }
    }

    public String getOnlineFlag() {
        // Like getConnectToEcuType, this ignores the field and reads only preferences, defaulting
        // to online when nothing is stored.
        String str = PreferenceUtil.getPreference("onlineFlag", KeyFileName);
        if (str == null || str.isEmpty()) {
            return "online";
        } else {
            return str;
        }
    }

    public int getPvFlag() {
        return getIntValue(pvFlag, "pvFlag");
    }

    public String getSocMin() {
        // Because socMin starts at 30, preferences are consulted only after it has been set to
        // null or an empty string.
        return getStringValue(socMin, "socMin");
    }

    public StorageBaseInfo getStorageBaseInfo() {
        return storageBaseInfo;
    }

    public int getStorageFlag() {
        return getIntValue(storageFlag, "storageFlag");
    }

    /**
     * @return 电池运行模式
     */
    public String getStorageOperatingMode() {
        String str = getStringValue(storageOperatingMode, "storageOperatingMode");
        return str;
    }


    public String getStorageOperatingModeTranslation() {

        // Resources are created for the language returned by BaseApplication.getLanguage(), and
        // the mode labels below are looked up there.
        Resources resources= AppUtils.createLocalizedResources(BaseApplication.getLanguage());
        String str = getStorageOperatingMode();
        String strTranslation = "";
        // Codes 1, 3, 4, 5 and 6 each map to one string resource; 0, 2 and any other code leave
        // the result empty. E.g. a stored mode of 4 gives the backup battery label, and 7 gives an
        // empty string.
        switch (str) {
            case "0":
            case "2":
            default:
                break;
            case "1":
                strTranslation = resources.getString(R.string.redundant_energy_control_mode);
                break;
            case "3":
                strTranslation = resources.getString(R.string.mixed_mode);
                break;
            case "4":
                strTranslation = resources.getString(R.string.backup_battery_mode);

                break;
            case "5":
                strTranslation = resources.getString(R.string.ess_peak_shaving_mode);
                break;
            case "6":
                strTranslation = resources.getString(R.string.intelligence);
                break;


        }
        return strTranslation;
    }

    /**
     * @return 获取ECU软件版本号
     */
    public String getStorageSoftwareVersion() {
        return getStringValue(storageSoftwareVersion, "storageSoftwareVersion");
    }

    /**
     * 判断是否支持此功能
     *
     * @param mFeatureName 属性名
     * @return false:不支持  true:支持
     */
    public boolean getSupportFunction(FeatureName mFeatureName) {
        // Scans the function list for the first entry whose name matches the feature name ignoring
        // case, and that entry alone decides the result. It is true only when the value parses to
        // exactly 1, so "1" or "1.0" counts as supported and "0" or "2" does not; no match gives
        // false.
        if (null != getStorageBaseInfo() && null != getStorageBaseInfo().getFunction()) {
            for (StorageBaseInfo.FunctionDTO featureDto : getStorageBaseInfo().getFunction()) {
                // 判断是否存在此功能
                if (featureDto.getName().equalsIgnoreCase(mFeatureName.getName())) {
                    // 判断此功能状态值
                    return 1 == ParseUtils.parseDoubleSafe(featureDto.getValue());
                }
            }
        }
        return false;
    }

    public String getSystemId() {
        return getStringValue(systemId, "systemId");
    }

    public boolean isBluFiFlag() {
        return BluFiFlag;
    }

    public void setAhsFlag(int ahsFlag) {
        this.ahsFlag = ahsFlag;
        PreferenceUtil.putPreference("ahsFlag", String.valueOf(ahsFlag), KeyFileName);
    }

    public void setAppArea(String appArea) {
        this.appArea = appArea;
    }

    public void setBluFiFlag(boolean bluFiFlag) {
        // Held only in memory, like demoFlag, enterFlag, mqttFlag, model, appArea and
        // storageBaseInfo; the setters for these write no preference.
        BluFiFlag = bluFiFlag;
    }

    public void setConnectToEcuType(String connectToEcuType) {
        this.connectToEcuType = connectToEcuType;
        PreferenceUtil.putPreference("connectToEcuType", connectToEcuType, KeyFileName);
    }

    public void setCurrentDeviceId(String currentDeviceId) {
        this.currentDeviceId = currentDeviceId;
        PreferenceUtil.putPreference("currentDeviceId", currentDeviceId, KeyFileName);
    }

    public void setDemoFlag(boolean demoFlag) {
        this.demoFlag = demoFlag;
    }

    public void setEcuId(String ecuId) {
        this.ecuId = ecuId;
        PreferenceUtil.putPreference("ecuId", ecuId, KeyFileName);
    }

    public void setEnterFlag(boolean enterFlag) {
        this.enterFlag = enterFlag;
    }

    public void setListStorageDeviceInfo(List<StorageDeviceInfo> listStorageDeviceInfo) {
        // Copies the argument first because the caller may pass the list this object already
        // holds, e.g. the one returned by getListStorageDeviceInfo, and clearing it before addAll
        // would then leave it empty. A null argument throws here.
        List<StorageDeviceInfo> items = new ArrayList<>(listStorageDeviceInfo);
        this.listStorageDeviceInfo.clear();
        this.listStorageDeviceInfo.addAll(items);
        // Stored as JSON under the same key the getter parses, so a later instance can restore the
        // list.
        PreferenceUtil.putPreference("listStorageDeviceInfo", JsonUtils.toJson(listStorageDeviceInfo), KeyFileName);
    }

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
        PreferenceUtil.putPreference("localIp", localIp, KeyFileName);
    }

    public void setMeterFlag(int meterFlag) {
        this.meterFlag = meterFlag;
        PreferenceUtil.putPreference("meterFlag", String.valueOf(meterFlag), KeyFileName);
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setMqttFlag(boolean mqttFlag) {
        this.mqttFlag = mqttFlag;
    }

    public void setMqttPassword(String mqttPassword) {
        this.mqttPassword = mqttPassword;
        PreferenceUtil.putPreference("mqttPassword", mqttPassword, KeyFileName);
    }

    public void setMqttUsername(String mqttUsername) {
        this.mqttUsername = mqttUsername;
        PreferenceUtil.putPreference("mqttUsername", mqttUsername, KeyFileName);
    }

    public void setOnlineFlag(String onlineFlag) {
        this.onlineFlag = onlineFlag;
        PreferenceUtil.putPreference("onlineFlag", onlineFlag, KeyFileName);
    }

    public void setPvFlag(int pvFlag) {
        this.pvFlag = pvFlag;
        PreferenceUtil.putPreference("pvFlag", String.valueOf(pvFlag), KeyFileName);
    }

    public void setSocMin(String socMin) {
        this.socMin = socMin;
        PreferenceUtil.putPreference("socMin", String.valueOf(socMin), KeyFileName);
    }

    public void setStorageBaseInfo(StorageBaseInfo storageBaseInfo) {
        this.storageBaseInfo = storageBaseInfo != null ? storageBaseInfo : new StorageBaseInfo();
    }

    public void setStorageFlag(int storageFlag) {
        this.storageFlag = storageFlag;
        PreferenceUtil.putPreference("storageFlag", String.valueOf(storageFlag), KeyFileName);
    }

    public void setStorageOperatingMode(String storageOperatingMode) {
        this.storageOperatingMode = storageOperatingMode;
        PreferenceUtil.putPreference("storageOperatingMode", storageOperatingMode, KeyFileName);
    }

    public void setStorageSoftwareVersion(String storageSoftwareVersion) {
        this.storageSoftwareVersion = storageSoftwareVersion;
        PreferenceUtil.putPreference("storageSoftwareVersion", storageSoftwareVersion, KeyFileName);
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
        PreferenceUtil.putPreference("systemId", systemId, KeyFileName);
    }

    @Override
    public String toString() {
        // Prints the raw fields, not the getter results, so values kept only in preferences appear
        // empty here; currentDeviceId is labelled storageId.
        return "ApStorageInfo{" +
                "onlineFlag=" + onlineFlag +
                ", systemId=" + systemId +
                ", storageId=" + currentDeviceId +
                ", mqttUsername=" + mqttUsername +
                ", appArea=" + appArea +
                ", mqttFlag=" + mqttFlag +
                ", firstFlag='" + enterFlag +
                '}';
    }
}

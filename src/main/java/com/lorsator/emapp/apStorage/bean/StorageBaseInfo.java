/*
 * Holds a storage unit's device description as a fastjson-bound bean. The top-level object carries
 * identity, version, network and count fields. Nested static classes model the inverter_no, lan,
 * wifi, function, battery_list and pcs_list sub-objects. The parser fills the bean through default
 * constructors and setters, and callers read it back through getters; nothing here validates or
 * transforms a value. JSON keys that differ from the Java field name are pinned with @JSONField,
 * so renaming such a field keeps the wire key unchanged.
 */
package com.lorsator.emapp.apStorage.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class StorageBaseInfo {

    /**
     * The count and size fields (capacity, inverter_num, battery_num, apswitch_num, charger_num
     * and pcs_num) are all strings. Nothing here parses them or checks a range, so a value like
     * "10" must be parsed by the reader, and an absent key leaves the field null.
     */
    private String capacity;
    private String hw_version;
    /**
     * Bound to the nested InverterNoDTO, which maps only the JSON key "12"; any other keys inside
     * that object land on no field.
     */
    private InverterNoDTO inverter_no;
    private String inverter_num;
    private LanDTO lan;
    /**
     * The annotation ties this field to the exact JSON key "Mac_Address", whose case differs from
     * the property name mac_Address; keep the annotation when renaming so the wire key stays the
     * same.
     */
    @JSONField(name = "Mac_Address")
    private String mac_Address;
    private String model;
    private String send_time;
    private String storageId;
    private String sw_version;
    private String timezone;
    /**
     * This is the only primitive at this level, so a missing key leaves it at 0 rather than null,
     * and 0 cannot be told apart from an absent value.
     */
    private int type;
    private WifiDTO wifi;
    /**
     * Same pattern as mac_Address: the annotation fixes the JSON key "Wifi_Mac" no matter what the
     * Java field is called.
     */
    @JSONField(name = "Wifi_Mac")
    private String wifi_Mac;
    /**
     * List fields are never initialized to empty lists, so they stay null when their key is
     * absent, and readers must null-check before iterating.
     */
    private List<String> apswitch_no_list;
    private String apswitch_num;
    private String battery_num;
    /**
     * With a wildcard element type, the list holds whatever the parser produces for untyped JSON
     * values, so callers must inspect or cast each element.
     */
    private List<?> charger_no;
    private String charger_num;
    /**
     * The list keeps entries in JSON order. Nothing enforces unique names, so a name that appears
     * twice in the JSON yields two entries.
     */
    private List<FunctionDTO> function;
    /**
     * battery_list and pcs_list are independent of battery_num and pcs_num; nothing ties a count
     * string to the size of the matching list.
     */
    private List<BatteryListDTO> battery_list;
    private List<PcsListDTO> pcs_list;
    private String pcs_num;

    /**
     * The list getters return the stored reference itself, so a caller that adds or removes
     * elements changes this bean's contents.
     */
    public List<String> getApswitch_no_list() {
        return apswitch_no_list;
    }

    public String getApswitch_num() {
        return apswitch_num;
    }

    public List<BatteryListDTO> getBattery_list() {
        return battery_list;
    }

    public String getBattery_num() {
        return battery_num;
    }

    public String getCapacity() {
        return capacity;
    }

    public List<?> getCharger_no() {
        return charger_no;
    }

    public String getCharger_num() {
        return charger_num;
    }

    public List<FunctionDTO> getFunction() {
        return function;
    }

    public String getHw_version() {
        return hw_version;
    }

    public InverterNoDTO getInverter_no() {
        return inverter_no;
    }

    public String getInverter_num() {
        return inverter_num;
    }

    public LanDTO getLan() {
        return lan;
    }

    public String getMac_Address() {
        return mac_Address;
    }

    public String getModel() {
        return model;
    }

    public List<PcsListDTO> getPcs_list() {
        return pcs_list;
    }

    public String getPcs_num() {
        return pcs_num;
    }

    public String getSend_time() {
        return send_time;
    }

    public String getStorageId() {
        return storageId;
    }

    public String getSw_version() {
        return sw_version;
    }

    public String getTimezone() {
        return timezone;
    }

    public int getType() {
        return type;
    }

    public WifiDTO getWifi() {
        return wifi;
    }

    public String getWifi_Mac() {
        return wifi_Mac;
    }

    public void setApswitch_no_list(List<String> apswitch_no_list) {
        this.apswitch_no_list = apswitch_no_list;
    }

    public void setApswitch_num(String apswitch_num) {
        this.apswitch_num = apswitch_num;
    }

    public void setBattery_list(List<BatteryListDTO> battery_list) {
        this.battery_list = battery_list;
    }

    public void setBattery_num(String battery_num) {
        this.battery_num = battery_num;
    }

    public void setCapacity(String capacity) {
        this.capacity = capacity;
    }

    public void setCharger_no(List<?> charger_no) {
        this.charger_no = charger_no;
    }

    public void setCharger_num(String charger_num) {
        this.charger_num = charger_num;
    }

    public void setFunction(List<FunctionDTO> function) {
        this.function = function;
    }

    public void setHw_version(String hw_version) {
        this.hw_version = hw_version;
    }

    public void setInverter_no(InverterNoDTO inverter_no) {
        this.inverter_no = inverter_no;
    }

    public void setInverter_num(String inverter_num) {
        this.inverter_num = inverter_num;
    }

    public void setLan(LanDTO lan) {
        this.lan = lan;
    }

    public void setMac_Address(String mac_Address) {
        this.mac_Address = mac_Address;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setPcs_list(List<PcsListDTO> pcs_list) {
        this.pcs_list = pcs_list;
    }

    public void setPcs_num(String pcs_num) {
        this.pcs_num = pcs_num;
    }

    public void setSend_time(String send_time) {
        this.send_time = send_time;
    }

    public void setStorageId(String storageId) {
        this.storageId = storageId;
    }

    public void setSw_version(String sw_version) {
        this.sw_version = sw_version;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setWifi(WifiDTO wifi) {
        this.wifi = wifi;
    }

    public void setWifi_Mac(String wifi_Mac) {
        this.wifi_Mac = wifi_Mac;
    }

    /**
     * The nested holders are static so the parser can create them without an enclosing
     * StorageBaseInfo instance; each relies on its implicit default constructor.
     */
    public static class InverterNoDTO {

        /**
         * The JSON key "12" is not a legal Java identifier, so the field needs its own Java name
         * plus this annotation to bind it.
         */
        @JSONField(name = "12")
        private String no12;

        public String getNo12() {
            return no12;
        }

        public void setNo12(String no12) {
            this.no12 = no12;
        }
    }

    /**
     * The wired network block uses short upper-case JSON keys. Every field below is bound to its
     * key by annotation, except eth0ip, which matches by its own name.
     */
    public static class LanDTO {

        /**
         * Because this field is an int, a missing "A" key reads as 0, while the string fields in
         * this block read as null when absent.
         */
        @JSONField(name = "A")
        private int a;
        @JSONField(name = "D1")
        private String d1;
        @JSONField(name = "D2")
        private String d2;

        private String eth0ip;

        @JSONField(name = "IA")
        private String iA;

        @JSONField(name = "IG")
        private String iG;

        @JSONField(name = "IM")
        private String iM;

        @JSONField(name = "MAC")
        private String mAC;

        @JSONField(name = "TY")
        private String tY;

        public int getA() {
            return a;
        }

        public String getD1() {
            return d1;
        }

        public String getD2() {
            return d2;
        }

        public String getEth0ip() {
            return eth0ip;
        }

        public String getIA() {
            return iA;
        }

        public String getIG() {
            return iG;
        }

        public String getIM() {
            return iM;
        }

        public String getMAC() {
            return mAC;
        }

        public String getTY() {
            return tY;
        }

        public void setA(int a) {
            this.a = a;
        }

        public void setD1(String d1) {
            this.d1 = d1;
        }

        public void setD2(String d2) {
            this.d2 = d2;
        }

        public void setEth0ip(String eth0ip) {
            this.eth0ip = eth0ip;
        }

        public void setIA(String iA) {
            this.iA = iA;
        }

        public void setIG(String iG) {
            this.iG = iG;
        }

        public void setIM(String iM) {
            this.iM = iM;
        }

        public void setMAC(String mAC) {
            this.mAC = mAC;
        }

        public void setTY(String tY) {
            this.tY = tY;
        }
    }

    /**
     * Holds a nested object under the JSON key "CI" and a string under "CS"; both keys are bound
     * by annotation because they differ from the field names cI and cS.
     */
    public static class WifiDTO {

        @JSONField(name = "CI")
        private CIDTO cI;
        @JSONField(name = "CS")
        private String cS;

        public CIDTO getCI() {
            return cI;
        }

        public String getCS() {
            return cS;
        }

        public void setCI(CIDTO cI) {
            this.cI = cI;
        }

        public void setCS(String cS) {
            this.cS = cS;
        }

        /**
         * Holds the ip, mac, quality and ssid values of the "CI" object, all as strings with no
         * format check, so a quality such as "80" must be parsed by the reader.
         */
        public static class CIDTO {

            private String ip;
            private String mac;
            private String quality;
            private String ssid;

            public String getIp() {
                return ip;
            }

            public String getMac() {
                return mac;
            }

            public String getQuality() {
                return quality;
            }

            public String getSsid() {
                return ssid;
            }

            public void setIp(String ip) {
                this.ip = ip;
            }

            public void setMac(String mac) {
                this.mac = mac;
            }

            public void setQuality(String quality) {
                this.quality = quality;
            }

            public void setSsid(String ssid) {
                this.ssid = ssid;
            }
        }
    }

    /**
     * One entry of the function list. Both name and value are free strings, so any meaning of
     * value is left to the code that looks entries up by name.
     */
    public static class FunctionDTO {

        private String name;
        private String value;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * A battery_list entry holding identifiers, capacity and versions as strings; its capacity is
     * stored separately from the top-level capacity field.
     */
    public static class BatteryListDTO {

        private String battery_id;
        private String capacity;
        private String factory_code;
        private String hw_version;
        private String machine_code;
        private String sw_version;

        public String getBattery_id() {
            return battery_id;
        }

        public String getCapacity() {
            return capacity;
        }

        public String getFactory_code() {
            return factory_code;
        }

        public String getHw_version() {
            return hw_version;
        }

        public String getMachine_code() {
            return machine_code;
        }

        public String getSw_version() {
            return sw_version;
        }

        public void setBattery_id(String battery_id) {
            this.battery_id = battery_id;
        }

        public void setCapacity(String capacity) {
            this.capacity = capacity;
        }

        public void setFactory_code(String factory_code) {
            this.factory_code = factory_code;
        }

        public void setHw_version(String hw_version) {
            this.hw_version = hw_version;
        }

        public void setMachine_code(String machine_code) {
            this.machine_code = machine_code;
        }

        public void setSw_version(String sw_version) {
            this.sw_version = sw_version;
        }
    }

    /**
     * A pcs_list entry identified by pcs_id. This class has no annotations, so every JSON key must
     * match the field name as written.
     */
    public static class PcsListDTO {

        private String battery_capacity;
        private String battery_factory_code;
        private String battery_hardware_version;
        private String battery_model;
        private String battery_software_version;
        private String gd32_software_version;
        private String ixc2_hardware_version;
        private String ixc2_software_version;
        private String pcs_id;

        public String getBattery_capacity() {
            return battery_capacity;
        }

        public String getBattery_factory_code() {
            return battery_factory_code;
        }

        public String getBattery_hardware_version() {
            return battery_hardware_version;
        }

        public String getBattery_model() {
            return battery_model;
        }

        public String getBattery_software_version() {
            return battery_software_version;
        }

        public String getGd32_software_version() {
            return gd32_software_version;
        }

        public String getIxc2_hardware_version() {
            return ixc2_hardware_version;
        }

        public String getIxc2_software_version() {
            return ixc2_software_version;
        }

        public String getPcs_id() {
            return pcs_id;
        }

        public void setBattery_capacity(String battery_capacity) {
            this.battery_capacity = battery_capacity;
        }

        public void setBattery_factory_code(String battery_factory_code) {
            this.battery_factory_code = battery_factory_code;
        }

        public void setBattery_hardware_version(String battery_hardware_version) {
            this.battery_hardware_version = battery_hardware_version;
        }

        public void setBattery_model(String battery_model) {
            this.battery_model = battery_model;
        }

        public void setBattery_software_version(String battery_software_version) {
            this.battery_software_version = battery_software_version;
        }

        public void setGd32_software_version(String gd32_software_version) {
            this.gd32_software_version = gd32_software_version;
        }

        public void setIxc2_hardware_version(String ixc2_hardware_version) {
            this.ixc2_hardware_version = ixc2_hardware_version;
        }

        public void setIxc2_software_version(String ixc2_software_version) {
            this.ixc2_software_version = ixc2_software_version;
        }

        public void setPcs_id(String pcs_id) {
            this.pcs_id = pcs_id;
        }
    }
}

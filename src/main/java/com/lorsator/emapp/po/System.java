/*
 * Plain record for one system entry with snake_case fields: identifiers, location, capacity and
 * type data, int flags, and creation and update audit data. Each field has a getter and setter
 * with no validation. Because the class is named System, the simple name System inside this
 * package means this class, and code here must write java.lang.System to reach the platform class.
 */
package com.lorsator.emapp.po;

public class System {
    /**
     * id and system_id are separate string fields, and nothing in this class relates or checks
     * them against each other.
     */
    private String id ;
    private String system_id;
    private String user_id;
    private String system_name;
    private String country;
    private String state;
    private String state_code;
    private String city;
    private String user_addr;
    /**
     * capacity and stc_power are strings, so any arithmetic on them needs parsing first, and a
     * missing value stays null rather than 0.
     */
    private String capacity;
    private String module_type;
    /**
     * grid_type, map_flag and the flags from pv_flag to share_flag are primitive ints that default
     * to 0 when never set, so an unset flag cannot be told apart from an explicit 0.
     */
    private int grid_type;
    private int map_flag;
    /**
     * Coordinates are held as strings with no range or format check here, so parsing and validity
     * are left to the code that reads them.
     */
    private String latitude;
    private String longitude;
    private int pv_flag;
    private int storage_flag;
    private int meter_flag;
    private int light_flag;
    private int ahs_flag;
    private int share_flag;
    /**
     * open_flag is a String, unlike the int flags above, so comparisons on it must be string
     * comparisons, and it can be null.
     */
    private String open_flag;
    private String create_user;
    /**
     * create_datetime is a primitive long that defaults to 0, while update_datetime is a String
     * that defaults to null, so the two timestamps are not held in the same form.
     */
    private long create_datetime;
    private String update_user;
    private String update_datetime;
    private String stc_power;

    /**
     * Getters return the stored values as they are, with no conversion between the string and
     * numeric forms.
     */
    public int getAhs_flag() {
        return ahs_flag;
    }

    public String getCapacity() {
        return capacity;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public long getCreate_datetime() {
        return create_datetime;
    }

    public String getCreate_user() {
        return create_user;
    }

    public int getGrid_type() {
        return grid_type;
    }

    public String getId() {
        return id;
    }

    public String getLatitude() {
        return latitude;
    }

    public int getLight_flag() {
        return light_flag;
    }

    public String getLongitude() {
        return longitude;
    }

    public int getMap_flag() {
        return map_flag;
    }

    public int getMeter_flag() {
        return meter_flag;
    }

    public String getModule_type() {
        return module_type;
    }

    public String getOpen_flag() {
        return open_flag;
    }

    public int getPv_flag() {
        return pv_flag;
    }

    public int getShare_flag() {
        return share_flag;
    }

    public String getState() {
        return state;
    }

    public String getState_code() {
        return state_code;
    }

    public String getStc_power() {
        return stc_power;
    }

    public int getStorage_flag() {
        return storage_flag;
    }

    public String getSystem_id() {
        return system_id;
    }

    public String getSystem_name() {
        return system_name;
    }

    public String getUpdate_datetime() {
        return update_datetime;
    }

    public String getUpdate_user() {
        return update_user;
    }

    public String getUser_addr() {
        return user_addr;
    }

    public String getUser_id() {
        return user_id;
    }

    /**
     * Setters store the argument directly: null strings are accepted, and any int or long value is
     * kept without range checks.
     */
    public void setAhs_flag(int ahs_flag) {
        this.ahs_flag = ahs_flag;
    }

    public void setCapacity(String capacity) {
        this.capacity = capacity;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCreate_datetime(long create_datetime) {
        this.create_datetime = create_datetime;
    }

    public void setCreate_user(String create_user) {
        this.create_user = create_user;
    }

    public void setGrid_type(int grid_type) {
        this.grid_type = grid_type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLight_flag(int light_flag) {
        this.light_flag = light_flag;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setMap_flag(int map_flag) {
        this.map_flag = map_flag;
    }

    public void setMeter_flag(int meter_flag) {
        this.meter_flag = meter_flag;
    }

    public void setModule_type(String module_type) {
        this.module_type = module_type;
    }

    public void setOpen_flag(String open_flag) {
        this.open_flag = open_flag;
    }

    public void setPv_flag(int pv_flag) {
        this.pv_flag = pv_flag;
    }

    public void setShare_flag(int share_flag) {
        this.share_flag = share_flag;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setState_code(String state_code) {
        this.state_code = state_code;
    }

    public void setStc_power(String stc_power) {
        this.stc_power = stc_power;
    }

    public void setStorage_flag(int storage_flag) {
        this.storage_flag = storage_flag;
    }

    public void setSystem_id(String system_id) {
        this.system_id = system_id;
    }

    public void setSystem_name(String system_name) {
        this.system_name = system_name;
    }

    public void setUpdate_datetime(String update_datetime) {
        this.update_datetime = update_datetime;
    }

    public void setUpdate_user(String update_user) {
        this.update_user = update_user;
    }

    public void setUser_addr(String user_addr) {
        this.user_addr = user_addr;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    @Override
    public String toString() {
        // String fields are quoted and numeric fields are not, so an unset string prints as 'null'
        // inside quotes while an unset int prints as 0.
        return "System{" +
                "id='" + id + '\'' +
                ", system_id='" + system_id + '\'' +
                ", user_id='" + user_id + '\'' +
                ", system_name='" + system_name + '\'' +
                ", country='" + country + '\'' +
                ", state='" + state + '\'' +
                ", state_code='" + state_code + '\'' +
                ", city='" + city + '\'' +
                ", user_addr='" + user_addr + '\'' +
                ", capacity='" + capacity + '\'' +
                ", module_type='" + module_type + '\'' +
                ", grid_type=" + grid_type +
                ", map_flag=" + map_flag +
                ", latitude='" + latitude + '\'' +
                ", longitude='" + longitude + '\'' +
                ", pv_flag=" + pv_flag +
                ", storage_flag=" + storage_flag +
                ", meter_flag=" + meter_flag +
                ", light_flag=" + light_flag +
                ", share_flag=" + share_flag +
                ", open_flag='" + open_flag + '\'' +
                ", create_user='" + create_user + '\'' +
                ", create_datetime=" + create_datetime +
                ", update_user='" + update_user + '\'' +
                ", update_datetime='" + update_datetime + '\'' +
                ", stc_power='" + stc_power + '\'' +
                '}';
    }
}

/*
 * Holds one user account record as mutable properties: identity and login values, contact and
 * address details, regional and language settings, inverter and module types, and several flags
 * and codes. Each property has a getter and setter that only read or assign the field. Gson can
 * fill an instance from JSON by matching field names, and the annotation on userGrade maps it to
 * the key user_grade instead. The class is also Parcelable, so an instance can pass between
 * Android components: writeToParcel flattens the values in a fixed sequence, and
 * CREATOR.createFromParcel reads them back in that same sequence and with the same primitive
 * types. Any change to one of those two methods must be mirrored in the other, or every later
 * value is read from the wrong position.
 */
package com.lorsator.emapp.po;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Declares no constructor, so the implicit no-argument one is the only constructor;
 * createFromParcel uses it and then fills the fields one at a time through the setters.
 */
public class User  implements Parcelable {
    /**
     * Opaque identifier kept as a string; it is the first value written to and read from a parcel.
     */
    private String id;
    /** 用户名 **/
    private String userName;
    /** 密码 **/
    private String password;
    /** 开放标志 **/
    private String open_flag;
    /** 默认模块 **/
    private String default_module;
    /** 备注 **/
    private String remark;
    /** 更新人 **/
    private String update_user;
    /** 创建时间 **/
    private long create_dateTime;
    /** 更新时间 **/
    private long update_dateTime;
    /** 电话 **/
    private String user_tel;
    /** 用户E-mail **/
    private String email;
    /** 地址 **/
    private String user_addr;
    /** 地图标记 **/
    private String mapMarker_flag;
    /** 纬度 **/
    private String latitude;
    /** 国家 **/
    private String country;
    /** 城市 **/
    private String city;
    /** 汇率 **/
    private String exchange_rate;
    /** 学校标记 **/
    private String school_flag;
    /** 经度 **/
    private String longitude;
    /** 用户图片 **/
    private String userPhoto;
    /** 集成商ID **/
    private String integratorId;
    /** state **/
    private String state;
    /**
     * Kept next to state as a separate free-form string, with no format check in its setter.
     */
    private String state_code;
    /** 名 **/
    private String firstName;
    /** 姓 **/
    private String lastName;
    /** 邮编 **/
    private String zip_postal_code;
    /** 注册标记 **/
    private String register_flag;
    /** 分享标记 **/
    private String shared_falg;
    /** 容量 **/
    private String capacity;
    /** 是否嵌入 **/
    private boolean embed_flag;
    /** 公开标记 **/
    private String public_flag;
    /** 是否订阅邮箱 **/
    private boolean email_flag;
    /** 实例ID **/
    private String publicId;
    /** 语言**/
    private String language;
    /** 时区 **/
    private String time_zone;
    /** 逆变器型号 **/
    private String inverter_type;
    /** 组件型号 **/
    private String module_type;
    /** 电网类型 **/
    private int grid_type;
    /**
     * Plain string copied as-is; in the parcel stream it follows grid_type.
     */
    private String stringDevId;
    /**
     * Plain string copied as-is; in the parcel stream it sits between stringDevId and
     * maintenanceFlag.
     */
    private String stringName;
    /** 维护标记 **/
    private String maintenanceFlag;
    /** 创建人 **/
    private String create_user;
    /** 安装商ID **/
    private String installerId;
    /** 合作伙伴ID **/
    private String partnersId;
    /** 证件号码 **/
    private String card_id;
    /** 真实姓名 **/
    private String true_name;
    /** 用户级别 **/
    private String user_level;
    /** 警察ID **/
    private String police_id;
    /** 用户单元 **/
    private String user_unit;
    /** 默认语言 **/
    private String preferred_language;
    /** 时区ID **/
    private String time_zone_id;
    /**
     * An int, unlike most flag fields here, which are strings; it defaults to 0 until set and goes
     * through the parcel with writeInt and readInt.
     */
    private int storage_flag;
    /** Sn **/
    private String sn;
    /** 国家名 **/
    private String country_name;
    /** 用户等级 **/
    @SerializedName("user_grade")
    private String userGrade;
    /** 是否是演示示例**/
    private Boolean demo_flag = false;
    /**
     * Last value in the parcel stream, so a new field appended to writeToParcel after it must also
     * be read after it in createFromParcel.
     */
    private String stc_power;



    /**
     * The accessors below do no trimming, defaulting or null checks, so callers get exactly what
     * JSON, a setter or the parcel supplied.
     */
    public String getCapacity() {
        return capacity;
    }

    public String getCard_id() {
        return card_id;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getCountry_name() {
        return country_name;
    }

    /**
     * Returns the raw long as stored; a User that was never given a value returns 0.
     */
    public long getCreate_dateTime() {
        return create_dateTime;
    }

    public String getCreate_user() {
        return create_user;
    }

    public String getDefault_module() {
        return default_module;
    }

    /**
     * Returns the boxed Boolean object rather than a primitive; on a fresh instance it is false
     * because of the field initializer.
     */
    public Boolean getDemo_flag() {
        return demo_flag;
    }

    public String getEmail() {
        return email;
    }

    public String getExchange_rate() {
        return exchange_rate;
    }

    public String getFirstName() {
        return firstName;
    }

    /**
     * Returns the stored int code, which is 0 on a fresh instance.
     */
    public int getGrid_type() {
        return grid_type;
    }

    public String getId() {
        return id;
    }

    public String getInstallerId() {
        return installerId;
    }

    public String getIntegratorId() {
        return integratorId;
    }

    public String getInverter_type() {
        return inverter_type;
    }

    public String getLanguage() {
        return language;
    }

    public String getLastName() {
        return lastName;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getMaintenanceFlag() {
        return maintenanceFlag;
    }

    public String getMapMarker_flag() {
        return mapMarker_flag;
    }

    public String getModule_type() {
        return module_type;
    }

    public String getOpen_flag() {
        return open_flag;
    }

    public String getPartnersId() {
        return partnersId;
    }

    public String getPassword() {
        return password;
    }

    public String getPolice_id() {
        return police_id;
    }

    public String getPreferred_language() {
        return preferred_language;
    }

    public String getPublicId() {
        return publicId;
    }

    public String getPublic_flag() {
        return public_flag;
    }

    public String getRegister_flag() {
        return register_flag;
    }

    public String getRemark() {
        return remark;
    }

    public String getSchool_flag() {
        return school_flag;
    }

    public String getShared_falg() {
        return shared_falg;
    }

    public String getSn() {
        return sn;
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

    /**
     * Returns the int flag; 0 is both the default and a possible stored value, so this getter
     * alone cannot tell whether it was ever set.
     */
    public int getStorage_flag() {
        return storage_flag;
    }

    public String getStringDevId() {
        return stringDevId;
    }

    public String getStringName() {
        return stringName;
    }

    public String getTime_zone() {
        return time_zone;
    }

    public String getTime_zone_id() {
        return time_zone_id;
    }

    public String getTrue_name() {
        return true_name;
    }

    public long getUpdate_dateTime() {
        return update_dateTime;
    }

    public String getUpdate_user() {
        return update_user;
    }

    /**
     * Returns the value Gson read from the user_grade key, or whatever the setter or the parcel
     * last stored.
     */
    public String getUserGrade() {
        return userGrade;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPhoto() {
        return userPhoto;
    }

    public String getUser_addr() {
        return user_addr;
    }

    public String getUser_level() {
        return user_level;
    }

    public String getUser_tel() {
        return user_tel;
    }

    public String getUser_unit() {
        return user_unit;
    }

    public String getZip_postal_code() {
        return zip_postal_code;
    }

    /**
     * Uses the is prefix because the field is a primitive boolean, which is false on a fresh
     * instance.
     */
    public boolean isEmail_flag() {
        return email_flag;
    }

    /**
     * Same pattern as isEmail_flag: a primitive boolean that starts false.
     */
    public boolean isEmbed_flag() {
        return embed_flag;
    }

    public void setCapacity(String capacity) {
        this.capacity = capacity;
    }

    public void setCard_id(String card_id) {
        this.card_id = card_id;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCountry_name(String country_name) {
        this.country_name = country_name;
    }

    public void setCreate_dateTime(long create_dateTime) {
        this.create_dateTime = create_dateTime;
    }

    public void setCreate_user(String create_user) {
        this.create_user = create_user;
    }

    public void setDefault_module(String default_module) {
        this.default_module = default_module;
    }

    /**
     * Accepts any Boolean, including null, and stores it unchanged.
     */
    public void setDemo_flag(Boolean demo_flag) {
        this.demo_flag = demo_flag;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEmail_flag(boolean email_flag) {
        this.email_flag = email_flag;
    }

    public void setEmbed_flag(boolean embed_flag) {
        this.embed_flag = embed_flag;
    }

    public void setExchange_rate(String exchange_rate) {
        this.exchange_rate = exchange_rate;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * Stores the int as given, with no range check.
     */
    public void setGrid_type(int grid_type) {
        this.grid_type = grid_type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInstallerId(String installerId) {
        this.installerId = installerId;
    }

    public void setIntegratorId(String integratorId) {
        this.integratorId = integratorId;
    }

    public void setInverter_type(String inverter_type) {
        this.inverter_type = inverter_type;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setMaintenanceFlag(String maintenanceFlag) {
        this.maintenanceFlag = maintenanceFlag;
    }

    public void setMapMarker_flag(String mapMarker_flag) {
        this.mapMarker_flag = mapMarker_flag;
    }

    public void setModule_type(String module_type) {
        this.module_type = module_type;
    }

    public void setOpen_flag(String open_flag) {
        this.open_flag = open_flag;
    }

    public void setPartnersId(String partnersId) {
        this.partnersId = partnersId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPolice_id(String police_id) {
        this.police_id = police_id;
    }

    public void setPreferred_language(String preferred_language) {
        this.preferred_language = preferred_language;
    }

    public void setPublicId(String publicId) {
        this.publicId = publicId;
    }

    public void setPublic_flag(String public_flag) {
        this.public_flag = public_flag;
    }

    public void setRegister_flag(String register_flag) {
        this.register_flag = register_flag;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSchool_flag(String school_flag) {
        this.school_flag = school_flag;
    }

    public void setShared_falg(String shared_falg) {
        this.shared_falg = shared_falg;
    }

    public void setSn(String sn) {
        this.sn = sn;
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

    /**
     * Stores the int as given, with no range check.
     */
    public void setStorage_flag(int storage_flag) {
        this.storage_flag = storage_flag;
    }

    public void setStringDevId(String stringDevId) {
        this.stringDevId = stringDevId;
    }

    public void setStringName(String stringName) {
        this.stringName = stringName;
    }

    public void setTime_zone(String time_zone) {
        this.time_zone = time_zone;
    }

    public void setTime_zone_id(String time_zone_id) {
        this.time_zone_id = time_zone_id;
    }

    public void setTrue_name(String true_name) {
        this.true_name = true_name;
    }

    public void setUpdate_dateTime(long update_dateTime) {
        this.update_dateTime = update_dateTime;
    }

    public void setUpdate_user(String update_user) {
        this.update_user = update_user;
    }

    public void setUserGrade(String userGrade) {
        this.userGrade = userGrade;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserPhoto(String userPhoto) {
        this.userPhoto = userPhoto;
    }

    public void setUser_addr(String user_addr) {
        this.user_addr = user_addr;
    }

    public void setUser_level(String user_level) {
        this.user_level = user_level;
    }

    public void setUser_tel(String user_tel) {
        this.user_tel = user_tel;
    }

    public void setUser_unit(String user_unit) {
        this.user_unit = user_unit;
    }

    public void setZip_postal_code(String zip_postal_code) {
        this.zip_postal_code = zip_postal_code;
    }

    @Override
    public String toString() {
        // Builds a single-line text of the fields: string values appear inside single quotes,
        // while numbers and booleans appear bare, so a null userName shows as userName='null' and
        // a grid_type of 2 shows as grid_type=2.
        return "User{" +
                "id='" + id + '\'' +
                ", userName='" + userName + '\'' +
                ", password='" + password + '\'' +
                ", open_flag='" + open_flag + '\'' +
                ", default_module='" + default_module + '\'' +
                ", remark='" + remark + '\'' +
                ", update_user='" + update_user + '\'' +
                ", create_dateTime=" + create_dateTime +
                ", update_dateTime=" + update_dateTime +
                ", user_tel='" + user_tel + '\'' +
                ", email='" + email + '\'' +
                ", user_addr='" + user_addr + '\'' +
                ", mapMarker_flag='" + mapMarker_flag + '\'' +
                ", latitude='" + latitude + '\'' +
                ", country='" + country + '\'' +
                ", city='" + city + '\'' +
                ", exchange_rate='" + exchange_rate + '\'' +
                ", school_flag='" + school_flag + '\'' +
                ", longitude='" + longitude + '\'' +
                ", userPhoto='" + userPhoto + '\'' +
                ", integratorId='" + integratorId + '\'' +
                ", state='" + state + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", zip_postal_code='" + zip_postal_code + '\'' +
                ", register_flag='" + register_flag + '\'' +
                ", shared_falg='" + shared_falg + '\'' +
                ", capacity='" + capacity + '\'' +
                ", embed_flag=" + embed_flag +
                ", public_flag='" + public_flag + '\'' +
                ", email_flag=" + email_flag +
                ", publicId='" + publicId + '\'' +
                ", language='" + language + '\'' +
                ", time_zone='" + time_zone + '\'' +
                ", inverter_type='" + inverter_type + '\'' +
                ", module_type='" + module_type + '\'' +
                ", grid_type=" + grid_type +
                ", stringDevId='" + stringDevId + '\'' +
                ", stringName='" + stringName + '\'' +
                ", maintenanceFlag='" + maintenanceFlag + '\'' +
                ", create_user='" + create_user + '\'' +
                ", installerId='" + installerId + '\'' +
                ", partnersId='" + partnersId + '\'' +
                ", card_id='" + card_id + '\'' +
                ", true_name='" + true_name + '\'' +
                ", user_level='" + user_level + '\'' +
                ", police_id='" + police_id + '\'' +
                ", user_unit='" + user_unit + '\'' +
                ", preferred_language='" + preferred_language + '\'' +
                ", time_zone_id='" + time_zone_id + '\'' +
                ", storage_flag=" + storage_flag +
                ", sn='" + sn + '\'' +
                ", country_name='" + country_name + '\'' +
                ", userGrade='" + userGrade + '\'' +
                ", demo_flag=" + demo_flag +
                ", stc_power='" + stc_power + '\'' +
                '}';
    }

    /**
     * Zero says the flattened form carries no file descriptors, since writeToParcel writes only
     * strings, longs, ints and bytes.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The sequence of writes below is the format that createFromParcel expects, and the flags
     * argument is not consulted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings are written first in the same sequence the reader uses: id, userName, password
        // and so on.
        dest.writeString(this.id);
        dest.writeString(this.userName);
        dest.writeString(this.password);
        dest.writeString(this.open_flag);
        dest.writeString(this.default_module);
        dest.writeString(this.remark);
        dest.writeString(this.update_user);
        // The two timestamps go in as 8-byte longs; the reader must call readLong at exactly this
        // spot, or every later value shifts.
        dest.writeLong(this.create_dateTime);
        dest.writeLong(this.update_dateTime);
        dest.writeString(this.user_tel);
        dest.writeString(this.email);
        dest.writeString(this.user_addr);
        dest.writeString(this.mapMarker_flag);
        dest.writeString(this.latitude);
        dest.writeString(this.country);
        dest.writeString(this.city);
        dest.writeString(this.exchange_rate);
        dest.writeString(this.school_flag);
        dest.writeString(this.longitude);
        dest.writeString(this.userPhoto);
        dest.writeString(this.integratorId);
        dest.writeString(this.state);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.zip_postal_code);
        dest.writeString(this.register_flag);
        dest.writeString(this.shared_falg);
        dest.writeString(this.capacity);
        // A boolean is written as one byte, 1 for true and 0 for false; the reader turns any
        // nonzero byte back into true.
        dest.writeByte(this.embed_flag ? (byte) 1 : (byte) 0);
        dest.writeString(this.public_flag);
        // The second boolean uses the same 1/0 byte encoding, and it is placed between public_flag
        // and publicId.
        dest.writeByte(this.email_flag ? (byte) 1 : (byte) 0);
        dest.writeString(this.publicId);
        dest.writeString(this.language);
        dest.writeString(this.time_zone);
        dest.writeString(this.inverter_type);
        dest.writeString(this.module_type);
        // grid_type is written as a 4-byte int, matched by readInt in createFromParcel.
        dest.writeInt(this.grid_type);
        dest.writeString(this.stringDevId);
        dest.writeString(this.stringName);
        dest.writeString(this.maintenanceFlag);
        dest.writeString(this.create_user);
        dest.writeString(this.installerId);
        dest.writeString(this.partnersId);
        dest.writeString(this.card_id);
        dest.writeString(this.true_name);
        dest.writeString(this.user_level);
        dest.writeString(this.police_id);
        dest.writeString(this.user_unit);
        dest.writeString(this.preferred_language);
        dest.writeString(this.time_zone_id);
        // storage_flag is also written as an int, placed between time_zone_id and sn.
        dest.writeInt(this.storage_flag);
        dest.writeString(this.sn);
        dest.writeString(this.country_name);
        // demo_flag is unboxed and written as a 1/0 byte, like the primitive booleans.
        dest.writeByte(this.demo_flag?(byte) 1 : (byte) 0);
        // userGrade comes after demo_flag here, the reverse of the order in toString; only the
        // parcel sequence matters for reading back.
        dest.writeString(this.userGrade);
        // Final write; createFromParcel ends with the matching readString for stc_power.
        dest.writeString(this.stc_power);
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild Users from a Parcel and to
     * allocate User arrays.
     */
    public static final Creator CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            // Starts from a default instance, so demo_flag begins false and the primitives begin
            // at 0 before the parcel values overwrite them.
            User user = new User();
            // Each read below consumes the next value in the order writeToParcel wrote it, so the
            // setters must be called in exactly this order.
            user.setId(source.readString());
            user.setUserName(source.readString());
            user.setPassword(source.readString());
            user.setOpen_flag(source.readString());
            user.setDefault_module(source.readString());
            user.setRemark(source.readString());
            user.setUpdate_user(source.readString());
            // Two readLong calls mirror the two writeLong calls, first for the creation time and
            // then for the update time.
            user.setCreate_dateTime(source.readLong());
            user.setUpdate_dateTime(source.readLong());
            user.setUser_tel(source.readString());
            user.setEmail(source.readString());
            user.setUser_addr(source.readString());
            user.setMapMarker_flag(source.readString());
            user.setLatitude(source.readString());
            user.setCountry(source.readString());
            user.setCity(source.readString());
            user.setExchange_rate(source.readString());
            user.setSchool_flag(source.readString());
            user.setLongitude(source.readString());
            user.setUserPhoto(source.readString());
            user.setIntegratorId(source.readString());
            user.setState(source.readString());
            user.setFirstName(source.readString());
            user.setLastName(source.readString());
            user.setZip_postal_code(source.readString());
            user.setRegister_flag(source.readString());
            user.setShared_falg(source.readString());
            user.setCapacity(source.readString());
            // Any nonzero byte becomes true; a written 1 comes back as true and a written 0 as
            // false.
            user.setEmbed_flag(source.readByte() != 0);
            user.setPublic_flag(source.readString());
            // Reads the email_flag byte, which was written after public_flag.
            user.setEmail_flag( source.readByte() != 0);
            user.setPublicId(source.readString());
            user.setLanguage(source.readString());
            user.setTime_zone(source.readString());
            user.setInverter_type(source.readString());
            user.setModule_type(source.readString());
            // Reads the int written for grid_type; reading it as a string would misalign every
            // later value.
            user.setGrid_type(source.readInt());
            user.setStringDevId(source.readString());
            user.setStringName(source.readString());
            user.setMaintenanceFlag(source.readString());
            user.setCreate_user(source.readString());
            user.setInstallerId(source.readString());
            user.setPartnersId(source.readString());
            user.setCard_id(source.readString());
            user.setTrue_name(source.readString());
            user.setUser_level(source.readString());
            user.setPolice_id(source.readString());
            user.setUser_unit(source.readString());
            user.setPreferred_language(source.readString());
            user.setTime_zone_id(source.readString());
            // Reads the int for storage_flag, between time_zone_id and sn, as it was written.
            user.setStorage_flag(source.readInt());
            user.setSn(source.readString());
            user.setCountry_name(source.readString());
            // Restores demo_flag from its byte before userGrade, matching the write order.
            user.setDemo_flag(source.readByte() != 0);
            user.setUserGrade(source.readString());
            user.setStc_power(source.readString());
            // Returns the rebuilt instance; it is a new object and not the one that was written.
            return user;
        }

        @Override
        public User[] newArray(int size) {
            // Allocates an array of the requested length whose slots start as null; the Parcel
            // machinery fills them.
            return new User[size];
        }
    };
}

/*
 * Holds a user session record: int flags, String values, a role list, and nested User and System
 * objects. Most members just store and return a field. getId, getDemo_flag, getStc_power,
 * getUserGrade and getUserName read through the nested User instead, so setUser must first be
 * called with a non-null value. The role list starts empty rather than null.
 */
package com.lorsator.emapp.po;

import java.util.ArrayList;
import java.util.List;

public class FullUser {
    private String access_token;
    /**
     * The int flags read 0 until set, so a 0 cannot be told apart from a value that was never
     * supplied.
     */
    private int ahsFlag;
    private String application;
    private String areaCode;
    private int areaError;
    private String areaErrorTips;
    private int dataPrivacyAgreement;
    private int firstLogin;
    private int flag;
    private String flowShowFlag;
    private int meterFlag;
    private String openId;
    private int privacy;
    private int pvFlag;
    /**
     * role is the only field the constructor gives a value; setRole replaces the list by
     * reference, and setRole(null) undoes that empty default.
     */
    private List<String> role;
    private int storageFlag;
    private System system;
    private String timezone;
    private String tips;
    private User user;
    private String version;

    public FullUser() {
        this.role = new ArrayList<>();
    }

    public String getAccess_token() {
        return this.access_token;
    }

    public int getAhsFlag() {
        return this.ahsFlag;
    }

    public String getApplication() {
        return this.application;
    }

    public String getAreaCode() {
        return this.areaCode;
    }

    public int getAreaError() {
        return this.areaError;
    }

    public String getAreaErrorTips() {
        return this.areaErrorTips;
    }

    public int getDataPrivacyAgreement() {
        return this.dataPrivacyAgreement;
    }

    public int getFirstLogin() {
        return this.firstLogin;
    }

    public int getFlag() {
        return this.flag;
    }

    public String getFlowShowFlag() {
        return this.flowShowFlag;
    }

    public int getMeterFlag() {
        return this.meterFlag;
    }

    public String getOpenId() {
        return this.openId;
    }

    public int getPrivacy() {
        return this.privacy;
    }

    /**
     * privacyFlag is declared further down beside its setter and is separate from privacy, so the
     * two getters can return different values.
     */
    public int getPrivacyFlag() {
        return this.privacyFlag;
    }

    public int getPvFlag() {
        return this.pvFlag;
    }

    /**
     * Returns the live list, so adding a role through it changes this object.
     */
    public List<String> getRole() {
        return this.role;
    }

    public int getStorageFlag() {
        return this.storageFlag;
    }

    public System getSystem() {
        return this.system;
    }

    public String getTimezone() {
        return this.timezone;
    }

    public String getTips() {
        return this.tips;
    }

    public User getUser() {
        return this.user;
    }

    /** The logged-in user's id, the same as getUser().getId(). */
    public String getId() {
        // Throws NullPointerException when user is null, for example on a FullUser built by the
        // constructor and never given a User.
        return this.user.getId();
    }

    // the same as getUser().getX()
    public Boolean getDemo_flag() {
        // Follows the same null rule as getId, since each of these four delegates dereferences
        // user with no check; this one returns a Boolean object, so unboxing a null result into a
        // boolean throws.
        return this.user.getDemo_flag();
    }

    public String getStc_power() {
        return this.user.getStc_power();
    }

    public String getUserGrade() {
        return this.user.getUserGrade();
    }

    public String getUserName() {
        return this.user.getUserName();
    }

    public String getVersion() {
        return this.version;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public void setAhsFlag(int ahsFlag) {
        this.ahsFlag = ahsFlag;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public void setAreaError(int areaError) {
        this.areaError = areaError;
    }

    public void setAreaErrorTips(String areaErrorTips) {
        this.areaErrorTips = areaErrorTips;
    }

    public void setDataPrivacyAgreement(int dataPrivacyAgreement) {
        this.dataPrivacyAgreement = dataPrivacyAgreement;
    }

    public void setFirstLogin(int firstLogin) {
        this.firstLogin = firstLogin;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setFlowShowFlag(String flowShowFlag) {
        this.flowShowFlag = flowShowFlag;
    }

    public void setMeterFlag(int meterFlag) {
        this.meterFlag = meterFlag;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setPrivacy(int privacy) {
        this.privacy = privacy;
    }

    /**
     * Defaults to 0 like the other int fields; declaring it here rather than at the top does not
     * change its behavior.
     */
    private int privacyFlag;

    public void setPrivacyFlag(int privacyFlag) {
        this.privacyFlag = privacyFlag;
    }

    public void setPvFlag(int pvFlag) {
        this.pvFlag = pvFlag;
    }

    public void setRole(List<String> role) {
        this.role = role;
    }

    public void setStorageFlag(int storageFlag) {
        this.storageFlag = storageFlag;
    }

    public void setSystem(System system) {
        this.system = system;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Prints only role, flag, user and system, with user and system shown through their own
     * toString; the access token and the other fields are left out.
     */
    public String toString() {
        return "FullUser{role=" + this.role + ", flag=" + this.flag + ", user=" + this.user + ", system=" + this.system + '}';
    }
}

/*
 * Bundles four nested parts: an ECUInfo, a parent name, a System and a User. Each part is set and
 * read on its own, with no defaults or checks. toString prints all four, quoting only the parent
 * name.
 */
package com.lorsator.emapp.po;

public class FullUser2 {
    /**
     * Each reference starts null until its setter runs.
     */
    private ECUInfo ecuInfo;
    private String parentName;
    private System systemInfo;
    private User userInfo;

    public ECUInfo getEcuInfo() {
        return this.ecuInfo;
    }

    public String getParentName() {
        return this.parentName;
    }

    public System getSystemInfo() {
        return this.systemInfo;
    }

    public User getUserInfo() {
        return this.userInfo;
    }

    public void setEcuInfo(ECUInfo ecuInfo) {
        this.ecuInfo = ecuInfo;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public void setSystemInfo(System systemInfo) {
        this.systemInfo = systemInfo;
    }

    public void setUserInfo(User userInfo) {
        this.userInfo = userInfo;
    }

    public String toString() {
        return "FullUser2{userInfo=" + this.userInfo + ", systemInfo=" + this.systemInfo + ", parentName='" + this.parentName + '\'' + ", ecuInfo=" + this.ecuInfo + '}';
    }
}

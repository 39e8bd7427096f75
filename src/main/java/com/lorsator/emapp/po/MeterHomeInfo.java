/*
 * Carries display values as Strings, except the int fields duration and meterFlag, with one plain
 * getter and setter per field and no parsing, defaults or derived values. Fields come in families
 * that share a one-letter prefix: b, c, p, s and u each have an Energy and a LifetimeEnergy field,
 * and c, p and u also have a Power field. The class defines no toString, so printing it shows only
 * the class name and hash from Object.
 */
package com.lorsator.emapp.po;

public class MeterHomeInfo {
    /**
     * Each prefixed field is independent; nothing here checks that a LifetimeEnergy value is at
     * least its Energy value, or ties either one to productionEnergy or usageEnergy.
     */
    private String bEnergy;
    private String bLifetimeEnergy;
    private String cEnergy;
    private String cLifetimeEnergy;
    private String cPower;
    private String co2;
    /**
     * duration and meterFlag are the only int fields and read 0 until set, so an unset value
     * cannot be told from a real 0.
     */
    private int duration;
    private String ecuSign;
    private String lastPower;
    private String lifetime;
    private int meterFlag;
    /**
     * meterPercent is a String, so a caller doing arithmetic must parse it and handle null or
     * non-numeric text itself.
     */
    private String meterPercent;
    private String pCo2;
    private String pEnergy;
    private String pLifetimeEnergy;
    private String pPower;
    private String productionEnergy;
    private String sEnergy;
    private String sLifetimeEnergy;
    private String today;
    private String uEnergy;
    private String uLifetimeEnergy;
    private String uPower;
    private String usageEnergy;

    /**
     * By the JavaBeans naming rule, getBEnergy yields the property name BEnergy, not bEnergy,
     * because its first two letters are capitals; a tool that matches accessors to fields by that
     * rule will see a different name from the declared field.
     */
    public String getBEnergy() {
        return this.bEnergy;
    }

    public String getBLifetimeEnergy() {
        return this.bLifetimeEnergy;
    }

    public String getCEnergy() {
        return this.cEnergy;
    }

    public String getCLifetimeEnergy() {
        return this.cLifetimeEnergy;
    }

    public String getCPower() {
        return this.cPower;
    }

    /**
     * co2 and pCo2 are separate fields, and no relation between them is enforced.
     */
    public String getCo2() {
        return this.co2;
    }

    public int getDuration() {
        return this.duration;
    }

    public String getEcuSign() {
        return this.ecuSign;
    }

    public String getLastPower() {
        return this.lastPower;
    }

    public String getLifetime() {
        return this.lifetime;
    }

    public int getMeterFlag() {
        return this.meterFlag;
    }

    public String getMeterPercent() {
        return this.meterPercent;
    }

    public String getPCo2() {
        return this.pCo2;
    }

    public String getPEnergy() {
        return this.pEnergy;
    }

    public String getPLifetimeEnergy() {
        return this.pLifetimeEnergy;
    }

    public String getPPower() {
        return this.pPower;
    }

    public String getProductionEnergy() {
        return this.productionEnergy;
    }

    public String getSEnergy() {
        return this.sEnergy;
    }

    public String getSLifetimeEnergy() {
        return this.sLifetimeEnergy;
    }

    public String getToday() {
        return this.today;
    }

    public String getUEnergy() {
        return this.uEnergy;
    }

    public String getULifetimeEnergy() {
        return this.uLifetimeEnergy;
    }

    public String getUPower() {
        return this.uPower;
    }

    public String getUsageEnergy() {
        return this.usageEnergy;
    }

    /**
     * Setters store the value as given, including null or empty text.
     */
    public void setBEnergy(String bEnergy) {
        this.bEnergy = bEnergy;
    }

    public void setBLifetimeEnergy(String bLifetimeEnergy) {
        this.bLifetimeEnergy = bLifetimeEnergy;
    }

    public void setCEnergy(String cEnergy) {
        this.cEnergy = cEnergy;
    }

    public void setCLifetimeEnergy(String cLifetimeEnergy) {
        this.cLifetimeEnergy = cLifetimeEnergy;
    }

    public void setCPower(String cPower) {
        this.cPower = cPower;
    }

    public void setCo2(String co2) {
        this.co2 = co2;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setEcuSign(String ecuSign) {
        this.ecuSign = ecuSign;
    }

    public void setLastPower(String lastPower) {
        this.lastPower = lastPower;
    }

    public void setLifetime(String lifetime) {
        this.lifetime = lifetime;
    }

    public void setMeterFlag(int meterFlag) {
        this.meterFlag = meterFlag;
    }

    public void setMeterPercent(String meterPercent) {
        this.meterPercent = meterPercent;
    }

    public void setPCo2(String pCo2) {
        this.pCo2 = pCo2;
    }

    public void setPEnergy(String pEnergy) {
        this.pEnergy = pEnergy;
    }

    public void setPLifetimeEnergy(String pLifetimeEnergy) {
        this.pLifetimeEnergy = pLifetimeEnergy;
    }

    public void setPPower(String pPower) {
        this.pPower = pPower;
    }

    public void setProductionEnergy(String productionEnergy) {
        this.productionEnergy = productionEnergy;
    }

    public void setSEnergy(String sEnergy) {
        this.sEnergy = sEnergy;
    }

    public void setSLifetimeEnergy(String sLifetimeEnergy) {
        this.sLifetimeEnergy = sLifetimeEnergy;
    }

    public void setToday(String today) {
        this.today = today;
    }

    public void setUEnergy(String uEnergy) {
        this.uEnergy = uEnergy;
    }

    public void setULifetimeEnergy(String uLifetimeEnergy) {
        this.uLifetimeEnergy = uLifetimeEnergy;
    }

    public void setUPower(String uPower) {
        this.uPower = uPower;
    }

    public void setUsageEnergy(String usageEnergy) {
        this.usageEnergy = usageEnergy;
    }
}

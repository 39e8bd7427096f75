package com.lorsator.emapp.po;

/**
 * Every value except duration and meterFlag is a String, so this class does no numeric parsing.
 * Those two ints read 0 and the rest read null until set.
 */
public class MeterHomeInfo {
    private String bEnergy;
    private String bLifetimeEnergy;
    private String cEnergy;
    private String cLifetimeEnergy;
    private String cPower;
    private String co2;
    private int duration;
    private String ecuSign;
    private String lastPower;
    private String lifetime;
    private int meterFlag;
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
     * Accessor names capitalise the field's first letter, so bEnergy becomes getBEnergy. Under
     * JavaBeans naming, a property name starting with two capitals keeps that case. getBEnergy
     * therefore maps to "BEnergy", not "bEnergy", and reflection-based tools may key these
     * differently from the fields. Renaming a field or its accessor alone breaks that pairing.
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

    public void setBEnergy(String str) {
        this.bEnergy = str;
    }

    public void setBLifetimeEnergy(String str) {
        this.bLifetimeEnergy = str;
    }

    public void setCEnergy(String str) {
        this.cEnergy = str;
    }

    public void setCLifetimeEnergy(String str) {
        this.cLifetimeEnergy = str;
    }

    public void setCPower(String str) {
        this.cPower = str;
    }

    public void setCo2(String str) {
        this.co2 = str;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setEcuSign(String str) {
        this.ecuSign = str;
    }

    public void setLastPower(String str) {
        this.lastPower = str;
    }

    public void setLifetime(String str) {
        this.lifetime = str;
    }

    public void setMeterFlag(int meterFlag) {
        this.meterFlag = meterFlag;
    }

    public void setMeterPercent(String str) {
        this.meterPercent = str;
    }

    public void setPCo2(String str) {
        this.pCo2 = str;
    }

    public void setPEnergy(String str) {
        this.pEnergy = str;
    }

    public void setPLifetimeEnergy(String str) {
        this.pLifetimeEnergy = str;
    }

    public void setPPower(String str) {
        this.pPower = str;
    }

    public void setProductionEnergy(String str) {
        this.productionEnergy = str;
    }

    public void setSEnergy(String str) {
        this.sEnergy = str;
    }

    public void setSLifetimeEnergy(String str) {
        this.sLifetimeEnergy = str;
    }

    public void setToday(String str) {
        this.today = str;
    }

    public void setUEnergy(String str) {
        this.uEnergy = str;
    }

    public void setULifetimeEnergy(String str) {
        this.uLifetimeEnergy = str;
    }

    public void setUPower(String str) {
        this.uPower = str;
    }

    public void setUsageEnergy(String str) {
        this.usageEnergy = str;
    }
}

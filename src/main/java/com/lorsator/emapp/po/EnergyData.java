/*
 * Holds an energy report as plain text values, and nothing here parses, checks or computes them.
 * Each quantity is either a List<String> series or a single String total. Every setter stores the
 * reference it is given, and every getter returns that same reference, so a list changed by one
 * holder is seen by all others. toString prints the totals first and then the series, and it does
 * not check that the series lengths agree.
 */
package com.lorsator.emapp.po;

import java.util.List;

public class EnergyData {
    /**
     * Series fields are List<String>, so a caller that needs numbers must parse each element
     * itself; a field that was never set stays null rather than becoming an empty list.
     */
    private List<String> chargeEnergy;
    /**
     * Totals are single Strings kept apart from their series; no code here ties chargeTotal to the
     * elements of chargeEnergy, so changing the list does not change the total.
     */
    private String chargeTotal;
    private List<String> consumedEnergy;
    private List<String> consumedPower;
    private String consumedTotal;
    private List<String> dischargeEnergy;
    private String dischargeTotal;
    private List<String> exportedEnergy;
    private String exportedTotal;
    private List<String> gridEnergy;
    private List<String> gridPower;
    private List<String> importedEnergy;
    private String importedTotal;
    private List<String> power;
    private List<String> producedEnergy;
    private List<String> producedPower;
    private String producedTotal;
    private List<String> selfUsedEnergy;
    private String selfUsedTotal;
    /**
     * soc is a series like the others, and the class puts no range or format on its elements.
     */
    private List<String> soc;
    private List<String> storageEnergy;
    /**
     * time and timeString are separate lists; nothing here keeps them the same length as each
     * other or as the value series, so an index valid in one may be out of range in another.
     */
    private List<String> time;
    private List<String> timeString;

    /**
     * Getters return the stored list itself, not a copy, and return null when the matching setter
     * has not been called.
     */
    public List<String> getChargeEnergy() {
        return this.chargeEnergy;
    }

    public String getChargeTotal() {
        return this.chargeTotal;
    }

    public List<String> getConsumedEnergy() {
        return this.consumedEnergy;
    }

    public List<String> getConsumedPower() {
        return this.consumedPower;
    }

    public String getConsumedTotal() {
        return this.consumedTotal;
    }

    public List<String> getDischargeEnergy() {
        return this.dischargeEnergy;
    }

    public String getDischargeTotal() {
        return this.dischargeTotal;
    }

    public List<String> getExportedEnergy() {
        return this.exportedEnergy;
    }

    public String getExportedTotal() {
        return this.exportedTotal;
    }

    public List<String> getGridEnergy() {
        return this.gridEnergy;
    }

    public List<String> getGridPower() {
        return this.gridPower;
    }

    public List<String> getImportedEnergy() {
        return this.importedEnergy;
    }

    public String getImportedTotal() {
        return this.importedTotal;
    }

    public List<String> getPower() {
        return this.power;
    }

    public List<String> getProducedEnergy() {
        return this.producedEnergy;
    }

    public List<String> getProducedPower() {
        return this.producedPower;
    }

    public String getProducedTotal() {
        return this.producedTotal;
    }

    public List<String> getSelfUsedEnergy() {
        return this.selfUsedEnergy;
    }

    public String getSelfUsedTotal() {
        return this.selfUsedTotal;
    }

    public List<String> getSoc() {
        return this.soc;
    }

    public List<String> getStorageEnergy() {
        return this.storageEnergy;
    }

    public List<String> getTime() {
        return this.time;
    }

    public List<String> getTimeString() {
        return this.timeString;
    }

    /**
     * Setters keep the caller's list by reference, so later changes the caller makes to that list
     * show through every getter; passing null clears the field.
     */
    public void setChargeEnergy(List<String> chargeEnergy) {
        this.chargeEnergy = chargeEnergy;
    }

    public void setChargeTotal(String chargeTotal) {
        this.chargeTotal = chargeTotal;
    }

    public void setConsumedEnergy(List<String> consumedEnergy) {
        this.consumedEnergy = consumedEnergy;
    }

    public void setConsumedPower(List<String> consumedPower) {
        this.consumedPower = consumedPower;
    }

    public void setConsumedTotal(String consumedTotal) {
        this.consumedTotal = consumedTotal;
    }

    public void setDischargeEnergy(List<String> dischargeEnergy) {
        this.dischargeEnergy = dischargeEnergy;
    }

    public void setDischargeTotal(String dischargeTotal) {
        this.dischargeTotal = dischargeTotal;
    }

    public void setExportedEnergy(List<String> exportedEnergy) {
        this.exportedEnergy = exportedEnergy;
    }

    public void setExportedTotal(String exportedTotal) {
        this.exportedTotal = exportedTotal;
    }

    public void setGridEnergy(List<String> gridEnergy) {
        this.gridEnergy = gridEnergy;
    }

    public void setGridPower(List<String> gridPower) {
        this.gridPower = gridPower;
    }

    public void setImportedEnergy(List<String> importedEnergy) {
        this.importedEnergy = importedEnergy;
    }

    public void setImportedTotal(String importedTotal) {
        this.importedTotal = importedTotal;
    }

    public void setPower(List<String> power) {
        this.power = power;
    }

    public void setProducedEnergy(List<String> producedEnergy) {
        this.producedEnergy = producedEnergy;
    }

    public void setProducedPower(List<String> producedPower) {
        this.producedPower = producedPower;
    }

    public void setProducedTotal(String producedTotal) {
        this.producedTotal = producedTotal;
    }

    public void setSelfUsedEnergy(List<String> selfUsedEnergy) {
        this.selfUsedEnergy = selfUsedEnergy;
    }

    public void setSelfUsedTotal(String selfUsedTotal) {
        this.selfUsedTotal = selfUsedTotal;
    }

    public void setSoc(List<String> soc) {
        this.soc = soc;
    }

    public void setStorageEnergy(List<String> storageEnergy) {
        this.storageEnergy = storageEnergy;
    }

    public void setTime(List<String> time) {
        this.time = time;
    }

    public void setTimeString(List<String> timeString) {
        this.timeString = timeString;
    }

    /**
     * Builds the text by plain concatenation, so a null field prints as null and each list prints
     * through its own toString, e.g. [1.2, 3.4]; totals are quoted and lists are not, and the
     * order differs from the declaration order.
     */
    public String toString() {
        return "EnergyData{chargeTotal='" + this.chargeTotal + '\'' + ", dischargeTotal='" + this.dischargeTotal + '\'' + ", consumedTotal='" + this.consumedTotal + '\'' + ", exportedTotal='" + this.exportedTotal + '\'' + ", importedTotal='" + this.importedTotal + '\'' + ", selfUsedTotal='" + this.selfUsedTotal + '\'' + ", producedTotal='" + this.producedTotal + '\'' + ", chargeEnergy=" + this.chargeEnergy + ", dischargeEnergy=" + this.dischargeEnergy + ", storageEnergy=" + this.storageEnergy + ", power=" + this.power + ", consumedEnergy=" + this.consumedEnergy + ", consumedPower=" + this.consumedPower + ", exportedEnergy=" + this.exportedEnergy + ", importedEnergy=" + this.importedEnergy + ", gridEnergy=" + this.gridEnergy + ", gridPower=" + this.gridPower + ", selfUsedEnergy=" + this.selfUsedEnergy + ", producedEnergy=" + this.producedEnergy + ", producedPower=" + this.producedPower + ", soc=" + this.soc + ", time=" + this.time + ", timeString=" + this.timeString + '}';
    }
}

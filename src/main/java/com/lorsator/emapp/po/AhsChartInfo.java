/*
 * A plain data holder for chart series: a set of parallel string lists (energy, power,
 * state-of-charge and time values) plus single-string totals, filled through setters and read back
 * through getters. All numbers are kept as strings, so any arithmetic or plotting needs parsing by
 * the caller. Nothing here checks that the lists have the same length or that time and timeString
 * line up entry by entry; code that indexes several lists with one index must check the sizes
 * itself. Getters return the stored list object, and setters store the caller's list, so a change
 * made through either side shows up in this object.
 */
package com.lorsator.emapp.po;

import java.util.List;

public class AhsChartInfo {

    /**
     * Per-point series; the matching single value is chargeTotal rather than a sum computed here.
     */
    private List<String> chargeEnergy;

    /**
     * A total kept as one string, separate from the list; nothing recomputes it when chargeEnergy
     * changes, so the two can disagree.
     */
    private String chargeTotal;

    private List<String> consumedEnergy;

    private List<String> consumedPower;

    /**
     * Like the other *Total fields, set on its own and not derived from consumedEnergy.
     */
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
     * Series values stored as strings like the rest; no range is enforced on them.
     */
    private List<String> soc;

    private List<String> storageEnergy;

    /**
     * Two time lists are held side by side; neither is derived from the other, so each must be
     * set.
     */
    private List<String> time;

    private List<String> timeString;

    /**
     * Returns the live list or null if never set; the same holds for every list getter below.
     */
    public List<String> getChargeEnergy() {
        return chargeEnergy;
    }

    public String getChargeTotal() {
        return chargeTotal;
    }

    public List<String> getConsumedEnergy() {
        return consumedEnergy;
    }

    public List<String> getConsumedPower() {
        return consumedPower;
    }

    public String getConsumedTotal() {
        return consumedTotal;
    }

    public List<String> getDischargeEnergy() {
        return dischargeEnergy;
    }

    public String getDischargeTotal() {
        return dischargeTotal;
    }

    public List<String> getExportedEnergy() {
        return exportedEnergy;
    }

    public String getExportedTotal() {
        return exportedTotal;
    }

    public List<String> getGridEnergy() {
        return gridEnergy;
    }

    public List<String> getGridPower() {
        return gridPower;
    }

    public List<String> getImportedEnergy() {
        return importedEnergy;
    }

    public String getImportedTotal() {
        return importedTotal;
    }

    public List<String> getPower() {
        return power;
    }

    public List<String> getProducedEnergy() {
        return producedEnergy;
    }

    public List<String> getProducedPower() {
        return producedPower;
    }

    public String getProducedTotal() {
        return producedTotal;
    }

    public List<String> getSelfUsedEnergy() {
        return selfUsedEnergy;
    }

    public String getSelfUsedTotal() {
        return selfUsedTotal;
    }

    public List<String> getSoc() {
        return soc;
    }

    public List<String> getStorageEnergy() {
        return storageEnergy;
    }

    public List<String> getTime() {
        return time;
    }

    public List<String> getTimeString() {
        return timeString;
    }

    /**
     * Keeps the given reference, so later edits to the caller's list change this object too; the
     * same holds for every list setter.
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

    @Override
    public String toString() {
        // Prints only the list fields; the five *Total values are not part of this text.
        return "AhsChartInfo{" +
                "chargeEnergy=" + chargeEnergy +
                ", dischargeEnergy=" + dischargeEnergy +
                ", storageEnergy=" + storageEnergy +
                ", power=" + power +
                ", consumedEnergy=" + consumedEnergy +
                ", consumedPower=" + consumedPower +
                ", exportedEnergy=" + exportedEnergy +
                ", importedEnergy=" + importedEnergy +
                ", gridEnergy=" + gridEnergy +
                ", gridPower=" + gridPower +
                ", selfUsedEnergy=" + selfUsedEnergy +
                ", producedEnergy=" + producedEnergy +
                ", producedPower=" + producedPower +
                ", soc=" + soc +
                ", time=" + time +
                ", timeString=" + timeString +
                '}';
    }
}

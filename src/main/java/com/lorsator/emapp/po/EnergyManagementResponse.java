/*
 * Wraps a response whose data object carries a boolean flag and a list of strings; the
 * @SerializedName keys tell Gson which JSON names fill each field.
 */
package com.lorsator.emapp.po;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class EnergyManagementResponse {
    /**
     * If the JSON has no data key, Gson leaves this null, so callers of getData() must check it
     * before reading the nested fields.
     */
    @SerializedName("data")
    private EnergyManagementData data;

    public static class EnergyManagementData {
        /**
         * A missing key leaves the primitive at false and the list at null.
         */
        @SerializedName("energyManagementMenuFlag")
        private boolean energyManagementMenuFlag;
        @SerializedName("functionList")
        private List<String> functionList;

        public List<String> getFunctionList() {
            return this.functionList;
        }

        public boolean isEnergyManagementMenuFlag() {
            return this.energyManagementMenuFlag;
        }

        public void setEnergyManagementMenuFlag(boolean energyManagementMenuFlag) {
            this.energyManagementMenuFlag = energyManagementMenuFlag;
        }

        public void setFunctionList(List<String> functionList) {
            this.functionList = functionList;
        }
    }

    public EnergyManagementData getData() {
        return this.data;
    }

    public void setData(EnergyManagementData data) {
        this.data = data;
    }
}

package com.lorsator.emapp.po;

import java.util.List;

import m6.c_2;

/**
 * The nested data object stays null until set, so callers need a null check before reading the
 * flag or the list.
 */
public class EnergyManagementResponse {
    @c_2("data")
    private EnergyManagementData data;

    public static class EnergyManagementData {
        /**
         * Each annotation string equals its field name. Unset, the boolean flag reads false, never
         * null.
         */
        @c_2("energyManagementMenuFlag")
        private boolean energyManagementMenuFlag;
        @c_2("functionList")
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

        public void setFunctionList(List<String> list) {
            this.functionList = list;
        }
    }

    public EnergyManagementData getData() {
        return this.data;
    }

    public void setData(EnergyManagementData energyManagementData) {
        this.data = energyManagementData;
    }
}

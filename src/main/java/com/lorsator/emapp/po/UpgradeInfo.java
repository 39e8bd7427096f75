/*
 * Nested holder for an upgrade status reply: an int code and a DataBean. The DataBean splits into
 * needUpgrade and upgrading. needUpgrade holds ecu and dc lists whose entries each carry a device
 * id with its current and new version strings, and upgrading holds plain string lists for ecu and
 * dc. Every level is set and read through setters and getters with no checks, and any level never
 * set is null, so callers must check each step of a chain such as
 * getData().getNeedUpgrade().getEcu().
 */
package com.lorsator.emapp.po;

import java.util.List;

public class UpgradeInfo {

    /**
     * code is a primitive int and reads 0 when never set.
     */
    private int code;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {

        private NeedUpgradeBean needUpgrade;
        private UpgradingBean upgrading;

        public NeedUpgradeBean getNeedUpgrade() {
            return needUpgrade;
        }

        public UpgradingBean getUpgrading() {
            return upgrading;
        }

        public void setNeedUpgrade(NeedUpgradeBean needUpgrade) {
            this.needUpgrade = needUpgrade;
        }

        public void setUpgrading(UpgradingBean upgrading) {
            this.upgrading = upgrading;
        }

        /**
         * needUpgrade keeps full version details per device, while UpgradingBean below holds only
         * strings for the same ecu and dc groups.
         */
        public static class NeedUpgradeBean {
            private List<EcuBean> ecu;
            private List<DcBean> dc;

            public List<EcuBean> getEcu() {
                return ecu;
            }

            public List<DcBean> getDc() {
                return dc;
            }

            public void setEcu(List<EcuBean> ecu) {
                this.ecu = ecu;
            }

            public void setDc(List<DcBean> dc) {
                this.dc = dc;
            }

            /**
             * EcuBean and DcBean have the same three fields but are separate types, so a list of
             * one cannot be assigned where a list of the other is expected.
             */
            public static class EcuBean {

                private String deviceId;
                private String currentVersion;
                /**
                 * Versions are kept as strings and never compared here, so deciding whether
                 * newVersion is later than currentVersion is left to the caller.
                 */
                private String newVersion;

                public String getDeviceId() {
                    return deviceId;
                }

                public String getCurrentVersion() {
                    return currentVersion;
                }

                public String getNewVersion() {
                    return newVersion;
                }

                public void setDeviceId(String deviceId) {
                    this.deviceId = deviceId;
                }

                public void setCurrentVersion(String currentVersion) {
                    this.currentVersion = currentVersion;
                }

                public void setNewVersion(String newVersion) {
                    this.newVersion = newVersion;
                }
            }

            public static class DcBean {

                private String deviceId;
                private String currentVersion;
                private String newVersion;

                public String getDeviceId() {
                    return deviceId;
                }

                public String getCurrentVersion() {
                    return currentVersion;
                }

                public String getNewVersion() {
                    return newVersion;
                }

                public void setDeviceId(String deviceId) {
                    this.deviceId = deviceId;
                }

                public void setCurrentVersion(String currentVersion) {
                    this.currentVersion = currentVersion;
                }

                public void setNewVersion(String newVersion) {
                    this.newVersion = newVersion;
                }
            }
        }

        /**
         * UpgradingBean's lists hold bare strings with no version fields, and what each string
         * contains is not defined here.
         */
        public static class UpgradingBean {
            private List<String> ecu;
            private List<String> dc;

            public List<String> getEcu() {
                return ecu;
            }

            public List<String> getDc() {
                return dc;
            }

            public void setEcu(List<String> ecu) {
                this.ecu = ecu;
            }

            public void setDc(List<String> dc) {
                this.dc = dc;
            }
        }
    }
}

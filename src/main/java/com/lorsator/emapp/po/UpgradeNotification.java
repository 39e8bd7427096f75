package com.lorsator.emapp.po;

import java.util.List;
import java.util.Map;

/**
 * Answer of the upgrade notification: {"code": int, "data": {"list": [...]}}. A non-empty list
 * means a device upgrade is announced; callers only check its size.
 */
public class UpgradeNotification {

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
        private List<Map<String, Object>> list;

        public List<Map<String, Object>> getList() {
            return list;
        }

        public void setList(List<Map<String, Object>> list) {
            this.list = list;
        }
    }
}

/*
 * A plain data holder for the message-list answer, with one nested class for each level of the
 * JSON: MessageInfo, then DataBean, then a list of ListBean. It has only getters and setters and
 * does no parsing or checking of its own.
 */
package com.lorsator.emapp.po;

import java.util.List;

/**
 * Answer of the message list: {"code": int, "data": {"list": [ListBean...]}}. Types 6 and 7 are
 * shown as a dialog; onlineDatetime is yyyy-MM-dd.
 */
public class MessageInfo {

    /**
     * The answer's status code. It is only stored here; any success check is left to the caller.
     */
    private int code;
    /**
     * Stays null until setData is called, so callers should check it before reading the list.
     */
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
        /**
         * Null until setList is called; an answer with no messages may leave it null or empty.
         */
        private List<ListBean> list;

        public List<ListBean> getList() {
            return list;
        }

        public void setList(List<ListBean> list) {
            this.list = list;
        }

        public static class ListBean {
            /**
             * 0 until set. Only the values 6 and 7 are singled out, as dialogs.
             */
            private int type;
            /**
             * Kept as the raw yyyy-MM-dd text; it is not parsed into a date here.
             */
            private String onlineDatetime;
            private String detail;
            private String newVersion;
            private String description;
            /**
             * Held as text, not as a number, exactly as the answer gives it.
             */
            private String versionId;

            public int getType() {
                return type;
            }

            public void setType(int type) {
                this.type = type;
            }

            public String getOnlineDatetime() {
                return onlineDatetime;
            }

            public void setOnlineDatetime(String onlineDatetime) {
                this.onlineDatetime = onlineDatetime;
            }

            public String getDetail() {
                return detail;
            }

            public void setDetail(String detail) {
                this.detail = detail;
            }

            public String getNewVersion() {
                return newVersion;
            }

            public void setNewVersion(String newVersion) {
                this.newVersion = newVersion;
            }

            public String getDescription() {
                return description;
            }

            public void setDescription(String description) {
                this.description = description;
            }

            public String getVersionId() {
                return versionId;
            }

            public void setVersionId(String versionId) {
                this.versionId = versionId;
            }
        }
    }
}

package com.lorsator.emapp.po;

/**
 * Answer of the message status report: {"code": int, "data": {"flag": boolean}}, flag = the
 * message counts as read.
 */
public class MessageStatus {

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
        private boolean flag;

        public boolean isFlag() {
            return flag;
        }

        public void setFlag(boolean flag) {
            this.flag = flag;
        }
    }
}

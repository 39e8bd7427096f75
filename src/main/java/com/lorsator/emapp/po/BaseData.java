package com.lorsator.emapp.po;

/**
 * The cloud's response envelope: {"code": int, "message": String, "data": T}. code 1 is success,
 * 8 an invalid token, 9999 a forced logout (see network.ResponseCodes); message is the text the
 * app shows to the user.
 */
public class BaseData<T> {
    private int code;
    private String message;
    private T data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}

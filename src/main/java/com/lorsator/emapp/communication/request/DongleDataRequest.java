/*
 * Sends a payload through the application's global helper and waits for its callback reply, then
 * turns a hex string answer back into bytes. sendData strips trailing newline bytes and posts the
 * rest. It then polls a shared two-slot array that the callback fills with the reply data and
 * code. It returns the decoded bytes only when the code matches StatusCode.Success, and null
 * otherwise. receiveData wraps whatever sendData returned, together with the request id and data
 * map, into a ResponseData.
 */
package com.lorsator.emapp.communication.request;

import android.util.Log;

import common.ResponseData;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.communication.bean.Request;

import device.protocol.StatusCode;
import app.bluetooth.ResultCallback;
import app.util2.DateUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import com.alibaba.fastjson.JSON;

public class DongleDataRequest implements IDataRequest<byte[], ResponseData> {

    private static final String TAG = "DongleDataRequest";

    /**
     * Stores the current time and a connection flag in the application extras; sendData sets the
     * flag to "true" before posting, whatever the outcome.
     */
    private void setConnectedStatus(String flag) {
        Date now = new Date(System.currentTimeMillis());
        Map<String, Object> extras = new HashMap<>();
        extras.put("time", DateUtils.formatDate(now, "yyyy-MM-dd HH:mm:ss"));
        extras.put("flag", flag);
        BaseApplication.setExtras(extras);
    }

    @Override
    public ResponseData receiveData(byte[] reply, Request request) {
        Log.i(TAG, "receive:" + request.getRequestId() + " reply:" + Arrays.toString(reply));
        String requestId = request.getRequestId();
        Map<String, Object> map = request.getMapData();
        ResponseData data = new ResponseData();
        data.setMapData(map);
        data.setRequestId(requestId);
        data.setData(reply);
        // A null reply leaves the status unset here.
        if (reply != null) {
            data.setStatus(200);
        }
        return data;
    }

    @Override
    public byte[] sendData(Request request) {
        byte[] reply = null;
        byte[] data = request.getData();
        Log.i(TAG, "send requestId:" + request.getRequestId());
        setConnectedStatus("true");
        // Slot 0 holds the hex data and slot 1 the code; both start empty, and an empty code means
        // the callback has not run yet. Access is synchronized on the array because the callback
        // may run on another thread.
        final String[] result = {"", ""};
        int length = data.length;
        int trailingNewlines = 0;
        // 遍历字节数组并统计结尾的换行符数量
        while (trailingNewlines < data.length && data[data.length - 1 - trailingNewlines] == '\n') {
            trailingNewlines++;
        }
        int newLength = length - trailingNewlines;
        // 创建一个新的临时数组，长度为去除换行符后的长度
        byte[] tempBuffer = new byte[newLength];
        // 使用System.arraycopy进行数组复制，将除去换行符后的数据放入tempBuffer
        System.arraycopy(data, 0, tempBuffer, 0, newLength);
        String input = new String(tempBuffer);
        // 创建一个StringBuilder来存储16进制格式的字符串
        StringBuilder hexStringBuilder = new StringBuilder();
        // 遍历byte[]数组，将每个字节转换为16进制并追加到StringBuilder中
        for (int i = 0; i < tempBuffer.length; i++) {
            hexStringBuilder.append(String.format("%02x ", tempBuffer[i]));
        }
        Log.w("sssss", "send(str): " + input);
        Log.w("sssss", "send(byte[]): " + hexStringBuilder);
        BaseApplication.globalHelper.postAndGet(tempBuffer, new ResultCallback<String>() {
            @Override
            public void onResponse(String response, int status) {
                Map<String, Object> responseMap = JSON.parseObject(response, Map.class);
                synchronized (result) {
                    result[0] = (String) responseMap.get("data");
                    result[1] = (String) responseMap.get("code");
                }
                Log.i("twt", "postAndGet:" + status);
            }
        });
        // The wait is at most five 2-second sleeps, about 10 s; the loop stops early once the code
        // is non-empty, or once it is null because the reply had no code.
        int sleepTime = (int) Math.ceil(5.0);
        int sleepCount = 0;
        while (true) {
            synchronized (result) {
                if (result[1] == null || !result[1].isEmpty()) {
                    break;
                }
            }
            sleepCount++;
            try {
                Thread.sleep(2000);
            } catch (Exception e) {

            }
            if (sleepCount >= sleepTime) {
                break;
            }
        }
        final String hexData;
        final String code;
        synchronized (result) {
            hexData = result[0];
            code = result[1];
        }
        if (hexData == null || hexData.isEmpty()) {
            return reply;
        }
        // Each byte needs two hex digits, so an odd length cannot be decoded.
        if (hexData.length() % 2 != 0) {
            return reply;
        }
        if (code == null || code.isEmpty()
                || !StatusCode.Success.getCode().equals(code)) {
            return reply;
        }
        // Pairs of hex digits become bytes: "0aff" gives 0x0A and 255, which the cast stores as
        // -1.
        reply = new byte[hexData.length() / 2];
        for (int i = 0; i < reply.length; i++) {
            reply[i] = (byte) Integer.parseInt(hexData.substring(i * 2, i * 2 + 2), 16);
        }
        return reply;
    }

}

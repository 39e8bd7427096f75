/*
 * Sends a payload over the Bluetooth link in BlufiManager and blocks until a matching reply
 * arrives or about ten seconds pass. sendData registers a response listener before posting the
 * data, then waits on a CompletableFuture that the listener, a timeout or an exception settles.
 * The result is the JSON of the first reply entry whose identifier matches the request id, or an
 * empty string. receiveData returns that string unchanged.
 */
package com.lorsator.emapp.communication.request;

import android.os.Build;
import android.util.Log;

import com.lorsator.emapp.communication.bean.Request;

import device.protocol.ResultCode;
import app.bluetooth.BlufiManager;
import app.util2.ParseUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import com.alibaba.fastjson.JSON;

public class AHSDataRequest implements IDataRequest<String, String> {
    private static final String TAG = "AHSDataRequest";

    @Override
    public String receiveData(String reply, Request request) {
        return reply;
    }

    @Override
    public String sendData(Request request) {
        Log.i("twt", "AHSDataRequest sendData");
        byte[] data = request.getData();
        String requestId = request.getRequestId();
        CompletableFuture<String> future = new CompletableFuture<>();
        // The listener is set before postCustomData so that a reply arriving at once still finds
        // it.
        BlufiManager.setResponseListener(new BlufiManager.ResponseListener() {
            @Override
            public void onResponse(Map<String, Object> response) {
                int msgWhat = (int) ParseUtils.parseNumberSafe(String.valueOf(response.get("msgWhat")));
                // Only message types 9002, 9004, 9005 and 9006 are handled; any other type leaves
                // the future pending.
                switch (msgWhat) {
                    case 9002:
                    case 9004:
                    case 9005:
                    case 9006:
                        if ("success".equalsIgnoreCase(String.valueOf(response.get("result")))) {
                            List<Map<String, Object>> listAllData = ParseUtils.parseObjectMapList(String.valueOf(response.get("data")));
                            Log.d(TAG, "listAllData=" + listAllData);
                            if (listAllData != null && !listAllData.isEmpty()) {
                                String identifier = String.valueOf(listAllData.get(0).get("identifier"));
                                // A reply for another id returns without completing, so the wait
                                // continues for the next message; a failed result or an empty list
                                // instead completes with an empty string.
                                if (requestId.equalsIgnoreCase(identifier)) {
                                    double code = ResultCode.successCode.getCode();
                                    double retCode = ParseUtils.parseNumberSafe(String.valueOf(listAllData.get(0).get("code")));
                                    // 比较结果未被使用，回包无论code如何都会返回
                                    int codeComparison = code > retCode ? 1 : code == retCode ? 0 : -1;
                                    future.complete(JSON.toJSONString(listAllData.get(0)));
                                }
                                return;
                            }
                        }
                        future.complete("");
                        break;
                }
            }
        });
        BlufiManager.postCustomData(data);
        String reply = null;
        try {
            // On Android 12 and later, orTimeout fails the future with a TimeoutException, which
            // the catch below turns into an empty string; older versions start a thread that
            // completes it with an empty string after 10 s.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                future.orTimeout(10, TimeUnit.SECONDS);
            } else {
                new Thread(() -> {
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!future.isDone()) {
                        Log.d(TAG, requestId + "Bluetooth receive time out!");
                        future.complete("");
                    }
                }).start();
            }
            // get() blocks the calling thread until the future is settled.
            reply = future.thenApply((reply1 -> reply1)).get();
        } catch (Exception e) {
            Log.d(TAG, requestId + "- Exception =" + e.toString());
            reply = "";
        }
        return reply;
    }

}

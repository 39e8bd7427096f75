package com.lorsator.emapp.communication.request;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.communication.bean.Request;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import app.bluetooth.BlufiManager;
import app.util2.ParseUtils;
import common.ResponseData;

/**
 * Client type "LAN", "BltConnected" and any other type not named in RequestSender: a storage
 * device reached over the LAN or over BluFi.
 * <ul>
 * <li>BluFi (ApStorageInfo.isBluFiFlag()): the request bytes go out with
 * BlufiManager.postCustomData; the reply is the "data" text of the first BluFi reply (msgWhat
 * 9002/9004/9005/9006) whose first entry answers the request (same "messageid" as the request
 * id, or same "identifier" as the request's), waiting at most 10 s.</li>
 * <li>LAN: the same TCP exchange as EcuTcpDataRequest (port 8899 of the local IP, APS-framed
 * reply).</li>
 * </ul>
 */
public class LXDataRequest implements IDataRequest<byte[], ResponseData> {

    @Override
    public byte[] sendData(Request request) {
        if (!BaseApplication.getApStorageInfo().isBluFiFlag()) {
            return new EcuTcpDataRequest().sendData(request);
        }
        CompletableFuture<byte[]> future = new CompletableFuture<>();
        BlufiManager.setResponseListener(response -> {
            int msgWhat = (int) ParseUtils.parseNumberSafe(String.valueOf(response.get("msgWhat")));
            if (msgWhat != 9002 && msgWhat != 9004 && msgWhat != 9005 && msgWhat != 9006) {
                return;
            }
            if (!"success".equalsIgnoreCase(String.valueOf(response.get("result")))) {
                future.complete(null);
                return;
            }
            String text = String.valueOf(response.get("data"));
            List<Map<String, Object>> list = ParseUtils.parseObjectMapList(text);
            if (!list.isEmpty() && answers(request, list.get(0))) {
                future.complete(text.getBytes(StandardCharsets.UTF_8));
            }
        });
        BlufiManager.postCustomData(request.getData());
        try {
            return future.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean answers(Request request, Map<String, Object> reply) {
        if (reply.get("messageid") != null) {
            return String.valueOf(reply.get("messageid")).equalsIgnoreCase(request.getRequestId());
        }
        if (reply.get("identifier") != null && request.getMapHttp() != null) {
            return String.valueOf(reply.get("identifier")).equalsIgnoreCase(String.valueOf(request.getMapHttp().get("identifier")));
        }
        return true;
    }

    @Override
    public ResponseData receiveData(byte[] reply, Request request) {
        ResponseData data = new ResponseData();
        data.setMapData(request.getMapData());
        data.setRequestId(request.getRequestId());
        data.setData(reply);
        if (reply != null) {
            data.setStatus(200);
        }
        return data;
    }
}

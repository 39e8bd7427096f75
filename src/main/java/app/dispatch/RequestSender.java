/*
 * Turns a client type and JSON text into a Request and an IDataRequest, then passes both to the
 * RequestDispatcher. The dispatcher answers through the callback on a worker thread. sendAndWait
 * wraps send with a latch, giving callers a blocking call with a timeout.
 */
package app.dispatch;

import android.text.TextUtils;
import android.util.Log;

import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationResolve;
import com.lorsator.emapp.communication.bean.Request;
import com.lorsator.emapp.communication.request.AHSDataRequest;
import com.lorsator.emapp.communication.request.DongleDataRequest;
import com.lorsator.emapp.communication.request.EcuTcpDataRequest;
import com.lorsator.emapp.communication.request.HttpDataRequest;
import com.lorsator.emapp.communication.request.IDataRequest;
import com.lorsator.emapp.communication.request.LXDataRequest;
import com.lorsator.emapp.communication.request.MqttDataRequest;
import com.lorsator.emapp.communication.request.RequestCallback;
import com.lorsator.emapp.communication.request.TcpDataRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import com.alibaba.fastjson.JSON;

import common.ByteUtils;
import common.ResponseData;

/**
 * 请求发送器
 * <p>
 * 核心功能：
 * 1.按客户端类型创建IDataRequest
 * 2.把请求交给调度器发送，实现异步响应
 */
public class RequestSender {
    private final RequestDispatcher dispatcher;
    private final String sessionId;

    public RequestSender(RequestDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        // Gives 32 hex characters: a random UUID with its hyphens removed.
        this.sessionId = String.valueOf(UUID.randomUUID()).replace("-", "");
    }

    /**
     * 按客户端类型创建IDataRequest，蓝牙未连接时返回null
     */
    private IDataRequest createRequest(String type) {
        Log.i("twt", "clientType:" + type);
        return switch (type) {
            case "TCP" -> new TcpDataRequest();
            // A null result makes RequestDispatcher.sendRequest drop the request, so its callback
            // is never called.
            case "BltUnConnected" -> null;// 蓝牙未连接，不创建IDataRequest
            case "HTTP" -> new HttpDataRequest();
            case "MQTT" -> new MqttDataRequest();
            case "DONGLE" -> new DongleDataRequest();
            case "AHS" -> new AHSDataRequest();
            case "AP" -> new EcuTcpDataRequest();
            // Any type not listed gets an LXDataRequest, including names the dispatcher uses such
            // as LAN.
            default -> new LXDataRequest();
        };

    }

    /**
     * 发送数据包
     *
     * @param clientType        客户端类型，决定创建的IDataRequest
     * @param payload           JSON 格式的指令内容
     * @param requestId         请求ID
     * @param resultCallback    回调
     */
    public void send(String clientType, String payload, String requestId, RequestCallback<StorageCommunicationResolve> resultCallback) {
        // 放一起,下层使用
        Map meta = new HashMap<>();
        // meta receives the top-level keys of the payload. If parsing fails it stays empty, and
        // the request is still sent with the raw payload.
        if (!TextUtils.isEmpty(payload)) {
            try {
                Map map = JSON.parseObject(payload, HashMap.class);
                meta.putAll(map);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The bytes use the platform's default charset.
        Request request = new Request(requestId, payload.getBytes(), meta, null, null);
        IDataRequest iDataRequest = createRequest(clientType);
        dispatcher.sendRequest(request, resultCallback, iDataRequest);
    }

    /**
     * Sends like send() and blocks the calling worker thread until the request completes or
     * timeoutMs passes. Returns the reply text: the payload of a byte reply (ResponseData, read
     * with ByteUtils.readFrame) or a string reply as it is; null when the request failed, was
     * dropped (Bluetooth not connected) or timed out.
     */
    public String sendAndWait(String clientType, String payload, String requestId, long timeoutMs) {
        // A one-element array lets the lambda store the result. Because countDown happens-before
        // await returns, this thread sees the stored value.
        final Object[] reply = {null};
        final CountDownLatch latch = new CountDownLatch(1);
        RequestCallback callback = result -> {
            reply[0] = result;
            latch.countDown();
        };
        send(clientType, payload, requestId, callback);
        try {
            // The boolean result is ignored. On timeout, or when the request was dropped so the
            // callback never runs, reply is normally still null. In that case null is returned
            // after the full wait.
            latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        if (reply[0] instanceof ResponseData) {
            byte[] data = ((ResponseData) reply[0]).getData();
            return data == null ? null : ByteUtils.readFrame(data);
        }
        // Any other non-null reply becomes its String.valueOf text.
        return reply[0] == null ? null : String.valueOf(reply[0]);
    }

    public RequestDispatcher getDispatcher() {
        return dispatcher;
    }

    /**
     * Returns the same dispatcher as getDispatcher.
     */
    public RequestDispatcher getRequestManager() {
        return dispatcher;
    }
}

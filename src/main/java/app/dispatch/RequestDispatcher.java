/*
 * Runs queued requests one at a time through the IDataRequest given with each request, and passes
 * each result to that request's callback. sendRequest marks the ID active, stores the callback and
 * handler under that ID, queues the request and starts processing if the dispatcher is idle.
 * processNextRequest takes the next request and runs it on a new thread. When executeRequest ends
 * it calls processNextRequest again, so the chain goes on until the queue is empty. Clearing the
 * active IDs makes every queued request be skipped.
 */
package app.dispatch;

import app.device.AhsDeviceClient;
import app.device.DefaultDeviceClient;
import app.device.DeviceClient;
import app.device.DongleDeviceClient;
import app.device.IdleDeviceClient;
import app.device.LxDeviceClient;

import android.util.Log;

import com.lorsator.emapp.communication.bean.Pair;
import com.lorsator.emapp.communication.bean.Request;
import com.lorsator.emapp.communication.request.IDataRequest;
import com.lorsator.emapp.communication.request.RequestCallback;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 请求调度器.
 * <p>
 * 核心功能：
 * 1.请求调度.
 * ①. 按顺序逐个发送队列中的请求
 * ②. 跳过已被取消的请求
 * <p>
 * 2.请求容器.
 * ①. 获取结果,并返回给请求的回调接口，实现异步响应
 */
public class RequestDispatcher {
    private final DeviceClient transport;
    private final Thread workerThread;
    // 1. 用 Map 保存待处理请求，按请求 ID 查找回调和数据请求
    private final Map<String, Pair<RequestCallback, IDataRequest>> pendingRequests = new ConcurrentHashMap<>();
    // 2. 发送队列：异步任务
    private final BlockingQueue<Request> requestQueue = new LinkedBlockingQueue<>();
    // 3. 活跃请求 ID 集合（用于判断某个 Request 是否已被取消）
    private final Set<String> activeRequestIds = ConcurrentHashMap.newKeySet();

    /**
     * True from the moment processNextRequest finds a queued request until it finds the queue
     * empty. It is read and written only under this object's lock, so a second chain cannot start
     * while a request is running.
     */
    private boolean processing = false;

    public RequestDispatcher(String deviceType) {
        this.transport = createTransport(deviceType);
        // 启动工作线程
        this.workerThread = new Thread(this::runWorker);
        this.workerThread.start();
    }

    /**
     * Any type other than the four listed falls back to LxDeviceClient.
     */
    private DeviceClient createTransport(String deviceType) {
        Log.i("twt", "client:" + deviceType);
        return switch (deviceType) {
            case "LAN" -> new DefaultDeviceClient();
            case "AHS" -> new AhsDeviceClient();
            case "AP" -> new IdleDeviceClient();
            case "DONGLE" -> new DongleDeviceClient();
            default -> new LxDeviceClient();
        };
    }

    private void executeRequest(IDataRequest iDataRequest, Request request, RequestCallback requestCallback) {
        // Set just before the callback gets the real result. If onRequestCompleted itself throws,
        // the catch block then does not call the callback a second time with null.
        boolean completed = false;
        try {
            Log.i("twt","client="+iDataRequest);
            Object object = iDataRequest.receiveData(iDataRequest.sendData(request), request);
            // 清理内存并服务回调结果
            activeRequestIds.remove(request.getRequestId());
            onRequestFinished(request.getRequestId());
            completed = true;
            requestCallback.onRequestCompleted(object);
        } catch (Exception e) {
            Log.i("twt", "sendDataToBluetoothDevice error:" + e.getMessage());
            activeRequestIds.remove(request.getRequestId());
            onRequestFinished(request.getRequestId());
            if (!completed) requestCallback.onRequestCompleted(null);
        } finally {
            processNextRequest();
        }
    }

    private void onRequestFinished(String requestId) {
        pendingRequests.remove(requestId);
    }

    /**
     * The emptiness check and take both happen under the lock, and only this method takes from the
     * queue, so take does not block here. A skipped request, either cancelled or with no stored
     * pair, moves straight on to the next one by recursion.
     */
    private synchronized void processNextRequest() {
        if (requestQueue.isEmpty()) {
            processing = false;
            return;
        } else {
            processing = true;
        }
        try {
            Request request = requestQueue.take();
            String requestId = request.getRequestId();
            if (activeRequestIds.contains(requestId)) {
                Pair<RequestCallback, IDataRequest> pair = pendingRequests.get(requestId);
                if (pair != null) dispatchRequest(request, pair.callback, pair.client);
                else processNextRequest();
            } else {
                // 请求已被取消，跳过发送
                processNextRequest();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void runWorker() {
    }

    private <T, R> void dispatchRequest(Request request, RequestCallback<R> callback, IDataRequest<T, R> client) {
        new Thread(() -> executeRequest(client, request, callback)).start();
    }


    /**
     * Clears only the active IDs. Queued requests are then skipped without their callbacks being
     * called, while a request already running still finishes and reports.
     */
    public void cancelAllRequests() {
        Log.i("twt", "cancelAllRequests");
        activeRequestIds.clear();
    }

    public void disconnect() {
        transport.connectDevice();
    }

    /**
     * A null iDataRequest drops the request without queueing it or calling the callback. Reusing a
     * live ID replaces its stored callback. Once one run removes the ID, any other queued copy is
     * skipped.
     */
    public void sendRequest(Request request, RequestCallback resultCallback, IDataRequest iDataRequest) {
        if (iDataRequest != null) {
            String requestId = request.getRequestId();
            activeRequestIds.add(requestId); // 标记为活跃
            pendingRequests.put(requestId, new Pair<>(resultCallback, iDataRequest));
            Log.i("twt", "activeRequests:" + activeRequestIds);
            try {
                requestQueue.put(request);
                synchronized (this) {
                    // The put happens before this check. Either a running chain will take the new
                    // request, or processing is false and this call starts a new chain.
                    if (!processing) processNextRequest();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}

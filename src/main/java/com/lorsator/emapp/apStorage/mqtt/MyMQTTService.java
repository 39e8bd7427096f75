/*
 * A background service that keeps one MQTT client connected for the current storage device and
 * relays its traffic as broadcasts. Startup builds the client and its options, then
 * subscribeAndConnect either fetches the device list, when no current device id is set, or adds
 * that device's topics and connects. Blocking server lookups run on worker threads and hand their
 * results to the handler as message 1 (MQTT credentials) or message 2 (device list). The handler
 * updates the shared storage info and then calls subscribeAndConnect again. Connect failures, lost
 * connections and a missing network all lead back to reconnect, which retries every 5 s until
 * onDestroy sets destroyed and clears the handler queue. Connect results and incoming payloads are
 * broadcast with the action mqtt_service.
 */
package com.lorsator.emapp.apStorage.mqtt;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import app.ack.AckMode;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationResolve;
import com.lorsator.emapp.apStorage.bean.StorageDeviceInfo;

import info.mqtt.android.service.MqttAndroidClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import observer.EcuAdapter;

import ssl.CertPinner;

import app.util.ApiUrls;

import app.util2.DateUtils;
import app.util2.ParseUtils;
import com.alibaba.fastjson.JSON;

public class MyMQTTService extends Service {
    public static final String TAG = MyMQTTService.class.getSimpleName();
    /**
     * Static so that the static publishMessage can reach it. Each run of createClient replaces it
     * with a new instance, and publishMessage checks for it being null before the first one
     * exists.
     */
    private static MqttAndroidClient mqttClient;
    /**
     * Topic parts that are joined with a device id. With the MQTT flag set and device D1,
     * subscribeAndConnect uses /properties/PCS/D1/get_reply and /properties/PCS/D1/set_reply.
     * Without the flag it uses storage/enddevice/D1/#, where # matches every level below the
     * device.
     */
    private static String topicPrefix = "storage/enddevice/";
    private static String propertiesTopic = "/properties/PCS/";
    private static String wildcardSuffix = "/#";
    private static String setReplySuffix = "/set_reply";
    private static String getReplySuffix = "/get_reply";
    private static String endDeviceTopic = "storage/enddevice/";
    private MqttConnectOptions connectOptions;
    private StorageCommunicationResolve authResolver;
    private StorageCommunicationResolve storageResolver;
    /**
     * The topics to subscribe to after each successful connect. subscribeAndConnect only ever
     * appends to this list, so each pass adds the current device's topics again, and onSuccess
     * subscribes to every entry, including those of earlier devices.
     */
    private List<String> subscribedTopics = new ArrayList<>();
    private int retryCount = 0; // 当前重试次数
    private Map<String, Object> params = new HashMap<>(); // 参数
    private EcuAdapter listener;
    /**
     * Set first thing in onDestroy. The handler and reconnect check it, so results and retries
     * that arrive later do nothing.
     */
    private boolean destroyed = false;
    private IMqttActionListener mqttActionListener = new IMqttActionListener() {

        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            try {
                retryCount = 1; // 在成功时重置重试次数
                // Subscriptions are made only after the connection succeeds, at QoS 2. The clean
                // session set in createClient makes the broker drop the old subscriptions, so they
                // are renewed on every connect.
                for (String topic : subscribedTopics) {
                    mqttClient.subscribe(topic, 2);
                }
                // Receivers registered for mqtt_service read the outcome from the connectStatus
                // extra. If a subscribe call throws, the catch skips this broadcast.
                Intent intent = new Intent();//创建Intent对象
                intent.putExtra("connectStatus", "success");
                intent.setAction("mqtt_service");//设置Action标识
                sendBroadcast(intent);//发送广播
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            exception.printStackTrace();
            // A failed connect sets the status flag to false and informs receivers. After 5000 ms
            // it calls reconnect, which fetches the credentials from the server again before the
            // next attempt.
            retryCount++;
            setStatusFlag("false"); // 更新状态标志为失败
            Intent intent = new Intent();//创建Intent对象
            intent.putExtra("connectStatus", "fail");
            intent.setAction("mqtt_service");//设置Action标识
            sendBroadcast(intent);//发送广播
            // 计划进行重连
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reconnect();
                }
            }, 5000);
        }
    };
    private MqttCallback mqttCallback = new MqttCallback() {
        int lostCount = 0;

        @Override
        public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            lostCount = 0;
            // The payload is decoded with the platform default charset, which is UTF-8 on Android.
            String msg = new String(message.getPayload());
            System.out.println("MQTT接收成功" + msg);
            // Empty payloads and the literal text null, in any case, are dropped. Any other
            // payload goes out as the message extra of an mqtt_service broadcast and marks the
            // link as working.
            if (!("null".equalsIgnoreCase(msg)) && !msg.isEmpty()) {
                Intent intent = new Intent();//创建Intent对象
                intent.putExtra("message", msg);
                intent.setAction("mqtt_service");//设置Action标识
                sendBroadcast(intent);//发送广播
                setStatusFlag("true"); // 更新状态标志为成功
                System.out.println("MQTT接收成功 放入storageCommunicationResolve" + msg);
            }
        }

        @Override
        public void connectionLost(Throwable cause) {
            System.out.println("MQTT接收失败" + lostCount + "arg0:" + cause);
            // reconnect returns at once because it only posts a delayed call or starts a thread,
            // so the counter and the status flag are updated straight after it.
            reconnect();
            lostCount++;
            setStatusFlag("false"); // 更新状态标志为失败
        }
    };
    /**
     * Built without a looper argument, so it runs on the looper of the thread that constructs the
     * service, and worker results are handled there. Message 1 and message 2 both fall through to
     * subscribeAndConnect unless they return early. Returning false also lets the Handler's own
     * handleMessage run.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // A reply that arrives after onDestroy must not reconnect the shared client.
            if (destroyed) {
                return false;
            }
            switch (msg.what) {
                case 1:
                    authResolver.setCommContext(BaseApplication.getAppContext());
                    Map<String, Object> authResult = authResolver.dealWithCode(false);
                    if ("false".equals(String.valueOf(authResult.get("result"))) && "5".equals(String.valueOf(authResult.get("code")))) {
                    }
                    // Only a true result updates the stored credentials. On any other result, the
                    // options below get whatever credentials the storage info already holds.
                    if ("true".equals(String.valueOf(authResult.get("result")))) {
                        List<Map<String, Object>> mqttList = new ArrayList<>();
                        mqttList = authResolver.getReplyData();
                        if (BaseApplication.getApStorageInfo().getMqttFlag()) {
                            List<Map<String, Object>> authList = new ArrayList<>();
                            // With the MQTT flag, the first reply entry holds an authInfoList
                            // covering several devices. The first entry whose deviceId matches the
                            // current device id, ignoring case, supplies the username and
                            // password. If no entry matches, the stored credentials stay
                            // unchanged.
                            authList = ParseUtils.parseObjectMapList(String.valueOf(mqttList.get(0).get("authInfoList")));
                            if (authList != null && !authList.isEmpty()) {
                                for (Map<String, Object> auth : authList) {
                                    if (
                                            BaseApplication.getApStorageInfo().getCurrentDeviceId().equalsIgnoreCase(String.valueOf(auth.get("deviceId")))) {
                                        BaseApplication.getApStorageInfo().setMqttUsername(String.valueOf(auth.get("mqttUsername")));
                                        BaseApplication.getApStorageInfo().setMqttPassword(String.valueOf(auth.get("mqttPassword")));
                                        break;
                                    }
                                }
                            }
                        } else {
                            // Without the flag, the first reply entry carries the credentials
                            // directly.
                            BaseApplication.getApStorageInfo().setMqttUsername(String.valueOf(mqttList.get(0).get("mqttUsername")));
                            BaseApplication.getApStorageInfo().setMqttPassword(String.valueOf(mqttList.get(0).get("mqttPassword")));
                        }
                    }
                    // The options are refreshed on every message 1 so that the next connect in
                    // subscribeAndConnect uses them. The client itself is not rebuilt.
                    connectOptions.setUserName(BaseApplication.getApStorageInfo().getMqttUsername());
                    connectOptions.setPassword(BaseApplication.getApStorageInfo().getMqttPassword().toCharArray());
                    System.out.println("MQTT重新连接，获取"+BaseApplication.getApStorageInfo());
                    break;
                case 2:
                    storageResolver.setCommContext(BaseApplication.getAppContext());
                    Map<String, Object> resultMap = storageResolver.dealWithCode(false);
                    if ("false".equals(String.valueOf(resultMap.get("result"))) && "5".equals(String.valueOf(resultMap.get("code")))) {
                    }
                    if ("true".equals(String.valueOf(resultMap.get("result")))) {
                        List<Map<String, Object>> storageList = new ArrayList<>();
                        storageList = storageResolver.getReplyData();
                        List<StorageDeviceInfo> storageDeviceInfoList = new ArrayList<>();
                        List<Map<String, Object>> deviceList = new ArrayList<>();
                        // The device records are a JSON list under the list key of the first reply
                        // entry. Each record becomes a StorageDeviceInfo, and the new list
                        // replaces the stored one.
                        deviceList = ParseUtils.parseObjectMapList(String.valueOf(storageList.get(0).get("list")));
                        if (!deviceList.isEmpty()) {
                            for (Map<String, Object> device : deviceList) {
                                StorageDeviceInfo info = new StorageDeviceInfo(
                                        String.valueOf(device.get("ecuDevId")),
                                        String.valueOf(device.get("systemId")),
                                        String.valueOf(device.get("ecuCfgOrderId")),
                                        String.valueOf(device.get("timezone")),
                                        String.valueOf(device.get("timezoneId")),
                                        String.valueOf(device.get("id")),
                                        String.valueOf(device.get("ecuInfoId"))
                                );
                                storageDeviceInfoList.add(info);
                            }
                            BaseApplication.getApStorageInfo().setListStorageDeviceInfo(storageDeviceInfoList);
                            // The first device becomes the current one. If the list is empty the
                            // id stays empty, and storage info is asked for again after 5 s.
                            BaseApplication.getApStorageInfo().setCurrentDeviceId(String.valueOf(deviceList.get(0).get("ecuDevId")));
                            BaseApplication.getApStorageInfo().setSystemId(String.valueOf(deviceList.get(0).get("systemId")));
                        }
                    }

                    // Without a current device there is nothing to subscribe to. The list is
                    // requested again after 5000 ms, and this message ends without connecting.
                    if (BaseApplication.getApStorageInfo().getCurrentDeviceId().isEmpty()) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadStorageInfo();
                            }
                        }, 5000);
                        return false;
                    }
                    break;
                default:
                    return false;
            }
            subscribeAndConnect();
            return false;
        }
    });

    private void subscribeAndConnect() {
        // A missing device id sends the flow through loadStorageInfo, whose message 2 calls back
        // here once a device is known.
        if (BaseApplication.getApStorageInfo().getCurrentDeviceId().isEmpty()) {
            loadStorageInfo();
        } else {
            if (BaseApplication.getApStorageInfo().getMqttFlag()) {
                subscribedTopics.add(propertiesTopic + BaseApplication.getApStorageInfo().getCurrentDeviceId() + getReplySuffix);
                subscribedTopics.add(propertiesTopic + BaseApplication.getApStorageInfo().getCurrentDeviceId() + setReplySuffix);
            } else {
                subscribedTopics.add(topicPrefix + BaseApplication.getApStorageInfo().getCurrentDeviceId() + wildcardSuffix);
            }
            try {
                // Connecting, and with it the subscribing done in onSuccess, only happens when the
                // client is not already connected. A connected client keeps its current
                // subscriptions.
                if (!mqttClient.isConnected()) {
                    if (isNetworkAvailable()) {
                        mqttClient.connect(connectOptions, null, mqttActionListener);
                        System.out.println("MQTT连接中:" + mqttClient);
                    } else {
                        // With no network, the attempt goes through reconnect after 5000 ms, which
                        // also refreshes the credentials.
                        System.out.println("MQTT没有网络:" + mqttClient);
                        // 计划进行重连
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                reconnect();
                            }
                        }, 5000);
                    }

                }
            } catch (Exception e) {
                // Exceptions from connect are only printed, and no retry is scheduled from here.
                System.out.println("MQTT连接中失败:" + e.toString());
                e.printStackTrace();
            }
        }

    }

    private void loadStorageInfo() {
        new Thread(new Runnable() {
            // Obtained when the runnable is built, on the calling thread. The worker fills in what
            // and sends the message after its blocking lookup, so the result is handled on the
            // handler's thread.
            Message message = handler.obtainMessage();

            @Override
            public void run() {
                StorageCommunication storageCodeHelper = new StorageCommunication();
                // The resolver is handed over through this field. It is assigned before
                // sendMessage, so case 2 reads the new value.
                storageResolver = storageCodeHelper.getStorageInfoList();
                message.what = 2;
                handler.sendMessage(message);
            }
        }).start();
    }

    private void startConnection() {
        createClient();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) BaseApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // Only checks that an active network exists and reports itself available. It does not test
        // whether the broker can be reached.
        if (activeNetwork != null && activeNetwork.isAvailable()) {
            // 有网络连接
            String networkType = activeNetwork.getTypeName(); // 可以获取当前网络类型
            Log.i(TAG, "MQTT当前网络名称：" + networkType);
            return true;
        } else {
            // 没有网络连接
            Log.i(TAG, "MQTT 没有可用网络");
            return false;
        }

    }

    /**
     * Can be called from anywhere through the static client. With deviceId D1 and method set, the
     * topic is /properties/PCS/D1/set, and the whole map, including deviceId and method, becomes
     * the JSON payload. It is sent at QoS 2 and not retained. With no client it does nothing, and
     * with a disconnected client it only prints a notice.
     */
    public static void publishMessage(Map<String, Object> map) {
        String topic = propertiesTopic + map.get("deviceId") + "/" + map.get("method");
        String msg = JSON.toJSONString(map);
        try {
            if (mqttClient != null) {
                if (mqttClient.isConnected()) {
                    // 发布消息
                    mqttClient.publish(topic, msg.getBytes(), 2, false); // QoS = 2, retain = false
                    // 连接成功
                    System.out.println("MQTT发送信息：" + msg);

                } else {
                    // 连接失败
                    System.out.println("MQTT发送信息：" + "未连接");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the link state, true or false as text, together with the current time formatted as
     * yyyy-MM-dd HH:mm:ss, in a fresh map that is passed to BaseApplication.setExtras.
     */
    private void setStatusFlag(String flag) {

        Date date = new Date(System.currentTimeMillis());
        Map<String, Object> param = new HashMap<>();
        param.put("time", DateUtils.formatDate(date, "yyyy-MM-dd HH:mm:ss"));
        param.put("flag", flag);
        // 更新 BaseApplication 中的附加信息
        BaseApplication.setExtras(param);
    }

    private void createClient() {
        String uri;
        // The server URI follows the MQTT flag: the PCS server when the flag is set, the
        // end-device server when it is not.
        if (BaseApplication.getApStorageInfo().getMqttFlag()) {
            if ("AWS".equalsIgnoreCase(BaseApplication.getApStorageInfo().getAppArea())) {
                uri = ApiUrls.pcsMqttServerUri;
            } else {
                uri = ApiUrls.pcsMqttServerUri;
            }
        } else {
            if ("AWS".equalsIgnoreCase(BaseApplication.getApStorageInfo().getAppArea())) {
                uri = ApiUrls.endDeviceMqttServerUri;
            } else {
                uri = ApiUrls.endDeviceMqttServerUri;
            }
        }
        // A fresh 32-character client id on each call: a random UUID with its four hyphens
        // removed. The broker therefore sees a new client every time createClient runs.
        String clientId = String.valueOf(java.util.UUID.randomUUID()).replace("-", "");
        mqttClient = new MqttAndroidClient(BaseApplication.getInstance(), uri, clientId, AckMode.AUTO_ACK);
        mqttClient.setCallback(mqttCallback);
        connectOptions = new MqttConnectOptions();
        // Clean session, 5 s connect timeout and 10 s keep-alive. The connection uses the pinned
        // socket factory and the credentials currently in the storage info, which message 1 may
        // later replace.
        connectOptions.setCleanSession(true);
        connectOptions.setConnectionTimeout(5);
        connectOptions.setKeepAliveInterval(10);
        connectOptions.setUserName(BaseApplication.getApStorageInfo().getMqttUsername());
        connectOptions.setPassword(BaseApplication.getApStorageInfo().getMqttPassword().toCharArray());
        connectOptions.setSocketFactory(CertPinner.getInstance().getSocketFactory());
        // Connects right away if a device id is known; otherwise it connects after the device list
        // has been loaded.
        subscribeAndConnect();

    }

    private void disconnectClient() {
        if (mqttClient != null) {
            try {
                mqttClient.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e(this.getClass().getName(), "onBind");
        return new MqttBinder();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(this.getClass().getName(), "onCreate");
        // Starting the service builds the client and begins the connect flow.
        startConnection();


    }

    @Override
    public void onDestroy() {
        // Set before the queue is cleared, so the handler still ignores a worker thread that posts
        // its result afterwards.
        destroyed = true;
        // A null token removes every pending message and delayed runnable, including the 5 s
        // retries.
        handler.removeCallbacksAndMessages(null);
        stopSelf();
        // 停止MQTT客户端并关闭服务
        disconnectClient();
        Log.e("MyMQTTService", "onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Releases the client's Android resources when the last client unbinds. The client is not
        // disconnected here.
        mqttClient.unregisterResources();
        return super.onUnbind(intent);
    }

    public void reconnect() {
        if (destroyed) {
            return;
        }
        // While the storage info reports offline, no server call is made, and the check is
        // repeated every 5000 ms.
        if ("offline".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag())) {
            // 计划进行重连
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reconnect();
                }
            }, 5000);
            return;
        }
        // Credentials are fetched on a worker thread and passed through authResolver. Message 1
        // then applies them and connects on the handler's thread.
        new Thread(new Runnable() {
            Message message = handler.obtainMessage();

            @Override
            public void run() {
                StorageCommunication StorageCodeHelper = new StorageCommunication();
                authResolver = StorageCodeHelper.getMqttEndDeviceAuthInfo();

                message.what = 1;
                handler.sendMessage(message);
            }
        }).start();
    }

    public void setListener(EcuAdapter listener){
        this.listener = listener;
    }

    /**
     * Lets a client in the same process reach the service object directly, as
     * MqttServiceConnection does. Every binder returned by onBind yields this same instance.
     */
    public class MqttBinder extends Binder {
        public MyMQTTService getService() {
            return MyMQTTService.this;
        }
    }

}

// Stand-in for the connection of an online storage device to the cloud: the device (a
// standin.storage.StorageDevice, keeping its state there) is connected to the MQTT broker the app
// uses, as the cloud's PCS devices are. The app publishes a request on
// /properties/PCS/<device id>/get or /set: a JSON object with the request header (messageid,
// messagetype, datatype, identifier, ...), "deviceId", "method" and, with a body, "data" (see
// StorageCommunicationMqtt). The device answers it as a request over Bluetooth (identifier form,
// StorageDevice.answerOverBluetooth: [{identifier, method "get_reply"|"set_reply", code 200,
// deviceTime, data}]) on the same topic + "_reply". A request that came to the cloud over HTTP
// (storage/device) is answered in the messageid form (StorageDevice.answer) on
// storage/enddevice/<device id>/reply. The cloud asks isConnected for
// storage/getMqttClientOnlineStatus.
package standin.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.SocketFactory;

import standin.storage.StorageDevice;

public class StorageDeviceLink implements MqttCallback {
    static final String TOPIC = "/properties/PCS/";

    private final StorageDevice device;
    private final MqttAsyncClient client;

    /** Connects the device to the broker (socketFactory for an ssl:// broker, else null) and subscribes. */
    public StorageDeviceLink(StorageDevice device, String brokerUri, SocketFactory socketFactory) throws MqttException {
        this.device = device;
        client = new MqttAsyncClient(brokerUri, "device-" + device.getDeviceId(), new MemoryPersistence());
        client.setCallback(this);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        options.setUserName(device.getDeviceId());
        options.setPassword(device.getDeviceId().toCharArray());
        if (socketFactory != null) {
            options.setSocketFactory(socketFactory);
        }
        client.connect(options).waitForCompletion(10000);
        String base = TOPIC + device.getDeviceId() + "/";
        client.subscribe(new String[]{base + "get", base + "set"}, new int[]{2, 2}).waitForCompletion(10000);
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public void close() throws MqttException {
        if (client.isConnected()) {
            client.disconnect().waitForCompletion(5000);
        }
        client.close();
    }

    /** Answers a request the app sent through the cloud (form fields, "messagedata" as JSON text). */
    void passOn(Map<String, String> fields) throws MqttException {
        JSONObject request = new JSONObject(new LinkedHashMap<>(fields));
        if (fields.containsKey("messagedata")) {
            request.put("messagedata", JSON.parse(fields.get("messagedata")));
        }
        byte[] reply = device.answer(request.toJSONString()).getBytes(StandardCharsets.UTF_8);
        client.publish("storage/enddevice/" + device.getDeviceId() + "/reply", reply, 2, false);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        JSONObject request = JSON.parseObject(new String(message.getPayload(), StandardCharsets.UTF_8));
        if (request.containsKey("data")) {
            request.put("messagedata", request.get("data"));
        }
        byte[] reply = device.answerOverBluetooth(request.toJSONString()).getBytes(StandardCharsets.UTF_8);
        client.publish(topic + "_reply", reply, 2, false);
    }

    @Override
    public void connectionLost(Throwable cause) {
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}

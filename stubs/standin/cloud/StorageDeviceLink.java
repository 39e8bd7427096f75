// Stand-in for the connection of an online storage device to the cloud: the device (a
// standin.storage.StorageDevice, keeping its state there) is connected to the MQTT broker the app
// uses, as the cloud's PCS devices are. The app publishes a request on
// /properties/PCS/<device id>/get or /set: a JSON object with the request header (messageid,
// messagetype, datatype, identifier, ...), "deviceId", "method" and, with a body, "data" (see
// StorageCommunicationMqtt). The device answers it as a request over Bluetooth (identifier form,
// StorageDevice.answerOverBluetooth: [{identifier, method "get_reply"|"set_reply", code 200,
// deviceTime, data}]) on the same topic + "_reply". A request that came to the cloud over HTTP
// (storage/device) is answered in the messageid form (StorageDevice.answer) on
// storage/enddevice/<device id>/reply, the live values (deviceLastData) in the cloud's summary form. The cloud asks isConnected for
// storage/getMqttClientOnlineStatus.
package standin.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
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
        JSONArray answer = JSON.parseArray(device.answer(request.toJSONString()));
        if ("deviceLastData".equalsIgnoreCase(request.getString("datatype"))) {
            summarise(answer.getJSONObject(0).getJSONArray("messagedata").getJSONObject(0).getJSONArray("data"));
        }
        byte[] reply = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        client.publish("storage/enddevice/" + device.getDeviceId() + "/reply", reply, 2, false);
    }

    /**
     * The cloud's summary of the device's live values: STA, the powers by name, SOC, MOD, ABD and
     * SD, one {FL, DE (today), TE (total, for 2 produced and 3 consumed)} per flow: 0 discharged,
     * 1 charged, 2 produced, 3 consumed, 4 exported, 5 imported.
     */
    private static void summarise(JSONArray rows) {
        JSONObject live = rows.getJSONObject(0);
        JSONArray daily = new JSONArray();
        for (int flow = 0; flow < 6; flow++) {
            daily.add(new JSONObject().fluentPut("FL", String.valueOf(flow)).fluentPut("DE", live.get("DE" + flow))
                    .fluentPut("TE", flow == 2 ? live.get("T2") : flow == 3 ? live.get("T3") : null));
        }
        rows.set(0, new JSONObject().fluentPut("STA", live.get("status")).fluentPut("PVPower", live.get("P2"))
                .fluentPut("APStoragePower", live.get("APStoragePower")).fluentPut("OperatingLoad", live.get("P3"))
                .fluentPut("ToGridPower", live.get("P4")).fluentPut("FromGridPower", live.get("P5"))
                .fluentPut("SOC", live.get("SSOC")).fluentPut("MOD", live.get("MODE")).fluentPut("ABD", live.get("ABD"))
                .fluentPut("SD", daily));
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

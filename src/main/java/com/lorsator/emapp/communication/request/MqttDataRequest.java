/*
 * Turns the MQTT answer, which arrives only as an "mqtt_service" broadcast, into a blocking call
 * for a worker thread. sendData registers a receiver, publishes the message, then waits on a latch
 * that the receiver releases when it sees a matching reply. receiveData passes the text on
 * unchanged.
 */
package com.lorsator.emapp.communication.request;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.mqtt.MyMQTTService;
import com.lorsator.emapp.communication.bean.Request;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.util2.ParseUtils;

/**
 * Client type "MQTT": publishes the request's mapHttp with MyMQTTService.publishMessage (topic
 * /properties/PCS/&lt;deviceId&gt;/&lt;method&gt;) and waits up to 10 s for the "mqtt_service"
 * broadcast whose reply answers it: same "messageid" as the request, or same "identifier".
 * Returns the reply text, "" on timeout.
 */
public class MqttDataRequest implements IDataRequest<String, String> {

    @Override
    public String sendData(Request request) {
        final Map<String, Object> message = request.getMapHttp();
        // A one-element array, because the anonymous receiver cannot assign a local variable; it
        // stays "" unless a matching reply comes in.
        final String[] reply = {""};
        final CountDownLatch latch = new CountDownLatch(1);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String text = intent.getStringExtra("message");
                List<Map<String, Object>> list = ParseUtils.parseObjectMapList(text);
                // Broadcasts that answer other requests, or whose text gives an empty list, are
                // ignored and the wait goes on.
                if (!list.isEmpty() && answers(message, list.get(0))) {
                    reply[0] = text;
                    latch.countDown();
                }
            }
        };
        Context context = BaseApplication.getAppContext();
        // From API 33 the export flag can be given; RECEIVER_NOT_EXPORTED keeps other apps from
        // delivering "mqtt_service" to this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, new IntentFilter("mqtt_service"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, new IntentFilter("mqtt_service"));
        }
        // The receiver is registered before publishing, so a reply that comes back quickly is not
        // missed.
        try {
            MyMQTTService.publishMessage(message);
            // The boolean from await is not checked; on timeout reply[0] is still "", and that
            // value is returned.
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including an interrupt, so no receiver is left registered after
            // the call.
            context.unregisterReceiver(receiver);
        }
        return reply[0];
    }

    /**
     * A reply's messageid takes precedence over its identifier, and the comparison ignores case:
     * reply "A1" matches request "a1". When neither side has an identifier, both become "null" and
     * count as a match.
     */
    private static boolean answers(Map<String, Object> request, Map<String, Object> reply) {
        if (reply.get("messageid") != null) {
            return String.valueOf(reply.get("messageid")).equalsIgnoreCase(String.valueOf(request.get("messageid")));
        }
        return String.valueOf(reply.get("identifier")).equalsIgnoreCase(String.valueOf(request.get("identifier")));
    }

    @Override
    public String receiveData(String reply, Request request) {
        return reply;
    }
}

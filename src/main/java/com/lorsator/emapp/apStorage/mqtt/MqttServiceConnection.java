/*
 * Connects to the MQTT service. Once the service is bound, it casts the binder to MqttBinder to
 * reach the running service instance and passes this connection's listener to it. Disconnection is
 * ignored.
 */
package com.lorsator.emapp.apStorage.mqtt;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import observer.EcuAdapter;

public class MqttServiceConnection implements ServiceConnection {
    private MyMQTTService service;
    private EcuAdapter listener;

    @Override
    public void onServiceConnected(ComponentName name, IBinder iBinder) {
        MyMQTTService.MqttBinder binder = (MyMQTTService.MqttBinder) iBinder;
        this.service = binder.getService();
        service.setListener(listener);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}

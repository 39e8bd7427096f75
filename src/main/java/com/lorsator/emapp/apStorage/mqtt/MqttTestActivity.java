/*
 * A test screen that sends the text in its field as a command through the application's service
 * and writes the reply back into the same field. On creation it fires one request, with the
 * transport chosen by a flag.
 */
package com.lorsator.emapp.apStorage.mqtt;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.meltato.R;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import android.content.Context;
import com.lorsator.emapp.BaseApplication;
import java.util.Locale;
import java.util.UUID;

public class MqttTestActivity extends BaseActivityByEcu {
    private EditText etMqtt;
    private Button okButton;
    /**
     * Starts true, so the single check in onCreate takes the mqtt branch and clears it. The button
     * only sets it back to true.
     */
    private boolean domain1StartsFirst = true;  // 标志控制顺序

    private void initData() {

    }

    /**
     * Sends the command typed in the field over the given transport ("mqtt" or "http") and shows
     * the device's reply in the field.
     */
    private void startRequest(Context context, String type) {
        // Read on the UI thread before the worker starts, because views must only be touched
        // there.
        String payload = etMqtt.getText().toString();
        new Thread(() -> {
            // A blocking call with a timeout argument of 10000, so it runs off the UI thread. The
            // transport is upper-cased with Locale.ROOT, so mqtt becomes MQTT under any device
            // locale, and the request id is a random UUID with its hyphens removed.
            String reply = BaseApplication.getService().sendAndWait(type.toUpperCase(Locale.ROOT), payload,
                    UUID.randomUUID().toString().replace("-", ""), 10000);
            // The reply can only be written back to the view on the UI thread.
            runOnUiThread(() -> etMqtt.setText(reply));
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_mqtt_test);
        etMqtt = findView(R.id.et_mqtt);
        okButton = findView(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                domain1StartsFirst = true;
            }
        });
        initData();

        // 初始化并启动请求

        if (domain1StartsFirst) {
            domain1StartsFirst = false;
            startRequest(this,"mqtt");
        } else {
            startRequest(this,"http");
        }
    }

}

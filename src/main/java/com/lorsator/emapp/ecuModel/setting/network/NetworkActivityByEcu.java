/*
 * Network settings menu with LAN and WLAN entries, each opening its own screen through
 * openActivityClearTop.
 */
package com.lorsator.emapp.ecuModel.setting.network;

import android.os.Bundle;
import android.view.View;

import com.meltato.R;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ClickInSettingUnitViewByEcu;

import ecu.EcuUtils;

public class NetworkActivityByEcu extends BaseActivityByEcu {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_network_by_ecu);

        ClickInSettingUnitViewByEcu lanBtn = findView(R.id.btn_lan);
        ClickInSettingUnitViewByEcu wlanBtn = findView(R.id.btn_wlan);
        findView(R.id.view_lan);
        lanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When EcuUtils.getEcuModel() returns 7, tapping LAN shows an alert instead of
                // opening the LAN screen.
                if (7 == EcuUtils.getEcuModel()) {//此型號ECU停用LAN
                    showAlert(NetworkActivityByEcu.this, R.string.ecu_disable_lan_hint);
                } else {
                    openActivityClearTop(LanNetworkActivityByEcu.class);
                }
            }
        });
        wlanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The WLAN entry opens its screen whatever the ECU model returned.
                openActivityClearTop(WlanNetworkActivityByEcu.class);
            }
        });
    }
}

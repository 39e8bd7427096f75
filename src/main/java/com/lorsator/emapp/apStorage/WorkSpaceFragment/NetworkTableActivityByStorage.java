/*
 * Menu leading to the LAN and WLAN setup screens. The LAN row and its view_lan view are hidden
 * when the BluFi flag is set and shown otherwise. Tapping LAN either shows an alert or opens
 * NetWorkActivityByStorage, depending on the ECU model. Tapping WLAN opens EcuActivity with a
 * route and a work-space flag.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment;

import android.os.Bundle;
import android.view.View;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.Initialization.EcuActivity;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ClickInSettingUnitViewByEcu;

import ecu.EcuUtils;

/**
 *  工作场域-连接配置Activity
 *
 */
public class NetworkTableActivityByStorage extends BaseActivityByEcu {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_network_table_by_storage);
        ClickInSettingUnitViewByEcu settingLAN = (ClickInSettingUnitViewByEcu) findView(R.id.btn_lan);
        ClickInSettingUnitViewByEcu settingWLAN = (ClickInSettingUnitViewByEcu) findView(R.id.btn_wlan);
        View defectView = findView(R.id.view_lan);
        // The flag is read once, when the screen is created.
        if (BaseApplication.getApStorageInfo().isBluFiFlag()) {
            settingLAN.setVisibility(View.GONE);
            defectView.setVisibility(View.GONE);
        }else {
            settingLAN.setVisibility(View.VISIBLE);
            defectView.setVisibility(View.VISIBLE);
        }
        settingLAN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 型号为7的ECU不支持LAN配置
                if (EcuUtils.getEcuModel() == 7) {
                    showAlert(NetworkTableActivityByStorage.this, R.string.ecu_disable_lan_hint);
                } else {
                    // Models other than 7 open the LAN settings screen.
                    openActivityClearTop(NetWorkActivityByStorage.class);
                }
            }
        });

        settingWLAN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                // The "/ConfigWifi" route and the flag isWorkSpace=1 are passed as bundle extras
                // to EcuActivity.
                bundle.putString("path","/ConfigWifi");
                bundle.putInt("isWorkSpace",1);
                openActivityWithBundle(EcuActivity.class,bundle);
            }
        });
    }
}

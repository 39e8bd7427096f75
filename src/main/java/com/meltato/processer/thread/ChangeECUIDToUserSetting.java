/*
 * Hands a default ECU id to SettingFragment.handler as a Message whose Bundle holds it under the
 * key "defultECU", so the handler's thread, not the caller's, applies it.
 */
package com.meltato.processer.thread;

import android.os.Bundle;
import android.os.Message;

import com.meltato.main.user.setting.SettingFragment;

public class ChangeECUIDToUserSetting implements Runnable {
    private String defultECU ;

    public ChangeECUIDToUserSetting(String defaultECUId){
        this.defultECU = defaultECUId;
    }

    @Override
    public void run() {
        Message message = Message.obtain();
        Bundle bundleData = new Bundle();
        bundleData.putString("defultECU",this.defultECU);
        message.setData(bundleData);
        SettingFragment.handler.sendMessage(message);
    }
}

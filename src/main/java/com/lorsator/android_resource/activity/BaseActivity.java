/*
 * Base activity that applies the stored app language when its context is attached. After onCreate
 * it lays content out behind the status bar. Its getResources fixes the font scale and the
 * density.
 */
package com.lorsator.android_resource.activity;

import app.config.DeviceModel;
import app.locale.LocaleUtils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
    void setFullScreen() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Context context = LocaleUtils.applyLanguage(newBase);
        super.attachBaseContext(context);
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        // This runs on every getResources call. fontScale is forced to 1. densityDpi is chosen by
        // device model: the DeviceModel entry uses its width value, two hard-coded model strings
        // use getCompatScreenWidthDp, and every other device uses the initial display density.
        if (res != null) {
            Configuration configuration = res.getConfiguration();
            if (configuration != null) {
                try{
                    // 设置字体大小不随手机的改变而改变
                    configuration.fontScale = 1;
                    configuration.densityDpi = DeviceModel.SM_G9860.modelName.equals(Build.MODEL) ? DeviceModel.SM_G9860.width: "TNY-AL00".equals(Build.MODEL) || "SM-G9730".equals(Build.MODEL) ? LocaleUtils.getCompatScreenWidthDp(configuration) : LocaleUtils.getInitialDisplayDensity();
                }catch (Exception e){
                    e.printStackTrace();
                }
                res.updateConfiguration(configuration, res.getDisplayMetrics());
            }
        }
        return res;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setFullScreen();
    }
}

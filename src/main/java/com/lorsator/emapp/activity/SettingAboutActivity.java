package com.lorsator.emapp.activity;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.d_2;
import androidx.appcompat.app.i;

import com.meltato.R;

public class SettingAboutActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setContentView(R.layout.activity_setting_about);
    }

    @NonNull
    @Override
    public d_2 t() {
        return i.N0(this, this);
    }


}

/*
 * Shows the privacy policy screen: onCreate inflates a fixed layout and sets the full-screen
 * layout flag on the window's decor view, with no further logic.
 */
package com.lorsator.emapp.ecuModel.setting.About;

import android.os.Bundle;
import android.view.View;

import com.meltato.R;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;

public class PrivacyPolicyActivityByEcu extends BaseActivityByEcu {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy_by_ecu);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
}

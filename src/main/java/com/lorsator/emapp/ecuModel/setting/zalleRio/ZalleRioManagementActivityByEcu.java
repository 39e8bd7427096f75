/*
 * Shows a settings screen with two entries, each opening a screen through openActivityClearTop:
 * one opens ZalleRioActivityByEcu and the other the paged record list in
 * ZalleRioDataActivityByEcu.
 */
package com.lorsator.emapp.ecuModel.setting.zalleRio;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.meltato.R;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ClickInSettingUnitViewByEcu;

public class ZalleRioManagementActivityByEcu extends BaseActivityByEcu {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_grid_profile_management_by_ecu);
        // Both views are found as ClickInSettingUnitViewByEcu but held as RelativeLayout, since
        // only their click listeners are set.
        RelativeLayout btn_grid_profile = (ClickInSettingUnitViewByEcu) findView(R.id.btn_grid_profile);
        RelativeLayout btn_parameter = (ClickInSettingUnitViewByEcu) findView(R.id.btn_parameter);

        btn_grid_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivityClearTop(ZalleRioActivityByEcu.class);
            }
        });

        btn_parameter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivityClearTop(ZalleRioDataActivityByEcu.class);
            }
        });
    }
}

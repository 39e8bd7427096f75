/*
 * Shows the service agreement screen by inflating a title-and-content layout and filling both text
 * views from string resources in onCreate.
 */
package com.lorsator.emapp.ecuModel.setting.About;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.meltato.R;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;

public class ServiceAgreementActivityByEcu extends BaseActivityByEcu {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_agreement_by_ecu);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // findView is the base class lookup, and its result is cast to TextView, so both ids must
        // name text views in this layout.
        TextView title = (TextView) findView(R.id.textview_title);
        TextView content = (TextView) findView(R.id.textview_content);

        title.setText(R.string.service_agreement);
        content.setText(R.string.service_agreement_content);
    }
}

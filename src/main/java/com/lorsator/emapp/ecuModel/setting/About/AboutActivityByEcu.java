/*
 * Builds the about screen: it shows the installed app's version name after "V " and wires three
 * taps. Two buttons open the privacy policy and service agreement screens through the base class's
 * openActivityClearTop. A help text view hands a fixed web address to whatever app handles
 * ACTION_VIEW.
 */
package com.lorsator.emapp.ecuModel.setting.About;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meltato.R;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;

public class AboutActivityByEcu extends BaseActivityByEcu {

    private TextView versionNameView;
    private Button privacyPolicyButton;
    private Button serviceAgreementButton;
    private TextView helpUrlView;

    /**
     * The app's own version name. If the package is not found, the error is logged and "" is
     * returned.
     */
    private String getVersionName() {
        // Starts empty, so a missing package leaves the label reading just "V " instead of
        // throwing.
        String versionName = "";
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            versionName = info.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            // The catch only logs under the tag "ContentValues" and falls through to the empty
            // default.
            Log.e("ContentValues", e.getMessage());
        }
        return versionName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_by_ecu);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // The views are looked up after setContentView because findViewById searches the layout
        // just inflated; earlier lookups would return null and the setText and listener calls
        // below would fail.
        versionNameView = findViewById(R.id.textview_vername);
        privacyPolicyButton = findViewById(R.id.btn_privacy_policy);
        serviceAgreementButton = findViewById(R.id.btn_service_agreement);
        helpUrlView = findViewById(R.id.help_url);

        String verName = "V " + getVersionName();
        versionNameView.setText(verName);

        privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivityClearTop(PrivacyPolicyActivityByEcu.class);
            }
        });

        serviceAgreementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivityClearTop(ServiceAgreementActivityByEcu.class);
            }
        });

        helpUrlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
                startActivity(intent);
            }
        });
    }
}

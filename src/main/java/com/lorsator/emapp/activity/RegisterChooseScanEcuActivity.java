/*
 * Runs a camera barcode scan for a registration code and hands the accepted code back to the
 * calling screen. onCreate reads the "type" extra, which sets both whether the tip is shown and
 * the pattern onResultCallback checks. It then themes the screen, sets up the action bar and
 * configures the capture helper for one-dimensional codes. A matching code ends the activity with
 * that code in SCAN_RESULT. A code that does not match opens a dialog whose OK button restarts
 * decoding 500 ms later. Backing out, by the action bar or the system back key, ends with an empty
 * SCAN_RESULT.
 */
package com.lorsator.emapp.activity;

import app.locale.LocaleUtils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;

import com.meltato.R;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;
import com.lorsator.emapp.po.Skin;
import com.king.zxing.CaptureActivity;

import app.locale.PrefsUtils;

import com.king.zxing.CaptureHelper;
import com.king.zxing.DecodeFormatManager;

import com.king.zxing.camera.FrontLightMode;

import app.util2.DialogBuilder;
import app.util2.CommUtils;
import androidx.appcompat.app.SkinAppCompatDelegateImpl;

public class RegisterChooseScanEcuActivity extends CaptureActivity {
    private Handler handler = new Handler();
    private CaptureHelper scanConfig;
    private Context context;
    private String skin;
    private String locale;
    private String themeName;
    private int backgroundColor;
    private ActionBarByEcu actionBar;
    private TextView tipView;
    /**
     * Only "0" selects the '2'-prefixed pattern. Any other value, including null when the extra is
     * absent, selects the 'A' pattern and shows the tip.
     */
    private String scanType = "0";
    /**
     * Passed to continuousScan when the scanner is configured; nothing in this class changes it.
     */
    private boolean scanEnabled = true;

    @Override
    public int getIvTorchId() {
        return 0;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_register_choose_scan_ecu;
    }

    @Override
    public int getSurfaceViewId() {
        return R.id.surfaceView;
    }

    @Override
    public int getViewfinderViewId() {
        return R.id.viewfinderView;
    }

    @Override
    public boolean onResultCallback(String result) {
        // Type "0" expects codes starting with '2', otherwise with 'A', followed by 11 digits
        String pattern = "0".equals(this.scanType) ? "^2[0-9]{11}$" : "^A[0-9]{11}$";
        // The dialog message names the first character the chosen pattern requires.
        int resString = "0".equals(this.scanType) ? R.string.startWith2 : R.string.startWithA;
        // For type "0", "212345678901" ('2' plus 11 digits) is accepted, while "A12345678901" or a
        // short "21234" fails and shows the dialog; a null result also goes to the dialog branch.
        if (result == null || !result.matches(pattern)) {
            showInvalidCodeDialog(resString);
            return true;
        } else {
            returnResult(result);
            return false;
        }
    }

    /**
     * Picks the dark background only when the stored skin equals Skin.Black's text; a missing or
     * any other value gives the light one.
     */
    private void applyTheme() {
        this.locale = LocaleUtils.getCurrentLanguage(this.context);
        this.skin = PrefsUtils.getString("skin");
        if (Skin.Black.toString().equals(this.skin)) {
            this.backgroundColor = Color.rgb(18, 18, 18);
            this.themeName = "black";
        } else {
            this.backgroundColor = Color.rgb(250, 250, 250);
            this.themeName = "white";
        }
        findViewById(R.id.main_linear_layout).setBackgroundColor(this.backgroundColor);
    }

    private void initActionBar() {
        this.actionBar = (ActionBarByEcu) findViewById(R.id.action_bar);
        this.actionBar.setTitle(CommUtils.getResString(R.string.scan_uid));
        this.actionBar.setBackOnclick(true);
        this.actionBar.setBackOnClickListener(view -> finishWithEmptyResult(view));
    }

    /**
     * Automatic restart is switched off here, so after a rejected code decoding resumes only
     * through restartScanner, reached from the dialog's OK button.
     */
    private void initScanner() {
        this.scanConfig = getCaptureHelper();
        this.scanConfig
                .returnBitmap(false)
                .setOnCaptureCallback(this)
                .playBeep(false)
                .vibrate(false)
                .supportZoom(false)
                .supportAutoZoom(false)
                .supportVerticalCode(false)
                .decodeFormats(DecodeFormatManager.ONE_D_FORMATS)
                .fullScreenScan(false)
                .frontLightMode(FrontLightMode.AUTO)
                .tooDarkLux(45.0F)
                .brightEnoughLux(100.0F)
                .continuousScan(this.scanEnabled)
                .autoRestartPreviewAndDecode(false)
                .supportLuminanceInvert(false);
    }

    private void finishWithEmptyResult(View view) {
        Intent intent = new Intent();
        intent.putExtra("SCAN_RESULT", "");
        // Callers tell a cancel apart by the empty SCAN_RESULT, not by the result code.
        setResult(RESULT_OK, intent);
        finish();
    }

    private void showInvalidCodeDialog(int resId) {
        DialogBuilder dialogBuilder = new DialogBuilder(this);
        // The OK button goes through resumeScanning, which schedules the delayed restartPreviewAndDecode() call.
        dialogBuilder.setTitleRes(R.string.note).setTitleColor(R.color.dataText_ecu, false).setMessage(CommUtils.getResString(resId)).setMessageColor(R.color.dataTag_ecu, false).setCancelable(Boolean.FALSE)
                .setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok, ""), view -> resumeScanning(view)).build().show();
    }

    private void restartScanner() {
        // Exceptions from restartPreviewAndDecode() are only logged, with "null" for a missing message, and never
        // rethrown.
        try {
            this.scanConfig.restartPreviewAndDecode();
        } catch (Exception e) {
            String message = e.getMessage();
            Log.e("RegisterChooseScanEcu", message != null ? message : "null");
        }
    }

    private void resumeScanning(View view) {
        runOnUiThread(() -> scheduleScannerRestart());
    }

    private void scheduleScannerRestart() {
        // restartScanner runs 500 ms later on the main-thread handler.
        handler.postDelayed(() -> restartScanner(), 500L);
    }

    private void returnResult(String result) {
        Intent intent = new Intent();
        // This path is reached only after the pattern matched, so SCAN_RESULT here is never empty,
        // which is how callers tell it from a cancel.
        intent.putExtra("SCAN_RESULT", result);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Gives the same empty SCAN_RESULT outcome as the action bar's back button in
        // finishWithEmptyResult.
        Intent intent = new Intent();
        intent.putExtra("SCAN_RESULT", "");
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Drops a restart still waiting in the handler, so restartScanner does not run after the
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        this.context = this;
        // Read before the tip is set up and before any scan reaches onResultCallback, so the tip and the
        // pattern follow the same type.
        this.scanType = getIntent().getStringExtra("type");
        this.tipView = (TextView) findViewById(R.id.tv_scan_tip);
        this.tipView.setText(CommUtils.getResString(R.string.ahs_scan_tip));
        this.tipView.setVisibility("0".equals(this.scanType) ? View.GONE : View.VISIBLE);
        applyTheme();
        initActionBar();
        initScanner();
    }

    @Override
    @NonNull
    public AppCompatDelegate getDelegate() {
        return SkinAppCompatDelegateImpl.get(this, this);
    }
}

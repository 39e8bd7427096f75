/*
 * Runs a continuous barcode scan over the camera and turns each 12-character result into a
 * connection choice. Codes starting with "21622" open BleListActivity with the code as
 * "connectName" (request 1002), and any other code opens the system Wi-Fi settings (request 1001).
 * When either of those screens returns, onActivityResult reports result 1 for Wi-Fi or 2 for
 * Bluetooth, passing the returned data on for Bluetooth, and closes this screen. A request 1003
 * result instead feeds its "uid" extra back into the same routing. The scanner's CaptureManager is
 * kept in step with the activity lifecycle, and both back paths go through a confirmation dialog.
 */
package com.lorsator.emapp.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meltato.R;
import com.lorsator.emapp.activity.direct.BleListActivity;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import app.ui.widget.NoticeDialog;

import com.journeyapps.barcodescanner.BarcodeResult;

import java.util.ArrayList;
import java.util.List;

public class EcuScanActivity extends BaseActivity {

    /**
     * Used as the log tag when starting the scanner throws in onCreate.
     */
    private final String tag = EcuScanActivity.class.getSimpleName();
    private DecoratedBarcodeView barcodeView;
    /**
     * Created lazily in startScanning; onActivity is called once for every decode result before it
     * is handled.
     */
    private feedback.ScanFeedbackHelper inactivityTimer;
    private CaptureManager captureManager;
    /**
     * Raw decoded text as received; it is trimmed only when passed on for handling.
     */
    private String scanResult;
    private TextView bleListButton;
    private List<String> scannedCodes = new ArrayList<>();
    /**
     * Shared by the system back press and the on-screen back button; confirming finishes with
     * RESULT_OK and an empty Intent.
     */
    private NoticeDialog dialog;
    private ImageView backButton;

    /**
     * The length check runs on the trimmed text, so " 216221234567 " passes as 12 characters while
     * an 11-character code is dropped with no feedback.
     */
    private void handleScanCode(String resultString) {
        if (resultString.length() != 12) {
            return;
        } else {
            dealWithResult(resultString);
        }


    }

    /**
     * Also reached from a request 1003 result, where the uid has had no length check, so the empty
     * or null guard is the only filter on that path.
     */
    private void dealWithResult(String code) {
        Log.i("twt", "dealWithResult:" + code);
        if (TextUtils.isEmpty(code)) {
            return;
        }
        // For example, "216221234567" opens the BLE list with that code, while "123456789012"
        // opens Wi-Fi settings.
        if (code.startsWith("21622")) {
            Intent intent = new Intent(this, BleListActivity.class);
            intent.putExtra("connectName", code);
            startActivityForResult(intent, 1002);
        } else {
            Intent intent = new Intent();
            intent.setAction("android.settings.WIFI_SETTINGS");
            startActivityForResult(intent, 1001);
        }
    }

    /**
     * ecu扫描结果
     *
     * @param result 结果
     */
    private void onScanResult(BarcodeResult result) {
        inactivityTimer.onActivity();

        scanResult = result.getText();
        handleScanCode(scanResult.trim());
    }

    /**
     * 扫描ecu
     */
    private void startScanning() {
        // onCreate already builds captureManager, so this check only creates one if it is still
        // null.
        if (captureManager == null) {
            captureManager = new CaptureManager(this, barcodeView);
        }
        if (inactivityTimer == null) {
            inactivityTimer = new feedback.ScanFeedbackHelper(this);
        }

        // 隐藏移动的扫描线
        barcodeView.getViewFinder().setLaserVisibility(false);
        // 设置取景框背景为全透明
        barcodeView.getViewFinder().setMaskColor(Color.TRANSPARENT);
        // Resumes the camera preview before continuous decoding is requested.
        captureManager.onResume();
        // decodeContinuous delivers every decoded code to onScanResult, not just the first.
        barcodeView.decodeContinuous(EcuScanActivity.this::onScanResult);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 1001 and 1002 break out to finish(); 1003 and unknown codes return and leave the
        // scanner open.
        switch (requestCode) {
            case 1001:
                //wifi
                setResult(1);
                break;
            case 1002:
                //Bt
                setResult(2, data);

                break;
            case 1003:
                if (data != null) {
                    String uid = data.getStringExtra("uid");
                    dealWithResult(uid);
                }

                return;
            default:
                return;
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the screen can be left only by confirming the dialog.
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecu_scan);

        barcodeView = (DecoratedBarcodeView) findViewById(R.id.scan_barcode);
        bleListButton = findViewById(R.id.ble_list);
        bleListButton.setOnClickListener(v -> {
        });
        backButton = findViewById(R.id.scan_back);
        barcodeView.setStatusText("");
        // Created here so the lifecycle callbacks already have a manager before startScanning
        // runs.
        captureManager = new CaptureManager(this, barcodeView);
        dialog = new NoticeDialog(EcuScanActivity.this, R.style.dialog_component_options);
        dialog.setTitleText(getResources()
                .getString(R.string.alert_title));
        dialog.setMessageText(getResources().getString(R.string.are_you_sure_to_end));
        dialog.setListener(new NoticeDialog.NoticeDialogListener() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                Intent resultData = new Intent();
                setResult(RESULT_OK, resultData);
                finish();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
        backButton.setOnClickListener(v -> {
            dialog.show();
        });
        // Any failure while setting up the scanner is logged and the screen is closed rather than
        // left without a camera.
        try {
            startScanning();
        } catch (Exception e) {
            com.orhanobut.logger.Logger.e(e, tag);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (captureManager != null) {
            captureManager.onDestroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (captureManager != null) {
            captureManager.onPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Passes the permission result on so the scanner can react to a granted or denied camera
        // permission.
        if (captureManager != null) {
            captureManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (captureManager != null) {
            captureManager.onResume();
        }
    }
}

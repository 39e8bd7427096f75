/*
 * Scans a code with the camera to read a 12-digit ECU id and passes it on to the DIY ID management
 * screen. initViews sets up the views and a CaptureHelper, and the activity forwards its pause,
 * resume, destroy and touch events to that helper. Each decoded string comes back through
 * onResultCallback. A valid id is shown and enables the confirm button, while an invalid one
 * raises a dialog. Either way, decoding resumes only when resetScanRunnable is posted after a
 * delay. Confirm sends the last accepted id as the "ecuId" extra.
 */
package com.lorsator.emapp.ecuModel.setting.DIY;

import android.app.Service;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.meltato.R;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.king.zxing.ViewfinderView;

import com.king.zxing.CaptureHelper;
import com.king.zxing.OnCaptureCallback;

import java.util.regex.Pattern;

import app.util2.DialogBuilder;
import app.util2.CommUtils;

import skin.support.content.res.SkinCompatResources;

import database.UidDatabase;

public class DiyScanActivityByEcu extends BaseActivityByEcu implements OnCaptureCallback {
    private SurfaceView previewView;
    private View torchView;
    private ViewfinderView viewfinderView;
    private Button confirmButton;
    private TextView ecuIdText;
    private UidDatabase ecuManager;
    /**
     * Holds the last accepted id; a later invalid scan leaves it unchanged but disables confirm.
     */
    private String scannedId = "";
    private CaptureHelper captureManager;
    private Handler handler = new Handler();

    static String getScannedId(DiyScanActivityByEcu activity) {
        return activity.scannedId;
    }

    static Handler getHandler(DiyScanActivityByEcu activity) {
        return activity.handler;
    }

    static CaptureHelper getScanner(DiyScanActivityByEcu activity) {
        return activity.captureManager;
    }

    static void setConfirmEnabled(DiyScanActivityByEcu activity, boolean enabled) {
        activity.updateConfirmState(enabled);
    }

    /**
     * When enabled, the button takes the skin-resolved login button color; when disabled, plain
     * gray, so the color matches whether a tap does anything.
     */
    private void updateConfirmState(boolean enabled) {
        if (enabled) {
            confirmButton.setEnabled(true);
            confirmButton.setBackgroundColor(SkinCompatResources.getColor(this, R.color.colorLoginBt));
        } else {
            confirmButton.setEnabled(false);
            confirmButton.setBackgroundColor(Color.GRAY);
        }
    }

    private void initViews() {
        ecuIdText = findViewById(R.id.tv_ecuid);
        confirmButton = findViewById(R.id.btn_update);
        previewView = findViewById(R.id.surfaceView);
        viewfinderView = findViewById(R.id.viewfinderView);
        torchView = findViewById(R.id.ivTorch);
        torchView.setVisibility(View.INVISIBLE);
        ecuManager = new UidDatabase(this);

        // Confirm starts disabled, so nothing can be sent until a valid id has been scanned.
        updateConfirmState(false);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("ecuId", getScannedId(DiyScanActivityByEcu.this));
                openActivityClearTopWithBundle(DiyIdManagementActivityByEcu.class, bundle);
            }
        });
        vibrateDevice();

        captureManager = new CaptureHelper(this, previewView, viewfinderView, torchView);
        captureManager.setOnCaptureCallback(this);
        captureManager.onCreate();

        // With automatic restart switched off, this class restarts decoding itself by posting
        // resetScanRunnable after each result.
        captureManager.playBeep(true)
                .vibrate(false)
                .fullScreenScan(false)
                .supportVerticalCode(true)
                .continuousScan(true)
                .autoRestartPreviewAndDecode(false)
                .tooDarkLux(45)
                .brightEnoughLux(100);
    }

    private void vibrateDevice() {
        Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        vibrator.vibrate(200);
    }

    @Override
    public boolean onResultCallback(String result) {

        // Accepted ids are exactly 12 characters that match isNumeric, for example "123456789012";
        // "12345", or a 12-character string with a letter, gets the error dialog.
        if (result.length() != 12 || !isNumeric(result)) {
            DialogBuilder popup = new DialogBuilder(this);
            popup.setMessageRes(R.string.arr_scan_error_reminder)
                    .setMessageColor(R.color.dataText_ecu, false)
                    .setCancelable(Boolean.FALSE)
                    .setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok, ""), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Dismissing the dialog disables confirm and restarts decoding 1000 ms
                            // later.
                            setConfirmEnabled(DiyScanActivityByEcu.this, false);
                            DiyScanActivityByEcu.getHandler(DiyScanActivityByEcu.this).postDelayed(resetScanRunnable, 1000);
                        }
                    }).create().show();
        } else {
            scannedId = result;
            ecuIdText.setText(scannedId);
            updateConfirmState(true);
            // A successful read waits 1500 ms before decoding restarts, 500 ms longer than after
            // an error dismissal.
            handler.postDelayed(resetScanRunnable, 1500);
        }
        return false;
    }

    Runnable resetScanRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                getScanner(DiyScanActivityByEcu.this).restartPreviewAndDecode();
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("exception...");
            }
        }
    };

    /**
     * Matches an optional leading + or - followed by zero or more digits, so "" and "-12" also
     * pass; callers combine it with a length check.
     */
    public boolean isNumeric(String str) {
        return Pattern.compile("^[-\\+]?[\\d]*$").matcher(str).matches();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // The layout is set before initViews because every findViewById there needs it.
        setContentView(R.layout.activity_diy_scan);

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending restarts are removed so resetScanRunnable cannot call into the scanner after its
        // onDestroy.
        handler.removeCallbacks(resetScanRunnable);

        captureManager.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        captureManager.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        captureManager.onResume();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        captureManager.onTouchEvent(event);
        return super.onTouchEvent(event);
    }
}

/*
 * Scans barcodes with the camera in continuous mode, checks each decoded code and stores the
 * accepted ones as UID records tagged with the current device id, listing them newest first. A
 * code must pass EcuUtils.areIdsValid and isNumeric. The IDs passed in the "uidNumber" extra, the
 * IDs saved in this session and the new code are then counted against the limit from
 * EcuUtils.countAllowedDevices. A code within the limit that the database reports as new is
 * inserted. Because automatic restart is switched off, restartScanTask re-arms scanning: it is
 * posted 1.5 s after a save, or 1 s after the user presses OK on a warning dialog. The lifecycle
 * methods forward to CaptureHelper, and onDestroy cancels any pending restart.
 */
package com.lorsator.emapp.ecuModel.setting.idManagement;

import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.king.zxing.ViewfinderView;

import app.ecu.adapter.IdScanAdapter;
import app.util2.CommUtils;
import app.util2.DialogBuilder;

import ecu.EcuUtils;

import com.king.zxing.CaptureHelper;
import com.king.zxing.OnCaptureCallback;

import database.UidDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class IdScanActivityByEcu extends BaseActivityByEcu implements OnCaptureCallback {

    private CaptureHelper captureManager;

    private ListView lastIdListView;
    private Button okButton;
    private SurfaceView surfaceView;
    private ViewfinderView viewfinderView;
    private View torchView;
    private UidDatabase uidRepository;

    /**
     * IDs from the launching screen; they count toward the limit but are not stored by this
     * activity.
     */
    private ArrayList<String> initialUids = new ArrayList<>();

    /**
     * Starts at 1 and goes up by one with each saved code.
     */
    private int scanCount;
    /**
     * 120 until initViews replaces it, and recomputed on each valid scan.
     */
    private int maxUidCount;

    /**
     * Holds exactly one record for the current insert and is cleared before each use.
     */
    private List<Map<String, Object>> recordsToSave = new ArrayList<>();
    /**
     * Codes saved in this session, newest at index 0.
     */
    private List<Map<String, Object>> uidRecords = new ArrayList<>();
    private IdScanAdapter lastIdAdapter;

    private Handler delayTask;
    private String ecuId;

    public IdScanActivityByEcu(){
        maxUidCount = 120;
        scanCount = 1;
        ecuId = "";
        delayTask = new Handler();
    }

    private void initViews() {
        lastIdListView = findViewById(R.id.list_last_id);
        okButton = findViewById(R.id.btn_ok);
        surfaceView = findViewById(R.id.surfaceView);
        viewfinderView = findViewById(R.id.viewfinderView);
        torchView = findViewById(R.id.ivTorch);

        torchView.setVisibility(View.INVISIBLE);
        uidRepository = new UidDatabase(this);
        // Overwrites the constructor's default of 120.
        maxUidCount = EcuUtils.getSupportedLimit();
        ecuId = BaseApplication.getApStorageInfo().getCurrentDeviceId();
        // Substitutes a fixed twelve-digit id when no current device id is stored, so saved
        // records never get an empty ecu_id.
        if (ecuId.isEmpty()) {
            ecuId = "000000000000";
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        captureManager = new CaptureHelper(this, surfaceView, viewfinderView, torchView);
        // The callback is registered before the helper's onCreate runs.
        captureManager.setOnCaptureCallback(this);
        captureManager.onCreate();

        // With autoRestartPreviewAndDecode off, each handled result has to re-arm scanning itself
        // through restartScanTask.
        captureManager.vibrate(true)
                      .fullScreenScan(false)
                      .supportVerticalCode(false)
                      .supportLuminanceInvert(true)
                      .continuousScan(true)
                      .autoRestartPreviewAndDecode(false)
                      .tooDarkLux(45f)
                      .brightEnoughLux(100f);
    }

    private void vibrateDevice(){
        Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);

        // Vibrates for 200 ms on every decoded result, whether or not it is accepted.
        vibrator.vibrate(200);
    }

    @Override
    public boolean onResultCallback(String code) {
        vibrateDevice();
        boolean supportDevices = EcuUtils.areIdsValid(code);
        DialogBuilder dialogBuilder;
        // isNumeric accepts an optional leading + or - followed by digits, so "-123" passes and
        // "12a" fails.
        if (supportDevices == true && isNumeric(code)) {
            List<String> listId = new ArrayList<>();

            listId.addAll(initialUids);
            for (Map<String, Object> map : uidRecords) {
                listId.add(String.valueOf(map.get("uid")));
            }

            listId.add(code);

            maxUidCount = EcuUtils.countAllowedDevices(listId);
            // Over the limit: nothing is stored, and the dialog's OK button restarts scanning
            // after 1 s.
            if (listId.size() > maxUidCount) {
                dialogBuilder = new DialogBuilder(this).setTitle(R.string.id_not_allow)
                                .setTitleColor(R.color.dataText_ecu, false)
                                .setMessage(EcuUtils.getIdLabel(this, maxUidCount))
                                .setMessageColor(R.color.dataText_ecu, false)
                                .setCancelable(false)
                                .setPositiveButton(CommUtils.getResStringOrDefault( R.string.ok,""), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        delayTask.postDelayed(restartScanTask, 1000);

                                    }
                                });
            } else {
                recordsToSave.clear();
                Map<String, Object> map = new HashMap<>();

                map.put("uid", code);
                map.put("visible", 2);
                map.put("ecu_id", ecuId);
                recordsToSave.add(map);

                // The database is checked for duplicates before anything is inserted.
                boolean isUidNew = uidRepository.areUidsNew(recordsToSave);

                if(isUidNew){
                    uidRepository.insertUids(recordsToSave);
                    // Inserted at the front so the newest code is shown first; a new adapter is
                    // then built over the list.
                    uidRecords.addAll(0, recordsToSave);

                    lastIdAdapter = new IdScanAdapter(this, uidRecords);
                    lastIdListView.setAdapter(lastIdAdapter);
                    scanCount++;
                    delayTask.postDelayed(restartScanTask, 1500);
                    // The success path returns here without a dialog and relies on the restart
                    // posted just above.
                    return false;
                } else {
                    dialogBuilder = new DialogBuilder(this).setTitle(R.string.id_not_allow)
                                                            .setTitleColor(R.color.dataText_ecu, false)
                                                            .setMessage(code + getResources().getString(R.string.existing_uid))
                                                            .setMessageColor(R.color.dataText_ecu, false)
                                                            .setCancelable(false)
                                                            .setPositiveButton(CommUtils.getResStringOrDefault( R.string.ok,""), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            delayTask.postDelayed(restartScanTask, 1000);

                                        }
                                    });
                }
            }
        } else {
            String warningMessage = getResources().getString(R.string.uid_wrong_format);
            // Codes beginning with "7" get their own message in place of the generic format
            // warning.
            if (code.startsWith("7")) {
                warningMessage =  getResources().getString(R.string.ecu_not_support_ds3);
            }

            dialogBuilder = new DialogBuilder(this).setTitle(R.string.id_not_allow)
                    .setTitleColor(R.color.dataText_ecu, false)
                    .setMessage(warningMessage)
                    .setMessageColor(R.color.dataText_ecu, false)
                    .setCancelable(false)
                    .setPositiveButton(CommUtils.getResStringOrDefault( R.string.ok,""), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            delayTask.postDelayed(restartScanTask, 1000);

                        }
                    });
        }

        // Reached only by the rejecting paths, each of which has built a dialog whose OK button
        // schedules a restart.
        dialogBuilder.create().show();

        return false;
    }

    /**
     * Removes the record from this session's list only; the database is not touched here.
     * Re-setting the adapter redraws the list.
     */
    public void removeRecord(int position) {
        uidRecords.remove(position);
        lastIdListView.setAdapter(lastIdAdapter);
    }

    public boolean isNumeric(String str) {
        // The pattern is compiled again on every call.
        Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");

        return pattern.matcher(str).matches();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN ;

        decorView.setSystemUiVisibility(uiOptions);

        setContentView(R.layout.activity_id_scan);


        Bundle extras = getIntent().getExtras();
        if (extras != null && !extras.isEmpty()) {
            // Replaces the empty default with the IDs supplied by the caller.
            initialUids = extras.getStringArrayList("uidNumber");
        }

        // Runs after the extras are read, since scanning may deliver results once the helper is
        // set up.
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any pending restart before the helper is destroyed, so it cannot run afterwards.
        delayTask.removeCallbacks(restartScanTask);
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
        // Hands the touch to the scan helper before the normal handling.
        captureManager.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    // Resumes scanning after a result has been handled
    Runnable restartScanTask = new Runnable() {
        @Override
        public void run() {
            // Any exception is printed and swallowed, so a failed restart does not crash the
            // activity.
            try {
                captureManager.restartPreviewAndDecode();
            }  catch (Exception e) {
                e.printStackTrace();
                System.out.println("exception...");
            }
        }
    };
}

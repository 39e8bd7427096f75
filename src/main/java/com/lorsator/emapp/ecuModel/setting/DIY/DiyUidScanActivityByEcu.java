/*
 * Scans user ids one at a time with the camera and returns them to the caller. The caller's known
 * ids arrive as the "uidNumber" list. Each decoded string passes format, capacity and duplicate
 * checks in onResultCallback before it is added to the front of uidItems, which backs the
 * on-screen list through UidScanAdapter. A rejected scan shows a dialog whose OK restarts decoding
 * after 1000 ms; an accepted one restarts after 1500 ms. OK, the action-bar back arrow and the
 * back key each return the scanned ids with result code 2 under "scanUIDs".
 */
package com.lorsator.emapp.ecuModel.setting.DIY;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;
import com.king.zxing.ViewfinderView;

import com.king.zxing.CaptureHelper;
import com.king.zxing.OnCaptureCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import app.util2.DialogBuilder;
import app.util2.CommUtils;

import ecu.EcuUtils;

import adapter.UidScanAdapter;

public class DiyUidScanActivityByEcu extends BaseActivityByEcu implements OnCaptureCallback {
    private SurfaceView surfaceView;
    private View torchView;
    private ViewfinderView viewfinderView;
    private Button okButton;
    private ListView lastIdList;
    private UidScanAdapter uidAdapter;
    /**
     * Starts at 120, is replaced by EcuUtils.getSupportedLimit() in initViews, and is replaced
     * again by countAllowedDevices on each well-formed scan, so the last computed value is the one
     * in force.
     */
    private int maxCount = 120;
    private int scanCount = 1;
    private String currentDeviceId = "";
    private CaptureHelper scanner;
    /**
     * The caller's ids; they count toward capacity but are not checked for duplicates.
     */
    private ArrayList<String> existingUids = new ArrayList<>();
    private ActionBarByEcu actionBar;
    private Handler handler = new Handler();
    /**
     * Each row maps "uid", "visible" and "ecu_id", newest first; this list is both the adapter's
     * data and the source of the returned ids.
     */
    private final List<Map<String, Object>> uidItems = new ArrayList<>();

    static Handler getHandler(DiyUidScanActivityByEcu activity) {
        return activity.handler;
    }

    static CaptureHelper getScanner(DiyUidScanActivityByEcu activity) {
        return activity.scanner;
    }

    static void finishWithResult(DiyUidScanActivityByEcu activity) {
        activity.returnScannedUids();
    }

    private void initViews() {
        lastIdList = (ListView) findViewById(R.id.list_last_id);
        okButton = (Button) findViewById(R.id.btn_ok);
        surfaceView = findViewById(R.id.surfaceView);
        viewfinderView = findViewById(R.id.viewfinderView);
        torchView = findViewById(R.id.ivTorch);
        actionBar = (ActionBarByEcu) findViewById(R.id.action_bar);

        torchView.setVisibility(View.INVISIBLE);
        maxCount = EcuUtils.getSupportedLimit();

        currentDeviceId = BaseApplication.getApStorageInfo().getCurrentDeviceId();
        // An empty current device id is replaced by a fixed 12-character default, so every added
        // row gets an ecu_id of that length.
        if (currentDeviceId.isEmpty()) {
            currentDeviceId = "000000000000";
        }
        uidAdapter = new UidScanAdapter(this, uidItems);
        lastIdList.setAdapter(uidAdapter);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnScannedUids();
            }
        });

        actionBar.setBackOnclick(true);
        actionBar.setBackOnClickListener(new ActionBarByEcu.BackClickListener() {
            @Override
            public void onClick(View v) {
                returnScannedUids();
            }
        });
        scanner = new CaptureHelper(this, surfaceView, viewfinderView, torchView);
        scanner.setOnCaptureCallback(this);
        scanner.onCreate();

        scanner.playBeep(true)
                .vibrate(false)
                .fullScreenScan(false)
                .supportVerticalCode(true)
                .continuousScan(true)
                .autoRestartPreviewAndDecode(false)
                .tooDarkLux(45)
                .brightEnoughLux(100);
    }

    /**
     * Linear search by "uid" that returns false on the first match; each row must hold a non-null
     * "uid" because equals is called on it.
     */
    private boolean isUidUnique(String uid, List<Map<String, Object>> uidItems) {
        for (Map map : uidItems) {
            if (map.get("uid").equals(uid)) {
                return false;
            }
        }
        return true;
    }

    private void returnScannedUids() {
        ArrayList<String> scannedUids = new ArrayList<>();
        for (Map<String, Object> m : uidItems) {
            scannedUids.add(String.valueOf(m.get("uid")));
        }
        Intent returnIntent = new Intent();
        returnIntent.putStringArrayListExtra("scanUIDs", scannedUids);
        // Ids are returned in list order, newest scan first, and finish() hands control back to
        // the caller.
        setResult(2, returnIntent);
        finish();
    }

    private void vibrateDevice() {
        Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        vibrator.vibrate(200);
    }

    @Override
    public boolean onResultCallback(String result) {
        // The device vibrates for 200 ms on every decoded result, accepted or not.
        vibrateDevice();
        DialogBuilder popup;
        String text;
        View.OnClickListener listener;

        // The string must pass both EcuUtils.areIdsValid and isNumeric; a failing string that
        // starts with "7" gets a different message.
        if (!EcuUtils.areIdsValid(result) || !isNumeric(result)) {
            String message = getResources().getString(R.string.uid_wrong_format);
            if (result.startsWith("7")) {
                message = getResources().getString(R.string.ecu_not_support_ds3);
            }
            popup = new DialogBuilder(this)
                    .setTitle(R.string.id_not_allow)
                    .setTitleColor(R.color.dataText_ecu, false)
                    .setMessage(message)
                    .setMessageColor(R.color.dataText_ecu, false)
                    .setCancelable(Boolean.FALSE);
            text = CommUtils.getResStringOrDefault(R.string.ok, "");
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getHandler(DiyUidScanActivityByEcu.this).postDelayed(resetScanRunnable, 1000);
                }
            };
        } else {
            // Capacity is judged on everything the caller would end up with: existing ids, ids
            // already scanned and the new one. Example: 3 existing plus 2 scanned plus 1 new make
            // 6; if countAllowedDevices returns 5, then 6 > 5 rejects the scan and the message is
            // built from 5.
            List<String> uidList = new ArrayList<>();
            uidList.addAll(existingUids);
            for (Map<String, Object> m : uidItems) {
                uidList.add(String.valueOf(m.get("uid")));
            }
            uidList.add(result);
            maxCount = EcuUtils.countAllowedDevices(uidList);
            if (uidList.size() > maxCount) {
                popup = new DialogBuilder(this)
                        .setTitle(R.string.id_not_allow)
                        .setTitleColor(R.color.dataText_ecu, false)
                        .setMessage(EcuUtils.getIdLabel(this, maxCount))
                        .setMessageColor(R.color.dataText_ecu, false)
                        .setCancelable(Boolean.FALSE);
                text = CommUtils.getResStringOrDefault(R.string.ok, "");
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getHandler(DiyUidScanActivityByEcu.this).postDelayed(resetScanRunnable, 1000);
                    }
                };
            } else if (!isUidUnique(result, uidItems)) {
                // Reached when the id is already in this session's list; the caller's existing ids
                // are not checked here.
                popup = new DialogBuilder(this)
                        .setTitle(R.string.id_not_allow)
                        .setTitleColor(R.color.dataText_ecu, false)
                        .setMessage(result + getResources().getString(R.string.existing_uid))
                        .setMessageColor(R.color.dataText_ecu, false)
                        .setCancelable(Boolean.FALSE);
                text = CommUtils.getResStringOrDefault(R.string.ok, "");
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getHandler(DiyUidScanActivityByEcu.this).postDelayed(resetScanRunnable, 1000);
                    }
                };
            } else {
                Map<String, Object> map = new HashMap<>();
                map.put("uid", result);
                map.put("visible", 2);
                map.put("ecu_id", currentDeviceId);
                // Inserting at index 0 puts the newest id at the top of the shown list.
                uidItems.add(0, map);
                uidAdapter.notifyDataSetChanged();
                scanCount++;
                handler.postDelayed(resetScanRunnable, 1500);
                // The early return skips the shared dialog call used by every rejection path.
                return false;
            }
        }
        // Each rejection branch sets popup, text and listener, so this one call shows whichever
        // dialog was built; decoding restarts from its OK button 1000 ms after the tap.
        popup.setPositiveButton(text, listener).create().show();
        return false;
    }

    Runnable resetScanRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                DiyUidScanActivityByEcu.getScanner(DiyUidScanActivityByEcu.this).restartPreviewAndDecode();
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("exception...");
            }
        }
    };

    /**
     * Removes by position in uidItems, which is the order shown, so list positions map directly;
     * an index outside the list throws IndexOutOfBoundsException.
     */
    public void removeUid(int layoutPosition) {
        uidItems.remove(layoutPosition);
        uidAdapter.notifyDataSetChanged();
    }

    public boolean isNumeric(String str) {
        return Pattern.compile("^[-\\+]?[\\d]*$").matcher(str).matches();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_id_scan);

        Bundle b = getIntent().getExtras();
        if (b != null && !b.isEmpty()) {
            // Without extras, the list stays the empty one created with the field.
            existingUids = b.getStringArrayList("uidNumber");
        }

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending restarts are cleared before the scanner is destroyed, so none runs against it
        // afterwards.
        handler.removeCallbacks(resetScanRunnable);

        scanner.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key returns the scanned ids the same way OK does, and returning true stops the
        // default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            returnScannedUids();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onPause() {
        super.onPause();

        scanner.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        scanner.onResume();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scanner.onTouchEvent(event);
        return super.onTouchEvent(event);
    }
}

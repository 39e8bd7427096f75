/*
 * Lets the user scan battery serial numbers with the back camera, edit them in a list, and return
 * the valid ones as JSON. onCreate reads the SNs the caller already holds from the intent, builds
 * the list and dialogs, and starts the camera, asking for camera permission first when needed.
 * Each camera frame goes to analyzeFrame, which runs ML Kit barcode detection and passes the
 * results to handleBarcodes, which validates a code with checkSn and appends it. The scanLocked
 * flag pauses detection after a hit until a dialog is dismissed or a ScanResetTask clears it two
 * seconds later. Submit stops at the first row that has an error code.
 */
package com.lorsator.emapp.activity;

import app.locale.LocaleUtils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.Image;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meltato.R;
import com.lorsator.emapp.apStorage.bean.BatteryBean;
import com.lorsator.emapp.view.ActionBar;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import app.ui.widget.NoticeDialog;
import app.ui.widget.ConfirmDialog;

import adapter.BatteryListAdapter;

import app.click.Action;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.regex.Pattern;

import com.google.zxing.client.android.BeepManager;

/**
 * Scanning battery barcodes.
 * Allows change the scanned barcode text
 * <p>
 * Started for result with request code 1011; the result extra "data" holds a JSON list of the SNs.
 */
public class BatteryScanActivityNew extends BaseActivity {

    public static int requestCode = 1011;

    /**
     * To receive List<String> as JSON, Each string is an already scanned SN, so it doesn't allow duplication.
     */
    public static String batteryListExtra = "batteryList";

    /**
     * SNs passed in by the caller. They count toward the 16-battery limit, and a scanned or edited
     * SN equal to one of them is rejected as a duplicate. loadExistingSns fills this, and
     * setupRecyclerView replaces it with an empty list if it is still null.
     */
    private List<String> existingSns;
    /**
     * Rows scanned or edited in this session. The adapter is given this same list, so every change
     * here must be followed by a notify call.
     */
    private List<BatteryBean> batteries = new ArrayList<>();

    /**
     * Created lazily on the first analyzed frame and used only to beep and vibrate when a
     * detection falls inside the frame.
     */
    private BeepManager scanAnalyzer;
    /**
     * While true, analyzeFrame closes each frame without reading it. handleBarcodes sets it on a
     * hit inside the frame; dismissing the error dialog or a ScanResetTask clears it.
     */
    private boolean scanLocked = false;

    private BarcodeScanner barcodeScanner;
    /**
     * Runs delayed unlocks on its own background thread and is cancelled in onDestroy.
     */
    private final Timer scanResetTimer = new Timer();

    private ActionBar actionBar;
    private View submitButton;
    private RecyclerView batteryListView;

    private BatteryListAdapter batteryAdapter;
    private ConfirmDialog errorDialog;
    private ConfirmDialog exitDialog;

    /**
     * Lets ScanResetTask in the same package clear the lock from the timer thread.
     */
    static void setScanLocked(BatteryScanActivityNew activity, boolean locked) {
        activity.scanLocked = locked;
    }

    /**
     * Check is `sn` a valid battery SN. Can't be duplicated
     *
     * @param sn battery sn
     * @param position   will edit into batteries
     * @return 0 valid, 1 empty, 2 duplicated, 3 invalid format
     */
    private int checkSn(String sn, int position) {
        if (sn == null || sn.isEmpty()) {
            return 1;
        }
        // This runs before the duplicate checks, so a value with spaces or punctuation returns 3
        // even if it also repeats. Only letters and digits pass.
        if (!Pattern.matches("^[A-Za-z0-9]+$", sn)) {
            return 3;
        }

        if (existingSns.contains(sn)) {
            return 2;
        }

        // The row at position is skipped so a row never matches itself, while handleBarcodes
        // passes -1 so every row is compared. Example: with rows [A1, B2], editing row 0 to B2
        // compares only row 1 and returns 2.
        for (int i = 0; i < batteries.size(); i++) {
            if (i == position) continue;
            BatteryBean bean = batteries.get(i);
            String batterySn = bean.getSn();
            if (sn.equals(batterySn)) {
                return 2;
            }
        }
        return 0;
    }

    private void setupActionBar() {
        actionBar.setTitle(getString(R.string.scanning));
        actionBar.setActionBarListener(new Action() {
            @Override
            public void execute() {
                exitDialog.show();
            }
        });
    }

    private void setupRecyclerView() {
        if (existingSns == null) existingSns = new ArrayList<>();
        // Rows still allowed after the caller's SNs: with 4 existing SNs the adapter gets 12.
        // handleBarcodes checks the same total of 16 again.
        int maxCount = 16 - existingSns.size();
        batteryAdapter = new BatteryListAdapter(this, maxCount, batteries, 1);
        batteryAdapter.setHasStableIds(true);
        batteryListView.setAdapter(batteryAdapter);
        batteryListView.setLayoutManager(new LinearLayoutManager(this));
        batteryListView.setItemAnimator(null);
        batteryAdapter.setItemListener(new BatteryListAdapter.BatteryItemListener() {

            @Override
            public void onSnChanged(EditText et, String text, int position) {
                // Spaces are stripped before validation, and the stripped value is what gets
                // stored, so the bean can differ from the typed text.
                String sn = text.replace(" ", "");
                int errCode = checkSn(sn, position);
                BatteryBean bean = batteries.get(position);
                bean.setSn(sn).setErrorCode(errCode);
                batteryAdapter.notifyItemChanged(position);
            }

            @Override
            public void onItemRemoved(int position) {
                batteries.remove(position);

                // Removing a row can clear a duplicate on another row, and positions shift, so
                // every remaining row is rechecked and the whole list is refreshed.
                for (int i = 0; i < batteries.size(); i++) {
                    BatteryBean bean = batteries.get(i);
                    String sn = bean.getSn();
                    int errCode = checkSn(sn, i);
                    bean.setErrorCode(errCode);
                }

                batteryAdapter.notifyDataSetChanged();
            }
        });
    }

    private void loadExistingSns() {
        String json = getIntent().getStringExtra(batteryListExtra);
        try {
            Type listType = new TypeToken<List<String>>() {
            }.getType();
            // Gson returns null for a missing extra instead of throwing. setupRecyclerView, which
            // must run after this, turns that null into an empty list.
            existingSns = new Gson().fromJson(json, listType);
        } catch (Exception e) {
            // Malformed JSON leaves the caller's SNs empty instead of failing the screen.
            existingSns = new ArrayList<>();
        }
    }

    private void setupExitDialog() {
        exitDialog = new ConfirmDialog(this,
                R.style.dialog_component_options);
        exitDialog.setTitleText(getResources().getString(R.string.alert_title));
        exitDialog.setContentText(getResources().getString(R.string.are_you_sure_to_end));
        exitDialog.setListener(new NoticeDialog.NoticeDialogListener() {
            @Override
            public void onConfirm() {
                exitDialog.dismiss();
                finish();
            }

            @Override
            public void onCancel() {
                exitDialog.dismiss();
            }
        });
    }

    private void startCamera() {
        // Any earlier detector is closed first, since this method runs again after permission is
        // granted.
        if (barcodeScanner != null) barcodeScanner.close();
        barcodeScanner = BarcodeScanning.getClient();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Request code 200 is matched in onRequestPermissionsResult, which calls startCamera
            // again on a grant.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 200);
        } else {
            ListenableFuture<ProcessCameraProvider> cameraFuture = ProcessCameraProvider.getInstance(this);
            // The provider future completes asynchronously, and binding runs on the main thread
            // once it does.
            cameraFuture.addListener(() -> bindCamera(cameraFuture), ContextCompat.getMainExecutor(this));
        }
    }
    private void setupSubmitButton() {
        submitButton.setOnClickListener(this::onSubmitClicked);
    }
    private boolean isInsideFrame(Barcode barcode, int left, int top, int right, int bottom) {
        Rect bounds = barcode.getBoundingBox();
        // Any overlap with the frame counts, not full containment. A barcode with no bounding box
        // is rejected.
        return bounds != null && bounds.intersect(left, top, right, bottom);
    }
    private void bindCamera(ListenableFuture cameraFuture) {
        try {
            ProcessCameraProvider provider = (ProcessCameraProvider) cameraFuture.get();
            Preview preview = new Preview.Builder().build();
            ImageAnalysis analysis = new ImageAnalysis.Builder().build();

            // The analyzer runs on the main executor, so analyzeFrame reads scanLocked on the UI
            // thread.
            analysis.setAnalyzer(
                    ContextCompat.getMainExecutor(this), this::analyzeFrame
            );

            CameraSelector selector =
                    new CameraSelector.Builder()
                            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                            .build();

            PreviewView previewView = findViewById(R.id.scan_barcode);
            preview.setSurfaceProvider(previewView.getSurfaceProvider());

            // Binding to this activity's lifecycle lets CameraX stop the camera along with it. Any
            // failure in this block is only logged, which leaves the preview empty.
            provider.bindToLifecycle(this, selector, preview, analysis);
        } catch (Exception e) {
            Log.e("BarcodeScanner", "Camera initialization failed", e);
        }
    }

    private void onSubmitClicked(View view) {
        // Rows are collected in list order, so the result keeps the on-screen order.
        List<String> sns = new ArrayList<>();
        for (BatteryBean b : batteries) {
            int errorCode = b.getErrorCode();
            String errorMsg = null;
            // Codes 1, 2 and 3 show a dialog and abort the submit at the first such row.
            switch (errorCode) {
                case 1:
                    errorMsg = getString(R.string.scan_battery_error_null);
                    showErrorDialog(errorMsg);
                    return;
                case 2:
                    errorMsg = getString(R.string.scan_battery_error_repeat);
                    showErrorDialog(errorMsg);
                    return;
                case 3:
                    errorMsg = getString(R.string.msg_battery_scan_error);
                    showErrorDialog(errorMsg);
                    return;
                case 0:
                    sns.add(b.getSn());
                    break;
            }
        }
        String json = new Gson().toJson(sns);
        Intent res = new Intent();
        res.putExtra("data", json);
        setResult(RESULT_OK, res);
        finish();
    }

    private void onRetryPermissionClicked(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 200);
    }

    private void onOpenSettingsClicked(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    private void handleBarcodes(
            int left, int top, int right, int bottom,
            List<Barcode> barcodes
    ) {
        // Only the first detected barcode is considered, and others in the same frame are ignored.
        if (barcodes.size() > 0) {
            Barcode barcode = barcodes.get(0);
            String sn = barcode.getRawValue();
            if (isInsideFrame(barcode, left, top, right, bottom)) {
                // The lock is set before validation, so the same code seen in the following frames
                // is not processed again while this result is handled.
                scanLocked = true;
                scanAnalyzer.playBeepSoundAndVibrate();
                int errorCode = checkSn(sn, -1);
                String warning = null;
                switch (errorCode) {
                    case 0:
                        // Example: 4 existing SNs plus 12 scanned rows makes 16, so the new code
                        // is refused with the max warning and not added.
                        if (batteries.size() + existingSns.size() == 16) {
                            warning = getString(R.string.scan_battery_error_max);
                        } else {
                            batteries.add(new BatteryBean()
                                    .setSn(sn)
                            );
                            batteryAdapter.notifyDataSetChanged();
                            // Only a successful add unlocks by timer, two seconds later. Every
                            // warning path stays locked until the error dialog is dismissed.
                            scanResetTimer.schedule(new ScanResetTask(this), 2000);
                        }
                        break;
                    case 1:
                        warning = getString(R.string.scan_battery_error_null);
                        break;
                    case 2:
                        warning = getString(R.string.scan_battery_error_repeat);
                        break;
                    case 3:
                        warning = getString(R.string.msg_battery_scan_error);
                        break;
                }
                if (warning != null) {
                    showErrorDialog(warning);
                }
            }
        }
    }

    private static void logScanFailure(Exception e) {
        Log.e("BarcodeScanner", "Barcode scanning failed", e);
    }

    /**
     * The proxy is closed when the task completes, whether detection succeeded or failed, which
     * lets CameraX deliver the next frame.
     */
    private static void closeImageProxy(ImageProxy imgProxy, Task task) {
        imgProxy.close();
    }

    /**
     * The caller passes the JSON list of SNs it already holds, and the result arrives in its
     * onActivityResult under requestCode.
     */
    public static void launch(Activity act, String batteryListJson) {
        Intent intent = new Intent(act, BatteryScanActivityNew.class);
        intent.putExtra(batteryListExtra, batteryListJson);
        act.startActivityForResult(intent, requestCode);
    }

    private void analyzeFrame(@NonNull ImageProxy imageProxy) {
        if (scanAnalyzer == null) {
            scanAnalyzer = new BeepManager(this);
        }
        if (scanLocked) {
            imageProxy.close();
            return;
        }

        PreviewView previewView = findViewById(R.id.scan_barcode);
        Image image = imageProxy.getImage();
        if (image != null) {
            // Example: a 640x480 frame gives frameSize 240 and the square from 200,120 to 440,360
            // in image pixels.
            int viewportWidth = imageProxy.getWidth();
            int viewportHeight = imageProxy.getHeight();

            // Only barcodes overlapping the centered square (half the shorter side) are accepted
            int frameSize = Math.min(viewportWidth, viewportHeight) / 2;
            int left = (viewportWidth - frameSize) / 2;
            int top = (viewportHeight - frameSize) / 2;
            int right = (viewportWidth + frameSize) / 2;
            int bottom = (viewportHeight + frameSize) / 2;

            // The rotation is passed so ML Kit reads the image upright. The proxy must stay open
            // until the task completes because the Image belongs to it.
            InputImage inputImage = InputImage.fromMediaImage(image, imageProxy.getImageInfo().getRotationDegrees());
            barcodeScanner.process(inputImage)
                    .addOnSuccessListener(barcodes -> handleBarcodes(
                            left, top, right, bottom, barcodes
                    ))
                    .addOnFailureListener(BatteryScanActivityNew::logScanFailure)
                    .addOnCompleteListener(task -> closeImageProxy(imageProxy, task));
        } else {
            // Frames without an image are closed at once, otherwise analysis would stall.
            imageProxy.close();
        }
    }

    private void showErrorDialog(String msg) {
        // The dialog is built once and reused, and only its text changes between errors.
        if (errorDialog == null) {
            errorDialog = new ConfirmDialog(this, R.style.dialog_component_options);
            errorDialog.setTitleText(getResources().getString(R.string.alert_title));
            errorDialog.setListener(new NoticeDialog.NoticeDialogListener() {
                @Override
                public void onConfirm() {
                    errorDialog.dismiss();
                    scanLocked = false;
                }

                @Override
                public void onCancel() {
                    errorDialog.dismiss();
                    scanLocked = false;
                }
            });
            // With the cancel button hidden, confirming is the usual way to dismiss the dialog and
            // resume scanning.
            errorDialog.hideCancel();
        }
        errorDialog.setContentText(msg);
        errorDialog.show();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleUtils.applyLanguage(this);
        setContentView(R.layout.activity_battery_scan_new);

        actionBar = findViewById(R.id.action_bar);
        submitButton = findViewById(R.id.bt_submit);
        batteryListView = findViewById(R.id.rv_battery_list);

        setupActionBar();
        setupSubmitButton();
        // loadExistingSns must run before setupRecyclerView, which sizes the adapter from
        // existingSns. The exit dialog must exist before the back key or action bar can show it.
        loadExistingSns();
        setupRecyclerView();
        setupExitDialog();
        startCamera();
    }

    @Override
    protected void onDestroy() {
        if (barcodeScanner != null) barcodeScanner.close();
        scanResetTimer.cancel();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never leaves directly but asks through exitDialog. Confirming finishes without
        // setting a result, so the caller sees a cancel.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitDialog.show();
            return true;
        } else {

            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 200) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                // True means the user denied once and can be asked again, so the button repeats
                // the request. False, after the user chose not to be asked again, sends them to
                // the app's settings page instead.
                boolean shouldShowRationale = ActivityCompat
                        .shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
                String message = shouldShowRationale ?
                        getString(R.string.camera_permission_tip1) :
                        getString(R.string.camera_permission_tip2);
                String positiveText = shouldShowRationale ?
                        getString(R.string.ok) :
                        getString(R.string.toSetting);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.need_camera_permission))
                        .setMessage(message);

                if (shouldShowRationale) {
                    builder.setPositiveButton(positiveText, this::onRetryPermissionClicked);
                } else {
                    builder.setPositiveButton(positiveText, this::onOpenSettingsClicked);
                }

                // Cancel only closes the dialog, so the camera stays unbound and scanning does not
                // start.
                builder.setNegativeButton(getString(R.string.cancel), null)
                        .create()
                        .show();
            }
        }
    }
}

/*
 * Scans battery cell SNs with a continuous ZXing barcode view and keeps them in an editable list.
 * start() launches it for a result with a JSON list of SNs already present and a type; submit
 * returns the accepted SNs as JSON under "data" with RESULT_OK. Every scan and every manual edit
 * is checked by scanType (1 letters and digits, 2 cell SN rules, any other value accepts
 * everything), giving a code of 0 valid, 1 empty, 2 duplicate or 3 bad format that is kept on the
 * row and checked again at submit. Decoding pauses on each hit and resumes either after a row is
 * added or when the error dialog closes.
 */
package com.lorsator.emapp.apStorage;

import app.locale.LocaleUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.activity.BaseActivity;
import com.lorsator.emapp.apStorage.bean.BatteryBean;
import com.lorsator.emapp.apStorage.view.MyViewfinderView;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import dialog.MessageDialog2;
import app.dialog.DialogListener;

import adapter.BatteryListAdapter;

import com.journeyapps.barcodescanner.BarcodeResult;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.zxing.client.android.BeepManager;

/**
 * 电池芯扫码界面
 *
 */
public class BatteryScanActivity extends BaseActivity {

    /**
     * Intent extra key and request code; a caller must match scanRequestCode in its
     * onActivityResult.
     */
    public static String batteryListExtra = "batteryList";
    public static int scanRequestCode = 1011;

    private CaptureManager captureManager;
    private BeepManager feedbackHelper;
    private DecoratedBarcodeView barcodeView;
    private MyViewfinderView viewfinderView;

    private RecyclerView batteryRecyclerView;
    private View noticeContainer;
    private TextView noticeText;
    private View submitButton;

    private ActionBarByEcu actionBar;

    private BatteryListAdapter adapter;
    private List<BatteryBean> batteryBeans = new ArrayList<>();
    private MessageDialog2 exitDialog;
    private MessageDialog2 errorDialog;
    /**
     * Filled by readExistingSns from the launch extra; both validators and the row cap read it.
     */
    private List<String> existingSnList;
    /**
     * 扫码类型：1 按字母数字校验SN，2 按电池芯SN规则校验
     */
    private int scanType = 0;

    public static void start(Activity activity, String snList, int type) {
        Intent intent = new Intent(activity, BatteryScanActivity.class);
        intent.putExtra(batteryListExtra, snList);
        intent.putExtra("type", type);
        activity.startActivityForResult(intent, scanRequestCode);
    }

    /**
     * Checks run in order: empty gives 1, format gives 3, then a match with an existing SN, the
     * current device id, or any other row gives 2. skipIndex keeps a row from matching itself:
     * scans pass -1 so every row is compared, while an edit of row 1 to the SN already in row 0
     * still returns 2.
     */
    private int validateSn(String sn, int skipIndex) {
        if (sn == null || sn.isEmpty()) {
            return 1;
        }
        if (!isValidBatterySn(sn)) {
            return 3;
        }
        // 已存在的SN视为重复
        if (existingSnList.contains(sn)) {
            return 2;
        }

        if (sn.equals(BaseApplication.getApStorageInfo().getCurrentDeviceId())) {
            return 2;
        }

        for (int i = 0; i < batteryBeans.size(); i++) {
            if (batteryBeans.get(i).getSn().equals(sn) && i != skipIndex) {
                return 2;
            }
        }
        return 0;
    }
    /**
     * 电池芯SN校验规则：
     * 1)	SN以数字2开头
     * 12位，不能有字母
     * 以下区间及SN无效：
     * 215000024041 ~215000023942
     * 215000052296 to 215000052595
     * 215000060156~215000060205
     * 215000081706~215000083705
     * 215000021901
     * 215000021917
     * 215000021819
     * 215000021930
     * 215000021880
     * 215000021942
     * 215000021770
     * 215000021840
     * 215000021818
     * 215000021990
     * 215000021864
     * 215000021902
     * 215000021797
     * 215000021992
     * 215000021859
     * 215000021946
     * 215000021981
     * 215000021966
     * 215000021867
     * 215000021922
     * 215000021854
     * 215000021866
     * 215000021806
     * 215000021813
     * 前四位不能为2152
     */
    private boolean isValidBatterySn(String sn) {
        // Requires 12 characters starting with "2". A letter makes Long.parseLong throw, and the
        // catch turns that into false. The four ranges are inclusive at both ends and written low
        // to high, so 215000024000 is rejected; the listed single values are rejected by exact
        // match.
        try {
            if (sn.length() != 12) {
                return false;
            }
            if (sn.replace("/[^0-9]/g","").equals("")) {
                return false;
            }
            // 校验是否以2开头
            if (!sn.startsWith("2")) {
                return false;
            }
            long valueSn = Long.parseLong(sn);
            if (valueSn >= 215000023942L && valueSn <= 215000024041L) {
                return false;
            }
            if (valueSn >= 215000052296L && valueSn <= 215000052595L) {
                return false;
            }
            if (valueSn >= 215000060156L && valueSn <= 215000060205L) {
                return false;
            }
            if (valueSn >= 215000081706L && valueSn <= 215000083705L) {
                return false;
            }
            if (valueSn == 215000021901L
                    || valueSn == 215000021917L
                    || valueSn == 215000021819L
                    || valueSn == 215000021930L
                    || valueSn == 215000021880L
                    || valueSn == 215000021942L
                    || valueSn == 215000021770L
                    || valueSn == 215000021840L
                    || valueSn == 215000021818L
                    || valueSn == 215000021990L
                    || valueSn == 215000021864L
                    || valueSn == 215000021902L
                    || valueSn == 215000021797L
                    || valueSn == 215000021992L
                    || valueSn == 215000021859L
                    || valueSn == 215000021946L
                    || valueSn == 215000021981L
                    || valueSn == 215000021966L
                    || valueSn == 215000021867L
                    || valueSn == 215000021922L
                    || valueSn == 215000021854L
                    || valueSn == 215000021866L
                    || valueSn == 215000021806L
                    || valueSn == 215000021813L) {
                return false;
            }
            // 前四位不能为2152
            String headValue = sn.substring(0, 4);
            // Runs only after every range check passes, so 215200000001 clears them all and is
            // refused here for its "2152" prefix.
            return !"2152".equals(headValue);
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Same codes as validateSn, but the format is only letters and digits, matched over the whole
     * string, so "AB-12" gives 3; the current device id is not checked here.
     */
    private int validateAlnumSn(String sn, int skipIndex) {
        if (sn == null || sn.isEmpty()) {
            return 1;
        }
        String regexp = "^[A-Za-z0-9]+$";
        if (!Pattern.matches(regexp, sn)) {
            return 3;
        }
        // 已存在的SN视为重复
        if (existingSnList.contains(sn)) {
            return 2;
        }
        for (int i = 0; i < batteryBeans.size(); i++) {
            if (batteryBeans.get(i).getSn().equals(sn) && i != skipIndex) {
                return 2;
            }
        }
        return 0;
    }

    private void initActionBar() {
        actionBar.setTitle(getString(R.string.scanning));
        actionBar.setBackOnClickListener(this::onBackClick);
    }


    private void initRecyclerView() {
        // Rows still allowed are 16 minus the SNs already present, so 5 existing SNs leave 11; the
        // value is handed to the adapter.
        int maxItemCount = 16 - existingSnList.size();
        adapter = new BatteryListAdapter(this, maxItemCount, batteryBeans, scanType);
        adapter.setHasStableIds(true);
        batteryRecyclerView.setAdapter(adapter);
        batteryRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        batteryRecyclerView.setItemAnimator(null);

        adapter.setBatteryItemListener(new BatteryListAdapter.BatteryItemListener() {
            @Override
            public void onSnChanged(EditText view, String content, int position) {
                // Edits strip every space, while scans only trim the ends. The row keeps the
                // cleaned text and its code even when invalid, so submit can refuse it later.
                content = content.replace(" ", "");
                int errorCode;
                switch (scanType) {
                    case 1:
                        errorCode = validateAlnumSn(content, position);
                        break;
                    case 2:
                        errorCode = validateSn(content, position);
                        break;
                    default:
                        errorCode = 0;
                        break;
                }
                batteryBeans.get(position)
                        .setSn(content)
                        .setErrorCode(errorCode);
                adapter.notifyItemChanged(position);
            }

            @Override
            public void onItemRemoved(int position) {
                // Removal shifts the positions of later rows, so the whole list is refreshed
                // rather than one item.
                batteryBeans.remove(position);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void readExistingSns() {
        String snList = getIntent().getStringExtra(batteryListExtra);
        try {
            // On malformed JSON the catch falls back to an empty list.
            existingSnList = (List<String>) new Gson().fromJson(snList, new TypeToken<List<String>>() {
            }.getType());
        } catch (Exception e) {
            existingSnList = new ArrayList<>();
        }
    }

    private void initExitDialog() {
        exitDialog = new MessageDialog2(this, R.style.dialog_component_options);
        exitDialog.setTitleText(getResources().getString(R.string.note));
        exitDialog.setContent(getResources().getString(R.string.are_you_sure_to_end));
        exitDialog.setCallback(new DialogListener() {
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

    private void initScanner() {
        captureManager = new CaptureManager(this, barcodeView);
        barcodeView.setStatusText("");
        // SCAN_MODE ONE_D_MODE limits decoding to one-dimensional barcode formats; startScanning
        // then begins decoding.
        barcodeView.initializeFromIntent(new Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_MODE", "ONE_D_MODE"));
        startScanning();
    }

    private void initSubmitButton() {
        submitButton.setOnClickListener(this::onSubmitClick);
    }

    private void updateNoticeVisibility() {
        // Only type 2 hides the notice; other types leave it as the layout sets it.
        if (scanType == 2) {
            noticeText.setVisibility(View.GONE);
            noticeContainer.setVisibility(View.GONE);
        }
    }

    private void onBackClick(View view) {
        exitDialog.show();
    }

    /**
     * Submission stops at the first empty, duplicate or badly formed row. The valid SNs go back as
     * a JSON list under "data".
     */
    private void onSubmitClick(View view) {
        // Rows with a code outside 0 to 3 are dropped from the result with no dialog; with no rows
        // the result is "[]".
        List<String> result = new ArrayList<>();
        for (BatteryBean batteryBean : batteryBeans) {
            switch (batteryBean.getErrorCode()) {
                case 1:
                    showErrorDialog(getString(R.string.scan_battery_error_null));
                    return;
                case 2:
                    showErrorDialog(getString(R.string.scan_battery_error_repeat));
                    return;
                case 3:
                    showErrorDialog(getString(R.string.msg_battery_scan_error));
                    return;
                case 0:
                    result.add(batteryBean.getSn());
                    break;
                default:
                    break;
            }
        }

        String data = new Gson().toJson(result);
        Intent intent = new Intent();
        intent.putExtra("data", data);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * On a rejected scan, the error dialog's buttons call captureManager.onResume() again.
     */
    private void handleScanResult(BarcodeResult scanResult) {
        // Decoding pauses first so no further barcode arrives while a dialog is shown or the row
        // is added.
        captureManager.onPause();
        feedbackHelper.playBeepSoundAndVibrate();

        String sn = scanResult.getText().trim();
        int errorCode;
        switch (scanType) {
            case 1:
                errorCode = validateAlnumSn(sn, -1);
                break;
            case 2:
                errorCode = validateSn(sn, -1);
                break;
            default:
                errorCode = 0;
                break;
        }
        switch (errorCode) {
            case 1:
                showErrorDialog(getString(R.string.scan_battery_error_null));
                return;
            case 2:
                showErrorDialog(getString(R.string.scan_battery_error_repeat));
                return;
            case 3:
                showErrorDialog(getString(R.string.msg_battery_scan_error));
                return;
            case 0:
                // The cap of 16 applies to scans only for type 1, e.g. 4 existing SNs plus 12 rows
                // reaches 16 and shows the max error, whose dialog resumes decoding.
                if ((batteryBeans.size() + existingSnList.size() == 16) && scanType == 1) {
                    showErrorDialog(getString(R.string.scan_battery_error_max));
                } else {
                    batteryBeans.add(new BatteryBean().setSn(sn));
                    adapter.notifyDataSetChanged();
                    // Only the success path resumes here; each error path resumes through the
                    // error dialog's buttons.
                    captureManager.onResume();
                }
                break;
            default:
                break;
        }
    }

    private void startScanning() {
        // initScanner has already created captureManager, so this creates one only when none
        // exists; the BeepManager is created here on the first call.
        if (captureManager == null) {
            captureManager = new CaptureManager(this, barcodeView);
        }
        if (feedbackHelper == null) {
            feedbackHelper = new BeepManager(this);
        }
        barcodeView.getViewFinder().setLaserVisibility(false);
        // A mask colour of 0 is fully transparent ARGB, so the area around the finder is not
        // dimmed; the laser line is hidden.
        barcodeView.getViewFinder().setMaskColor(0);
        captureManager.onResume();
        barcodeView.decodeContinuous(this::handleScanResult);
    }

    private void showErrorDialog(String message) {
        // The dialog is built once and reused, with only its text replaced per call; both buttons
        // dismiss it and resume decoding.
        if (errorDialog == null) {
            errorDialog = new MessageDialog2(this, R.style.dialog_component_options);
            errorDialog.setTitleText(getResources().getString(R.string.note));
            errorDialog.setCallback(new DialogListener() {
                @Override
                public void onConfirm() {
                    errorDialog.dismiss();
                    captureManager.onResume();
                }

                @Override
                public void onCancel() {
                    errorDialog.dismiss();
                    captureManager.onResume();
                }
            });
            errorDialog.hideButtons();
        }
        errorDialog.setContent(message);
        errorDialog.show();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleUtils.applyLanguage(this);
        setContentView(R.layout.activity_battery_scan);
        actionBar = findViewById(R.id.action_bar);
        barcodeView = findViewById(R.id.scan_barcode);
        viewfinderView = findViewById(R.id.scan_finder_view);
        submitButton = findViewById(R.id.bt_submit);
        batteryRecyclerView = findViewById(R.id.rv_battery_list);
        noticeText = findViewById(R.id.tv_notice);
        noticeContainer = findViewById(R.id.linearLayout3);

        Intent intent = getIntent();
        // A missing "type" extra means type 1, the letters-and-digits check.
        scanType = intent.getIntExtra("type", 1);
        updateNoticeVisibility();
        initActionBar();
        initSubmitButton();
        // Must come before initRecyclerView, which reads existingSnList.size() for the row cap.
        readExistingSns();
        initScanner();
        initRecyclerView();
        initExitDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (captureManager != null) {
            captureManager.onDestroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back asks for confirmation; confirming finishes without setResult, so the caller
            // gets RESULT_CANCELED.
            exitDialog.show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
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
        // Forwards permission results to CaptureManager, which handles the camera permission
        // request; super is not called.
        if (captureManager != null) {
            captureManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (captureManager != null) {
            // Resumes camera decoding, paired with the pause in onPause.
            captureManager.onResume();
        }
    }
}

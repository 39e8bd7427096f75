/*
 * Manages an ECU's list of 12-character UIDs: it loads them from the ECU and a local UidDatabase,
 * adds them by camera scan or typed digits, and copies, deletes and syncs them back. EcuApi calls
 * run on short-lived worker threads, which report back only by posting a code to messageHandler. A
 * sync runs startSync, then compareUidsWithEcu on code 3, then fetchEcuUid on code 1, then
 * loadUidList on code 0; the progress dialog stays up until loadUidList or a failure code closes
 * it. Selected UIDs travel as one joined string that is cut into 12-character pieces wherever it
 * is used. UidInputWatcher keeps the manual-entry box at one 12-digit group per line.
 */
package com.lorsator.emapp.ecuModel.setting.idManagement;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meltato.R;

import app.util.ApiUrls;
import app.util2.ActivityStack;
import app.util2.CommUtils;
import app.util2.DialogBuilder;
import app.util2.EcuApi;

import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;
import com.lorsator.emapp.ecuModel.setting.zalleRio.ZalleRioActivityByEcu;

import ecu.EcuUtils;

import database.UidDatabase;

import app.ecu.adapter.IdManagementAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Views are bound and data is loaded in onResume, not onCreate, so each return to the screen
 * rebuilds the adapter and database helper and asks the ECU again.
 */
public class IdManagementActivityByEcu extends BaseActivityByEcu {
    private Button btnAdd, btnSync, btnDelete, btnCopy, btnHistory, btnHelp;
    private TextView uidNumberText;
    private CheckBox checkAll;
    private RecyclerView recyclerView;
    private ActionBarByEcu actionBar;
    private IdManagementAdapter uidAdapter;
    private String logTag = "IdManagement";
    /**
     * Upper bound on how many UIDs a sync or manual add may hold. It starts at 120, is replaced by
     * EcuUtils.getSupportedLimit in initViews, and is replaced again by
     * EcuUtils.countAllowedDevices before each limit check.
     */
    private int maxUidCount = 120;
    private UidDatabase uidDb;
    /**
     * ecuUidResult holds the last raw ECU reply: null, "fail", or a 12-character ECU id followed
     * by 12-character UIDs. selectedUids is written by the sync button and read later by
     * compareUidsWithEcu, so it must be set before startSync runs.
     */
    private String ecuUidResult, selectedUids;
    /**
     * Replaced by the first 12 characters of a non-empty ECU reply; every database query and every
     * new row is keyed by it.
     */
    private String ecuId = "";
    /**
     * uidList is the list the adapter was built with, so it is emptied and refilled in place
     * before notifyDataSetChanged. ecuUidList is scratch space for rows about to be written to the
     * database.
     */
    private List<Map<String, Object>> uidList = new ArrayList<>(), ecuUidList = new ArrayList<>(), pendingUidList = new ArrayList<>(), tempUidList = new ArrayList<>();
    /**
     * One listener serves every button and the select-all box, branching on the view id.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_add:
                    String[] addMethods = {getResources().getString(R.string.ecu_uid_scan), getResources().getString(R.string.ecu_uid_input)};
                    DialogBuilder dialogBuilder = new DialogBuilder(IdManagementActivityByEcu.this, "BOTTOM");
                    DialogBuilder deleteAdapter = dialogBuilder.setCancelable(false).setCancelButton(CommUtils.getResStringOrDefault(R.string.cancel, ""), null)
                            .setItems(addMethods, new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                                    // Position 0 is the scan entry and position 1 the typed entry,
                                    // matching the order of addMethods.
                                    if (position == 0) {
                                        // Read before the permission request so the scan page
                                        // receives the UIDs already listed.
                                        final ArrayList<String> uidNumber = uidAdapter.getUidList();
                                        Log.d(logTag, "进入摄像头问询");
                                        PermissionCallback permissionCallback = new PermissionCallback() {
                                            @Override
                                            public void onPermissionResult(boolean result) {
                                                if (result) {
                                                    Log.d(logTag, "进入摄像头权限");
                                                    Bundle bundle = new Bundle();
                                                    // 将已有 UID 列表传递给扫描页
                                                    bundle.putStringArrayList("uidNumber", uidNumber);
                                                    openActivityClearTopWithBundle(IdScanActivityByEcu.class, bundle);
                                                } else {
                                                    Log.e(logTag, "扫码拍照或无法正常使用");
                                                }
                                            }
                                        };
                                        // The scan page opens only when the camera permission is
                                        // granted; a refusal is just logged.
                                        requestPermission(Manifest.permission.CAMERA, permissionCallback);
                                    } else if (position == 1) {
                                        showManualInputDialog();
                                    }
                                }
                            });
                    deleteAdapter.build().show();
                    break;
                case R.id.btn_copy:
                    // getSelectedUids joins the selected UIDs with no separator, so an empty
                    // string means nothing is selected.
                    String copyUids = uidAdapter.getSelectedUids();
                    if (copyUids.length() == 0) {
                        showAlert(IdManagementActivityByEcu.this, R.string.not_selecte_uid);
                        return;
                    }
                    String ids = "";
                    // Puts each 12-character UID on its own line; for example, 24 characters
                    // become two lines, each ending in a newline. Integer division drops any tail
                    // shorter than 12.
                    for (int i = 0; i < copyUids.length() / 12; i++) {
                        ids = ids + copyUids.substring(i * 12, i * 12 + 12) + "\n";
                    }
                    //加入剪贴板
                    ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData mydata = ClipData.newPlainText("copyUids", ids);
                    cm.setPrimaryClip(mydata);
                    showToastSafe(getResources().getString(R.string.copy_to_clipboard));
                    break;
                case R.id.checkbox_all:
                    if (checkAll.isChecked()) uidAdapter.selectAll(true);
                    else uidAdapter.selectAll(false);
                    break;
                case R.id.btn_delete:
                    // The count in the confirmation is the selection length divided by 12; for
                    // example, 36 characters give "3".
                    String delect_num = Integer.toString((uidAdapter.getSelectedUids().length()) / 12);
                    // Captured now so the confirm handler acts on what was selected when the
                    // dialog opened.
                    final String selected = uidAdapter.getSelectedUids();
                    DialogBuilder dialog = new DialogBuilder(IdManagementActivityByEcu.this)
                            .setMessage(getResources().getString(R.string.confirm_delete) + delect_num + getResources().getString(R.string.confirm_delete2))
                            .setMessageColor(R.color.dataText_ecu, false).setCancelable(true);
                    DialogBuilder deleteDialog = dialog.setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok, ""), new View.OnClickListener() {
                        public void onClick(View v) {
                            // Rows are not removed from the database. Each selected UID is written
                            // back with visible 0 through updateVisibility, and then the list is
                            // queried again.
                            uidList.clear();
                            ecuUidList.clear();
                            for (int i = 0; i < selected.length() / 12; i++) {
                                Map<String, Object> item = new HashMap<>();
                                item.put("uid", selected.substring(i * 12, i * 12 + 12));
                                item.put("ecu_id", ecuId);
                                item.put("visible", 0);
                                ecuUidList.add(item);
                            }
                            uidDb.updateVisibility(ecuUidList);
                            // Without a usable ECU reply the "display_noecuid" query is used, the
                            // same choice that loadUidList and the manual add make.
                            if (ecuUidResult == null || ecuUidResult.equals("fail")) {
                                uidList.addAll(uidDb.queryUids(ecuId, "display_noecuid"));
                            } else {
                                uidList.addAll(uidDb.queryUids(ecuId, "display"));
                            }
                            uidAdapter.notifyDataSetChanged();
                            uidNumberText.setText(R.string.uid_num);
                            uidNumberText.append(": " + uidList.size());
                            // Select-all is cleared after a delete, whereas loadUidList ticks it.
                            checkAll.setChecked(false);
                        }
                    }).setNegativeButton(CommUtils.getResStringOrDefault(R.string.cancel, ""), null);
                    deleteDialog.build().show();
                    break;
                case R.id.btn_sync:
                    // Kept in the field because compareUidsWithEcu reads it only after the sync
                    // call has answered.
                    selectedUids = uidAdapter.getSelectedUids();
                    if (selectedUids.isEmpty()) {
                        // With nothing selected and an empty list, the id_clear_alert confirmation
                        // runs startSync with an empty selection. With rows present but none
                        // selected, the user is only asked to make a selection.
                        if (uidAdapter.getAllUids().isEmpty()) {
                            DialogBuilder clearBuilder = new DialogBuilder(IdManagementActivityByEcu.this)
                                    .setMessage(R.string.id_clear_alert)
                                    .setMessageColor(R.color.dataText_ecu, false).setCancelable(true);
                            DialogBuilder clearDialog = clearBuilder.setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok, ""), new View.OnClickListener() {
                                public void onClick(View v) {
                                    startSync();
                                }
                            }).setNegativeButton(CommUtils.getResStringOrDefault(R.string.cancel, ""), null);
                            clearDialog.build().show();
                        } else {
                            showAlert(IdManagementActivityByEcu.this, R.string.id_selected);
                        }
                        return;
                    } else if (selectedUids.isEmpty()) {
                        showAlertText(IdManagementActivityByEcu.this, getResources().getString(R.string.id_selected));
                        return;
                    } else if (!EcuUtils.validateIds(selectedUids, IdManagementActivityByEcu.this)) {
                        return;
                    } else {
                        // Splits the selection into 12-character UIDs (for example, 60 characters
                        // give five) and checks the count against a limit recomputed from those
                        // UIDs. Exceeding it shows the label from getIdLabel and stops.
                        List<String> maxUidList = new ArrayList<>();
                        // 计算同步的id数
                        for (int i = 0; i < selectedUids.length() / 12; i++) {
                            maxUidList.add(selectedUids.substring(i * 12, i * 12 + 12));
                        }
                        // 设置最大的id数
                        maxUidCount = EcuUtils.countAllowedDevices(maxUidList);
                        // 限流判断
                        if (maxUidList.size() > maxUidCount) {
                            // This limit comes from countAllowedDevices over the selected UIDs, so
                            // it can differ from getSupportedLimit.
                            showAlertText(IdManagementActivityByEcu.this, EcuUtils.getIdLabel(IdManagementActivityByEcu.this, maxUidCount));
                            return;
                        }
                    }
                    // Final confirmation before the sync; its count is again the selection length
                    // divided by 12.
                    DialogBuilder syncBuilder = new DialogBuilder(IdManagementActivityByEcu.this)
                            .setMessage(getResources().getString(R.string.confirm_sync) + Integer.toString((selectedUids.length()) / 12) + getResources().getString(R.string.confirm_sync2))
                            .setMessageColor(R.color.dataText_ecu, false).setCancelable(true);
                    DialogBuilder syncDialog = syncBuilder.setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok, ""), new View.OnClickListener() {
                        public void onClick(View v) {
                            startSync();
                        }
                    }).setNegativeButton(CommUtils.getResStringOrDefault(R.string.cancel, ""), null);
                    syncDialog.build().show();
                    break;
                case R.id.btn_history:
                    openActivityClearTop(IdHistoryActivityByEcu.class);
                    break;
                case R.id.btn_help:
                    showAlertText(IdManagementActivityByEcu.this, "FAQ");
                    break;
            }
        }
    };
    /**
     * Created during the activity's construction on the main thread, so each case runs on the UI
     * thread while worker threads only post codes. Code 0 means an ECU reply is stored, 1 means
     * the compare succeeded, 3 means the sync was accepted, and 2, 4 and 5 close the progress
     * dialog with their own toasts.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 0:
                    loadUidList();
                    break;
                case 1:
                    // A successful compare leads on to a fresh fetch, so the list shows what the
                    // ECU now holds; the 300 ms pause comes before that request.
                    showToastRes(R.string.setting_success);
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                    // fetchEcuUid posts code 0, which reloads the list and closes the progress
                    // dialog that startSync opened.
                    fetchEcuUid();
                    break;
                case 2:
                    dismissDialog();
                    showToastRes(R.string.setting_fail);
                    break;
                case 3:
                    // Code 3 means syncUids answered 1; after a 300 ms pause the selection is
                    // checked against the ECU.
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                    compareUidsWithEcu();
                    break;
                case 4:
                    dismissDialog();
                    showToastRes(R.string.ecunotcomparedetail);
                    break;
                case 5:
                    dismissDialog();
                    showToastRes(R.string.getting_fail);
                    break;
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    /**
     * Reads the ECU's UID list on a worker thread, stores the raw reply in ecuUidResult and posts
     * code 0 whatever the reply was, so loadUidList must handle null and "fail".
     */
    private void fetchEcuUid() {

        new Thread(new Runnable() {
            // Each thread creates its own Message and sends it once.
            Message message = new Message();

            public void run() {
                EcuApi EcuApi = new EcuApi();
                ecuUidResult = EcuApi.getEcuUid();
                message.what = 0;
                messageHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Rebuilds uidList from the last ECU reply and the database, then updates the count label and
     * marks every row as checked.
     */
    private void loadUidList() {
        if (uidList.size() > 0) uidList.clear();
        if (ecuUidList.size() > 0) ecuUidList.clear();
        // A null reply and "fail" both fall back to the "display_noecuid" query and differ only in
        // the toast shown.
        if (ecuUidResult == null) {
            uidList.addAll(uidDb.queryUids(ecuId, "display_noecuid"));
            showToastRes(R.string.ecunotcomparedetail);
        } else if (ecuUidResult.equals("fail")) {
            uidList.addAll(uidDb.queryUids(ecuId, "display_noecuid"));
            showToastRes(R.string.getting_fail);
        } else {
            if (!ecuUidResult.isEmpty()) {
                // The reply is a 12-character ECU id followed by 12-character UIDs. For a
                // 36-character reply, ecuId is characters 0 to 11 and (36−12)/12 = 2 UIDs are read
                // from 12 to 23 and 24 to 35. A trailing fragment shorter than 12 is ignored.
                ecuId = ecuUidResult.substring(0, 12);
                uidList.clear();
                for (int i = 0; i < (ecuUidResult.length() - 12) / 12; i++) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("uid", ecuUidResult.substring((i + 1) * 12, (i + 2) * 12));
                    map.put("visible", 1);
                    map.put("ecu_id", ecuId);
                    ecuUidList.add(map);
                }
            }
            // Runs even when the reply is empty. The ECU's UIDs are then saved with visible 1
            // before "display" is queried for the rows shown.
            uidDb.updateEcuId(ecuId, 1, 0);
            uidDb.saveUids(ecuUidList);
            uidList.addAll(uidDb.queryUids(ecuId, "display"));
        }
        uidNumberText.setText(R.string.uid_num);
        uidNumberText.append(": " + uidList.size());
        uidAdapter.notifyDataSetChanged();
        // Select-all is ticked only when at least one row was loaded.
        if (uidList.size() > 0) {
            checkAll.setChecked(true);
        }
        // Marks each row index as checked in the adapter's state map; the second
        // notifyDataSetChanged redraws the boxes.
        for (int i = 0; i < uidList.size(); i++) {
            uidAdapter.getCheckedStates().put(i, true);
        }
        uidAdapter.notifyDataSetChanged();
        // Closes the progress dialog opened by initViews or startSync.
        dismissDialog();
    }

    private void initRecyclerView() {
        // A one-column grid gives a single vertical list.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(gridLayoutManager);
        uidAdapter = new IdManagementAdapter(this, uidList);
        recyclerView.setAdapter(uidAdapter);
    }

    private void initViews() {
        //  连接按钮
        btnAdd = (Button) findView(R.id.btn_add);
        btnSync = (Button) findView(R.id.btn_sync);
        btnDelete = (Button) findView(R.id.btn_delete);
        btnHistory = (Button) findView(R.id.btn_history);
        btnHelp = (Button) findView(R.id.btn_help);
        //  列表标题
        uidNumberText = (TextView) findView(R.id.tv_uid_number);
        btnCopy = (Button) findView(R.id.btn_copy);
        checkAll = (CheckBox) findView(R.id.checkbox_all);
        //  RecyclerView
        recyclerView = (RecyclerView) findView(R.id.recyclerView);
        //actionbar
        actionBar = (ActionBarByEcu) findView(R.id.action_bar);
        //页面传值
        Bundle bundle = getIntent().getExtras();
        // Opened from the setup guide, the action bar gains a Next button that carries the
        // "setupGuide" flag on to ZalleRioActivityByEcu.
        if (bundle != null && !bundle.isEmpty()) {
            String value = bundle.getString("From");
            if ("setupGuide".equals(value)) {
                actionBar.setNextNeed(true);
                actionBar.setNextName(R.string.ecu_guide_next);
                // The activity is added to ActivityStack only on the setup-guide path.
                ActivityStack.getInstance().addActivity(this);
                // 监听下一步按钮
                actionBar.setNextOnClickListener(new ActionBarByEcu.NextClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putString("From", "setupGuide");
                        openActivityClearTopWithBundle(ZalleRioActivityByEcu.class, bundle);
                    }
                });
            } else {
                actionBar.setNextNeed(false);
            }
        }
        //  按钮监听

        btnAdd.setOnClickListener(buttonClickListener);
        btnSync.setOnClickListener(buttonClickListener);
        btnDelete.setOnClickListener(buttonClickListener);
        btnHistory.setOnClickListener(buttonClickListener);
        btnHelp.setOnClickListener(buttonClickListener);
        checkAll.setOnClickListener(buttonClickListener);
        btnCopy.setOnClickListener(buttonClickListener);
        // Select-all starts unticked; loadUidList ticks it once rows arrive.
        checkAll.setChecked(false);
        //  初始化
        uidDb = new UidDatabase(this);
        uidList.clear();
        // The baseline limit holds until a sync or a manual add recomputes it.
        maxUidCount = EcuUtils.getSupportedLimit();
        initRecyclerView();
        //  获取数据
        showDialog(IdManagementActivityByEcu.this);
        // The progress dialog shown just before stays up until code 0 reaches loadUidList.
        fetchEcuUid();
    }

    /**
     * setChecked does not fire the box's OnClickListener, so this changes the box without
     * selecting or clearing any rows.
     */
    public void setCheckAll(Boolean checked) {
        checkAll.setChecked(checked);
    }

    /**
     * Stamps the current time, shows progress and calls syncUids on a worker thread. A reply of 1
     * posts code 3, which goes on to the compare; 2 posts code 4; any other reply posts code 2.
     */
    public void startSync() {

        final SimpleDateFormat time;
        // The pattern is fixed; the flag only chooses the locale used for formatting, either the
        // device default or US.
        if (ApiUrls.useSystemLocale) {
            time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        } else {
            time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        }

        // Gives 14 characters: four for the year, then two each for month, day, 24-hour hour,
        // minute and second.
        final String timestamp = time.format(new Date(System.currentTimeMillis()));
        showDialog(IdManagementActivityByEcu.this);
        new Thread(new Runnable() {
            Message message = new Message();

            public void run() {
                EcuApi EcuApi = new EcuApi();
                int response = EcuApi.syncUids(timestamp);
                if (response == 1) {
                    message.what = 3;
                } else if (response == 2) {
                    message.what = 4;
                } else {
                    message.what = 2;
                }
                messageHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Sends the stored selection to compareUids on a worker thread. A reply of 1 posts code 1
     * (success, then refetch), 2 posts code 4, and any other reply posts code 2.
     */
    public void compareUidsWithEcu() {
        new Thread(new Runnable() {
            Message message = new Message();

            public void run() {
                EcuApi EcuApi = new EcuApi();
                // Reads the field set by the sync button; on the empty-list confirmation path it
                // is the empty string.
                int response = EcuApi.compareUids(selectedUids);
                if (1 == response) {
                    message.what = 1;
                } else if (2 == response) {
                    message.what = 4;
                } else {
                    message.what = 2;
                }
                messageHandler.sendMessage(message);
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout extend under the status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);//布局延伸到状态栏下
        //设置内容视图
        setContentView(R.layout.activity_id_management_by_ecu);
    }

    @Override
    public void onResume() {
        // Binding and loading happen here, so they repeat on every resume, including the first.
        super.onResume();
        //初始化控件
        initViews();
    }

    /**
     * Shows a full-width dialog for typed UIDs. OK keeps only the digits, validates them, checks
     * the limit against the listed UIDs plus the new ones, inserts the new UIDs and refreshes the
     * list.
     */
    private void showManualInputDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.id_manual_dialog_edittext, null);
        //自定义Dialog
        Dialog dialog = new Dialog(this, R.style.dialog_soft_input);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //显示dialog
        dialog.show();
        //不可消失
        dialog.setCancelable(false);
        //设置宽度
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The width is set after show() to the full screen width in pixels.
        lp.width = dm.widthPixels;
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setContentView(view);
        EditText editText = view.findViewById(R.id.et_obj);
        //  确定按钮
        Button bt_addok = view.findViewById(R.id.btn_addok);
        //  取消按钮
        ImageView iv_dialogclose = view.findViewById(R.id.iv_dialogclose);
        //输入时按 12 位换行格式化
        UidInputWatcher textWatcher = new UidInputWatcher(editText);
        editText.addTextChangedListener(textWatcher);
        //关闭按钮监听
        iv_dialogclose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        bt_addok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //  获取输入框内容
                StringBuffer sb = new StringBuffer();
                //  过滤非数字字符
                for (int i = 0; i < editText.getText().toString().length(); i++) {
                    char c = editText.getText().toString().charAt(i);
                    if (Character.isDigit(c)) {
                        sb.append(c);
                    }
                }
                // Only digits are kept, so the newlines added by the watcher disappear; for
                // example, "123456789012\n345678901234" becomes 24 digits.
                String digits = sb.toString();

                if (EcuUtils.validateIds(digits, IdManagementActivityByEcu.this)) {
                    // New UIDs are counted together with those already listed; for example, 118
                    // listed plus 3 typed gives 121, which exceeds a limit of 120.
                    List<String> maxUidList = new ArrayList<>();
                    maxUidList.addAll(uidAdapter.getUidList());
                    for (int i = 0; i < digits.length() / 12; i++) {
                        maxUidList.add(digits.substring(i * 12, i * 12 + 12));
                    }
                    // 设置最大的id数
                    maxUidCount = EcuUtils.countAllowedDevices(maxUidList);
                    // 限流判断
                    if (maxUidList.size() > maxUidCount) {
                        // When the limit is exceeded the input dialog stays open, so the user can
                        // shorten the entry.
                        new DialogBuilder(IdManagementActivityByEcu.this)
                                .setMessage(EcuUtils.getIdLabel(IdManagementActivityByEcu.this, maxUidCount))
                                .setCancelable(false)
                                .setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok, ""), null)
                                .build().show();
                    } else {
                        //  关闭对话框
                        dialog.dismiss();
                        List<Map<String, Object>> addedList = new ArrayList<>();
                        List<Map<String, Object>> uidItem = new ArrayList<>();
                        // Integer division drops any digits left after the last full group of 12;
                        // for example, 25 digits give two UIDs.
                        String[] newUids = new String[digits.length() / 12];
                        for (int i = 0; i < digits.length() / 12; i++) {
                            newUids[i] = digits.substring(i * 12, i * 12 + 12);
                        }
                        // Cleared now and refilled from the database after the inserts.
                        uidList.clear();
                        for (int i = 0; i < newUids.length; i++) {
                            // uidItem is reused: it is cleared on each pass so insertUid sees one
                            // row at a time. New rows carry visible 2.
                            uidItem.clear();
                            Map<String, Object> map = new HashMap<>();
                            map.put("uid", newUids[i]);
                            map.put("visible", 2);
                            map.put("ecu_id", ecuId);
                            uidItem.add(map);
                            // 返回 true 时加入待保存列表
                            if (uidDb.insertUid(uidItem)) {
                                // Only UIDs accepted by insertUid are collected; the rest are
                                // treated as already existing.
                                addedList.add(map);
                            }
                        }
                        // 提示已存在的 id 被忽略
                        if (addedList.size() < newUids.length) {
                            // Any shortfall, for example 2 accepted out of 3, shows the
                            // ignored-existing toast.
                            showToastRes(R.string.ignore_existing_id);
                        }
                        uidDb.saveUids(addedList);
                        //刷新列表
                        if (ecuUidResult == null || ecuUidResult.equals("fail")) {
                            uidList.addAll(uidDb.queryUids(ecuId, "display_noecuid"));
                        } else {
                            uidList.addAll(uidDb.queryUids(ecuId, "display"));
                        }
                        uidNumberText.setText(R.string.uid_num);
                        uidNumberText.append(": " + uidList.size());
                        //刷新显示
                        uidAdapter.selectAll(true);
                    }
                }
            }
        });
    }

    /**
     * Keeps the manual-entry box as lines of 12 digits. When the text grows past 12 characters, it
     * rebuilds the text from its digits with a newline before each later 12-digit group and puts
     * the cursor back among the digits. lastLength is the length after the last handled change and
     * is used to tell typing from deleting.
     */
    static class UidInputWatcher implements TextWatcher {
        EditText editText;
        int lastLength = 0;
        /**
         * True when the text became longer than lastLength.
         */
        boolean isAdding = false;
        /**
         * Set in beforeTextChanged and read by replaceText when it places the cursor.
         */
        private int cursorPosition;

        public UidInputWatcher(EditText editText) {
            this.editText = editText;
        }

        /**
         * setText fires onTextChanged again. The cursor then keeps its place among the digits,
         * stepping over the newline that comes before every 12th digit.
         */
        private void replaceText(StringBuffer indificationKey) {
            // Counts the digits before the cursor in the old text, so newlines do not shift the
            // result.
            String old = editText.getText().toString();
            int digits = 0;
            for (int i = 0; i < cursorPosition && i < old.length(); i++)
                if (Character.isDigit(old.charAt(i)))
                    digits++;
            editText.setText(indificationKey.toString());
            // The new cursor is digits + (digits−1)/12 to allow for newlines. With 13 digits
            // before the cursor this gives 13 + 1 = 14, just after the first digit of the second
            // line; with 12 it gives 12, the end of the first line. The result is clamped to the
            // new text length, and 0 digits put the cursor at the start.
            editText.setSelection(Math.min(digits > 0 ? digits + (digits - 1) / 12 : 0, indificationKey.length()));
        }

        /**
         * Works out where the cursor will sit after the change. A net deletion with characters
         * also typed moves start by count − after, while a pure deletion leaves it at start. A
         * pure insertion moves it past the inserted text; for example, start 5 with after 1 gives
         * 6. A replacement that grows moves it by after − count.
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //获取此时光标位置
            //如果是删除操作，则需要获取每次删除多少个
            //如果是添加操作，则需要获取添加操作的个数
            if (after - count < 0) {
                if (after != 0)
                    start += (count - after);
            } else if (count == 0) {
                start += after;
            } else {
                start += after - count;
            }
            cursorPosition = start;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            StringBuffer sb = new StringBuffer();
            int sLength = s.length();
            // Compared with lastLength rather than with before or count, so a setText that
            // produces the recorded length counts as not adding.
            isAdding = (sLength - lastLength) > 0;
            StringBuilder sBuilder = new StringBuilder();

            for (int i = 0; i < s.toString().length(); i++) {
                char c = s.toString().charAt(i);
                if (Character.isDigit(c)) {
                    sBuilder.append(c);
                }
            }
            // sNumber holds only the digits, which become the formatted text.
            String sNumber = sBuilder.toString();

            // The current text split at newlines, used to decide whether formatting is needed.
            String[] lines = s.toString().split("\n");
            // Formats only when the text grew and is longer than 12 characters. Short growth
            // returns without updating lastLength, while shrinking updates lastLength and leaves
            // the text alone.
            if (isAdding && s.length() > 12) { // 输入时格式化
                for (int k = 0; k < sNumber.length(); k++) {
                    char element = sNumber.charAt(k);
                    if (k != 0 && k % 12 == 0) {
                        sb.append("\n");
                    }
                    sb.append(element);
                }

                // needReplace stays true if every line is empty or a multiple of 12 long.
                // Otherwise the first unaligned line decides: longer than 12 means reformat, so
                // "1234567890123" becomes "123456789012\n3", while a short tail such as "5" in
                // "123456789012\n5" leaves the text as typed.
                boolean needReplace = true;
                for (int j = 0; j < lines.length; j++) {
                    int line_len = lines[j].length();
                    // 空行或长度为 12 的倍数的行跳过
                    if (line_len == 0 || line_len % 12 == 0) continue;
                    // 第一个未对齐的行不超过 12 位时不格式化
                    needReplace = line_len > 12;
                    break;
                }
                if (needReplace) {
                    // lastLength is set to the formatted length before setText, so the
                    // onTextChanged that setText fires sees no growth and records the length
                    // instead of formatting again.
                    lastLength = sb.length();
                    replaceText(sb);
                } else {
                    lastLength = s.length();
                }
            } else {
                if (isAdding) {
                    return;
                } else {
                    lastLength = s.length();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}

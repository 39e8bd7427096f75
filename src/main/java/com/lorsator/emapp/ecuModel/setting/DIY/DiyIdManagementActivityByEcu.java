/*
 * Keeps the list of 12-digit UIDs stored on an ECU in step with what the user edits on screen. The
 * list is read from the ECU on a worker thread, mirrored into UidDatabase, shown in a
 * single-column RecyclerView, and extended by camera scan or typed digits. The user can then copy,
 * delete or write back the checked entries. Each worker thread stores its result in a field and
 * posts a code to resultHandler, which reacts on the UI thread. A write-back always runs
 * saveUidsToEcu, then syncToEcu, then loadFetchedUids, then refreshUidList. Because onResume calls
 * initViews, every resume reloads the whole list from the ECU.
 */
package com.lorsator.emapp.ecuModel.setting.DIY;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.activity.LoginActivity;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;

import app.util.ApiUrls;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.util2.DialogBuilder;
import app.util2.CommUtils;
import app.util2.EcuApi;

import ecu.EcuUtils;

import database.UidDatabase;
import adapter.UidAdapter;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.app.hubert.guide.NewbieGuide;
import com.app.hubert.guide.core.Builder;
import com.app.hubert.guide.model.GuidePage;
import com.app.hubert.guide.model.HighLight;

public class DiyIdManagementActivityByEcu extends BaseActivityByEcu {
    private String logTag = "IdManagement";
    /**
     * Starts at 120, is replaced in initViews by EcuUtils.getSupportedLimit(), and is recomputed
     * by EcuUtils.countAllowedDevices for each candidate list before a sync or a manual add is
     * accepted.
     */
    private int maxUidCount = 120;
    /**
     * Rows handed to the adapter; each map holds "uid" (12 characters) and "visible", which is 1
     * for entries read from the ECU, 2 for scanned or typed entries and 0 for rows rebuilt by
     * delete.
     */
    private List<Map<String, Object>> uidList = new ArrayList<>();
    /**
     * Scratch list that refreshUidList fills with parsed ECU entries (each also tagged with
     * "ecu_id") before writing them through uidStore.saveUids.
     */
    private List<Map<String, Object>> fetchedList = new ArrayList<>();
    /**
     * Scan results wait here, because onActivityResult runs before onResume; refreshUidList
     * appends them after it has rebuilt uidList and then empties this list.
     */
    private List<Map<String, Object>> pendingList = new ArrayList<>();
    private List<Map<String, Object>> extraList = new ArrayList<>();
    private RecyclerView recyclerView;
    private TextView uidNumberText;
    private Button deleteButton;
    private Button addButton;
    private Button syncButton;
    private Button copyButton;
    private CheckBox selectAllCheckBox;
    private UidAdapter adapter;
    private UidDatabase uidStore;
    private ActionBarByEcu actionBar;

    /**
     * Stays "" unless the starting intent carries an "ecuId" extra; it is the key for every
     * database query and EcuApi call.
     */
    private String ecuId = "";
    /**
     * Checked UIDs as one concatenated string, captured when Sync is pressed and read later by
     * syncToEcu on its worker thread.
     */
    private String syncUids;
    /**
     * Set to "noconnect" by handleStatus("toWifiSetting") and to "nouid" by
     * handleStatus("addUIDs"); only the Next button reads it, and it does nothing while the value
     * is still "".
     */
    private String connectState = "";
    /**
     * Raw reply of EcuApi.fetchUids, written on a worker thread and read by refreshUidList once
     * message 0 arrives.
     */
    private String fetchedUids;
    private int counter = 0;
    /**
     * Set by any activity result, including the return from Wi-Fi settings, and keeps the newbie
     * guide from showing again after that return.
     */
    private boolean returnedFromScan = false;
    private Map<String, Object> ecuInfo = new HashMap<>();
    private LinearLayout buttonLayout;
    private RefreshLayout refreshLayout;

    /**
     * One listener serves the add, copy, delete, sync and select-all controls.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogBuilder builder;
            // Cases that build a dialog leave the switch with break and share
            // builder.create().show() at the end; cases that finish on their own return, so
            // builder is never shown unset.
            switch (v.getId()) {
                case R.id.btn_add:
                    String[] idActions =
                            {getResources().getString(R.string.ecu_uid_scan), getResources().getString(R.string.ecu_uid_input)};
                    builder = new DialogBuilder(DiyIdManagementActivityByEcu.this, "BOTTOM").
                            setCancelable(Boolean.FALSE).
                            setNegativeButton(CommUtils.getResStringOrDefault(R.string.cancel, ""), null)
                            .setItems(idActions, new AdapterView.OnItemClickListener() {

                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // Position 0 is "scan" and position 1 is "input", matching the
                                    // order of idActions.
                                    if (position == 0) {
                                        // The current UIDs are captured before the asynchronous
                                        // permission request and passed to the scan screen in the
                                        // "uidNumber" extra.
                                        ArrayList<String> uidNumber = adapter.getUidList();
                                        Log.d(logTag, "进入摄像头问询");
                                        requestPermission(android.Manifest.permission.CAMERA,
                                                new PermissionCallback() {
                                                    @Override
                                                    public void onPermissionResult(boolean granted) {
                                                        if (granted) {
                                                            Log.d(logTag, "进入摄像头权限");
                                                            Bundle bundle = new Bundle();
                                                            bundle.putStringArrayList("uidNumber", uidNumber);
                                                            // Request code 2 is the one onActivityResult matches
                                                            // when it collects "scanUIDs".
                                                            openActivityForResult(DiyUidScanActivityByEcu.class, bundle, 2);
                                                        } else {
                                                            Log.e(logTag, "扫码拍照或无法正常使用");
                                                        }
                                                    }
                                                });
                                    } else if (position == 1) {
                                        showManualInputDialog();
                                    }
                                }
                            });
                    break;
                case R.id.btn_copy:
                    String copyString = adapter.getCheckedUidString();
                    if (copyString.length() == 0) {
                        showAlert(DiyIdManagementActivityByEcu.this, R.string.not_selecte_uid);
                        return;
                    }
                    String copyStringLine = "";
                    // Splits the concatenation into 12-character lines, each ending in a newline;
                    // 24 checked characters give two lines, and any tail shorter than 12 is
                    // dropped.
                    for (int i = 0; i < copyString.length() / 12; i++) {
                        copyStringLine = copyStringLine + copyString.substring(i * 12, i * 12 + 12) + "\n";
                    }
                    //获取剪贴板服务
                    ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    //将数据放入剪贴板
                    ClipData mClipData = ClipData.newPlainText("copyUids", copyStringLine);
                    cm.setPrimaryClip(mClipData);
                    showToastSafe(getResources().getString(R.string.copy_to_clipboard));
                    return;
                case R.id.btn_delete:
                    // The count shown is the checked string's length divided by 12; for example,
                    // 36 characters are reported as 3.
                    final String deleteUidNumber = Integer.toString(adapter.getCheckedUidString().length() / 12);
                    // Captured when the dialog is built, so selection changes made while the
                    // dialog is open do not affect what the OK button rebuilds.
                    final String deleteString = adapter.getAllUids();
                    builder = new DialogBuilder(DiyIdManagementActivityByEcu.this).
                            setMessage(getResources().getString(R.string.confirm_delete) +
                                    deleteUidNumber + getResources().getString(R.string.confirm_delete2))
                            .setMessageColor(R.color.dataText_ecu, false)
                            .setCancelable(Boolean.TRUE)
                            .setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok, ""), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Replaces the whole list with one row per 12-character chunk
                                    // of the captured string, each marked visible 0, then
                                    // refreshes the count label and unticks select-all.
                                    uidList.clear();
                                    for (int i = 0; i < deleteString.length() / 12; i++) {
                                        Map<String, Object> map = new HashMap<>();
                                        map.put("uid", deleteString.substring(i * 12, i * 12 + 12));
                                        map.put("visible", 0);
                                        uidList.add(map);
                                    }
                                    adapter.notifyDataSetChanged();
                                    uidNumberText.setText(R.string.uid_num);
                                    uidNumberText.append(": " + uidList.size());
                                    selectAllCheckBox.setChecked(false);
                                }
                            })
                            .setCancelButton(CommUtils.getResStringOrDefault(R.string.cancel, ""), null);
                    break;
                case R.id.btn_sync:
                    syncUids = adapter.getCheckedUidString();
                    // With nothing checked there are two cases: an entirely empty list is offered
                    // as a write-back that clears the ECU, and a non-empty list asks the user to
                    // select entries first.
                    if (syncUids.isEmpty()) {
                        if (adapter.getAllUids().isEmpty()) {
                            builder = new DialogBuilder(DiyIdManagementActivityByEcu.this).
                                    setMessageRes(R.string.id_clear_alert)
                                    .setMessageColor(R.color.dataText_ecu, false)
                                    .setCancelable(Boolean.TRUE)
                                    .setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok, ""), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // syncUids is "" here, so the later applyUids call
                                            // receives an empty string.
                                            saveUidsToEcu();
                                        }
                                    })
                                    .setCancelButton(CommUtils.getResStringOrDefault(R.string.cancel, ""), null);
                            // This break reaches the shared builder.create().show() below the
                            // switch.
                            break;
                        } else {
                            showAlert(DiyIdManagementActivityByEcu.this, R.string.id_selected);
                            return;
                        }
                    } else if (syncUids.isEmpty()) {
                        showMessage(DiyIdManagementActivityByEcu.this, getResources().getString(R.string.uid_wrong_format));
                        return;
                    } else if (!EcuUtils.validateIds(syncUids, DiyIdManagementActivityByEcu.this)) {
                        return;
                    }
                    List<String> syncUid = new ArrayList<>();
                    for (int i = 0; i < syncUids.length() / 12; i++) {
                        syncUid.add(syncUids.substring(i * 12, i * 12 + 12));
                    }

                    // The limit depends on the UIDs themselves, so it is recomputed from this
                    // exact list before being compared with the list's size.
                    maxUidCount = EcuUtils.countAllowedDevices(syncUid);
                    if (syncUid.size() > maxUidCount) {//同步超限
                        builder = new DialogBuilder(DiyIdManagementActivityByEcu.this)//温馨提示
                                .setMessage(EcuUtils.getIdLabel(DiyIdManagementActivityByEcu.this, maxUidCount))
                                .setCancelable(Boolean.FALSE)
                                .setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok, ""), null);
                        // Shows the limit message through the shared show call and skips the
                        // confirmation dialog, so nothing is written.
                        break;
                    }


                    // Confirming starts saveUidsToEcu, which chains into syncToEcu through message
                    // 3.
                    builder = new DialogBuilder(DiyIdManagementActivityByEcu.this).
                            setMessage(getResources().getString(R.string.confirm_sync) +
                                    Integer.toString(syncUids.length() / 12) + getResources().getString(R.string.confirm_sync2))
                            .setMessageColor(R.color.dataText_ecu, false)
                            .setCancelable(Boolean.TRUE)
                            .setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok, ""), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    saveUidsToEcu();
                                }
                            })
                            .setCancelButton(CommUtils.getResStringOrDefault(R.string.cancel, ""), null);
                    break;
                case R.id.checkbox_all:
                    if (selectAllCheckBox.isChecked()) {
                        adapter.selectAll(true);
                    } else {
                        adapter.selectAll(false);
                    }
                    return;
                default:
                    return;
            }
            // Reached only through a break, after builder has been assigned in that case.
            builder.create().show();
        }
    };

    /**
     * Created as a field initializer on the UI thread, so handleMessage runs there; worker threads
     * post code 0 (UIDs fetched), 1 (apply succeeded), 2 (save or apply failed), 3 (save
     * succeeded), 4 (state 2 returned by save or apply) and 6 (ECU info fetched).
     */
    private Handler resultHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 0://收到获取uid的消息
                    refreshUidList();
                    break;
                case 1://同步uid成功，刷新重新获取
                    showToastRes(R.string.setting_success);
                    try {
                        // This pause runs on the handler's thread, delaying the re-read by 300 ms
                        // after a successful apply.
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                    // Re-reading from the ECU lets the list show what the ECU now holds rather
                    // than what was sent.
                    loadFetchedUids();
                    break;
                case 2://同步uid失败
                    dismissDialog();
                    handleStatus("toWifiSetting");
                    showToastRes(R.string.setting_fail);
                    break;
                case 3://保存成功，继续同步uid
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                    // Runs the second half of a write-back only after updateUids reported 1.
                    syncToEcu();
                    break;
                case 4:
                    dismissDialog();
                    handleStatus("toWifiSetting");
                    break;
                case 5://获取失败
                    dismissDialog();
                    showToastRes(R.string.getting_fail);
                    break;

                case 6://获取ecuinfo
                    dismissDialog();
                    // An empty ecuInfo map is treated as "no ECU reachable" and leads to the Wi-Fi
                    // dialog.
                    if (!ecuInfo.isEmpty()) {
                        BaseApplication.setExtraInfo(String.valueOf(ecuInfo.get("software_version")));//存储ecu版本
                        handleStatus("addUIDs");
                        // The guide is only shown on a first load, not after returning from the
                        // scan screen or Wi-Fi settings.
                        if (!returnedFromScan) showGuide();
                    } else {
                        handleStatus("toWifiSetting");
                    }
                    break;

            }
            return false;
        }
    });

    /**
     * Maps a connection or data state string to visible buttons, connectState and dialogs; unknown
     * strings fall through with no effect.
     */
    private void handleStatus(String state) {
        switch (state) {
            case "toWifiSetting"://显示wifi设置
                connectState = "noconnect";
                showWifiDialog();
                break;

            case "unconnected"://显示未连接内容

                buttonLayout.setVisibility(View.GONE);
                // With no cached "from_ecu" rows, the user must confirm and is then sent to the
                // Wi-Fi dialog; otherwise the cached rows are shown instead.
                if (uidStore.queryUids(ecuId, "from_ecu").size() <= 0) {
                    new DialogBuilder(DiyIdManagementActivityByEcu.this)
                            .setMessageRes(R.string.arr_diy_ecunotcomparedetail)
                            .setMessageColor(R.color.dataText_ecu, false)
                            .setCancelable(Boolean.FALSE)
                            .setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok, ""), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    handleStatus("toWifiSetting");
                                }
                            })
                            .create().show();
                } else {//已经有uid数据了,,跳转展示
                    // The recursive call only reloads uidList; refreshUidList, which called this,
                    // does the count and notify steps afterwards.
                    handleStatus("showUIDs");
                }
                break;

            case "addUIDs"://显示添加按钮，还没有uid
                buttonLayout.setVisibility(View.VISIBLE);
                connectState = "nouid";
                break;
            case "showUIDs"://展示数据，先重置数据了
                buttonLayout.setVisibility(View.GONE);
                uidList.clear();
                // Reloads from the database without notifying the adapter; the caller is expected
                // to call notifyDataSetChanged.
                uidList.addAll(uidStore.queryUids(ecuId, "from_ecu"));
                break;
        }
    }


    /**
     * 获取ECU上的UID
     */
    private void loadFetchedUids() {
        // Each call creates a new Message, so the same Message is never sent twice; the reply
        // reaches refreshUidList through code 0.
        new Thread(new Runnable() {
            Message message = new Message();

            @Override
            public void run() {
                EcuApi ecuApi = new EcuApi();
                fetchedUids = ecuApi.fetchUids(ecuId);
                message.what = 0;
                resultHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * 处理获取到的UID
     */
    private void refreshUidList() {
        fetchedList.clear();

        // A null reply or the literal "fail" counts as "not connected" and falls back to cached
        // rows or the Wi-Fi prompt.
        if (fetchedUids == null || fetchedUids.equals("fail")) {
            handleStatus("unconnected");
        } else {//数据获取成功
            uidStore.saveFlag(ecuId, 1, 0);//更新了标志
            //收录数据
            if (fetchedUids.length() > 12) {//有值的情况，写入数据库刷新
                uidList.clear();
                buttonLayout.setVisibility(View.GONE);

                for (int i = 0; i < (fetchedUids.length() - 12) / 12; i++) {
                    Map<String, Object> deviceMap = new HashMap<>();
                    deviceMap.put("uid", fetchedUids.substring(12 * (i + 1), 12 * (i + 1 + 1)));
                    deviceMap.put("visible", 1);
                    deviceMap.put("ecu_id", ecuId);
                    fetchedList.add(deviceMap);
                }
                // The rows are written to the database first and then read back through queryUids,
                // so uidList shows the stored form, not fetchedList itself.
                uidStore.saveUids(fetchedList);

                uidList.addAll(uidStore.queryUids(ecuId, "from_ecu"));
            } else {//没有数据 ，然后也刷新一下
                //请求ecu信息
                new Thread(new Runnable() {
                    Message message = new Message();

                    @Override
                    public void run() {
                        EcuApi ecuApi = new EcuApi();
                        ecuInfo = ecuApi.fetchEcuInfo();
                        message.what = 6;
                        resultHandler.sendMessage(message);
                    }
                }).start();
            }
        }

        // Scanned rows are appended after whichever branch rebuilt uidList, so a reload does not
        // drop them.
        uidList.addAll(pendingList);
        pendingList.clear();
        uidNumberText.setText(R.string.uid_num);
        uidNumberText.append(": " + uidList.size());
        adapter.notifyDataSetChanged();
        // After a load every row starts checked: the select-all box is ticked and each index in
        // the adapter's checked map is set to TRUE.
        if (uidList.size() > 0) {
            selectAllCheckBox.setChecked(true);
        }
        for (int i = 0; i < uidList.size(); i++) {
            adapter.getCheckedMap().put(i, Boolean.TRUE);
        }
        adapter.notifyDataSetChanged();
        // Ends the pull-to-refresh animation when the load was started by a pull.
        if (refreshLayout.isRefreshing()) refreshLayout.finishRefresh();
        dismissDialog();
    }

    private void showGuide() {
        // The rectangles are widened or narrowed by fixed pixel offsets around the Next label and
        // the Add and Sync buttons, so the views must already be laid out.
        int[] nextRect = getViewRect(actionBar.findViewById(R.id.tv_next), -20, -30, 20, 30);
        int[] addRect = getViewRect(findViewById(R.id.btn_add), 20, -30, -20, 0);
        int[] syncRect = getViewRect(findViewById(R.id.btn_sync), 20, -30, -20, 0);
        RectF next = new RectF(nextRect[0], nextRect[1], nextRect[2], nextRect[3]);
        RectF add = new RectF(addRect[0], addRect[1], addRect[2], addRect[3]);
        RectF sync = new RectF(syncRect[0], syncRect[1], syncRect[2], syncRect[3]);

        // alwaysShow(true) lets the guide with label "1" appear on every qualifying load, not just
        // once.
        Builder builder = NewbieGuide.with(this)
                .alwaysShow(true)
                .setLabel("1");

        GuidePage highlightBuilder = GuidePage.newInstance()
                .setEverywhereCancelable(true)
                .addHighLight(add, HighLight.Shape.ROUND_RECTANGLE, 15)
                .addHighLight(sync, HighLight.Shape.ROUND_RECTANGLE, 15)
                .addHighLight(next, HighLight.Shape.ROUND_RECTANGLE, 15)
                .setLayoutRes(R.layout.diy_idmanagement_guide);
        builder.addGuidePage(highlightBuilder).show();
    }

    /**
     * Returns screen coordinates as [left, top, right, bottom] plus the given offsets. A view at
     * (100, 500), 200 wide and 80 high, with offsets 20, -30, -20, 0 gives [120, 470, 280, 580].
     */
    public int[] getViewRect(View view, int leftOffset, int topOffset, int rightOffset, int bottomOffset) {
        int[] location = new int[2];
        int[] rect = new int[4];
        view.getLocationOnScreen(location);
        rect[0] = location[0] + leftOffset;
        rect[1] = location[1] + topOffset;
        rect[2] = location[0] + view.getWidth() + rightOffset;
        rect[3] = location[1] + view.getHeight() + bottomOffset;
        return rect;
    }



    /**
     * Reformats typed or pasted text in the manual-input box into lines of 12 digits and keeps the
     * cursor next to the same digit.
     */
    static class UidTextWatcher implements TextWatcher {
        EditText editText;
        private int cursorPosition;
        int lastLength = 0;
        boolean isAdding = false;

        public UidTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Predicts where the cursor will be after the change. A pure insertion of 1 character
            // at index 5 gives 6; a pure deletion (after == 0) leaves it at start.
            int hostPoint = start;
            if (after - count < 0) {
                if (after != 0) {
                    hostPoint += (count - after);
                }
            } else if (count == 0) {
                hostPoint += after;
            } else {
                hostPoint += (after - count);
            }
            cursorPosition = hostPoint;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            StringBuffer stringBuffer = new StringBuffer();
            // Growth is measured against lastLength, not against before/count, so the nested call
            // caused by applyText's setText sees no growth.
            isAdding = s.length() > lastLength;
            StringBuilder sb = new StringBuilder();
            // Only digits survive; newlines and any other characters are dropped before
            // regrouping.
            for (int i = 0; i < s.toString().length(); i++) {
                char a = s.toString().charAt(i);
                if (Character.isDigit(a)) {//去非法字符
                    sb.append(a);
                }
            }
            String formatted = sb.toString();
            String[] split = new String[formatted.length() / 12 + 1];
            String[] splitLn = s.toString().split("\n");
            boolean format = true;

            // Reformatting happens only while text is growing and longer than 12 characters;
            // deletions just record the new length.
            if (isAdding && s.length() > 12) {//当添加的时候，需要处理
                for (int i = 0; i < formatted.length(); i++) {
                    char a = formatted.charAt(i);
                    // A newline goes before digit index 12, 24 and so on, so 15 digits become
                    // "123456789012\n345".
                    if (i != 0 && i % 12 == 0) {
                        stringBuffer.append("\n");//每12位换行
                    }
                    stringBuffer.append(a);
                }

                // 第一个不完整的行若不超过12位，则暂不重新排版
                for (int i = 0; i < splitLn.length; i++) {
                    if (splitLn[i].length() == 0 || splitLn[i].length() % 12 == 0) {
                        continue;
                    }
                    if (splitLn[i].length() <= 12) {
                        format = false;
                    }
                    break;
                }

                // Typing a 13th digit into "123456789012" gives "1234567890123". Its only line is
                // 13 long, so it is reformatted to "123456789012\n3". A further digit gives the
                // lines "123456789012" and "34"; the short second line stops the reformat.
                if (format) {
                    // lastLength is set before setText fires the watcher again, so the nested call
                    // sees no growth and does not reformat a second time.
                    lastLength = stringBuffer.length();
                    applyText(stringBuffer);
                    return;
                }
            } else if (isAdding) {//当添加时，且不满足上面，离开
                return;
            }
            lastLength = s.length();
        }

        private void applyText(StringBuffer smallStringBuffer) {
            // The cursor keeps its place among the digits: count the digits before it, then step
            // over the newline that comes before every 12th digit.
            String old = editText.getText().toString();
            int digits = 0;
            for (int i = 0; i < cursorPosition && i < old.length(); i++) {
                if (Character.isDigit(old.charAt(i))) {
                    digits++;
                }
            }
            editText.setText(smallStringBuffer.toString());
            // For example, with 13 digits before the cursor the selection becomes 13 + 12 / 12 =
            // 14, just past the 13th digit and the newline before it; the value is capped at the
            // new text length.
            editText.setSelection(Math.min(digits > 0 ? digits + (digits - 1) / 12 : 0, smallStringBuffer.length()));
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    }

    /**
     * setChecked does not fire the box's OnClickListener, so this changes the tick without
     * selecting or clearing every row.
     */
    public void setSelectAll(Boolean isSelect) {
        selectAllCheckBox.setChecked(isSelect);
    }

    private void setupRecyclerView() {
        // 设置RecyclerView的布局管理器
        GridLayoutManager recycleLayoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(recycleLayoutManager);
        // The adapter gets uidList itself; the activity only changes that list in place and then
        // notifies, and never reassigns the field.
        adapter = new UidAdapter(this, uidList);
        recyclerView.setAdapter(adapter);

    }


    private void setupRefreshLayout() {
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        // Only pull-down refresh is enabled; a pull triggers a full reload from the ECU.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                loadFetchedUids();
            }

        });
    }

    /**
     * Runs on every onResume: it looks up the views, wires the listeners, opens the database,
     * builds a new adapter, shows the loading dialog and starts a fresh ECU read.
     */
    private void initViews() {
        addButton = this.findView(R.id.btn_add);
        syncButton = this.findView(R.id.btn_sync);
        deleteButton = this.findView(R.id.btn_delete);
        uidNumberText = this.findView(R.id.tv_uid_number);
        copyButton = this.findView(R.id.btn_copy);
        selectAllCheckBox = this.findView(R.id.checkbox_all);
        recyclerView = this.findView(R.id.recyclerView);
        refreshLayout = this.findView(R.id.smart_refresh_layout);
        actionBar = this.findView(R.id.action_bar);
        buttonLayout = this.findView(R.id.linearlayout_button);
        actionBar.setNextNeed(true);
        actionBar.setNextName(R.string.ecu_guide_next);
        actionBar.setNextOnClickListener(new ActionBarByEcu.NextClickListener() {
            @Override
            public void onClick(View view) {
                    //跳转到对应的
                    if(uidStore.queryUids(ecuId,"from_ecu").size() >0 ) {
                        Bundle bundle = new Bundle();
                        bundle.putString("ecuId",ecuId);
                        openActivityClearTopWithBundle(DiyUserSubmitActivityByEcu.class, bundle);
                    }else if("nouid".equals(connectState)){
                        showAlert(DiyIdManagementActivityByEcu.this, R.string.arr_diy_sync_uid_hint0);//没有找到设备
                    }else if("noconnect".equals(connectState)){
                        new DialogBuilder(DiyIdManagementActivityByEcu.this)
                                .setMessageRes(R.string.arr_diy_sync_uid_hint1)//找不到设备
                                .setMessageColor(R.color.dataText_ecu, false)
                                .setCancelable(Boolean.FALSE)
                                .setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok, ""), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showWifiDialog();
                                    }
                                })
                                .create().show();
                    }
            }
        });


        // ecuId is read here rather than in onCreate, so it is refreshed on each resume from the
        // same launching intent.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && !bundle.isEmpty()) {
            ecuId = bundle.getString("ecuId");
        }

        addButton.setOnClickListener(clickListener);
        syncButton.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);
        selectAllCheckBox.setOnClickListener(clickListener);
        copyButton.setOnClickListener(clickListener);


        selectAllCheckBox.setChecked(false);
        uidStore = new UidDatabase(this);
        this.maxUidCount = EcuUtils.getSupportedLimit();
        setupRefreshLayout();
        setupRecyclerView();
        // The loading dialog opened here is closed by dismissDialog in refreshUidList or in the
        // failure branches of resultHandler.
        showDownloadDialog(this);
        loadFetchedUids();
    }

    /**
     * A non-cancelable prompt whose connect button opens system Wi-Fi settings and whose close
     * action restarts at LoginActivity with a cleared task.
     */
    private void showWifiDialog() {
        new DialogBuilder(DiyIdManagementActivityByEcu.this, "CONNECTECU")
                .setCancelable(Boolean.FALSE)
                .setMessage(CommUtils.getResStringOrDefault(R.string.ecu_unconnected, ""))
                .setConnectButton(CommUtils.getResStringOrDefault(R.string.connect_ecu, ""), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent wifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);//直接打开wifi设置
                        // On return, onActivityResult marks returnedFromScan and onResume reloads
                        // the list, which retries the ECU connection.
                        startActivityForResult(wifiIntent, 0);
                    }
                })
                .setCloseListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openActivityNewTaskClearTop(LoginActivity.class);
                    }
                })
                .create().show();
    }

    /**
     * 点击添加-输入
     */
    private void showManualInputDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.id_manual_dialog_edittext, null);
        Dialog dialog = new Dialog(this, R.style.dialog_soft_input);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The width is applied after show(), stretching the dialog to the full screen width in
        // pixels.
        dialog.show();
        dialog.setCancelable(false);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        params.width = dm.widthPixels;
        dialog.getWindow().setAttributes(params);
        dialog.getWindow().setContentView(view);
        EditText inputTextBoxEditText = (EditText) view.findViewById(R.id.et_obj);
        Button addOK = (Button) view.findViewById(R.id.btn_addok);

        ImageView closeImage = (ImageView) view.findViewById(R.id.iv_dialogclose);

        inputTextBoxEditText.addTextChangedListener(new UidTextWatcher(inputTextBoxEditText));


        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        addOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringBuffer sb = new StringBuffer();
                // The digits-only string is rebuilt here because the field holds newlines inserted
                // by UidTextWatcher.
                for (int i = 0; i < inputTextBoxEditText.getText().toString().length(); i++) {
                    char a = inputTextBoxEditText.getText().toString().charAt(i);
                    if (Character.isDigit(a)) {//去非法字符
                        sb.append(a);
                    }
                }
                String checkStr = sb.toString();
                if (EcuUtils.validateIds(checkStr, DiyIdManagementActivityByEcu.this)) {
                    List<String> unParsedUid = new ArrayList<>();
                    // The limit is checked against existing plus new UIDs together; for example,
                    // 118 existing and 3 typed are tested as 121.
                    unParsedUid.addAll(adapter.getUidList());
                    for (int i = 0; i < checkStr.length() / 12; i++) {
                        unParsedUid.add(checkStr.substring(i * 12, i * 12 + 12));
                    }
                    maxUidCount = EcuUtils.countAllowedDevices(unParsedUid);
                    // When the limit is exceeded, the input dialog stays open so the user can trim
                    // the entry.
                    if (unParsedUid.size() > maxUidCount) {
                        new DialogBuilder(DiyIdManagementActivityByEcu.this)//温馨提示
                                .setMessage(EcuUtils.getIdLabel(DiyIdManagementActivityByEcu.this, maxUidCount))
                                .setCancelable(Boolean.FALSE)
                                .setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok, ""), null)
                                .create().show();
                    } else {
                        dialog.dismiss();
                        // Typed UIDs are added only to uidList with visible 2; they are not stored
                        // in the database or in pendingList.
                        for (int i = 0; i < checkStr.length() / 12; i++) {
                            Map<String, Object> manualMap = new HashMap<>();
                            manualMap.put("uid", checkStr.substring(i * 12, i * 12 + 12));
                            manualMap.put("visible", 2);
                            uidList.add(manualMap);
                        }
                        uidNumberText.setText(R.string.uid_num);
                        uidNumberText.append(": " + uidList.size());
                        adapter.selectAll(true);
                    }

                }


            }
        });

    }

    /**
     * 保存并同步
     */
    public void saveUidsToEcu() {
        // The file name is a 14-digit timestamp from year to second; Locale.US is used unless
        // ApiUrls.useSystemLocale is set.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", ApiUrls.useSystemLocale ? Locale.getDefault() : Locale.US);
        Date curDate = new Date(System.currentTimeMillis());
        String fileName = simpleDateFormat.format(curDate);
        showDownloadDialog(DiyIdManagementActivityByEcu.this);
        new Thread(new Runnable() {
            Message message = new Message();

            @Override
            public void run() {
                EcuApi ecuApi = new EcuApi();
                // updateUids returning 1 continues to syncToEcu (code 3); 2 maps to code 4 (Wi-Fi
                // dialog without toast); any other value maps to code 2 (Wi-Fi dialog plus failure
                // toast).
                int applyState = ecuApi.updateUids(fileName, ecuId);
                if (applyState == 1) {
                    message.what = 3;
                } else if (applyState == 2) {
                    message.what = 4;
                } else {
                    message.what = 2;
                }
                resultHandler.sendMessage(message);
            }
        }).start();
    }


    /**
     * 同步uids
     */
    public void syncToEcu() {
        // Sends the syncUids captured at the Sync click, so it must run after the click handler
        // has set that field; success (1) leads to a toast and a reload.
        new Thread(new Runnable() {
            Message message = new Message();

            @Override
            public void run() {
                EcuApi ecuApi = new EcuApi();
                int state = ecuApi.applyUids(syncUids, ecuId);
                if (1 == state) {
                    message.what = 1;
                } else if (2 == state) {
                    message.what = 4;
                } else {
                    message.what = 2;
                }
                resultHandler.sendMessage(message);
            }
        }).start();

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Set for every result, including the return from Wi-Fi settings with request code 0.
        returnedFromScan = true;
        // The scan screen reports success with result code 2; other result codes leave pendingList
        // untouched.
        if (resultCode == 2) {
            switch (requestCode) {
                case 2:
                    ArrayList<String> scannedUids = data.getStringArrayListExtra("scanUIDs");
                    for (int i = 0; i < scannedUids.size(); i++) {
                        Map<String, Object> scanMap = new HashMap<>();
                        scanMap.put("uid", scannedUids.get(i));
                        scanMap.put("visible", 2);
                        // Held until the reload started by the following onResume, where
                        // refreshUidList appends these rows.
                        pendingList.add(scanMap);
                    }
                    break;
            }

        }
    }

    /**
     * 初始化布局
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lays content out behind the status bar; views are looked up later, in onResume through
        // initViews.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_diy_id_management);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 加载原始设置
        initViews();


    }

}

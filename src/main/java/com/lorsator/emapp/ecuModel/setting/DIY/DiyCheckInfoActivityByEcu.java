/*
 * Loads the user IDs held by one ECU, whose id arrives as the "ecuId" extra, and saves them to the
 * local UID database. Each onResume shows a dialog and starts a thread that calls EcuApi.fetchUids
 * and stores the reply. The thread then sends message 0 to a handler, which runs refreshUids.
 * refreshUids picks a state from the reply, and applyState acts on it: it parses and stores the
 * UIDs, opens Wi-Fi settings, or just enables OK. The dialog is dismissed, and the OK button opens
 * the ID management screen.
 */
package com.lorsator.emapp.ecuModel.setting.DIY;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.meltato.R;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.setting.idManagement.IdManagementActivityByEcu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.click.DebouncedClickListener;
import app.util2.EcuApi;
import database.UidDatabase;

public class DiyCheckInfoActivityByEcu extends BaseActivityByEcu {

    private List<Map<String, Object>> visibleItems;
    private String ecuResponse;
    private String pendingValue = "";
    private UidDatabase deviceStore;
    /**
     * Rows parsed from the latest reply before insertion; cleared at the start of every refresh,
     * so a later resume does not insert the same rows again.
     */
    private final List<Map<String, Object>> uidItems = new ArrayList<>();
    private String ecuId = "";
    private Button okButton;
    private final DebouncedClickListener okClickListener = new DebouncedClickListener() {
        @Override
        protected void onDebouncedClick(View v) {
            if (v.getId() == R.id.btn_ok) {
                openActivity(IdManagementActivityByEcu.class);
            }
        }
    };
    /**
     * Built on the thread that constructs the activity, the main thread, so handleMessage and the
     * view work in refreshUids run there rather than on the fetch thread.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (msg.what == 0) {
                onResponseReceived(DiyCheckInfoActivityByEcu.this);
            }
            return false;
        }
    });

    static Handler getHandler(DiyCheckInfoActivityByEcu activity) {
        return activity.handler;
    }

    static String getEcuId(DiyCheckInfoActivityByEcu activity) {
        return activity.ecuId;
    }

    static void setEcuResponse(DiyCheckInfoActivityByEcu activity, String response) {
        activity.ecuResponse = response;
    }

    static void onResponseReceived(DiyCheckInfoActivityByEcu activity) {
        activity.refreshUids();
    }

    private void setOkEnabled(boolean enabled) {
        okButton.setEnabled(enabled);
    }

    private void applyState(String state) {

        switch (state) {
            case "toWifiSetting":
                startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
                break;
            case "unconnected":
                // With no UIDs from this ECU stored locally, the state falls through to opening
                // Wi-Fi settings with request code 0; otherwise the stored list is enough and OK
                // is enabled.
                if (deviceStore.queryUids(ecuId, "from_ecu").size() <= 0) {
                    applyState("toWifiSetting");
                    break;
                }
                setOkEnabled(true);
                break;
            case "showUIDs":
                // The response is the 12-character ECU id followed by 12-character UIDs
                String fuuid = ecuResponse.substring(0, 12);
                visibleItems.clear();
                // If the leading id differs from ecuId, nothing is stored and the visible list
                // stays empty, but OK is still enabled below.
                if (fuuid.equals(ecuId)) {
                    // Only whole 12-character blocks after the id are read: a 36-character reply
                    // gives (36 - 12) / 12 = 2 UIDs at 12..24 and 24..36, while a 30-character
                    // reply gives 1 and drops the last 6 characters.
                    for (int i = 0; i < (ecuResponse.length() - 12) / 12; i++) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("uid", ecuResponse.substring(12 + i * 12, 12 + (i + 1) * 12));
                        map.put("visible", 1);
                        map.put("ecu_id", fuuid);
                        uidItems.add(map);
                    }

                    // The ECU's database state is updated before the parsed rows are inserted, and
                    // the visible list is then reread from storage so it shows what was saved.
                    deviceStore.updateState(ecuId, 1, 0);
                    deviceStore.insertAll(uidItems);
                    visibleItems.addAll(deviceStore.queryUids(ecuId, "from_ecu"));
                }
                setOkEnabled(true);
                break;
            case "toIdManagement":
                setOkEnabled(true);
                break;
        }
    }

    private void loadEcuData() {

        showDialog(this);

        new Thread(new Runnable() {
            Message message = new Message();

            @Override
            public void run() {
                EcuApi api = new EcuApi();
                // The network call runs here, off the main thread; the reply is written to the
                // field before the message is sent, so refreshUids sees it.
                setEcuResponse(DiyCheckInfoActivityByEcu.this, api.fetchUids(getEcuId(DiyCheckInfoActivityByEcu.this)));
                message.what = 0;
                getHandler(DiyCheckInfoActivityByEcu.this).sendMessage(message);
            }
        }).start();
    }

    private void refreshUids() {
        visibleItems.clear();
        uidItems.clear();
        // null and "fail" both count as no connection; an empty reply means the ECU holds no UIDs
        // and only enables OK; anything else is parsed.
        if (ecuResponse == null || ecuResponse.equals("fail")) {
            applyState("unconnected");
        } else {
            if (!ecuResponse.isEmpty()) {
                applyState("showUIDs");
            } else {
                applyState("toIdManagement");
            }
        }
        dismissDialog();
    }

    private void initViews() {
        visibleItems = new ArrayList<Map<String, Object>>();
        okButton = (Button) findView(R.id.btn_ok);
        okButton.setOnClickListener(okClickListener);
        deviceStore = new UidDatabase(this);
        Bundle b = getIntent().getExtras();
        if (b != null && !b.isEmpty()) {
            ecuId = b.getString("ecuId");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diy_check_info);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        initViews();
    }

    @Override
    protected void onResume() {
        loadEcuData();
        super.onResume();
    }
}

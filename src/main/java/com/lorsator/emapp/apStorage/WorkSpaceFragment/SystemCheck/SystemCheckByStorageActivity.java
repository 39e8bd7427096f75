/*
 * Runs a storage-system self-check and shows the outcome as three status icons (system, PCS,
 * switch), each with a clickable warning list. Starting a check spins the icons, clears the shared
 * warning lists and sends a request. The request either runs on a worker thread that posts its
 * resolver to resultHandler, or goes over MQTT with a six-second timeout. resultHandler classifies
 * the reply and hands it to the view model, whose LiveData observer refills the lists in place and
 * calls finishSelfCheck with the bean's flag. The idle flag gates the check button and the back
 * key while a check is running.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.SystemCheck;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationMqtt;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationResolve;
import com.lorsator.emapp.apStorage.bean.SystemCheckByStorageBean;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;
import com.lorsator.emapp.ecuModel.setting.SystemCheck.WarningAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import api.DeviceRequestParams;
import app.util2.CommUtils;
import app.util2.DateUtils;
import app.util2.DialogBuilder;

public class SystemCheckByStorageActivity extends BaseActivityByEcu {
    /**
     * Reply rows from the resolver; replaced wholesale in resultHandler and cleared before each
     * new check.
     */
    private List<Map<String, Object>> resultList = new ArrayList<>();
    /**
     * The three warning lists are the same instances passed to the adapters, so they are only
     * cleared and refilled, never reassigned, or the RecyclerViews would keep showing the old
     * lists.
     */
    private List<Map<String, String>> pcsWarnings = new ArrayList<>();
    private List<Map<String, String>> switchWarnings = new ArrayList<>();
    private List<Map<String, String>> systemWarnings = new ArrayList<>();
    /**
     * Assigned by the worker thread in requestSelfCheckInfo and read by resultHandler on the UI
     * thread after that thread's message arrives.
     */
    private StorageCommunicationResolve communicationResolver;
    private Map<String, Object> statusMap = new HashMap<>();
    private SystemCheckByStorageViewModel viewModel;
    private WarningAdapter switchAdapter, pcsAdapter, systemAdapter;
    private LinearLayout switchLayout;
    private LinearLayout systemLayout;
    private ImageView systemIcon;
    private ImageView switchIcon;
    private TextView checkStatusText;
    private RecyclerView systemWarningList;
    private LinearLayout pcsLayout;
    /**
     * True when no button-started check is running; while false, the back key is swallowed and
     * button clicks are ignored.
     */
    private boolean idle = true;
    private RecyclerView switchWarningList;
    private Button checkButton;
    private ImageView pcsIcon;
    private RecyclerView pcsWarningList;
    private ActionBarByEcu topBar;
    /**
     * A fresh 32-character hex id for each MQTT request, made from a random UUID with its dashes
     * removed.
     */
    private String messageId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_system_check_by_storage);
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here, so the system never handles it; the activity finishes only
        // when idle, and otherwise the press is dropped.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (idle) {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean checkStarted = false;

    /**
     * Built while the activity is constructed, so its callback runs on the UI thread even though
     * the message is sent from the worker thread. Returning false lets the Handler's own
     * handleMessage run as well.
     */
    private Handler resultHandler = new Handler(msg -> {
        if (msg.what == 0) {
            communicationResolver.setCommContext(SystemCheckByStorageActivity.this);
            Map<String, Object> reMap = communicationResolver.dealWithCode(true);
            // For an "mqttApiTrue" result, or a "false" result with code "5", nothing is loaded
            // here.
            if ("mqttApiTrue".equals(String.valueOf(reMap.get("result")))) {
            } else if ("false".equals(String.valueOf(reMap.get("result"))) && "5".equals(String.valueOf(reMap.get("code")))) {
            } else if ("true".equals(String.valueOf(reMap.get("result")))) {
                resultList = communicationResolver.getReplyData();
                if (resultList != null && !resultList.isEmpty()) {
                    // Copies essType from the first request row onto the first reply row, so the
                    // view model sees it together with the reply.
                    resultList.get(0).put("essType", communicationResolver.getCommData().get(0).get("essType"));
                }
                // Flag 1 means the first reply row carries at least one of APecu, APpcs or
                // APSwitch. For example, a row with only APpcs set gives 1. A row with none of the
                // three, or an empty or null list, gives 0. Any other result gives -1.
                if (resultList != null && !resultList.isEmpty() && (resultList.get(0).get("APecu")!=null||resultList.get(0).get("APpcs")!=null||resultList.get(0).get("APSwitch")!=null)) {
                    viewModel.loadCheckResult(SystemCheckByStorageActivity.this, 1, resultList);
                } else {
                    viewModel.loadCheckResult(SystemCheckByStorageActivity.this, 0, resultList);
                }
            } else {
                viewModel.loadCheckResult(SystemCheckByStorageActivity.this, -1, resultList);
            }
        }
        return false;
    });

    private void startSelfCheck() {
        checkStatusText.setText(R.string.ess_self_checking);
        checkButton.setEnabled(false);
        systemIcon.setBackgroundResource(R.mipmap.checking);
        pcsIcon.setBackgroundResource(R.mipmap.checking);
        switchIcon.setBackgroundResource(R.mipmap.checking);
        startRotation(systemIcon);
        startRotation(pcsIcon);
        startRotation(switchIcon);
        resultList.clear();
        systemWarnings.clear();
        pcsWarnings.clear();
        switchWarnings.clear();
        // The adapters must already exist at this point, which is why initViews creates them
        // before its first call here.
        systemAdapter.notifyDataSetChanged();
        pcsAdapter.notifyDataSetChanged();
        switchAdapter.notifyDataSetChanged();
        //防止上次數據影響本次操作，先清空數據

        systemLayout.setVisibility(View.VISIBLE);

        requestSelfCheckInfo();
    }

    /**
     * In every case this restores idle, back navigation and the button, and stops the spinning. A
     * result of -1 (timeout or failed reply) returns early, leaving the checking backgrounds and
     * the checking status text in place.
     */
    private void finishSelfCheck(int results) {
        idle = true;
        topBar.setCanBack(true);

        systemAdapter.notifyDataSetChanged();
        pcsAdapter.notifyDataSetChanged();
        switchAdapter.notifyDataSetChanged();

        checkButton.setEnabled(true);

        stopAnimation(systemIcon);
        stopAnimation(pcsIcon);
        stopAnimation(switchIcon);
        // 0 marks all three icons passed without looking at the warning lists.
        if (0 == results) {
            systemIcon.setBackgroundResource(R.mipmap.sys_check_passed);
            pcsIcon.setBackgroundResource(R.mipmap.sys_check_passed);
            switchIcon.setBackgroundResource(R.mipmap.sys_check_passed);
        } else if (-1 == results) {
            return;
        } else {
            // The system icon passes only when all three lists are empty. For example, results 1
            // with one PCS warning and no others blanks the system and PCS icons and marks the
            // switch passed.
            if (systemWarnings.isEmpty() && pcsWarnings.isEmpty() && switchWarnings.isEmpty()) {
                systemIcon.setBackgroundResource(R.mipmap.sys_check_passed);
            } else {
                // Resource id 0 removes the background, so the icon shows no image.
                systemIcon.setBackgroundResource(0);
            }
            if (!pcsWarnings.isEmpty()) {
                pcsIcon.setBackgroundResource(0);
            } else {
                pcsIcon.setBackgroundResource(R.mipmap.sys_check_passed);
            }
            if (!switchWarnings.isEmpty()) {
                switchIcon.setBackgroundResource(0);
            } else {
                switchIcon.setBackgroundResource(R.mipmap.sys_check_passed);
            }
        }
        checkStatusText.setText(R.string.ess_self_checked);
    }

    private void startRotation(View view) {
        // Pivots at the view's centre (0.5 of its own width and height) and makes one full turn
        // per second, repeating until clearAnimation.
        Animation rotationAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotationAnimation.setDuration(1000);
        rotationAnimation.setRepeatCount(Animation.INFINITE);
        view.startAnimation(rotationAnimation);
    }

    private void stopAnimation(View view) {
        view.clearAnimation();
    }

    private void requestSelfCheckInfo() {
        Map<String, Object> path = new HashMap<>();
        Map<String, Object> query = new HashMap<>();
        query.put("APpcsId", "all");
        query.put("APSwitchId", "all");
        // On the non-MQTT path, the 3-second sleep and the request run on a new thread so the UI
        // thread is not blocked. The resolver is then delivered through resultHandler.
        if (!BaseApplication.getApStorageInfo().getMqttFlag()) {
            new Thread(new Runnable() {
                // Each request thread creates its own Message, so no message object is shared
                // between checks.
                Message message = new Message();

                @Override
                public void run() {
                    sleepMillis(3000);
                    StorageCommunication connect = new StorageCommunication();
                    communicationResolver = connect.getSelfCheckInfo(path, query);
                    message.what = 0;
                    resultHandler.sendMessage(message);
                }
            }).start();
        } else {
            // On the MQTT path, a timeout is armed before sending; if it fires, onTimeout ends the
            // check with -1.
            postTimeout(6 * 1000);
            messageId = String.valueOf(UUID.randomUUID()).replace("-", "");
            // Header fields go in first, so the device id, timestamp and message id put afterwards
            // replace any header entries with the same keys.
            path.putAll(DeviceRequestParams.buildRequestHeader());
            path.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
            // The timestamp is 14 digits, from year down to second.
            path.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
            path.put("messageid", messageId);
            StorageCommunicationMqtt.getSelfCheckInfo(path, query);
        }
    }

    @Override
    public void onTimeout() {
        // Treats an expired request like a failed reply.
        finishSelfCheck(-1);
    }

    /**
     * Each list gets a vertical layout and an adapter bound to its own warning list, and a tap
     * opens that list's tapped entry in a dialog.
     */
    private void setupWarningLists() {
        systemWarningList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        systemAdapter = new WarningAdapter(SystemCheckByStorageActivity.this, systemWarnings, 1);
        systemWarningList.setAdapter(systemAdapter);
        systemAdapter.setOnItemClickListener(new WarningAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                showWarningDialog(systemWarnings, position);
            }
        });
        pcsWarningList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        pcsAdapter = new WarningAdapter(SystemCheckByStorageActivity.this, pcsWarnings, 1);
        pcsWarningList.setAdapter(pcsAdapter);
        pcsAdapter.setOnItemClickListener(new WarningAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                showWarningDialog(pcsWarnings, position);
            }
        });
        switchWarningList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        switchAdapter = new WarningAdapter(SystemCheckByStorageActivity.this, switchWarnings, 1);
        switchWarningList.setAdapter(switchAdapter);
        switchAdapter.setOnItemClickListener(new WarningAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                showWarningDialog(switchWarnings, position);
            }
        });
    }

    /**
     * Order matters here: the observer and the adapters are set up before the first
     * startSelfCheck, because that call notifies the adapters. Unlike a button click, the
     * automatic first check leaves idle and back navigation unchanged.
     */
    private void initViews() {
        // 系统状态图标
        systemIcon = (ImageView) findView(R.id.iv_system);
        pcsIcon = (ImageView) findView(R.id.iv_pcs);
        switchIcon = (ImageView) findView(R.id.iv_switch);
        // 系统状态布局
        systemLayout = (LinearLayout) findView(R.id.layout_system);
        pcsLayout = (LinearLayout) findView(R.id.layout_pcs);
        switchLayout = (LinearLayout) findView(R.id.layout_switch);
        // 警告列表视图
        systemWarningList = (RecyclerView) findView(R.id.recyclerView_system_warning);
        pcsWarningList = (RecyclerView) findView(R.id.recyclerView_pcs_warning);
        switchWarningList = (RecyclerView) findView(R.id.recyclerView_switch_warning);
        // 检测按钮
        checkButton = (Button) findView(R.id.btn_check);
        // 顶部导航栏
        topBar = (ActionBarByEcu) findView(R.id.action_bar);
        checkStatusText = (TextView) findView(R.id.tv_check);
        observeWarnings();
        setupWarningLists();

        // 设置点击监听
        checkButton.setOnClickListener(v -> {
            // Clicks during a running check are ignored; idle is cleared and back is disabled
            // before the request goes out.
            if (!idle) {
                return;
            }
            idle = false;
            topBar.setCanBack(false);
            startSelfCheck();
        });
        // 开始自检
        startSelfCheck();
    }


    private void observeWarnings() {
        // The view model is scoped to this activity through ViewModelProvider.
        viewModel = new ViewModelProvider(this).get(SystemCheckByStorageViewModel.class);
        viewModel.getResultLiveData().observe(this, new Observer<List<SystemCheckByStorageBean>>() {
            @Override
            public void onChanged(@Nullable List<SystemCheckByStorageBean> data) {
                // Only the first bean is read. Its "flag" entry must parse as a decimal integer,
                // and it decides how finishSelfCheck sets the icons.
                if (data.isEmpty()){
                    return;
                }
                int code = Integer.parseInt(data.get(0).getWarningFlagInfo().get("flag"));
                // The lists are refilled in place so the adapters, which hold these same lists,
                // show the new entries when finishSelfCheck notifies them.
                systemWarnings.clear();
                pcsWarnings.clear();
                switchWarnings.clear();
                systemWarnings.addAll(data.get(0).getSystemWarningInfo());
                pcsWarnings.addAll(data.get(0).getPcsWarningInfo());
                switchWarnings.addAll(data.get(0).getSwitchWarningInfo());
                finishSelfCheck(code);
            }
        });
    }

    /**
     * Shows the tapped entry's "warnTitle" as the title and its "warnSuggest" as the text, in a
     * dialog built with cancelable false and a single OK button with no listener.
     */
    private void showWarningDialog(List<Map<String, String>> warnings, int index) {
        new DialogBuilder(this)
                .setTitle(warnings.get(index).get("warnTitle"))
                .setTitleSize(18)
                .setTitleColor(R.color.dataText_ecu, false)
                .setContent(warnings.get(index).get("warnSuggest"))
                .setContentColor(R.color.dataText_ecu, false)
                .setCancelable(Boolean.FALSE)
                .setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok, ""), null)
                .build().show();
    }
}

/*
 * Runs a system check screen. Each run chains background fetches: inverter info, then the ECU's
 * check status when the firmware is supported, then ECU info. The ECU info goes to
 * SystemCheckViewModel, whose posted result fills two warning lists shown by WarningAdapter. Each
 * fetch thread stores its result in a field and sends a numbered message to the handler, which
 * picks the next step on the main thread, so the steps run one after another. canLeave blocks
 * leaving and restarting during a run, and awaitingResult decides whether a posted result is
 * accepted.
 */
package com.lorsator.emapp.ecuModel.setting.SystemCheck;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meltato.R;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.bean.SystemCheckBean;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util2.EcuApi;
import app.util2.DialogBuilder;
import app.util2.CommUtils;

import ecu.EcuUtils;

public class SystemCheckActivityByEcu extends BaseActivityByEcu {
    private ActionBarByEcu actionBar;
    private ImageView ecuIcon, inverterIcon;
    private Button checkButton;
    private LinearLayout ecuLayout, inverterLayout;
    private RecyclerView ecuWarningList, inverterWarningList;
    private WarningAdapter ecuAdapter,inverterAdapter;
    private SystemCheckViewModel viewModel;
    /**
     * canLeave is false while a run started from the button is in progress, which blocks the back
     * key and a second press. awaitingResult is set just before each runCheck call and cleared
     * when that result is taken.
     */
    private boolean finished=false,canLeave=true,awaitingResult=false;
    /**
     * Filled on background threads: inverterInfo by loadInverterInfo, ecuInfoList by loadEcuInfo,
     * checkStatus by loadCheckStatus. The handler reads each one only after the matching thread's
     * message arrives.
     */
    private Map<String, Object> inverterInfo= new HashMap<>();
    /**
     * ecuWarnings and inverterWarnings are the same list objects the two adapters display, so they
     * are only cleared and refilled in place, never reassigned.
     */
    private List<Map<String, String>> ecuInfoList = new ArrayList<>(),
            ecuWarnings = new ArrayList<>(),inverterWarnings = new ArrayList<>();
    private String checkStatus;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the layout extend under the status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setContentView(R.layout.activity_system_check_by_ecu);

        bindViews();
    }

    private void bindViews() {
        ecuIcon = (ImageView) findView(R.id.iv_ecu);
        inverterIcon = (ImageView) findView(R.id.iv_inverter);

        ecuLayout = (LinearLayout) findView(R.id.layout_ecu);
        inverterLayout = (LinearLayout) findView(R.id.layout_inverter);

        ecuWarningList = (RecyclerView) findView(R.id.recyclerView_ecu_warning);
        inverterWarningList = (RecyclerView) findView(R.id.recyclerView_inverter_warning);
        checkButton = (Button) findView(R.id.btn_check);
        actionBar=(ActionBarByEcu) findView(R.id.action_bar);

        // Order matters: the observer and both adapters must exist before the first resetChecking,
        // which notifies the adapters and later leads to runCheck.
        observeCheckResult();
        setupWarningLists();

        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Extra taps during a run are ignored; resetChecking also disables the button
                // until the run ends.
                if(!canLeave){
                    return;
                }
                canLeave=false;
                actionBar.setCanBack(false);
                resetChecking();
            }
        });

        // The first run starts as soon as the screen is created; unlike a button-started run, it
        // leaves canLeave true, so back still works during it.
        resetChecking();
    }

    private void observeCheckResult() {
        viewModel = new ViewModelProvider(this).get(SystemCheckViewModel.class);
        viewModel.getCheckResult().observe(SystemCheckActivityByEcu.this, new Observer<List<SystemCheckBean>>() {
            @Override
            public void onChanged(@Nullable List<SystemCheckBean> beanList) {
                if(beanList.isEmpty()){
                    return;
                }
                // Only a result from a run this screen started is shown; a redelivered one is skipped.
                if(!awaitingResult){
                    return;
                }
                awaitingResult=false;
                // runCheck always sets both keys. flag 0 comes from a mode 0 run (no inverter
                // info) and 1 from parsed ECU info; error 1 means entry 0's result was not "1", 2
                // means no ECU info came back, and 0 means success.
                int flag=Integer.parseInt(beanList.get(0).getWarningFlagInfo().get("flag")),
                        error=Integer.parseInt(beanList.get(0).getWarningFlagInfo().get("error"));
                if(1==error){
                    showToastSafe(getResources().getString(R.string.ecunotcomparedetail));
                    endFailedCheck();
                }else if(2==error){
                    showToastSafe(getResources().getString(R.string.getting_fail));
                    endFailedCheck();
                }else{
                    // Appended after any internet-status or inverter-connection warnings the
                    // handler already added, so those stay first in the ECU list.
                    ecuWarnings.addAll(beanList.get(0).getEcuWarningInfo());
                    inverterWarnings.addAll(beanList.get(0).getInverterWarningInfo());
                    showCheckResult(flag);
                }
            }
        });
    }
    private void setupWarningLists() {
        ecuWarningList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The adapter gets the activity's own list, so the rows show whatever is cleared or added
        // here once notifyDataSetChanged runs.
        ecuAdapter = new WarningAdapter(this, ecuWarnings,1);
        ecuWarningList.setAdapter(ecuAdapter);
        ecuAdapter.setOnItemClickListener(new WarningAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Opens a non-cancelable dialog titled with the row's warnTitle, with its
                // warnSuggest (the numbered warnings and suggestions) as the message; the OK
                // listener does nothing itself.
                new DialogBuilder(SystemCheckActivityByEcu.this).setTitle(ecuWarnings.get(position).get("warnTitle")).setTitleColor(R.color.dataText_ecu,false).setTitleSize(18).setTitleColor(R.color.dataText_ecu,false)
                        .setMessage(ecuWarnings.get(position).get("warnSuggest")).setMessageColor(R.color.dataText_ecu,false).setCancelable(false)
                        .setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok, ""), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }).create().show();
            }
        });

        inverterWarningList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        inverterAdapter = new WarningAdapter(this, inverterWarnings,1);
        inverterWarningList.setAdapter(inverterAdapter);
        inverterAdapter.setOnItemClickListener(new WarningAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // For inverter rows the title is the inverter ID from runCheck, and the message
                // holds that inverter's numbered warnings with suggestions.
                new DialogBuilder(SystemCheckActivityByEcu.this).setTitle(inverterWarnings.get(position).get("warnTitle")).setTitleSize(18).setTitleColor(R.color.dataText_ecu,false)
                        .setMessage(inverterWarnings.get(position).get("warnSuggest")).setMessageColor(R.color.dataText_ecu,false).setCancelable(false)
                        .setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok, ""), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }).create().show();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed: it closes the screen only when canLeave is true and is
        // otherwise silently dropped.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){//点击了返回键
            if(canLeave){
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Puts the screen into the checking state before a new fetch chain: the button is disabled,
     * both icons spin, all lists are emptied and redrawn, and the inverter section is hidden until
     * a result has inverter warnings.
     */
    private void resetChecking() {
        checkButton.setEnabled(false);
        ecuIcon.setBackgroundResource(R.mipmap.checking);
        inverterIcon.setBackgroundResource(R.mipmap.checking);

        startRotation(ecuIcon);
        startRotation(inverterIcon);

        ecuInfoList.clear();
        ecuWarnings.clear();
        inverterWarnings.clear();
        ecuAdapter.notifyDataSetChanged();
        inverterAdapter.notifyDataSetChanged();

        inverterLayout.setVisibility(View.GONE);
        loadInverterInfo();
    }

    /**
     * Called only for error 0. It redraws both lists after the addAll calls and lets the user
     * leave and check again.
     */
    private void showCheckResult(int flag){
        canLeave=true;
        actionBar.setCanBack(true);
        ecuAdapter.notifyDataSetChanged();
        inverterAdapter.notifyDataSetChanged();

        checkButton.setEnabled(true);

        stopAnimation(ecuIcon);
        stopAnimation(inverterIcon);

        // Mode 0 result: the ECU icon is cleared to show its connection warning, and the inverter
        // icon keeps the checking image but no longer spins.
        if (flag==0) {
            ecuIcon.setBackgroundResource(0);
            inverterIcon.setBackgroundResource(R.mipmap.checking);
        } else {
            // An empty list marks that part as passed; any warning clears the icon. The ECU
            // section keeps its layout visibility, while the inverter section is shown only when
            // it has warnings.
            if (ecuWarnings.isEmpty()) {
                ecuIcon.setBackgroundResource(R.mipmap.sys_check_passed);
            } else {
                ecuIcon.setBackgroundResource(0);
            }
            if (inverterWarnings.isEmpty()) {
                inverterIcon.setBackgroundResource(R.mipmap.sys_check_passed);
                inverterLayout.setVisibility(View.GONE);
            } else {
                inverterIcon.setBackgroundResource(0);
                inverterLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Used for error 1 and 2. It stops the spinners and re-enables leaving and the button, but the
     * icons keep the checking image.
     */
    private void endFailedCheck(){
        canLeave=true;
        actionBar.setCanBack(true);
        checkButton.setEnabled(true);
        stopAnimation(ecuIcon);
        stopAnimation(inverterIcon);
    }

    /**
     * Spins the view about its own centre once per second, repeating until clearAnimation is
     * called.
     */
    private void startRotation(View view) {
        RotateAnimation animation = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        animation.setRepeatCount(Animation.INFINITE);
        view.startAnimation(animation);
    }

    private void stopAnimation(View view) {
        view.clearAnimation();
    }

    /**
     * First step of the chain: after a 2 s pause, fetches inverter info off the main thread and
     * posts message 1.
     */
    private void loadInverterInfo() {
        if(inverterInfo!=null){
            inverterInfo.clear();
        }
        new Thread(new Runnable() {
            Message message = new Message();
            @Override
            public void run() {
                sleepMillis(2000);
                EcuApi ecuApi=new EcuApi();
                inverterInfo=ecuApi.getInverterInfo();
                message.what = 1;
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Optional step, taken only with supported firmware: after 1 s, fetches the check status and
     * posts message 0.
     */
    private void loadCheckStatus() {
        if(checkStatus!=null){
            checkStatus="";
        }
        new Thread(new Runnable() {
            Message message = new Message();
            @Override
            public void run() {
                sleepMillis(1000);
                EcuApi ecuApi=new EcuApi();
                checkStatus=ecuApi.getCheckStatus(2);
                message.what = 0;
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Last fetch: after 2 s, loads the ECU info list and posts message 2, which starts runCheck in
     * mode 1.
     */
    private void loadEcuInfo() {
        new Thread(new Runnable() {
            Message message = new Message();
            @Override
            public void run() {
                sleepMillis(2000);
                EcuApi ecuApi=new EcuApi();
                ecuInfoList=ecuApi.getSystemCheckInfo();
                message.what = 2;
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Built with the activity on the main thread and without an explicit Looper, so messages from
     * the fetch threads are handled on the main thread, where views may be changed.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 0:
                    // Any status other than "1", including null, adds an internet warning; it
                    // lands before the inverter warnings added next.
                    if(checkStatus == null || !checkStatus.equals("1")) {
                        Map<String, String> map = new HashMap<>();
                        map.put("warnTitle", getResources().getString(R.string.ecu_internet_status));
                        map.put("warnInfo", getResources().getString(R.string.ecu_internet_status));
                        map.put("warnSuggest", getResources().getString(R.string.check_ecu_internet_reminder));
                        ecuWarnings.add(map);
                    }
                    addInverterWarnings();
                    loadEcuInfo();
                    break;
                case 1:
                    // With no inverter info, the chain ends at once with a mode 0 run on the
                    // already cleared ecuInfoList. Otherwise firmware support decides whether the
                    // status fetch comes before ECU info.
                    if(inverterInfo==null || inverterInfo.isEmpty()){
                        awaitingResult=true;
                        viewModel.runCheck(SystemCheckActivityByEcu.this, 0,ecuInfoList);
                    }else if(EcuUtils.isFirmwareSupported()){
                        loadCheckStatus();
                    }else{
                        addInverterWarnings();
                        loadEcuInfo();
                    }
                    break;
                case 2:
                    // Set before runCheck, because runCheck posts the result that onChanged checks
                    // this flag against.
                    awaitingResult=true;
                    viewModel.runCheck(SystemCheckActivityByEcu.this, 1,ecuInfoList);
                    break;
                default:
                    break;
            }
            // Returning false also lets the Handler run its own handleMessage, which does nothing
            // for a plain Handler.
            return false;
        }
    });;

    /**
     * Adds at most one connection warning to the ECU list: reminder 01 when inverter_number is 0,
     * reminder 02 when the online count differs, e.g. 4 inverters with 3 online. Values pass
     * through String.valueOf, so numbers and numeric strings both parse; when inverter_number is
     * non-zero, inverter_number_online must hold a number too.
     */
    private void addInverterWarnings(){
        if(inverterInfo !=null && inverterInfo.get("inverter_number")!=null){
            Map<String, String> map;
            if(Integer.parseInt(String.valueOf(inverterInfo.get("inverter_number")))==0){
                map = new HashMap<>();
                map.put("warnTitle", getResources().getString(R.string.inverters_connect_status));
                map.put("warnInfo", getResources().getString(R.string.inverters_connect_status));
                map.put("warnSuggest", getResources().getString(R.string.check_ecu_inverter_connect_reminder_01));
                ecuWarnings.add(map);
            }else if(Integer.parseInt(String.valueOf(inverterInfo.get("inverter_number_online")))
                    != Integer.parseInt(String.valueOf(inverterInfo.get("inverter_number")))){
                map = new HashMap<>();
                map.put("warnTitle", getResources().getString(R.string.inverters_connect_status));
                map.put("warnInfo", getResources().getString(R.string.inverters_connect_status));
                map.put("warnSuggest", getResources().getString(R.string.check_ecu_inverter_connect_reminder_02));
                ecuWarnings.add(map);
            }
        }
    }
}

/*
 * Shows the settings list: five rows each open a settings activity, and a sixth opens a logout
 * dialog. Views, context, preferences, the handler and ClickFlag are static so that the static
 * SettingHandler and LanguageSettingActivity can reach them. The ECU row label is built in
 * onCreateView from the stored ECU, or the first entry parsed from the stored ECU list, and
 * SettingHandler rewrites it when a message arrives. ClickFlag admits one navigation at a time:
 * turnToNextPage clears it, and onResume or a child's CloseActivity sets it back.
 */
package com.meltato.main.user.setting;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltato.R;
import com.meltato.load.LoginActivity;
import com.meltato.processer.server.EMAServer;
import com.meltato.util.format.BaseFragment;
import com.meltato.util.format.BaseUtilClass;
import com.meltato.util.upgrade.MyDialog;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SettingFragment extends BaseFragment {
    /************************************************变量*********************************************************************/
    private View rootView;
    /**
     * Static and reassigned on every onCreateView, so they always point at the most recently
     * inflated layout.
     */
    private static LinearLayout account, ecuid, calculator, language, about, cancel;
    private static SharedPreferences perference;
    private static Context context;
    private MyDialog logoutDialog;// 登出/切换账户对话框
    /**
     * Created in onCreateView; messages sent to it must carry the ECU under the Bundle key
     * "defultECU".
     */
    public static SettingHandler handler;
    private static TextView ecuid_text;//ECU文本
    /**
     * A Boolean object, so it stays null until onCreateView or LanguageSettingActivity sets it to
     * true.
     */
    public static Boolean ClickFlag;//点击标志位，true为允许点击，false为不允许点击，在正在执行跳转是，必须为false，避免跳转两页
    /**********************************************************标准的newInstance方法**********************************************************/
    public static SettingFragment newInstance(String clearFrgamnetListFlag) {
        // The flag is stored in the arguments under the key "clearFrgamnetListFlag" for whoever
        // later reads getArguments().
        SettingFragment f = new SettingFragment();
        Bundle args = new Bundle();
        args.putString("clearFrgamnetListFlag", clearFrgamnetListFlag);
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null) {
            rootView = null;
        }
        rootView = inflater.inflate(R.layout.setting, container, false);
        // context must be set before initlogoutDialog builds the dialog with it and before the
        // preferences are opened from it.
        context = getActivity();
        initlogoutDialog();
        ClickFlag = true;
        // initView assigns ecuid_text, which the label code further down writes into.
        initView();
        perference = context.getSharedPreferences("EMAAppUserInfo", Context.MODE_PRIVATE);
        handler = new SettingHandler(this);
		/*****************************为ECU文本设置内容*********************************************************************/
        String defualtECU = perference.getString("defultECU", null);
        StringBuilder ecuIdtext = new StringBuilder();
        ecuIdtext.append(getResources().getString(R.string.setting_ecu));
        ecuIdtext.append("(");
        // A missing or empty stored ECU falls back to the first entry of the list parsed from
        // "ecuId" and "userId". If parsing returns null, the value stays as it was and is still
        // passed to changeSharedECU.
        if (defualtECU == null || defualtECU.equals("")) {
            ArrayList<String> ecuListTemp = BaseUtilClass.dealWithJSONObjectAboutECUList(perference.getString("ecuId", null),
                    perference.getString("userId", null));
            if (ecuListTemp != null) {
                defualtECU = ecuListTemp.get(0);
            }
        }
        // The label reads as setting_ecu followed by the converted ECU in parentheses. For
        // example, with a label string L and a result R it becomes "L(R)".
        String ecuIdRes = BaseUtilClass.changeSharedECU(defualtECU);
        ecuIdtext.append(ecuIdRes);
        ecuIdtext.append(")");
        ecuid_text.setText(ecuIdtext);
        return rootView;
    }

    private void initView() {
        /********************************获取并初始化TextView******************************************************************/
        TextView account_text = (TextView) rootView.findViewById(R.id.account_text);
        ecuid_text = (TextView) rootView.findViewById(R.id.ecuid_text);
        TextView calculator_text = (TextView) rootView.findViewById(R.id.calculator_text);
        TextView language_text = (TextView) rootView.findViewById(R.id.language_text);
        TextView about_text = (TextView) rootView.findViewById(R.id.about_text);
        TextView cancel_text = (TextView) rootView.findViewById(R.id.cancel_text);
        /**********************************设置自定义字体******************************************************************/
        Typeface myType = Typeface.createFromAsset(getResources().getAssets(), getResources().getString(R.string.textfont2));
        account_text.setTypeface(myType);
        ecuid_text.setTypeface(myType);
        calculator_text.setTypeface(myType);
        language_text.setTypeface(myType);
        about_text.setTypeface(myType);
        cancel_text.setTypeface(myType);
        /*****************************获取并初始化LinearLayout控件***********************************************************/
        account = (LinearLayout) rootView.findViewById(R.id.account);
        ecuid = (LinearLayout) rootView.findViewById(R.id.ecuid);
        calculator = (LinearLayout) rootView.findViewById(R.id.calculator);
        language = (LinearLayout) rootView.findViewById(R.id.language);
        about = (LinearLayout) rootView.findViewById(R.id.about);
        cancel = (LinearLayout) rootView.findViewById(R.id.cancel);
        /*********************************设置LinearLayout控件监听事件*********************************************************/
        account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                turnToNextPage(v);
            }
        });
        ecuid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                turnToNextPage(v);
            }
        });
        calculator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                turnToNextPage(v);
            }
        });
        language.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                turnToNextPage(v);
            }
        });
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                turnToNextPage(v);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutDialog.show();
            }
        });
    }

    /*************************************************logoutDialog登出/切换账户对话框*************************/
    private void initlogoutDialog() {
        // The dialog is built once per onCreateView and reused by each tap on the cancel row.
        MyDialog.Builder builder = new MyDialog.Builder(context);
        builder.setPositiveButton(getResources().getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Resets EMAServer's static style to "0" and sets its date to today as an
                        // eight-digit year-month-day string.
                        EMAServer.currentStyle = "0";
                        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd");
                        String date = sDateFormat.format(new Date());
                        EMAServer.nowDate = date;
                        // The language and userId are read before edit.clear(), so the language
                        // survives the wipe and the server logout can still be sent.
                        String language = perference.getString("defaultLanguage","en");
                        // 清空前先取出userId，用于通知服务器登出
                        String userId = perference.getString("userId", null);
                        SharedPreferences.Editor edit = perference.edit();
                        edit.clear();
                        edit.putString("defaultLanguage", language);
                        // apply writes in the background; every other key in "EMAAppUserInfo" is
                        // removed.
                        edit.apply();
                        // The server logout is skipped when no user was stored.
                        if (userId != null) {
                            EMAServer.LoginOutEMAAppThread(userId);
                        }
                        // Starts LoginActivity and then finishes the host activity, so the
                        // settings screen is not left under the login page.
                        logoutDialog = null;
                        Intent intent = new Intent();
                        intent.setClass(context, LoginActivity.class);
                        context.startActivity(intent);
                        ((Activity) context).finish();
                    }
                });
        builder.setMessage(getResources().getString(R.string.changeInstaller));
        builder.setTitle(getResources().getString(R.string.logout_title));
        builder.setNegativeButton(getResources().getString(R.string.Cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        logoutDialog = builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from any opened settings screen makes the rows clickable again.
        ClickFlag = true;
    }

    /**********************************************跳转至下一页**********************************************/
    private void turnToNextPage(View v) {
        // The flag is cleared before the activity starts, so a quick second tap cannot open a
        // second page.
        if (ClickFlag) {
            ClickFlag = false;
            switch (v.getId()) {
                case R.id.language:
                    startActivity(new Intent(getActivity(), LanguageSettingActivity.class));
                    break;
                case R.id.account:
                    startActivity(new Intent(getActivity(), UserSettingActivity.class));
                    break;
                case R.id.ecuid:
                    startActivity(new Intent(getActivity(), EcuidSettingActivity.class));
                    break;
                case R.id.calculator:
                    startActivity(new Intent(getActivity(), CalculatorSettingActivity.class));
                    break;
                case R.id.about:
                    startActivity(new Intent(getActivity(), AboutSettingActivity.class));
                    break;
                default:
                    // No page was opened for an unknown id, so the gate is reopened at once.
                    ClickFlag = true;
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.w("Destroyed", "SettingFragment is destroyed!");
    }

    /**
     * Fragment是否可见：可见时显示，不可见时隐藏
     *
     * @param isVisibleToUser 是否对用户可见
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        //可见
        if (isVisibleToUser) {
            // Visibility changes are committed as show or hide fragment transactions on the
            // fragment manager.
            getFragmentManager().beginTransaction().show(this).commit();
        }
        //不可见
        else {
            getFragmentManager().beginTransaction().hide(this).commit();
        }
    }

    /**
     * Holds the fragment only weakly and ignores messages once it has been collected. It writes
     * through the static context and ecuid_text, using the same "label(ECU)" format as
     * onCreateView.
     */
    public static class SettingHandler extends Handler {
        WeakReference<SettingFragment> mActivityReference;

        public SettingHandler(SettingFragment activity) {
            mActivityReference = new WeakReference<SettingFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivityReference != null && mActivityReference.get() != null) {
                String defultECU = msg.getData().getString("defultECU");
                String ecuIdRes = BaseUtilClass.changeSharedECU(defultECU);
                defultECU = context.getResources().getString(R.string.setting_ecu) + "(" + ecuIdRes + ")";
                ecuid_text.setText(defultECU);
            }
        }
    }
}

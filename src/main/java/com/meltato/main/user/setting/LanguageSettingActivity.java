/*
 * Lets the user pick English, Chinese or French, showing a mark beside the language stored under
 * "defaultLanguage" in the "EMAAppUserInfo" preferences, with English when nothing is stored. A
 * tap on a language row calls changeLanguage. It saves the code, applies the locale by a route
 * chosen by API level, and asks the system to start MenuActivity as a new, cleared task. It then
 * finishes and ends its own process. CloseActivity finishes the screen once and sets
 * SettingFragment's static ClickFlag so the settings list accepts taps again.
 */
package com.meltato.main.user.setting;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltato.R;
import com.meltato.main.menu.MenuActivity;
import com.meltato.util.slideview.SwipeBackActivity;

import java.lang.reflect.Method;
import java.util.Locale;

public class LanguageSettingActivity extends SwipeBackActivity {

    /**
     * Set in onCreate and read by changeLanguage, so changeLanguage only works after onCreate has
     * run.
     */
    private SharedPreferences perference;
    private Context context;
    /**
     * Starts true and is cleared by the first CloseActivity call, so later back taps do nothing.
     */
    private boolean closeFlag = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.language_setting);
        context = this;
        initActionBar();

        /*****************************获取并初始化TextView和ImageView控件*************************************************/
        TextView englishText = (TextView) findViewById(R.id.englishText);
        TextView chineseText = (TextView) findViewById(R.id.chineseText);
        TextView frenchText = (TextView) findViewById(R.id.frenchText);
        ImageView englishView = (ImageView) findViewById(R.id.englishView);
        ImageView chineseView = (ImageView) findViewById(R.id.chineseView);
        ImageView frenchView = (ImageView) findViewById(R.id.frenchView);
        /**********************************设置自定义字体******************************************************/
        Typeface myType = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.textfont));
        englishText.setTypeface(myType);
        chineseText.setTypeface(myType);
        frenchText.setTypeface(myType);
        /***********************************设置显示翻译对应的图标************************************************/
        perference = getSharedPreferences("EMAAppUserInfo", MODE_PRIVATE);
        // Falls back to "en" when no language has been saved yet.
        String defaultLanguage = perference.getString("defaultLanguage", "en");
        if (defaultLanguage.equals("en")) {
            englishView.setVisibility(View.VISIBLE);
            chineseView.setVisibility(View.GONE);
            frenchView.setVisibility(View.GONE);
        } else if (defaultLanguage.equals("fr")) {
            frenchView.setVisibility(View.VISIBLE);
            englishView.setVisibility(View.GONE);
            chineseView.setVisibility(View.GONE);
        } else {
            chineseView.setVisibility(View.VISIBLE);
            englishView.setVisibility(View.GONE);
            frenchView.setVisibility(View.GONE);
        }
    }

    /**
     * 函数功能：初始化actionbar的各个控件；
     * 调用时机：在onCreate初始化函数中调用；
     */
    private void initActionBar() {
        /******************************从customer_title3.xml文件加载出actionbar的view和设置text**************************************/
        View actionBarCustomerView = getLayoutInflater().inflate(R.layout.customer_title3, (ViewGroup) findViewById(R.id.customer_title2), false);
        // The title view comes from the inflated custom layout, not from the activity's own
        // layout.
        TextView actionBarCustomerText = (TextView) actionBarCustomerView.findViewById(R.id.head_center_text3);
        actionBarCustomerText.setTypeface(Typeface.createFromAsset(getAssets(), getResources().getString(R.string.textfont)), Typeface.BOLD);
        actionBarCustomerText.setText(getResources().getString(R.string.setting_language));
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            ActionBar.LayoutParams param = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            // Passing only DISPLAY_SHOW_CUSTOM clears the other display options, so the custom
            // view replaces the default title and home icon.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(actionBarCustomerView, param);
        }
    }

    /**********************************************后退**********************************************************************/
    public void CloseActivity(View v) {
        // The guard stops a second tap from calling finish again or touching the flag while the
        // activity is already closing.
        if (closeFlag) {
            finish();
            closeFlag = false;
            // Re-enables SettingFragment's row clicks, which turnToNextPage disabled when it
            // opened this screen.
            SettingFragment.ClickFlag = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.w("Destroyed", "LanguageSettingActivity is destroyed!");
    }

    /**
     * 函数功能：改变语言
     */
    public void changeLanguage(View v) {
        // The editor, configuration and display metrics are taken once and shared by all three
        // language branches.
        SharedPreferences.Editor edit = perference.edit();
        Resources resource = getResources();
        Configuration config = resource.getConfiguration();
        DisplayMetrics dm = resource.getDisplayMetrics();
        //获取实际使用的Intent对象
        Intent intent = new Intent(this, MenuActivity.class);
        // CLEAR_TASK together with NEW_TASK removes the current task's activities, so MenuActivity
        // starts as the only one in a fresh task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        switch (v.getId()) {
            case R.id.english://切换英语
                edit.putString("defaultLanguage", "en");
                // commit writes synchronously, so the new code is on disk before the process is
                // ended at the bottom of this method.
                edit.commit();
                // On API 25 and up, reflection fetches the system activity manager, reads its
                // current Configuration, swaps in a one-entry LocaleList and pushes it back with
                // updatePersistentConfiguration. Any exception on this path is only logged, and
                // the saved preference still changes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    Log.e("LSA","en");
                    Locale newLocale = new Locale("en", "US");
                    LocaleList localeList = new LocaleList(newLocale);
                    if (localeList != null) {
                        try {
                            Class classActivityManagerNative = Class.forName("android.app.ActivityManagerNative");
                            Method getDefault = classActivityManagerNative.getDeclaredMethod("getDefault");
                            Object objIActivityManager = getDefault.invoke(classActivityManagerNative);
                            Class<?> classIActivityManager = Class.forName("android.app.IActivityManager");
                            Method getConfiguration = classIActivityManager.getDeclaredMethod("getConfiguration");
                            Configuration configs = (Configuration) getConfiguration.invoke(objIActivityManager);
                            configs.setLocales(localeList);
                            Class[] clzParams = {Configuration.class};
                            Method updateConfiguration = classIActivityManager.getDeclaredMethod("updatePersistentConfiguration", clzParams);
                            updateConfiguration.invoke(objIActivityManager, configs);
                        } catch (Exception e) {
                            Log.d("", "changeSystemLanguage: " + e.getLocalizedMessage());
                        }
                    }
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                    // Only API 24 reaches this branch, because 25 and up take the branch above;
                    // LocaleList.setDefault changes the process-wide default list.
                    config.setLocale(Locale.ENGLISH);
                    LocaleList localeList = new LocaleList(Locale.ENGLISH);
                    LocaleList.setDefault(localeList);
                    config.setLocales(localeList);
                    //update config of activity
                    createConfigurationContext(config);
                }
                //4.2及以上版本
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // Covers API 17 through 23, where Configuration.setLocale exists but
                    // LocaleList does not.
                    config.setLocale(Locale.ENGLISH);
                    //update config of activity
                    createConfigurationContext(config);
                } else {//17以下
                    // Below API 17 the public locale field is set and pushed into this Resources
                    // object together with its display metrics.
                    config.locale = Locale.ENGLISH;
                    resource.updateConfiguration(config, dm);
                }
                //切换语言要重启整个应用
                startActivity(intent);
                break;
            // Same flow as English, with zh-CN on API 25 and up and Locale.CHINESE on older
            // levels.
            case R.id.chinese://切换中文
                edit.putString("defaultLanguage", "zh");
                edit.commit();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    Log.e("LSA","zh");
                    Locale newLocale = new Locale("zh", "CN");
                    LocaleList localeList = new LocaleList(newLocale);
                    if (localeList != null) {
                        try {
                            Class classActivityManagerNative = Class.forName("android.app.ActivityManagerNative");
                            Method getDefault = classActivityManagerNative.getDeclaredMethod("getDefault");
                            Object objIActivityManager = getDefault.invoke(classActivityManagerNative);
                            Class<?> classIActivityManager = Class.forName("android.app.IActivityManager");
                            Method getConfiguration = classIActivityManager.getDeclaredMethod("getConfiguration");
                            Configuration configs = (Configuration) getConfiguration.invoke(objIActivityManager);
                            configs.setLocales(localeList);
                            Class[] clzParams = {Configuration.class};
                            Method updateConfiguration = classIActivityManager.getDeclaredMethod("updatePersistentConfiguration", clzParams);
                            updateConfiguration.invoke(objIActivityManager, configs);
                        } catch (Exception e) {
                            Log.d("", "changeSystemLanguage: " + e.getLocalizedMessage());
                        }
                    }
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                    config.setLocale(Locale.CHINESE);
                    LocaleList localeList = new LocaleList(Locale.CHINESE);
                    LocaleList.setDefault(localeList);
                    config.setLocales(localeList);
                    //update config of activity
                    createConfigurationContext(config);
                }
                //4.2及以上版本
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    config.setLocale(Locale.CHINESE);
                    //update config of activity
                    createConfigurationContext(config);
                } else {//17以下
                    config.locale = Locale.CHINESE;
                    resource.updateConfiguration(config, dm);
                }
                //切换语言要重启整个应用
                startActivity(intent);
                break;
            // Same flow as English, with fr-FR on API 25 and up and Locale.FRENCH on older levels.
            case R.id.french://切换法语
                edit.putString("defaultLanguage", "fr");
                edit.commit();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    Log.e("LSA","fr");
                    Locale newLocale = new Locale("fr", "FR");
                    LocaleList localeList = new LocaleList(newLocale);
                    if (localeList != null) {
                        try {
                            Class classActivityManagerNative = Class.forName("android.app.ActivityManagerNative");
                            Method getDefault = classActivityManagerNative.getDeclaredMethod("getDefault");
                            Object objIActivityManager = getDefault.invoke(classActivityManagerNative);
                            Class<?> classIActivityManager = Class.forName("android.app.IActivityManager");
                            Method getConfiguration = classIActivityManager.getDeclaredMethod("getConfiguration");
                            Configuration configs = (Configuration) getConfiguration.invoke(objIActivityManager);
                            configs.setLocales(localeList);
                            Class[] clzParams = {Configuration.class};
                            Method updateConfiguration = classIActivityManager.getDeclaredMethod("updatePersistentConfiguration", clzParams);
                            updateConfiguration.invoke(objIActivityManager, configs);
                        } catch (Exception e) {
                            Log.d("", "changeSystemLanguage: " + e.getLocalizedMessage());
                        }
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    config.setLocale(Locale.FRENCH);
                    LocaleList localeList = new LocaleList(Locale.FRENCH);
                    LocaleList.setDefault(localeList);
                    config.setLocales(localeList);
                    //update config of activity
                    createConfigurationContext(config);
                }
                //4.2及以上版本
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    config.setLocale(Locale.FRENCH);
                    //update config of activity
                    createConfigurationContext(config);
                } else {//17以下
                    config.locale = Locale.FRENCH;
                    resource.updateConfiguration(config, dm);
                }
                //切换语言要重启整个应用
                startActivity(intent);
                break;
            default:
                break;
        }
        // Runs for every view id, including the default case that saves nothing and starts
        // nothing. The activity finishes and the whole process ends, and any state held in memory
        // is lost.
        this.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
}

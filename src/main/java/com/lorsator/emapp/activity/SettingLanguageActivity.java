/*
 * Lets the user pick the app language from a list of rows, then restarts the screen whose class
 * the caller named. A Handler keeps the check mark in step: a message with what 0 only moves the
 * check to the stored language, while what 1, sent by a row click, also saves the choice and
 * restarts. Language codes are plain strings shared by the click listener and the handler's
 * switch, so both must use the same spelling. When ApiUrls.useSystemLocale is false, only the
 * simplified and traditional Chinese rows stay visible.
 */
package com.lorsator.emapp.activity;

import app.click.DebouncedClickListener;
import com.orhanobut.logger.Logger;
import app.ui.ErrorToastHandler;
import app.util.ApiUrls;
import app.locale.PrefsUtils;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;

import com.meltato.R;
import com.lorsator.emapp.view.ClickInSettingUnitView;
import androidx.appcompat.app.SkinAppCompatDelegateImpl;

public class SettingLanguageActivity extends BaseActivity {
    /**
     * One row per supported language; each is wired to clickListener and can show the check
     * drawable.
     */
    private ClickInSettingUnitView englishView, chinaView, spanishView, frenchView,
            portugalView, traditionalChineseView, polskiView, germanView, croatianView,
            thaiView, norwegianView, dutchView, finnishView, swedishView;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lay out the content behind the status bar
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // set content view
        setContentView(R.layout.activity_setting_language);
        // init views
        initViews();
        // Rows are hidden only after initViews has assigned every view, since hideAllOptions
        // dereferences them.
        if (!ApiUrls.useSystemLocale) {
            hideAllOptions();
        }
    }

    // Hides every option except the two Chinese ones
    private void hideAllOptions() {
        englishView.setVisibility(View.GONE);
        spanishView.setVisibility(View.GONE);
        frenchView.setVisibility(View.GONE);
        portugalView.setVisibility(View.GONE);
        polskiView.setVisibility(View.GONE);
        germanView.setVisibility(View.GONE);
        croatianView.setVisibility(View.GONE);
        thaiView.setVisibility(View.GONE);
        norwegianView.setVisibility(View.GONE);
        dutchView.setVisibility(View.GONE);
        finnishView.setVisibility(View.GONE);
        swedishView.setVisibility(View.GONE);
    }

    private void initViews() {
        context = this;
        englishView = (ClickInSettingUnitView) findViewById(R.id.english);
        chinaView = (ClickInSettingUnitView) findViewById(R.id.china);
        spanishView = (ClickInSettingUnitView) findViewById(R.id.spanish);
        frenchView = (ClickInSettingUnitView) findViewById(R.id.french);
        portugalView = (ClickInSettingUnitView) findViewById(R.id.portugal);
        traditionalChineseView = (ClickInSettingUnitView) findViewById(R.id.traditional_chinese);
        polskiView = (ClickInSettingUnitView) findViewById(R.id.polski);
        germanView = (ClickInSettingUnitView) findViewById(R.id.german);
        croatianView = (ClickInSettingUnitView) findViewById(R.id.croatian);
        thaiView = (ClickInSettingUnitView) findViewById(R.id.thai);
        norwegianView = (ClickInSettingUnitView) findViewById(R.id.norwegian);
        dutchView = (ClickInSettingUnitView) findViewById(R.id.dutch);
        finnishView = (ClickInSettingUnitView) findViewById(R.id.finnish);
        swedishView = (ClickInSettingUnitView) findViewById(R.id.swedish);
        englishView.setOnClickListener(clickListener);
        chinaView.setOnClickListener(clickListener);
        spanishView.setOnClickListener(clickListener);
        frenchView.setOnClickListener(clickListener);
        portugalView.setOnClickListener(clickListener);
        traditionalChineseView.setOnClickListener(clickListener);
        polskiView.setOnClickListener(clickListener);
        germanView.setOnClickListener(clickListener);
        croatianView.setOnClickListener(clickListener);
        thaiView.setOnClickListener(clickListener);
        norwegianView.setOnClickListener(clickListener);
        dutchView.setOnClickListener(clickListener);
        swedishView.setOnClickListener(clickListener);
        finnishView.setOnClickListener(clickListener);
        String language = PrefsUtils.getString("language");
        // No stored language is treated as English, the same row the handler's default branch
        // selects.
        if ("".equals(language)) {
            language = "en_US";
        }
        Logger.d("Language first:" + language);
        Message msg = Message.obtain();
        // what 0 marks the stored language without saving it again or restarting.
        msg.what = 0;
        Bundle data = new Bundle();
        data.putString("language", language);
        msg.setData(data);
        // sendMessage only queues the message, so the check mark is applied when the handler
        // processes it, not inside initViews.
        handler.sendMessage(msg);
    }

    /**
     * The callback reads views assigned in initViews, so it relies on messages sent after that; a
     * message without a "language" entry changes nothing.
     */
    private final Handler handler = new ErrorToastHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            String value = (String)msg.getData().get("language");
            if (null != value) {
                // Every row is cleared first so only one row shows the check.
                Drawable drawable = context.getResources().getDrawable(R.mipmap.check);
                // set all check null
                dutchView.setDrawable(null);
                chinaView.setDrawable(null);
                frenchView.setDrawable(null);
                portugalView.setDrawable(null);
                spanishView.setDrawable(null);
                traditionalChineseView.setDrawable(null);
                polskiView.setDrawable(null);
                germanView.setDrawable(null);
                croatianView.setDrawable(null);
                thaiView.setDrawable(null);
                norwegianView.setDrawable(null);
                finnishView.setDrawable(null);
                englishView.setDrawable(null);
                swedishView.setDrawable(null);
                ClickInSettingUnitView selected;
                // Codes must match those set in onDebouncedClick; any unmatched code, including
                // "en_US" and unknown values, checks the English row.
                switch (value) {
                    case "zh_CN":
                        selected = chinaView;
                        break;
                    case "es_ES":
                        selected = spanishView;
                        break;
                    case "fr_FR":
                        selected = frenchView;
                        break;
                    case "pt_BR":
                        selected = portugalView;
                        break;
                    case "zh_TW":
                        selected = traditionalChineseView;
                        break;
                    case "pl":
                        selected = polskiView;
                        break;
                    case "de":
                        selected = germanView;
                        break;
                    case "hr_HR":
                        selected = croatianView;
                        break;
                    case "th_TH":
                        selected = thaiView;
                        break;
                    case "no_NO":
                        selected = norwegianView;
                        break;
                    case "nl_rNL":
                        selected = dutchView;
                        break;
                    case "fi_rFI":
                        selected = finnishView;
                        break;
                    case "sv_rSE":
                        selected = swedishView;
                        break;
                    default:
                        selected = englishView;
                        break;
                }
                selected.setDrawable(drawable);
                // Only clicks send what 1, so the first message from initViews never saves or
                // restarts.
                if (msg.what == 1) {
                    saveLanguage(value);
                }
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }

    });

    private void saveLanguage(String language) {
        // The choice is written before the restart so the restarted screen reads the new value.
        PrefsUtils.putString("language", language);
        restartActivity();
    }

    private void restartActivity() {
        Intent intent = new Intent();
        // Reopens the activity whose class name the caller passed in the "className" extra;
        // "changeLanguage" tells it the language changed.
        intent.setClassName(this, getIntent().getStringExtra("className"));
        intent.putExtra("changeLanguage", true);
        // considering mqtt flag, clear activity stack
        int flag = PrefsUtils.getBoolean("mqtt")
                ? Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                : Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // With mqtt set, an existing instance of the target is reused and the activities above it,
        // this one included, are closed; otherwise the whole task is cleared and started again.
        intent.setFlags(flag);
        context.startActivity(intent);
    }

    private final DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        protected void onDebouncedClick(View v) {
            Message msg = Message.obtain();
            msg.what = 1;
            Bundle data = new Bundle();
            String language;
            // Each row id maps to the code stored in preferences and matched in handleMessage.
            if (v.getId() == R.id.english) {
                language = "en_US";
            } else if (v.getId() == R.id.china) {
                language = "zh_CN";
            } else if (v.getId() == R.id.spanish) {
                language = "es_ES";
            } else if (v.getId() == R.id.french) {
                language = "fr_FR";
            } else if (v.getId() == R.id.portugal) {
                language = "pt_BR";
            } else if (v.getId() == R.id.traditional_chinese) {
                language = "zh_TW";
            } else if (v.getId() == R.id.polski) {
                language = "pl";
            } else if (v.getId() == R.id.german) {
                language = "de";
            } else if (v.getId() == R.id.croatian) {
                language = "hr_HR";
            } else if (v.getId() == R.id.thai) {
                language = "th_TH";
            } else if (v.getId() == R.id.norwegian) {
                language = "no_NO";
            } else if (v.getId() == R.id.dutch) {
                language = "nl_rNL";
            } else if (v.getId() == R.id.finnish) {
                language = "fi_rFI";
            } else if (v.getId() == R.id.swedish) {
                language = "sv_rSE";
            } else {
                // An unrecognised view still sends a what 1 message, but without a language, so
                // handleMessage skips it.
                msg.setData(data);
                handler.sendMessage(msg);
                return;
            }
            data.putString("language", language);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    };

    @Override
    @NonNull
    public AppCompatDelegate getDelegate() {
        return SkinAppCompatDelegateImpl.get(this, this);
    }
}

/*
 * Shows an agreement text with agree and disagree buttons and an optional language picker, all
 * driven by intent extras. Agreeing stores the two version extras through PrefsUtils and opens the
 * activity named by the className extra. Disagreeing just closes the screen. Choosing a language
 * saves it and relaunches this activity with the same extras, so attachBaseContext applies the new
 * language.
 */
package com.lorsator.android_resource.activity;

import app.config.Language;
import app.locale.LocaleUtils;
import app.locale.PrefsUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorsator.android_resource.R;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.List;

import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;

public class PrivacyPolicyActivity extends AppCompatActivity {

    private TextView switchLanguageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_privacy_policy);
        TextView tvContent = findViewById(R.id.tv_content);
        Button disagreeButton = findViewById(R.id.bt_disagree);
        Button agreeButton = findViewById(R.id.bt_agree);
        switchLanguageView = findViewById(R.id.tv_switch_language);
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        // agreementSummary holds a string resource id. Its text is rendered as HTML, and
        // LinkMovementMethod makes the links in it tappable.
        tvContent.setText(Html.fromHtml(getString(getIntent().getIntExtra("agreementSummary", 0))));
        disagreeButton.setOnClickListener(v -> onDisagree(v));
        agreeButton.setOnClickListener(v -> onAgree(v));
        boolean canClick = getIntent().getBooleanExtra("PrivacyPolicyCanCommit", false);
        // setOnClickListener marks a view as clickable, so this call has to come after the
        // listener is registered, or a false canClick would be undone.
        agreeButton.setClickable(canClick);
        if(!canClick){
            Toast.makeText(this, getString(R.string.pleaseCheckTheNetwork), Toast.LENGTH_LONG).show();
        }
        agreeButton.setBackgroundColor(!canClick ? this.getResources().getColor(R.color.button_disable) : this.getResources().getColor(R.color.ema_orange));
        setupLanguageSwitcher();
    }

    private void restartWithLanguage(String newLanguage) {
        PrefsUtils.putString("language", newLanguage);
        // Every extra that onCreate, onAgree or setupLanguageSwitcher reads is copied here; any
        // extra left out would be missing after the relaunch.
        Intent intent = new Intent(this, PrivacyPolicyActivity.class);
        // NO_ANIMATION together with overridePendingTransition(0, 0) removes the transition, so
        // the relaunch appears in place.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("PrivacyPolicyVersion",getIntent().getStringExtra("PrivacyPolicyVersion"));//隐私协议版本
        intent.putExtra("ServiceTermsVersion",getIntent().getStringExtra("ServiceTermsVersion"));//服务条款版本
        intent.putExtra("PrivacyPolicyCanCommit",getIntent().getBooleanExtra("PrivacyPolicyCanCommit",false));//是否可以提交
        intent.putExtra("agreementSummary",getIntent().getIntExtra("agreementSummary",0));//协议内容
        intent.putExtra("className",getIntent().getStringExtra("className"));//同意后的界面请求的类名
        intent.putStringArrayListExtra("languageMap",getIntent().getStringArrayListExtra("languageMap"));  //语言选项
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    private void setupLanguageSwitcher() {
        // The extra holds display labels, and Language.codeForLabel maps each label to the code
        // stored under "language".
        List<String> list = getIntent().getStringArrayListExtra("languageMap");
        //如果为空,不设置语言选择器
        if(list == null){
            return;
        }
        String languageValue = PrefsUtils.getString2("language");
        // The index starts at 0 so a stored language with no match shows the first label. Example:
        // for labels A, B and C where the stored code matches B, the index is 1; B is shown in the
        // text view and preselected in the picker.
        int selectedIndex = 0;
        //找出选择
        for (int i = 0; i < list.size(); i++) {
            String element = list.get(i);
            if (Language.codeForLabel(element).equals(languageValue)) {
                selectedIndex = i;
                break;
            }
        }
        switchLanguageView.setText(list.get(selectedIndex));
        OptionsPickerBuilder optionsPickerBuilder = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                String language = Language.codeForLabel(list.get(options1));
                restartWithLanguage(language);
            }
        }).setSubmitText(getResources().getString(R.string.ok_1))//确定按钮文字
                .setCancelText(getResources().getString(R.string.cancel_1))
                .setCancelColor(getResources().getColor(R.color.dialog_cancel));
        OptionsPickerView pickerView = optionsPickerBuilder
                .setBgColor(getResources().getColor(R.color.dialog_bg))//顶部背景色
                .setTitleBgColor(getResources().getColor(R.color.dialog_bg))//中间背景色
                .setTextColorCenter(getResources().getColor(R.color.dialog_text))//选项字体颜色
                .setContentTextSize(18)//字体大小
                .isCenterLabel(true)//是否选中偏移
                .setSelectOptions(selectedIndex)
                .build();
        pickerView.setPicker(list);//一级选项
        // Tapping the language label calls dismissPicker, which shows the picker.
        switchLanguageView.setOnClickListener(v -> dismissPicker(pickerView, v));
    }

    private static void dismissPicker(OptionsPickerView pickerView, View v) {
        pickerView.show();
    }

    private void onDisagree(View v) {
        finish();
    }

    private void onAgree(View v) {
        // Both versions are saved before the next activity starts. The className extra names the
        // activity to open, resolved within this package.
        PrefsUtils.putString("PrivacyPolicyVersion", getIntent().getStringExtra("PrivacyPolicyVersion"));
        PrefsUtils.putString("ServiceTermsVersion", getIntent().getStringExtra("ServiceTermsVersion"));
        Intent intent = new Intent();
        intent.setClassName(this,getIntent().getStringExtra("className"));
        startActivity(intent);
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applying the stored language here is what makes the relaunch in restartWithLanguage take
        // effect.
        Context context = LocaleUtils.applyLanguage(newBase);
        super.attachBaseContext(context);
    }

}

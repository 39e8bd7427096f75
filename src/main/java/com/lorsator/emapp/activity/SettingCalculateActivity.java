/*
 * Shows a user's summary figures for today, month, year and lifetime, and multiplies each one by a
 * rate typed into a text field. onCreate binds the views, then loadSummary requests the summary
 * for the logged-in user. On success it stores the four values as two-decimal strings and posts
 * message 0, which fills the center texts. The button or the Enter key runs calculate, which reads
 * the rate and posts message 1 to fill the right texts. Both of those paths do nothing until
 * dataLoaded is set, and every view update goes through the shared handler rather than the network
 * callback.
 */
package com.lorsator.emapp.activity;

import app.click.DebouncedClickListener;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.SkinAppCompatDelegateImpl;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.po.BaseData;
import com.lorsator.emapp.po.SummaryInfo;
import com.lorsator.emapp.view.CalcSettingUnitView;

import app.ui.ErrorToastHandler;
import app.util.ApiUrls;
import app.util.AppUtils;
import network.ApiRequesterHolder;
import network.ResponseCodes;
import network.ResultCallback;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 计算页面
 */
public class SettingCalculateActivity extends BaseActivity {

    /**
     * Set to true only after a summary with data arrives, and never cleared afterwards; it gates
     * both calculation triggers.
     */
    private boolean dataLoaded = false;
    /**
     * Summary values kept as two-decimal strings from loadSummary and reused as the base for every
     * calculation.
     */
    private String today, month, year, lifetime;
    private EditText rateInput;
    private CalcSettingUnitView todayUnit;
    private CalcSettingUnitView monthUnit;
    private CalcSettingUnitView yearUnit;
    private CalcSettingUnitView lifetimeUnit;

    /**
     * Message 0 carries the loaded values for the center column; message 1 carries those values
     * plus a rate for the right column. Other codes that loadSummary posts, such as 201 or an HTTP
     * error code, match neither case.
     */
    private Handler handler = new ErrorToastHandler(new Handler.Callback() {   //处理不同的消息
        @Override
        public boolean handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case 0:   //格式化请求回来的数据
                    // Bundle.get returns Object, so each value is cast; loadSummary put them in as
                    // Strings.
                    String leftToday = (String) bundle.get("today");
                    String leftMonth = (String) bundle.get("month");
                    String leftYear = (String) bundle.get("year");
                    String leftLifetime = (String) bundle.get("lifetime");

                    todayUnit.setCenterText(AppUtils.formatAbbreviated(leftToday));
                    monthUnit.setCenterText(AppUtils.formatAbbreviated(leftMonth));
                    yearUnit.setCenterText(AppUtils.formatAbbreviated(leftYear));
                    lifetimeUnit.setCenterText(AppUtils.formatAbbreviated(leftLifetime));
                    break;
                case 1:    //计算过程
                    double rate = bundle.getDouble("rate");
                    // asNonNullString turns a missing or non-String value into "0", so that
                    // product becomes zero instead of failing. For "10.00" and rate 1.5, multiply
                    // receives 10.00 and 1.5 before the abbreviated formatting.
                    todayUnit.setRightText(AppUtils.formatAbbreviated(AppUtils.multiply(asNonNullString(bundle.get("today")), rate)));
                    monthUnit.setRightText(AppUtils.formatAbbreviated(AppUtils.multiply(asNonNullString(bundle.get("month")), rate)));
                    yearUnit.setRightText(AppUtils.formatAbbreviated(AppUtils.multiply(asNonNullString(bundle.get("year")), rate)));
                    lifetimeUnit.setRightText(AppUtils.formatAbbreviated(AppUtils.multiply(asNonNullString(bundle.get("lifetime")), rate)));
                    break;
            }
            // Returning false leaves the message unhandled by this callback, so under Android
            // Handler rules the handler's own handleMessage still runs afterwards.
            return false;
        }
    });

    @Override
    @NonNull
    public AppCompatDelegate getDelegate() {
        // Uses the skin-aware delegate so this activity's views follow the app skin.
        return SkinAppCompatDelegateImpl.get(this, this);
    }

    /**
     * Builds message 1 from the current rate and the stored summary strings; the products are
     * computed in the handler, not here.
     */
    private void calculate() {
        // peekDecorView returns null when the window has no decor yet; the keyboard is hidden only
        // when a decor exists.
        View v = getWindow().peekDecorView();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        String rateStr = rateInput.getText().toString();
        // An empty field or a lone "." counts as rate 0, so "" gives 0.0 and "2.5" gives 2.5.
        double rate = Double.parseDouble(("".equals(rateStr) || ".".equals(rateStr)) ? "0" : rateStr);  //避免直输入 . 出现的问题
        Message rateMsg = Message.obtain();
        rateMsg.what = 1;
        Bundle rateBundle = new Bundle();
        rateBundle.putDouble("rate", rate);
        // These fields stay null until loadSummary succeeds. Both the button and the Enter key
        // paths check dataLoaded before calling here.
        rateBundle.putString("today", today);
        rateBundle.putString("month", month);
        rateBundle.putString("year", year);
        rateBundle.putString("lifetime", lifetime);
        rateMsg.setData(rateBundle);
        handler.sendMessage(rateMsg);
    }

    //从activity_setting_calculate中初始化组件
    private void initView() {
        // Needs the layout from setContentView, which is why onCreate calls this after it.
        rateInput = (EditText) findViewById(R.id.editText);
        // buttonClickListener is a field initialized at construction, so it already exists when
        // onCreate reaches this line.
        findViewById(R.id.button).setOnClickListener(buttonClickListener);

        todayUnit = (CalcSettingUnitView) findViewById(R.id.calculate_today);
        monthUnit = (CalcSettingUnitView) findViewById(R.id.calculate_month);
        yearUnit = (CalcSettingUnitView) findViewById(R.id.calculate_year);
        lifetimeUnit = (CalcSettingUnitView) findViewById(R.id.calculate_lifetime);


        rateInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter arrives as a key event. It calculates once data is loaded and
                // returns false, so the event is not consumed.
                if (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()) {
                    if (dataLoaded) {
                        calculate();
                    }
                    return false;
                }
                // Otherwise the Done action or IME_NULL is consumed by returning true; any other
                // action is left to default handling.
                return actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL;
            }
        });

        rateInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // When the whole text is a "." typed at position 0, it becomes "0." with the
                // cursor after the dot. setText fires this listener again with "0.", which no
                // longer matches, so there is no loop.
                if (".".equals(s.toString()) && start == 0) {
                    rateInput.setText("0.");
                    rateInput.setSelection(2);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    // 为空或无法转换为 String 时返回 "0"
    @NonNull
    private String asNonNullString(Object o) {
        // Default for null input or for input that is not a String. A non-String value throws
        // ClassCastException on the cast, which is caught, so an Integer, for example, yields "0".
        String s = "0";
        if (o == null) {
            return s;
        }
        try {
            s = (String) Objects.requireNonNull(o);
        } catch (RuntimeException e) {
        }
        return s;
    }

    /**
     * 异步拿数据
     */
    private void loadSummary() {
        // Uses the summary endpoint by default. It switches to the storage summary endpoint when
        // the launching intent's "className" extra names the storage main activity, compared
        // ignoring case.
        String url = ApiUrls.summaryUrl;
        String original = SettingCalculateActivity.this.getIntent().getStringExtra("className");
        if(("com.lorsator.emapp.apStorage.MainActivityByStorage").equalsIgnoreCase(original)){
            url = ApiUrls.storageSummaryUrl;
        }
        HashMap<String, Object> requestParas = new HashMap<>();
        // The request is keyed by the logged-in user's id.
        String userId = BaseApplication.getLoginInfo().getId();
        requestParas.put("userId", userId);
        ApiRequesterHolder.getRequester().request(this, url, requestParas,new ResultCallback<BaseData<Map<String, SummaryInfo>>>(){
            @Override
            public void onFailure(String failedMsg, int failedCode) {
                // Failures, non-success codes and empty data all post message 201; no values are
                // stored in those cases.
                handler.sendEmptyMessage(201);
            }

            @Override
            public void onError(String httpMsg, int errorCode) {
                handler.sendEmptyMessage(errorCode);
            }

            @Override
            public void onSuccess(BaseData<Map<String, SummaryInfo>> result) {
                if (ResponseCodes.isSuccess(result.getCode())) {
                    Map<String, SummaryInfo> data = result.getData();
                    // Only the first entry in key-set iteration order is used. An empty map gives
                    // null and falls through to 201.
                    SummaryInfo summaryInfo = data.isEmpty() ? null : data.get((new ArrayList<>(data.keySet()).get(0)));
                    if (summaryInfo != null) {
                        // Fields are set before posting, so a later calculate uses exactly the
                        // values on display.
                        dataLoaded = true;
                        today = AppUtils.formatDecimal(summaryInfo.getToday(), 2);
                        month = AppUtils.formatDecimal(summaryInfo.getMonth(), 2);
                        year = AppUtils.formatDecimal(summaryInfo.getYear(), 2);
                        lifetime = AppUtils.formatDecimal(summaryInfo.getTotal(), 2);
                        //view赋值
                        Message getMsg = Message.obtain();
                        getMsg.what = 0;
                        Bundle getBundle = new Bundle();
                        getBundle.putString("today", today);
                        getBundle.putString("month", month);
                        getBundle.putString("year", year);
                        getBundle.putString("lifetime", lifetime);
                        getMsg.setData(getBundle);
                        handler.sendMessage(getMsg);
                        return;
                    }
                }
                handler.sendEmptyMessage(201);
            }

            @Override
            public void onFinish(String originalResultJson) {
            }

            @Override
            public Type getType() {
                return new TypeToken<BaseData<Map<String, SummaryInfo>>>() {
                }.getType();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order is layout, then views, then request: message 0 writes to the unit views, so they
        // must be bound before loadSummary can deliver it.
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_setting_calculate);
        initView();

        loadSummary();

    }

    /**
     * Dispatches by view id and calculates only once data is loaded; any other id is ignored.
     */
    private View.OnClickListener buttonClickListener = new DebouncedClickListener() {
        @Override
        protected void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.button:
                    if(dataLoaded){
                    calculate();
                    }
                    break;
                default:
                    break;
            }
        }
    };
}

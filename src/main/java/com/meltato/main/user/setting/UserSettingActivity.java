/*
 * Shows the stored account, installer and ECU details as read-only text, all taken from the
 * "EMAAppUserInfo" shared preferences. onCreate loads the layout and the preferences first, then
 * initView binds and styles the views. Only when a username and user id are both stored does
 * initView call initData to fill them in. initActionBar then puts in a custom title. initData
 * picks how the stored country is rendered from the current locale and builds the ECU list rows,
 * whose content depends on network state; CloseActivity finishes the screen once and sets a static
 * flag on SettingFragment.
 */
package com.meltato.main.user.setting;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.meltato.R;
import com.meltato.util.format.BaseUtilClass;
import com.meltato.util.menu.MyAdapter;
import com.meltato.util.slideview.SwipeBackActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UserSettingActivity extends SwipeBackActivity {
    /**
     * Static, so it is shared by every instance of this activity and reassigned on each onCreate;
     * initView and initData read it, so it must be set before initView runs.
     */
    private static SharedPreferences perference;
    private Context context;
    private TextView set_user_name_value; // 用户名
    private TextView set_realUser_value; // 真实的用户姓名
    private TextView set_email_value; // 电子邮箱
    private TextView set_country_value; // 国家
    private TextView set_state_value; // 省份
    private TextView set_city_value; // 城市
    private TextView set_address_value; // 具体地址
    private TextView set_phone_value; // 用户的电话号码
    private TextView set_installername_value; // installer的名字
    private TextView set_installeremail_value; // installer的email
    private TextView set_installertel_value; // installer的电话号码
    private ListView set_ecuid; // ECU_ID/时区字符串
    /**
     * Starts true and is cleared by the first CloseActivity call, so later calls on the same
     * instance do nothing.
     */
    private boolean closeFlag = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, since every findViewById there searches this
        // content.
        setContentView(R.layout.user_setting);
        context = this;
        // Loaded before initView because the stored-user check and initData both read it.
        perference = context.getSharedPreferences("EMAAppUserInfo",
                Context.MODE_PRIVATE);
        initView();
        // Runs after initView, so the title is installed even when initView returns early on
        // missing preferences.
        initActionBar();
    }

    /**
     * set up actionBar
     *
     */
    private void initActionBar() {
        // Inflated with attachToRoot false, so the parent only supplies layout parameters and
        // setCustomView adds the view later.
        View actionBarCustomerView = getLayoutInflater().inflate(
                R.layout.customer_title3, (ViewGroup) findViewById(R.id.customer_title2),
                false);
        TextView actionBarCustomerText = (TextView) actionBarCustomerView
                .findViewById(R.id.head_center_text3);
        // The font path comes from the textfont string resource and is resolved against the app
        // assets; the rest of the screen uses textfont2.
        actionBarCustomerText.setTypeface(Typeface.createFromAsset(getAssets(),
                getResources().getString(R.string.textfont)), Typeface.BOLD);
        actionBarCustomerText.setText(getResources().getString(
                R.string.setting_account));
        ActionBar actionBar = getActionBar();
        // Without an action bar the custom title view is built but never shown.
        if (actionBar != null) {
            ActionBar.LayoutParams param = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT);
            // Passing only DISPLAY_SHOW_CUSTOM turns off the default title and home display,
            // leaving the custom view, which MATCH_PARENT stretches across the bar.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(actionBarCustomerView, param);
        }
    }

    /**
     * 关闭当前界面
     *
     * @param v
     */
    public void CloseActivity(View v) {
        // Guarded so that repeated taps before the activity is gone call finish and set the
        // SettingFragment flag only once.
        if (closeFlag) {
            finish();
            closeFlag = false;
            // A static field, so the value outlives this activity and is visible to
            // SettingFragment after this screen closes.
            SettingFragment.ClickFlag = true;
        }
    }

    /**
     * 初始化一系列控件
     *
     */
    private void initView() {
        // 对应的TextView 内容改为相应的提醒内容：名称之类的
        TextView set_user_information = (TextView) findViewById(R.id.set_user_information);
        TextView set_realUser_key = (TextView) findViewById(R.id.set_realUser_key);
        TextView set_email_key = (TextView) findViewById(R.id.set_email_key);
        TextView set_country_key = (TextView) findViewById(R.id.set_country_key);
        TextView set_state_key = (TextView) findViewById(R.id.set_state_key);
        TextView set_city_key = (TextView) findViewById(R.id.set_city_key);
        TextView set_address_key = (TextView) findViewById(R.id.set_address_key);
        TextView set_phone_key = (TextView) findViewById(R.id.set_phone_key);
        TextView set_user_deviceInformation = (TextView) findViewById(R.id.set_user_deviceInformation);
        TextView set_installertelphone = (TextView) findViewById(R.id.set_installertelphone);
        TextView set_installername_key = (TextView) findViewById(R.id.set_installername_key);
        TextView set_installeremail_key = (TextView) findViewById(R.id.set_installeremail_key);
        TextView set_installertel_key = (TextView) findViewById(R.id.set_installertel_key);
        // 对应的TextView 用来显示用户或者设备的真实信息
        set_user_name_value = (TextView) findViewById(R.id.set_user_name_value);
        set_realUser_value = (TextView) findViewById(R.id.set_realUser_value);
        set_email_value = (TextView) findViewById(R.id.set_email_value);
        set_country_value = (TextView) findViewById(R.id.set_country_value);
        set_state_value = (TextView) findViewById(R.id.set_state_value);
        set_city_value = (TextView) findViewById(R.id.set_city_value);
        set_address_value = (TextView) findViewById(R.id.set_address_value);
        set_phone_value = (TextView) findViewById(R.id.set_phone_value);
        set_installername_value = (TextView) findViewById(R.id.set_installername_value);
        set_installeremail_value = (TextView) findViewById(R.id.set_installeremail_value);
        set_installertel_value = (TextView) findViewById(R.id.set_installertel_value);
        set_user_name_value = (TextView) findViewById(R.id.set_user_name_value);
        set_realUser_value = (TextView) findViewById(R.id.set_realUser_value);
        set_email_value = (TextView) findViewById(R.id.set_email_value);
        set_country_value = (TextView) findViewById(R.id.set_country_value);
        set_state_value = (TextView) findViewById(R.id.set_state_value);
        set_city_value = (TextView) findViewById(R.id.set_city_value);
        set_address_value = (TextView) findViewById(R.id.set_address_value);
        set_phone_value = (TextView) findViewById(R.id.set_phone_value);
        set_installername_value = (TextView) findViewById(R.id.set_installername_value);
        set_installeremail_value = (TextView) findViewById(R.id.set_installeremail_value);
        set_installertel_value = (TextView) findViewById(R.id.set_installertel_value);
        // 对应的ListView 用来显示ECU_ID/Timezone字符串
        set_ecuid = (ListView) findViewById(R.id.set_ecuid);
        ScrollView scoroll = (ScrollView) findViewById(R.id.scoroll);
        // Moves the scroll position to the top of its content.
        scoroll.fullScroll(ScrollView.FOCUS_UP);

        // One typeface, loaded once from the asset path in textfont2, is shared by all the label
        // and value views below.
        Typeface myType = Typeface.createFromAsset(getResources()
                .getAssets(), getResources().getString(
                R.string.textfont2));
        set_user_information.setTypeface(myType);
        set_realUser_key.setTypeface(myType);
        set_email_key.setTypeface(myType);
        set_country_key.setTypeface(myType);
        set_state_key.setTypeface(myType);
        set_city_key.setTypeface(myType);
        set_phone_key.setTypeface(myType);
        set_installername_key.setTypeface(myType);
        set_installeremail_key.setTypeface(myType);
        set_user_deviceInformation.setTypeface(myType);
        set_installertel_key.setTypeface(myType);
        set_address_key.setTypeface(myType);
        set_installertelphone.setTypeface(myType);
        set_user_name_value.setTypeface(myType);
        set_realUser_value.setTypeface(myType);
        set_email_value.setTypeface(myType);
        set_country_value.setTypeface(myType);
        set_state_value.setTypeface(myType);
        set_city_value.setTypeface(myType);
        set_address_value.setTypeface(myType);
        set_phone_value.setTypeface(myType);
        set_installername_value.setTypeface(myType);
        set_installeremail_value.setTypeface(myType);
        set_installertel_value.setTypeface(myType);
        // 获取SharePreference文件里面的关键性的两个参数
        String localUsername = perference.getString("username", null);
        String localUserId = perference.getString("userId", null);
        // Both keys must be present and non-empty; otherwise a toast is shown and initData is
        // skipped, leaving the value views with their layout text and the ECU list without an
        // adapter.
        if (localUsername == null || localUsername.equals("") || localUserId == null || localUserId.equals("")) {
            Toast.makeText(context, "perference error", Toast.LENGTH_LONG).show();
            return;
        } else {
            // 初始化相应参数的数据
            initData(); // 初始化数据
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.w("Destroyed", "UserSettingActivity is destroyed!");
    }

    /**
     * 判断网络连接状况
     */
    private boolean isNetWorkConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as
        // disconnected, as does a network that exists but is not yet connected.
        return info != null && info.isConnected();
    }

    /**
     * 初始化数据
     */
    private void initData() {

		/*
         * 处理手机的语言信息
		 */
        String countryName = null; // 对应的国家
        Resources resource = this.getResources();
        Configuration config = resource.getConfiguration();
        // The English check compares by reference, so only Locale.ENGLISH itself or a locale
        // printing as en_US takes this branch, and any French-language locale takes the next. Any
        // other locale, such as en_GB, falls to the last branch and passes true.
        if (config.locale == Locale.ENGLISH
                || config.locale.toString().equals("en_US")) {
            // The English and French branches make the same call with the flag false; only the
            // locale test that selects them differs.
            countryName = BaseUtilClass.dealWithJSONObjectAboutCountry(
                    perference.getString("country", null), false);
            // A missing country only shows a toast; countryName is still displayed below, possibly empty.
            if (countryName == null || "".equals(countryName)) {
                Toast.makeText(context, "language is error!", Toast.LENGTH_SHORT)
                        .show();
            }
        } else if (Locale.FRENCH.getLanguage().equals(config.locale.getLanguage())) {
            countryName = BaseUtilClass.dealWithJSONObjectAboutCountry(
                    perference.getString("country", null), false);
            if (countryName == null || "".equals(countryName)) {
                Toast.makeText(context, "language is error!", Toast.LENGTH_SHORT)
                        .show();
            }
        } else {
            // 其他地区的语言
            countryName = BaseUtilClass.dealWithJSONObjectAboutCountry(
                    perference.getString("country", null), true);
            if (countryName == null || "".equals(countryName)) {
                Toast.makeText(context, "language is error!", Toast.LENGTH_SHORT)
                        .show();
            }
        }
		/*
         * 获取SharePreference文件里面的其他信息
		 */
        ArrayList<String> ecuListTemp = BaseUtilClass
                .dealWithJSONObjectAboutECUList(perference.getString(
                        "ecuId", null),
                        perference.getString("userId", null));
        // 设置ListView显示的数据
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        Map<String, Object> map; // 映射
        // Rows are single-entry maps given to MyAdapter. With ECUs and a network, each ECU adds a
        // row keyed by the changeSharedECU form of its id, holding the timezone stored under the
        // raw id, or null if none. Offline, only the first ECU is shown, with an empty value. With
        // no ECU list, one row with empty key and value is added. Example: two ids online give two
        // rows; offline, one row for the first id.
        if (ecuListTemp != null && !ecuListTemp.isEmpty()) {
            if (isNetWorkConnected()) {
                // Duplicate ids are not merged; each one gives its own row.
                for (String ecuId : ecuListTemp) {
                    map = new HashMap<>();
                    // The timezone is read from a preference whose key is the ECU id itself.
                    String timezone = perference.getString(ecuId, null);
                    map.put(BaseUtilClass.changeSharedECU(ecuId), timezone);
                    data.add(map);
                }
            }else {
                map = new HashMap<>();
                map.put(BaseUtilClass.changeSharedECU(ecuListTemp.get(0)), "");
                data.add(map);
            }
        } else {
            map = new HashMap<>();
            map.put("", "");
            data.add(map);
        }

		/*
		 * 初始化TextView
		 */
        set_user_name_value.setText(perference.getString("username",
                null));
        set_realUser_value.setText(perference.getString("firstname",
                null));
        set_email_value.setText(perference.getString("email", null));
        set_country_value.setText(countryName);
        set_state_value.setText(perference.getString("state", null));
        set_city_value.setText(perference.getString("city", null));
        set_address_value
                .setText(perference.getString("userAddr", null));
        set_phone_value.setText(perference.getString("userTel", null));

		/*
		 * 初始化ListView
		 */
        MyAdapter adaper = new MyAdapter(context, data);
        // Every branch above adds at least one map, so the adapter never receives an empty list.
        set_ecuid.setAdapter(adaper);

		/*
		 * 初始化installer信息
		 */
        set_installername_value.setText(perference.getString(
                "installerName", null));
        set_installeremail_value.setText(perference.getString(
                "installerEmail", null));
        set_installertel_value.setText(perference.getString(
                "installerTel", null));
    }

    /**
     * 动态设置ListView的高度
     *
     * @param listView
     */
    private void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        // With no adapter the height is left unchanged.
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        // Each item view is created fresh with a null convertView and measured with measure(0, 0),
        // i.e. UNSPECIFIED specs, so each item takes its natural height.
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0); // 计算子项View的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds one divider between each pair of rows: three rows of 40px with a 2px divider give
        // 120 + 2*2 = 124px, enough to show every row without inner scrolling.
        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }
}

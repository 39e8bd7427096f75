/*
 * Shows the signed-in account's profile, its installer's contact details and a list of its ECUs
 * with time zones. onCreate binds the views, reads the cached login user and starts three
 * independent HTTP requests. Each callback packs its result into a Bundle and posts a Message to
 * one shared handler, whose what code (0 for the account, 1 for the installer, 2 for the ECU list)
 * decides which views get filled. Replies can arrive in any order, so each branch touches only its
 * own views, and failure codes such as 201 or 300 fall through to the default branch and change
 * nothing.
 */
package com.lorsator.emapp.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.SkinAppCompatDelegateImpl;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.adapter.MapListAdapter;
import com.lorsator.emapp.handler.CallbackHandler;
import com.lorsator.emapp.http.HttpCallback;
import com.lorsator.emapp.http.HttpClient;
import network.ResponseCodes;
import com.lorsator.emapp.util.RecyclerDividers;
import app.locale.StringUtils;
import com.lorsator.emapp.po.BaseData;
import com.lorsator.emapp.po.ECUInfo;
import com.lorsator.emapp.po.FullUser;
import com.lorsator.emapp.po.User;

import app.util.ApiUrls;
import com.lorsator.emapp.view.OverRecycleManager;
import com.lorsator.emapp.view.TwoInfoInSettingUnitView;
import com.google.gson.reflect.TypeToken;

import com.orhanobut.logger.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import skin.support.content.res.SkinCompatResources;

public class SettingCountActivity extends AppCompatActivity {

    /**
     * Label/value rows that stay empty until the matching handler branch fills them; all are
     * assigned in bindViews.
     */
    private TwoInfoInSettingUnitView userName, trueName, email, country, state, city, address, phone, installerName, installerEmail, installerPhone;

    private RecyclerView ecuRecyclerView;

    /**
     * Container rows for country and state, hidden or shown together with the country and state
     * rows themselves.
     */
    private LinearLayout countryLine, stateLine;

    /**
     * Set to this activity in onCreate before any request starts; the handler needs it for toasts,
     * the layout manager and the adapter.
     */
    private Context context;

    /**
     * Single receiver for all three requests. Each case reads its payload from the message Bundle
     * under a fixed key, so a sender must use the same key and what code.
     */
    private Handler handler = new CallbackHandler(new Handler.Callback() {
        @Override
        @SuppressLint("WrongConstant")
        public boolean handleMessage(Message msg) {

            Bundle bundle = msg.getData();
            User user;
            switch (msg.what) {
                case -1:
                    // Shows the string stored under "toast"; a message with code -1 and no such
                    // entry would pass null to makeText.
                    Toast.makeText(context, (String) bundle.get("toast"), Toast.LENGTH_SHORT).show();
                    break;
                case 0: {//获取账号信息
                    user = bundle.getParcelable("user");
                    // A missing parcel returns early and leaves every account row as it was.
                    if (null == user) {
                        return false;
                    }
                    userName.setValue(StringUtils.toDisplayText(user.getUserName()));
                    String tName = "";
                    // Each name part gets a leading space only when present, so trim removes the
                    // extra spaces. For first "Ann" and last "Lee", zh_CN gives "Ann Lee" and
                    // other languages give "Lee Ann"; with both null the result is an empty
                    // string.
                    String tFirstName = null == user.getFirstName() ? "" : " " + user.getFirstName();
                    String tLastName = null == user.getLastName() ? "" : " " + user.getLastName();
                    String trueNameStr = tFirstName + tLastName;
                    if (("zh_CN").equals(BaseApplication.getLanguage())) {
                        tName = trueNameStr.trim();
                    } else {
                        tName = (tLastName + tFirstName).trim();
                    }

                    trueName.setValue(StringUtils.toDisplayText(tName));

                    email.setValue(StringUtils.toDisplayText(user.getEmail()));
                    // Only the exact pair country "1" with state code "71" hides the country and
                    // state rows. Every other pair sets them visible again before filling them, so
                    // the hidden state never carries over.
                    if (("1").equals(user.getCountry()) && ("71").equals(user.getState_code())) {
                        countryLine.setVisibility(View.GONE);
                        stateLine.setVisibility(View.GONE);
                        country.setVisibility(View.GONE);
                        state.setVisibility(View.GONE);
                    } else {
                        countryLine.setVisibility(View.VISIBLE);
                        stateLine.setVisibility(View.VISIBLE);
                        country.setVisibility(View.VISIBLE);
                        state.setVisibility(View.VISIBLE);
                        country.setValue(StringUtils.toDisplayText(user.getCountry_name()));
                        state.setValue(StringUtils.toDisplayText(user.getState()));
                    }
                    city.setValue(StringUtils.toDisplayText(user.getCity()));
                    address.setValue(StringUtils.toDisplayText(user.getUser_addr()));
                    phone.setValue(StringUtils.toDisplayText(user.getUser_tel()));
                    break;
                }
                case 1: {//获取工程商信息
                    user = bundle.getParcelable("installer");
                    if (null == user) {
                        return false;
                    }
                    installerName.setValue(StringUtils.toDisplayText(user.getUserName()));
                    installerEmail.setValue(StringUtils.toDisplayText(user.getEmail()));
                    installerPhone.setValue(StringUtils.toDisplayText(user.getUser_tel()));
                    break;
                }
                case 2: {//获取EcuID以及时区
                    // Each ECUInfo becomes a map with "ecuId" and "timezone" keys, the shape
                    // MapListAdapter receives.
                    List<Map<String, String>> ecuList = new ArrayList<>();
                    ArrayList<ECUInfo> list = bundle.getParcelableArrayList("ecuList");
                    // With no list the whole ECU section is hidden rather than left empty.
                    if (null == list) {
                        ecuRecyclerView.setVisibility(View.GONE);
                        return false;
                    }
                    for (ECUInfo ecu : list) {
                        Map<String, String> ecuMap = new HashMap<>();
                        ecuMap.put("ecuId", ecu.getShowEcuId());
                        ecuMap.put("timezone", ecu.getTimezone_name());
                        ecuList.add(ecuMap);
                    }

                    // The manager and adapter are built here, not in onCreate, so the list is set
                    // up only once data exists; scrolling on the manager is turned off.
                    OverRecycleManager layoutManager = new OverRecycleManager(context);
                    layoutManager.setOrientation(androidx.recyclerview.widget.RecyclerView.VERTICAL);
                    layoutManager.setScrollEnabled(false);
                    ecuRecyclerView.setLayoutManager(layoutManager);
                    ecuRecyclerView.setItemAnimator(new DefaultItemAnimator());
                    // Item decorations add up, so handling code 2 twice on the same view would
                    // stack dividers. The divider drawable goes through SkinCompatResources so it
                    // follows the active skin.
                    ecuRecyclerView.addItemDecoration(RecyclerDividers.createDivider(context, SkinCompatResources.getDrawable(context, R.drawable.inset_recyclerview_divider)));
                    MapListAdapter adapter = new MapListAdapter(context, ecuList);
                    ecuRecyclerView.setAdapter(adapter);
                }
                // Ends case 2 outside its block; without it control would fall into default.
                break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Asks for the ECUs of one user id. The response data is typed as a LinkedHashMap keyed by
     * string, so the values keep the order the server sent them in.
     */
    private void loadEcuList(String userId) {

        HashMap<String, String> map = new HashMap<>();
        map.put("userId", userId);

        HttpClient.getInstance().request(ApiUrls.ECU_LIST, map, new HttpCallback<BaseData<LinkedHashMap<String, ECUInfo>>>() {
            @Override
            public Type getResultType() {
                return new TypeToken<BaseData<LinkedHashMap<String, ECUInfo>>>() {
                }.getType();
            }

            @Override
            public void onFailure(String error, int errorCode) {
                // Code 201 has no case in the handler, so a transport failure leaves the ECU
                // section unchanged.
                handler.sendEmptyMessage(201);
            }

            @Override
            public void onError(String json, int errorCode) {
                // The server's error code is posted as the what value; it reaches a handler branch
                // only if it happens to equal -1, 0, 1 or 2.
                handler.sendEmptyMessage(errorCode);
            }

            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onSuccess(BaseData<LinkedHashMap<String, ECUInfo>> baseData) {
                if (ResponseCodes.isSuccess(baseData.getCode())) {
                    ArrayList<ECUInfo> list = new ArrayList<>();
                    HashMap<String, ECUInfo> ecusById = baseData.getData();

                    // Only the map values are kept and the keys are dropped; the iteration order
                    // of the LinkedHashMap sets the row order in the list.
                    for (Map.Entry<String, ECUInfo> entry : ecusById.entrySet()) {
                        list.add(entry.getValue());
                    }

                    Message message = Message.obtain();
                    message.what = 2;
                    Bundle data = new Bundle();
                    data.putParcelableArrayList("ecuList", list);
                    message.setData(data);
                    handler.sendMessage(message);
                } else {
                    handler.sendEmptyMessage(201);
                }
            }
        });
    }

    /**
     * Uses the same user-detail endpoint as loadUserInfo, but with the account's integrator id,
     * and posts the result as code 1 under the "installer" key.
     */
    private void loadInstallerInfo(String installerId) {

        HashMap<String, String> map = new HashMap<>();
        map.put("userId", installerId);

        HttpClient.getInstance().request(ApiUrls.USER_DETAIL_URL, map, new HttpCallback<BaseData<FullUser>>() {
            @Override
            public Type getResultType() {
                return new TypeToken<BaseData<FullUser>>() {
                }.getType();
            }

            @Override
            public void onFailure(String error, int errorCode) {
                handler.sendEmptyMessage(201);
            }

            @Override
            public void onError(String json, int errorCode) {
                handler.sendEmptyMessage(errorCode);
            }

            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onSuccess(BaseData<FullUser> baseData) {
                // Writes the whole response object to the log before its code is checked.
                Logger.d(baseData);
                if (ResponseCodes.isSuccess(baseData.getCode())) {
                    User user = baseData.getData().getUser();
                    Message message = Message.obtain();
                    message.what = 1;
                    Bundle data = new Bundle();
                    data.putParcelable("installer", user);
                    message.setData(data);
                    handler.sendMessage(message);

                } else {
                    handler.sendEmptyMessage(201);
                }

            }
        });

    }


    /**
     * Unlike the other two loaders, every failure path here ends by posting the cached login user
     * as code 0, so the account rows are filled whether or not the request works.
     */
    private void loadUserInfo(User user) {
        HashMap<String, String> map = new HashMap<>();
        map.put("userId", user.getId());

        HttpClient.getInstance().request(ApiUrls.USER_DETAIL_URL, map, new HttpCallback<BaseData<FullUser>>() {
            @Override
            public Type getResultType() {
                return new TypeToken<BaseData<FullUser>>() {
                }.getType();
            }

            @Override
            public void onFailure(String error, int errorCode) {
                // The 300 message is ignored by the handler; the fallback that follows is what
                // fills the rows.
                handler.sendEmptyMessage(300);
                sendUserMessage();
            }

            @Override
            public void onError(String json, int errorCode) {
                handler.sendEmptyMessage(errorCode);
                sendUserMessage();
            }

            @Override
            public void onMessage(String message) {

            }

            @Override
            public void onSuccess(BaseData<FullUser> baseData) {

                if (ResponseCodes.isSuccess(baseData.getCode())) {
                    // This local user shadows the method parameter. Only the server copy is sent
                    // here, while sendUserMessage still captures the parameter.
                    User user = baseData.getData().getUser();
                    Message message = Message.obtain();
                    message.what = 0;
                    Bundle data = new Bundle();
                    data.putParcelable("user", user);
                    message.setData(data);
                    handler.sendMessage(message);
                } else {
                    sendUserMessage();
                }
            }

            // Falls back to the locally cached user
            private void sendUserMessage() {
                Message message = Message.obtain();
                message.what = 0;
                Bundle data = new Bundle();
                data.putParcelable("user", user);
                message.setData(data);
                handler.sendMessage(message);
            }
        });

    }

    /**
     * Must run after setContentView, because findViewById searches the inflated layout, and before
     * any request is sent, because the handler writes to these fields.
     */
    private void bindViews() {
        userName = (TwoInfoInSettingUnitView) findViewById(R.id.userName);
        trueName = (TwoInfoInSettingUnitView) findViewById(R.id.trueName);
        email = (TwoInfoInSettingUnitView) findViewById(R.id.email);
        countryLine = (LinearLayout) findViewById(R.id.country_line);
        stateLine = (LinearLayout) findViewById(R.id.state_line);
        country = (TwoInfoInSettingUnitView) findViewById(R.id.country);
        state = (TwoInfoInSettingUnitView) findViewById(R.id.state);
        city = (TwoInfoInSettingUnitView) findViewById(R.id.city);
        address = (TwoInfoInSettingUnitView) findViewById(R.id.address);
        phone = (TwoInfoInSettingUnitView) findViewById(R.id.phone);
        installerName = (TwoInfoInSettingUnitView) findViewById(R.id.installerName);
        installerEmail = (TwoInfoInSettingUnitView) findViewById(R.id.installerEmail);
        installerPhone = (TwoInfoInSettingUnitView) findViewById(R.id.installerPhone);
        ecuRecyclerView = (RecyclerView) findViewById(R.id.ecu_recycler_view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Window window = getWindow();
        View decorView = window.getDecorView();
        // Lets the content lay out behind the status bar; the layout itself has to leave room for
        // it.
        int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(option);
        setContentView(R.layout.activity_setting_count);

        context = this;

        bindViews();

        // The login info and its user are used without a null check, and both the user id and the
        // integrator id come from this cached object.
        User user = BaseApplication.getLoginInfo().getUser();

        // The three requests are started back to back with no ordering between them; the handler
        // cases are written so any arrival order works.
        loadUserInfo(user);

        loadInstallerInfo(user.getIntegratorId());

        loadEcuList(user.getId());

    }

    /**
     * Returns the skin-support delegate instead of the default one, so views this activity
     * inflates can pick up the skin library's resources.
     */
    @Override
    @NonNull
    public AppCompatDelegate getDelegate() {
        return SkinAppCompatDelegateImpl.get(this, this);
    }

}

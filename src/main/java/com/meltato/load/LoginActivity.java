/*
 * Login screen that collects a username and password and logs in through EMAServer. When no token
 * is cached it first requests one and resumes the login from TokenHandler. loginHandler either
 * stores the returned profile, password, default ECU and per-ECU time zones and opens the menu, or
 * re-enables the inputs and shows a toast. The inputs stay disabled while a request is pending,
 * and each failure path turns them back on. The static fields give the static handlers access to
 * the views, preferences and token.
 */
package com.meltato.load;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.meltato.R;
import com.meltato.main.menu.MenuActivity;
import com.meltato.processer.server.EMAServer;
import com.meltato.util.format.BaseActivity;
import com.meltato.util.format.BaseUtilClass;
import com.meltato.util.popwindow.MyPopupWindowForLogin;
import com.meltato.util.upgrade.MyDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    /**
     * The view that started the login, kept so TokenHandler can resume loginAPP with it and anchor
     * the progress popup there.
     */
    private static View view;

    private static Context context;

    private static EditText username = null;
    private static EditText password = null;
    private static Button loginButton = null;

    private static MyPopupWindowForLogin myPopupWindowForLogin;

    private static SharedPreferences perference;
    /**
     * Token cached in preferences; while it is null, a login first requests a new token.
     */
    private static String tokenId;

    /**
     * 退出确认框
     */
    private static MyDialog logoutDialog;

    /**
     * Public static so other classes can post to them; onDestroy clears their weak references.
     */
    public static loginHandler handler;
    public static TokenHandler tokenHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        context = this;
        initlogoutDialog();
        Log.w("context", "context create");

        handler = new loginHandler(this);

        tokenHandler = new TokenHandler(this);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.customer_title1);
        }

        // Same preferences file that LoadingActivity fills, which is where a token from an earlier
        // session comes from.
        perference = getSharedPreferences("EMAAppUserInfo", Context.MODE_PRIVATE);
        tokenId = perference.getString("tokenId", null);

        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        loginButton = (Button) findViewById(R.id.loginbutton);

        Typeface myType = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.textfont));
        username.setTypeface(myType);
        password.setTypeface(myType);
        loginButton.setTypeface(myType);

        myPopupWindowForLogin = new MyPopupWindowForLogin(context, (ViewGroup) findViewById(R.id.myLoginPopupWindow));

        // Enter on the password field starts the same login as the button and consumes the key.
        password.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;

                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    LoginEMAApp(v);
                    handled = true;
                }

                return handled;
            }

        });

    }

    /**
     * 初始化弹出框信息
     */
    private void initlogoutDialog(){
        //登出监听框，监听的对象是推出键被按下
        MyDialog.Builder builder = new MyDialog.Builder(this);
        // OK stops the background service and closes the screen; Cancel only dismisses the dialog.
        builder.setPositiveButton(getResources().getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        //停止EMAServer并关闭当前页面
                        stopService(new Intent(LoginActivity.this, EMAServer.class));

                        logoutDialog = null;

                        finish();
                    }
                });
        builder.setMessage(getResources().getString(R.string.logout));
        builder.setTitle(getResources().getString(R.string.logout_title));
        builder.setNegativeButton(getResources().getString(R.string.Cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        logoutDialog = builder.create();

    }

    /**
     * Disables the button and both fields before any request, so further taps do nothing until a
     * handler or validation re-enables them.
     */
    public void LoginEMAApp(View v) {
        loginButton.setEnabled(false);
        username.setEnabled(false);
        password.setEnabled(false);

        view = v;

        if (tokenId != null)
            loginAPP(v);
        else
            EMAServer.GetToken("APP_KEY_PLACEHOLDER", "1");
    }

    /**
     * Static so TokenHandler can call it after a token arrives. getTextValue returning null counts
     * as missing input; both fields are checked before returning, so both errors can show at once.
     */
    private static void loginAPP(View v) {
        final String usernameInput = BaseUtilClass.getTextValue(username.getText());
        final String passwordInput = BaseUtilClass.getTextValue(password.getText());

        boolean usernameGiven = true;
        boolean passwordGiven = true;

        if (usernameInput == null) {
            username.setError(context.getResources().getString(R.string.usernameError));
            usernameGiven = false;
        }

        if (passwordInput == null) {
            password.setError(context.getResources().getString(R.string.passwordError));
            passwordGiven = false;
        }

        if (usernameGiven && passwordGiven) {
            // The popup stays centred over the triggering view until loginHandler dismisses it.
            myPopupWindowForLogin.showAtLocation(v, Gravity.CENTER, 0, 0);

            //this method is used to login to the system
            EMAServer.LoginEMAAppThread(usernameInput.trim(), passwordInput.trim(), tokenId, "1");
        } else {
            // Validation failed, so the inputs are re-enabled here because no reply will come.
            loginButton.setEnabled(true);
            username.setEnabled(true);
            password.setEnabled(true);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the instance that still owns the statics clears them, so an older instance being
        // destroyed cannot wipe a newer screen's views.
        if (context == this) {
            handler.mActivityReference.clear();
            tokenHandler.mActivityReference.clear();
            view = null;
            context = null;
            username = null;
            password = null;
            loginButton = null;
            myPopupWindowForLogin = null;
            logoutDialog = null;
        }
        Log.w("Destroyed", "LoginActivity is destroyed!");
    }

    public static class loginHandler extends Handler {
        WeakReference<LoginActivity> mActivityReference;

        public loginHandler(LoginActivity activity) {
            mActivityReference = new WeakReference<LoginActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivityReference == null || mActivityReference.get() == null) {

                Log.w("outer", "LoginActivity is finished");

            } else {

                switch (msg.what) {
                    // Success: the profile comes from the Bundle, but the password is taken from
                    // the still-filled input field.
                    case 1:

                        Bundle bundle = msg.getData();
                        SharedPreferences.Editor edit = perference.edit();
                        edit.putString("firstname", bundle.getString("firstname"));
                        edit.putString("lastname", bundle.getString("lastname"));
                        edit.putString("username", bundle.getString("username"));
                        edit.putString("password", BaseUtilClass.getTextValue(password.getText()).trim());

                        edit.putString("inverterNum", bundle.getString("inverterNum"));
                        edit.putString("email", bundle.getString("email"));
                        edit.putString("country", bundle.getString("country"));
                        edit.putString("state", bundle.getString("state"));
                        edit.putString("city", bundle.getString("city"));
                        edit.putString("userAddr", bundle.getString("userAddr"));
                        edit.putString("userTel", bundle.getString("userTel"));
                        edit.putString("ecuId", bundle.getString("ecuId"));
                        edit.putString("userId", bundle.getString("userId"));
                        edit.putString("systemId", bundle.getString("systemId"));
                        edit.putString("shareId", bundle.getString("shareId"));


                        //登录成功后以ECU列表中的第一个作为默认设备ID
                        String ecuIdList = bundle.getString("ecuId");

                        // The first entry of the parsed ECU list becomes the default device under
                        // the key "defultECU"; readers must use that exact spelling. A null list
                        // leaves the key unchanged.
                        if (ecuIdList != null && !ecuIdList.equals("")) {
                            ArrayList<String> ecuListTemp = BaseUtilClass.dealWithJSONObjectAboutECUList(ecuIdList, bundle.getString("userId"));
                            if (ecuListTemp != null) {
                                edit.putString("defultECU", ecuListTemp.get(0));

                            }
                        }

                        // getViewName applies its own editor, so the time zones are written before
                        // this editor's changes.
                        getViewName(bundle.getString("viewList"));

                        edit.apply();

                        // The menu starts before this activity finishes, so the task never shows
                        // an empty screen.
                        Intent intent = new Intent(context, MenuActivity.class);
                        context.startActivity(intent);

                        ((Activity) context).finish();

                        break;

                    // Cases 2, 3 and 4 differ only in the toast text; each restores the inputs.
                    case 2:

                        //提示用户名或密码错误
                        loginButton.setEnabled(true);
                        username.setEnabled(true);
                        password.setEnabled(true);

                        Toast.makeText(
                                context
                                        .getApplicationContext()
                                , context.getResources().getString(R.string.usernameOrPasswordError),
                                Toast.LENGTH_LONG).show();
                        break;

                    case 3:
                        loginButton.setEnabled(true);
                        username.setEnabled(true);
                        password.setEnabled(true);

                        Toast.makeText(
                                context
                                        .getApplicationContext()
                                , context.getResources().getString(R.string.ECUnotExist),
                                Toast.LENGTH_LONG).show();
                        break;
                    case 4:
                        loginButton.setEnabled(true);
                        username.setEnabled(true);
                        password.setEnabled(true);

                        Toast.makeText(
                                        context
                                                .getApplicationContext()
                                , context.getResources().getString(R.string.UIDnotExist),
                                Toast.LENGTH_LONG).show();
                        break;
                    default:

                        loginButton.setEnabled(true);
                        username.setEnabled(true);
                        password.setEnabled(true);

                        Toast.makeText(
                                context
                                        .getApplicationContext()
                                , context.getResources().getString(R.string.loginFailed),
                                Toast.LENGTH_LONG).show();
                        break;
                }

                // Runs after every case, success included, so the popup never outlives the
                // request.
                if (myPopupWindowForLogin != null)
                    myPopupWindowForLogin.dismiss();

            }

        }

    }

    public static class TokenHandler extends Handler {
        WeakReference<LoginActivity> mActivityReference;

        public TokenHandler(LoginActivity activity) {
            mActivityReference = new WeakReference<LoginActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivityReference == null || mActivityReference.get() == null) {

                Log.w("outer", "LoginActivity is finished");

            } else {

                // The editor is opened for every message but only written on success.
                SharedPreferences.Editor edit = perference.edit();

                switch (msg.what) {
                    case 1:
                        // The token is kept both in the static field and in preferences, and the
                        // paused login resumes with the saved view.
                        tokenId = (String) msg.getData().get("tokenId");

                        edit.putString("tokenId", tokenId);
                        edit.apply();

                        loginAPP(view);

                        break;

                    default:

                        //Token获取失败，提示登录失败并恢复输入
                        Toast.makeText(
                                context
                                        .getApplicationContext()
                                , context.getResources().getString(R.string.loginFailed),
                                Toast.LENGTH_LONG).show();
                        // Resetting the token makes the next login attempt request a fresh one.
                        tokenId = null;

                        loginButton.setEnabled(true);
                        username.setEnabled(true);
                        password.setEnabled(true);

                        break;
                }
            }
        }
    }


    //将视图列表中各ECU对应的时区存入缓存
    private static void getViewName(String viewList) {

        // Expects {"code":1,"data":[{"ecu_dev_id":...,"timezone":...}]}; each ECU id becomes its
        // own preference key whose value is its time zone, e.g. "E1" to "UTC+8". A repeated id
        // keeps its last time zone, and any code other than 1 writes nothing.
        try {
            if (viewList != null && !"".equals(viewList)) {
                final JSONObject result = new JSONObject(viewList);

                int code = Integer.valueOf(result.get("code").toString());

                if (code == 1) {

                    final JSONArray datasResult = new JSONArray(result.get("data").toString());

                    //key为ecu_dev_id，value为timezone
                    Map<String, String> ecuViewInfo = new HashMap<>();

                    for (int i = 0; i < datasResult.length(); i++) {
                        JSONObject jo = (JSONObject) datasResult.get(i);
                        ecuViewInfo.put((String) jo.get("ecu_dev_id"), (String) jo.get("timezone"));

                    }

                    //引用JSONObject类将获取后的MAP再次将数据支持为JSONObject
                    JSONObject json = new JSONObject(ecuViewInfo);

                    SharedPreferences.Editor edit = perference.edit();

                    //通过遍历将对应的KEY和VALUE都继保存进入（保存进缓存）
                    Iterator<String> keyList = json.keys();
                    while (keyList.hasNext()) {

                        String key = keyList.next();

                        edit.putString(key, json.getString(key));
                    }

                    edit.apply();

                }
            }

        } catch (JSONException e) {

            // A malformed list is only logged, so login still proceeds without time zones.
            e.printStackTrace();

        }

    }

    @Override
    public void onBackPressed() {

        // Back asks for confirmation instead of closing, and the confirm button also stops
        // EMAServer.
        logoutDialog.show();

    }

}

/*
 * Splash screen that starts the EMAServer service, asks it to check for an upgrade, and then
 * reacts to messages posted back to its two static handlers. UpgradeHandler covers the upgrade
 * prompt, the download progress dialog, installing the downloaded APK, the network-failure
 * dialogs, storing a returned user profile, and token requests. TokenHandler takes the token
 * result and either logs in with cached credentials or falls back to the login screen. The
 * handlers and static helpers reach the dialogs, preferences and current context through static
 * fields, so onCreate must fill those before any message is handled.
 */
package com.meltato.load;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import androidx.core.content.FileProvider;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import com.meltato.R;
import com.meltato.main.menu.MenuActivity;
import com.meltato.processer.server.EMAServer;
import com.meltato.util.format.BaseActivity;
import com.meltato.util.format.ConnectParam;
import com.meltato.util.upgrade.MyDialog;
import com.meltato.util.upgrade.MyProgressDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class LoadingActivity extends BaseActivity {
    /**
     * Cached credentials read from preferences in onCreate; each stays null when nothing was
     * saved, which sends moveToNextPage to the login screen.
     */
    private static String localUsername = null;
    private static String localPassword = null;
    private static SharedPreferences preference = null;

    /**
     * Public and static so other classes can post to it without holding the activity; its weak
     * reference is cleared in onDestroy.
     */
    public static UpgradeHandler checkUpgradeHandler = null;//升级检查Handler
    private static MyDialog upgradeDialog = null;//升级提示框

    /**
     * Shown while the new APK downloads; cases 4 and 5 dismiss it and set it to null, so a second
     * such message skips the dismiss.
     */
    private static MyProgressDialog pd = null;

    /**
     * Network-failure dialogs built once in initDialog; UpgradeHandler shows the first on message
     * 1 and the second on message 7.
     */
    private static MyDialog turnToMenuDialog = null;
    private static MyDialog turnToLoginDialog = null;

    public static TokenHandler tokenHandler;
    /**
     * The current LoadingActivity; static helpers cast it to Activity to start the next screen and
     * finish this one.
     */
    private static Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.loading);

        Context context_service = LoadingActivity.this;
        // Running EMAServer as a service lets it outlive this activity; only the Cancel buttons of
        // the network dialogs stop it here.
        Intent intent_service = new Intent(context_service, EMAServer.class);
        //启动Service准备好监听功能
        startService(intent_service);

        // Both handlers exist before CheckUpgradeThread is called at the end of onCreate, so
        // replies always find a handler.
        checkUpgradeHandler = new UpgradeHandler(this);

        tokenHandler = new TokenHandler(this);

        TextView copyright = (TextView) findViewById(R.id.copyright);
        Typeface myType = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.textfont));
        copyright.setTypeface(myType);
        //版本号、存储卡和网络状态
        Float localVersion = getVersion();
        boolean sdCardFlag = isSDCardWorked();
        boolean networkFlag = isNetWorkConnected();

        // Must be set before initDialog and the progress dialog, because both build their dialogs
        // from this static context.
        context = this;
        initDialog();

        // Same preferences file that LoginActivity reads and writes, so cached credentials and the
        // token are shared between the two screens.
        preference = getSharedPreferences("EMAAppUserInfo", Context.MODE_PRIVATE);
        localUsername = preference.getString("username", null);
        localPassword = preference.getString("password", null);

        pd = new MyProgressDialog(context, R.style.MyDialogStyle, getResources().getString(R.string.waiting), myType);
        pd.setCancelable(false);

        // Last step, after the dialogs, progress dialog and handlers exist, since the handler
        // cases that follow the check show or dismiss them.
        EMAServer.CheckUpgradeThread(networkFlag, sdCardFlag, localVersion);

    }

    /**
     * Builds the three dialogs once per onCreate; each button that leaves the dialog also sets its
     * static field to null.
     */
    private void initDialog() {
        //升级检查Dialog
        MyDialog.Builder builder = new MyDialog.Builder(context);

        builder.setPositiveButton(context.getResources().getString(R.string.OK),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        String savePath = Environment.getExternalStorageDirectory() + "/download/EMAApp";

                        // The progress dialog is handed to the download thread and shown
                        // immediately; UpgradeHandler case 4 or 5 dismisses it later.
                        EMAServer.DownloadNewAPKThread(ConnectParam.getUpgradeAPKURL, savePath, pd);
                        pd.show();
                        dialog.cancel();
                    }
                });
        builder.setMessage(context.getResources().getString(R.string.update_message));
        builder.setTitle(context.getResources().getString(R.string.update_title));
        builder.setNegativeButton(context.getResources().getString(R.string.Cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();

                        // Declining the upgrade continues with the same token request that message
                        // 0 sends when no upgrade is needed.
                        EMAServer.GetToken("APP_KEY_PLACEHOLDER", "0");

                        upgradeDialog = null;
                    }
                });
        upgradeDialog = builder.create();

        //检查转向主页的网络情况
        MyDialog.Builder turnToMenuBuilder = new MyDialog.Builder(context);
        // Even with no network, the positive button still leads to the login screen after its
        // two-second delay.
        turnToMenuBuilder.setPositiveButton(context.getResources().getString(R.string.login),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        turnToMenuDialog = null;
                        turnToLoginPage();
                    }
                });
        turnToMenuBuilder.setMessage(context.getResources().getString(R.string.network_message));
        turnToMenuBuilder.setTitle(context.getResources().getString(R.string.network_title));
        turnToMenuBuilder.setNegativeButton(context.getResources().getString(R.string.Cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Cancel stops the background service before closing through finishAll.
                        context.stopService(new Intent(context, EMAServer.class));
                        turnToMenuDialog = null;
                        finishAll();
                    }
                });
        turnToMenuDialog = turnToMenuBuilder.create();

        //检查转向登录页面的网络情况
        MyDialog.Builder turnToLoginBuilder = new MyDialog.Builder(context);
        // Same buttons as the menu dialog; it differs only in which UpgradeHandler case shows it.
        turnToLoginBuilder.setPositiveButton(context.getResources().getString(R.string.login),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        turnToLoginDialog = null;
                        //登陆失败，转到登录页面
                        turnToLoginPage();
                    }
                });
        turnToLoginBuilder.setMessage(context.getResources().getString(R.string.network_message));
        turnToLoginBuilder.setTitle(context.getResources().getString(R.string.network_title));
        turnToLoginBuilder.setNegativeButton(context.getResources().getString(R.string.Cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        context.stopService(new Intent(context, EMAServer.class));
                        turnToLoginDialog = null;
                        finishAll();
                    }
                });
        turnToLoginDialog = turnToLoginBuilder.create();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Another LoadingActivity may have replaced the statics; only the instance that still owns
        // them clears them. Clearing the weak references makes both handlers log and drop any late
        // messages.
        if (context == this) {
            checkUpgradeHandler.mActivityReference.clear();
            tokenHandler.mActivityReference.clear();
            context = null;
            upgradeDialog = null;
            pd = null;
            turnToMenuDialog = null;
            turnToLoginDialog = null;
        }

        Log.w("Destroyed", "LoadingActivity is destroyed!");
    }

    /**
     * Parses versionName as a Float, for example "1.2" gives 1.2f; a name like "1.2.3" throws
     * NumberFormatException, which is caught, and null is returned.
     */
    private Float getVersion() {
        String version = null;
        Float localVersion = null;
        try {
            PackageManager pm = getApplicationContext().getPackageManager();//获取包管理器
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);//通过包管理器获取指定包名的包信息
            version = packageInfo.versionName;
            localVersion = Float.valueOf(version);
        } catch (Exception e) {// 捕捉异常
            e.printStackTrace();
        }
        return localVersion;
    }

    private boolean isNetWorkConnected() {
        // 获得网络连接服务
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // 获取网络状态
        NetworkInfo info = connManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so both checks are needed;
        // the result is true only for an active, connected network.
        return info != null && info.isConnected();
    }

    private boolean isSDCardWorked() {
        // Only MEDIA_MOUNTED counts; a read-only mount or a removed card gives false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 启动下一页面的流程，检查缓存，再判定跳转页面
     *
     * @param tokenId Token获取失败时为null
     */
    private static void moveToNextPage(String tokenId) {
        // A cached login needs all three values; a null tokenId marks a failed token request, so
        // the login screen is used even when credentials are cached.
        if (localUsername != null && localPassword != null && tokenId != null)
            EMAServer.LoginEMAAppThread(localUsername, localPassword, tokenId, "0");
            //通过缓存值执行登陆值匹配并在登陆后跳转到主页
        else
            turnToLoginPage();
    }

    /**
     * 启动登陆界面
     */
    private static void turnToLoginPage() {

        // Runs the switch on a Timer thread after 2000 ms; run cancels the timer so its thread
        // ends after this single task.
        final Intent intent = new Intent(context, LoginActivity.class);
        final Activity activity = (Activity) context;
        final Timer timer = new Timer();
        //延迟两秒跳转
        TimerTask tast = new TimerTask() {

            @Override
            public void run() {
                timer.cancel();
                activity.startActivity(intent);
                activity.finish();
            }

        };
        timer.schedule(tast, 2000);

    }

    /**
     * 启动菜单界面
     */
    private static void turnToMenuPage() {

        // Same two-second Timer pattern as turnToLoginPage, but opens MenuActivity.
        final Intent intent = new Intent(context, MenuActivity.class);
        final Activity activity = (Activity) context;
        final Timer timer = new Timer();
        //延迟两秒跳转
        TimerTask tast = new TimerTask() {

            @Override
            public void run() {
                timer.cancel();
                activity.startActivity(intent);
                activity.finish();
            }

        };
        timer.schedule(tast, 2000);

    }

    /**
     * 开启安装页面
     *
     * @param file 传入的apk文件路径
     */
    private static void installNewAPK(File file) {
        final Intent install = new Intent();
        install.setAction(Intent.ACTION_VIEW);
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From API 24, file URIs cannot be shared with other apps, so a FileProvider content URI
        // under the authority packageName + ".fileprovider" is passed with a read grant; older
        // versions pass the plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }

        // The installer is started first, then this screen finishes.
        context.startActivity(install);
        ((Activity) context).finish();
    }

    /**
     * Handles the upgrade-check and login outcomes by msg.what: 0, 2, 4 and unknown codes request
     * a token; 1 and 7 show a network dialog; 3 shows the upgrade prompt; 5 installs the APK; 6
     * stores the profile and opens the menu.
     */
    public static class UpgradeHandler extends Handler {
        WeakReference<LoadingActivity> mActivityReference;

        public UpgradeHandler(LoadingActivity activity) {
            mActivityReference = new WeakReference<LoadingActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The weak reference lets a pending message outlive the activity without keeping it
            // alive; after onDestroy clears it, the message is only logged.
            if (mActivityReference == null || mActivityReference.get() == null) {

                Log.w("outer", "LoadingActivity is finished");

            } else {

                switch (msg.what) {
                    case 0:

                        //直接获取Token
                        EMAServer.GetToken("APP_KEY_PLACEHOLDER", "0");

                        break;
                    case 1:

                        //网络不可用
                        turnToMenuDialog.show();

                        break;
                    case 2:

                        //重试
                        EMAServer.GetToken("APP_KEY_PLACEHOLDER", "0");

                        break;
                    //弹出升级提示框
                    case 3:

                        upgradeDialog.show();

                        break;
                    case 4:
                        // Dismisses the progress dialog if it is still up, then continues with the
                        // token request as though no upgrade had been offered.
                        if (pd != null) {
                            pd.dismiss();
                            pd = null;
                        }

                        //重试
                        EMAServer.GetToken("APP_KEY_PLACEHOLDER", "0");

                        break;
                    case 5:
                        if (pd != null) {
                            pd.dismiss();
                            pd = null;
                        }

                        // The file comes from the message Bundle under the key "file" and is
                        // handed straight to the installer.
                        upgradeDialog = null;

                        //下载完成后获取本地路径
                        final File file = (File) msg.getData().getSerializable("file");

                        //安装新版本
                        installNewAPK(file);

                        break;
                    case 6:

                        // Copies the returned profile fields into preferences; "password" and
                        // "tokenId" are not written here, so the cached values stay.
                        Bundle bundle = msg.getData();
                        SharedPreferences.Editor edit = preference.edit();
                        edit.putString("firstname", bundle.getString("firstname"));
                        edit.putString("lastname", bundle.getString("lastname"));
                        edit.putString("username", bundle.getString("username"));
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
                        edit.apply();

                        // apply writes asynchronously; the menu opens two seconds later through
                        // turnToMenuPage.
                        turnToMenuPage();

                        break;

                    case 7:

                        //不成功
                        turnToLoginDialog.show();

                        break;

                    default:

                        //重试
                        EMAServer.GetToken("APP_KEY_PLACEHOLDER", "0");

                        break;
                }

            }

        }

    }

    /**
     * Receives the token request's outcome: code 1 carries the token, and any other code is
     * treated as failure.
     */
    public static class TokenHandler extends Handler {
        WeakReference<LoadingActivity> mActivityReference;

        public TokenHandler(LoadingActivity activity) {
            mActivityReference = new WeakReference<LoadingActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivityReference == null || mActivityReference.get() == null) {

                Log.w("outer", "LoadingActivity is finished");

            } else {

                switch (msg.what) {
                    //TokenId的获取成功
                    case 1:

                        // The token is saved for LoginActivity before it is used for the cached
                        // login.
                        final String tokenId = (String) msg.getData().get("tokenId");

                        SharedPreferences.Editor edit = preference.edit();
                        edit.putString("tokenId", tokenId);
                        edit.apply();

                        moveToNextPage(tokenId);

                        break;

                    default:

                        //Token获取失败，则保存默认的语言，清空缓存，转到登录页面
                        String defaultLanguage = preference.getString("defaultLanguage", "en");
                        edit = preference.edit();
                        edit.clear();
                        edit.putString("defaultLanguage", defaultLanguage);
                        edit.apply();
                        moveToNextPage(null);

                        break;
                }

            }

        }

    }
}

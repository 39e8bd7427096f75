/*
 * Runs the app's startup sequence as a chain of network calls, each of which decides the next
 * step. onCreate asks for permissions and starts a five-second splash timer, which then fetches
 * server messages. A due message of type 6 or 7 is shown in a dialog whose confirm resumes the
 * chain. Otherwise, and on any failure, startup goes to the meter check when
 * ApiUrls.useSystemLocale is set, or else to the policy-version request handled by
 * PolicyCheckCallback. The meter check stores the meter, then launchNextActivity routes by the
 * user's flags; a missing or demo user, or a failed request, lands on LoginActivity.
 */
package com.lorsator.emapp.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.MainActivityByStorage;
import com.lorsator.emapp.po.BaseData;
import com.lorsator.emapp.po.FullMeter;
import com.lorsator.emapp.po.FullUser;
import com.lorsator.emapp.po.MessageInfo;

import app.click.DialogListener;
import app.ui.widget.MaintenanceDialog;
import dialog.MessageDialog2;
import app.util.ApiUrls;
import app.util.AppUtils;
import app.util.JsonUtils;
import app.util.PermissionHelper;
import app.locale.PrefsUtils;
import app.util.ScreenUtil;

import network.AbstractResultCallback;
import network.ApiRequesterHolder;
import network.ResponseCodes;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WelcomeActivity extends BaseActivity {
    private ProgressBar progressBar;

    /**
     * Set when the timer starts; the timer reads it back at once to derive the delay.
     */
    public long startTime = 0;
    /**
     * Created with no looper argument, so it is bound to the thread that builds the activity;
     * PolicyCheckCallback posts its error dialog through it.
     */
    final Handler handler = new Handler();
    private final long splashDelay = 5000; // 5秒
    /**
     * Kept as a field so that onDestroy can cancel the pending splash callback using the same
     * instance.
     */
    Runnable splashRunnable = this::startMessageFetch;

    private void startSplashTimer() {
        startTime = System.currentTimeMillis();
        long endTime = startTime + splashDelay;
        // endTime minus now equals splashDelay less the few milliseconds since startTime was read.
        // For example, it is 5000 ms when both reads fall in the same millisecond.
        long delay = endTime - System.currentTimeMillis();
        handler.postDelayed(splashRunnable, delay);
    }

    void requestPolicyVersions() {
        // The policy-version request sends no parameters.
        HashMap<String, Object> map = new HashMap<>();
        ApiRequesterHolder.getRequester().request(
                WelcomeActivity.this,
                ApiUrls.POLICY_VERSIONS_URL,
                map,
                new PolicyCheckCallback(WelcomeActivity.this));
    }

    private void fetchMessageInfo() {
        try {
            HashMap<String, Object> messageRequest = new HashMap<>();
            messageRequest.put("application", "11"); // 应用类型
            messageRequest.put("applicationVersion", "8.14.2"); // 版本号
            // Messages are requested in the device locale's language code.
            messageRequest.put("language", AppUtils.getSystemLocaleCode(this));
            ApiRequesterHolder.getRequester().request(
                    WelcomeActivity.this,
                    ApiUrls.MESSAGE_LIST_URL,
                    messageRequest,
                    new AbstractResultCallback<MessageInfo>() {
                        @Override
                        public void onFailure(String message, int code) {
                            Log.i("twt", "onFailure=" + code);
                            // Code 503 shows the server's message as HTML in a maintenance dialog,
                            // and the chain only resumes when that dialog's close listener fires.
                            if (503 == code) {
                                // Posted to the UI thread, because the dialog has to be built
                                // there.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MaintenanceDialog dialog = new MaintenanceDialog(WelcomeActivity.this);
                                        dialog.setHtmlContent(message).show();
                                        // The listener is attached after show; closing the dialog
                                        // continues startup the same way the other failure paths
                                        // do.
                                        dialog.setCloseListener(new DialogListener() {
                                            @Override
                                            public void onConfirm() {
                                                dialog.dismiss();
                                                if (ApiUrls.useSystemLocale) {
                                                    checkMeterAndLogin();
                                                } else {
                                                    requestPolicyVersions();
                                                }
                                            }
                                        });
                                    }
                                });
                            } else
                                if (ApiUrls.useSystemLocale) {
                                    checkMeterAndLogin();
                                } else {
                                    requestPolicyVersions();
                                }
                        }

                        @Override
                        public void onError(String message, int code) {
                            Log.i("twt", "onNetErr=" + code);
                            // A network error does not block startup; it falls through to the next
                            // step, just as an empty message list does.
                            super.onError(message, code);
                            if (ApiUrls.useSystemLocale) {
                                checkMeterAndLogin();
                            } else {
                                requestPolicyVersions();
                            }
                        }

                        @Override
                        public Type getType() {
                            return new TypeToken<MessageInfo>() {
                            }.getType();
                        }

                        @Override
                        public void onSuccess(MessageInfo response) {
                            boolean hasValidMessage = false;
                            // Only code 1 counts as a valid answer here; any other code skips the
                            // messages.
                            if (response.getCode() == 1) {
                                List<MessageInfo.DataBean.ListBean> messageList = response.getData().getList();
                                if (messageList == null || messageList.isEmpty()) {
                                    if (ApiUrls.useSystemLocale) {
                                        checkMeterAndLogin();
                                    } else {
                                        requestPolicyVersions();
                                    }
                                    return;
                                }
                                // Only the first message that is already online and of type 6 or 7
                                // is shown. The loop stops there, and the dialog's confirm resumes
                                // startup instead of this method.
                                for (MessageInfo.DataBean.ListBean message : messageList) {
                                    boolean match = AppUtils.isNotFuture(message.getOnlineDatetime());
                                    if (match && (message.getType() == 6 || message.getType() == 7)) {
                                        showMessageDialog(message);
                                        hasValidMessage = true;
                                        break;
                                    }
                                }
                                if (!hasValidMessage) {
                                    if (ApiUrls.useSystemLocale) {
                                        checkMeterAndLogin();
                                    } else {
                                        requestPolicyVersions();
                                    }
                                }
                            } else {
                                if (ApiUrls.useSystemLocale) {
                                    checkMeterAndLogin();
                                } else {
                                    requestPolicyVersions();
                                }
                            }

                        }
                    });
        } catch (Exception e) {
            // An exception while building or sending the request is logged, and startup continues
            // as if no message existed.
            e.printStackTrace();
            if (ApiUrls.useSystemLocale) {
                checkMeterAndLogin();
            } else {
                requestPolicyVersions();
            }
        }
    }

    /**
     * Routes the logged-in user in this order: a missing or demo user goes to LoginActivity,
     * storage flag 1 to MainActivityByStorage, ahs flag 1 to RemoteAhsActivity, and anyone else to
     * MainActivity. The storage branch is checked first, so a user with both flags at 1 goes to
     * MainActivityByStorage.
     */
    void launchNextActivity() {
        Intent nextIntent;
        FullUser user = BaseApplication.getLoginInfo();
        if (null == user || user.getUser().getDemo_flag()) {
            nextIntent = new Intent(getApplicationContext(), LoginActivity.class);
            nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else if (1 == user.getStorageFlag()) {
            // Copies the user's storage and pv flags into the shared ApStorageInfo and marks it
            // online before the storage screen opens.
            BaseApplication.getApStorageInfo().setOnlineFlag("online");
            BaseApplication.getApStorageInfo().setStorageFlag(user.getStorageFlag());
            BaseApplication.getApStorageInfo().setPvFlag(user.getPvFlag());
            nextIntent = new Intent(getApplicationContext(), MainActivityByStorage.class);
            nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else if (1 == user.getAhsFlag()) {
            // Before the ahs screen opens, the storage and pv flags are reset to 0 here and the
            // system id is stored as text.
            BaseApplication.getApStorageInfo().setStorageFlag(0);
            BaseApplication.getApStorageInfo().setPvFlag(0);
            BaseApplication.getApStorageInfo().setAhsFlag(user.getAhsFlag());
            BaseApplication.getApStorageInfo().setOnlineFlag("online");
            BaseApplication.getApStorageInfo().setSystemId(String.valueOf(user.getSystem().getSystem_id()));
            // Unlike the other branches, this intent gets no FLAG_ACTIVITY_CLEAR_TOP.
            nextIntent = new Intent(getApplicationContext(), RemoteAhsActivity.class);
        } else {
            nextIntent = new Intent(getApplicationContext(), MainActivity.class);
            nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(nextIntent);
        // finish drops the welcome screen from the back stack.
        finish();
    }

    private void displayMessageDialog(MessageInfo.DataBean.ListBean message) {
        // The dialog width is three quarters of the screen; for example, a screen 1080 px wide
        // gives 810 px. Integer division truncates any remainder.
        int width = ScreenUtil.getScreenWidth(this) * 3 / 4;
        MessageDialog2 dialog = new MessageDialog2(this,
                R.style.DialogStyle,
                width,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
                0,
                false);
        dialog.setDetail(message.getDetail())
                .setNewVersion(message.getNewVersion())
                .setType(message.getType())
                .show();
        // Set after show; confirming dismisses the dialog and continues startup through
        // UpdateDialogListener.
        dialog.setDialogListener(new UpdateDialogListener(this, dialog));
    }

    /**
     * Entry point for both the splash timer and the retry in the network-error dialog.
     */
    void startMessageFetch() {
        fetchMessageInfo();
    }

    // 权限检查
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Clears the stored AP data and resets the mqtt flag on every launch, then asks for
        // storage, internet and Bluetooth permissions. Android 12 (S) and later ask for the
        // Bluetooth scan and connect permissions; older versions ask for the legacy Bluetooth and
        // location ones.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        progressBar = findViewById(R.id.progress);
        BaseApplication.getApStorageInfo().clearLocalStorage();
        PrefsUtils.setValue("mqtt", Boolean.FALSE);
        List<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissionList.add(Manifest.permission.INTERNET);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionList.add(Manifest.permission.BLUETOOTH_SCAN);
            permissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            permissionList.add(Manifest.permission.BLUETOOTH);
            permissionList.add(Manifest.permission.BLUETOOTH_ADMIN);
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // When checkPermissions returns true the timer starts here; otherwise it starts from
        // onRequestPermissionsResult.
        if (PermissionHelper.checkPermissions(this, 1, permissionList)) {
            startSplashTimer();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending splash callback, so the message fetch cannot start after the activity
        // is gone.
        handler.removeCallbacks(splashRunnable);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The timer starts whatever the grant results are, so a denied permission does not stop
        // startup.
        startSplashTimer();
    }

    /**
     * Checks for a logged-in, non-demo user, then fetches that user's meter and stores it before
     * routing. Every failure sends the user to LoginActivity.
     */
    void checkMeterAndLogin() {
        Intent loginIntent;
        FullUser user = BaseApplication.getLoginInfo();
        if (user == null || user.getUser() == null || user.getUser().getDemo_flag()) {
            loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginIntent);
            finish();
            return;
        }
        try {
            HashMap<String, Object> meterRequest = new HashMap<>();
            meterRequest.put("userId", user.getUser().getId());
            ApiRequesterHolder.getRequester().request(
                    WelcomeActivity.this,
                    ApiUrls.METER_INFO_URL,
                    meterRequest,
                    new AbstractResultCallback<BaseData<FullMeter>>() {
                        // Left empty, so nothing extra runs when this request finishes.
                        @Override
                        public void onFinish(String flag) {
                        }

                        @Override
                        public void onFailure(String message, int code) {
                            super.onFailure(message, code);
                            Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(loginIntent);
                            finish();
                        }

                        @Override
                        public void onError(String message, int code) {
                            super.onError(message, code);
                            Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(loginIntent);
                            finish();
                        }

                        @Override
                        public Type getType() {
                            return new TypeToken<BaseData<FullMeter>>() {
                            }.getType();
                        }

                        @Override
                        public void onSuccess(BaseData<FullMeter> response) {

                            // A success code always continues to routing; any other code goes to
                            // the login screen.
                            if (ResponseCodes.isSuccess(response.getCode())) {

                                int flag = response.getData().getFlag();
                                // A flag other than 1 or 2 stores an empty FullMeter; for example,
                                // flag 0 saves a blank meter JSON. Either way, the "meter" key is
                                // overwritten on success.
                                if (!(flag == 1 || flag == 2)) {
                                    PrefsUtils.putString("meter", JsonUtils.toJson(new FullMeter()));
                                } else {
                                    PrefsUtils.putString("meter", JsonUtils.toJson(response.getData()));
                                }
                                launchNextActivity();

                            } else {
                                handler.sendEmptyMessage(300);
                                Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                                loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(loginIntent);
                                finish();
                            }
                        }
                    });
        } catch (Exception e) {
            // Any exception while building or sending the request falls back to the login screen.
            loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginIntent);
            finish();
        }
    }

    /**
     * Moves dialog creation to the UI thread, because this method is called from the network
     * callback.
     */
    private void showMessageDialog(MessageInfo.DataBean.ListBean message) {
        runOnUiThread(() -> {
            displayMessageDialog(message);
        });
    }


}

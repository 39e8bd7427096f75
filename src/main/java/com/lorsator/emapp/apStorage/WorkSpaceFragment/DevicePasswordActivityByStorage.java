/*
 * Changes a storage device's password from three text fields: old, new and a confirmation. The
 * submit listener checks the input on the UI thread, then starts a worker thread that calls
 * StorageCommunication.setLanPwd with the entered passwords. The worker stores the reply in
 * resultList and posts message 0 to resultHandler, which reads the reply's first map and picks a
 * toast. The password fields are written on the UI thread before the worker reads them, and
 * resultList is written by the worker before the handler reads it.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.meltato.R;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunication;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DevicePasswordActivityByStorage extends BaseActivityByEcu {
    private EditText oldPasswordEdit,newPasswordEdit,confirmPasswordEdit;
    private Button submitButton;
    /**
     * Holds the reply maps from setLanPwd; only the first map is read, through its "answer",
     * "resultValue" and "errCode" entries.
     */
    private List<Map<String, Object>> resultList = new ArrayList<>();
    private Handler resultHandler;
    private String oldPassword,newPassword,confirmPassword;

    {
        // The Looper-less Handler constructor binds to the constructing thread's Looper, so
        // callbacks run on the thread that built this activity.
        resultHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                String showMessage="";
                switch(msg.what) {
                    case 0:
                        // A null or empty reply is treated as a failed password change.
                        if ((resultList == null) || resultList.isEmpty()) {
                            showMessage=getResources().getString(R.string.setting_password_fail);
                        } else {
                            // An answer of "0" leads to the resultValue check, where "1" means
                            // success; any other answer goes to the error-code branch.
                            if ("0".equals(resultList.get(0).get("answer"))) {
                                if ("1".equals(resultList.get(0).get("resultValue").toString())) {
                                    showMessage=getResources().getString(R.string.setting_success);
                                } else {
                                    showMessage=getResources().getString(R.string.setting_password_fail);
                                }
                            }else{
                                //判斷是公用錯誤代碼
                                if ("1".equals(resultList.get(0).get("errCode").toString()) ||
                                        "500".equals(resultList.get(0).get("errCode").toString()) ||
                                        "501".equals(resultList.get(0).get("errCode").toString()) ||
                                        "502".equals(resultList.get(0).get("errCode").toString())) {
                                    // these codes show no message
                                }else{
                                    // Other codes are looked up by name in the string resources,
                                    // e.g. errCode 7 reads errCode_public_7. If no such string
                                    // exists, the exception is printed and the generic failure message is shown.
                                    try {
                                        StringBuilder inf = new StringBuilder();
                                        // For example, errCode 7 yields the field name
                                        // errCode_public_7.
                                        inf.append("errCode_public_").append(resultList.get(0).get("errCode").toString());
                                        Field field = com.lorsator.emapp.R.string.class.getDeclaredField(inf.toString());
                                        // For a static field the object passed to getInt is
                                        // ignored, so this reads the resource id stored in that
                                        // field.
                                        showToastSafe(getResources().getString(field.getInt(com.lorsator.emapp.R.string.class)));
                                    } catch (Exception e) {
                                        System.out.println(e.toString());
                                        showToastSafe(getResources().getString(R.string.setting_password_fail));
                                    }
                                }
                                // Returning here skips the shared toast below, so this branch
                                // shows at most its own toast.
                                return false;
                            }

                        }
                        showToastSafe(showMessage);
                        break;
                }
                return false;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_password_by_storage);
        Toolbar toolbar = findViewById(R.id.activity_main_toolbar);
        toolbar.setTitle("");
        super.setSupportActionBar(toolbar);
        // Clears the text of the view with id title so the bar shows no title.
        TextView title = (TextView) findViewById(androidx.core.R.id.title);
        title.setText("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        BaseActivityByEcu.setTransparentStatusBar(DevicePasswordActivityByStorage.this);
        initViews();
    }

    public void initViews() {
        submitButton = findViewById(R.id.button);
        oldPasswordEdit = findViewById(R.id.old_password);
        newPasswordEdit = findViewById(R.id.new_password);
        confirmPasswordEdit = findViewById(R.id.new_password2);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String showMessage="";
                oldPassword=oldPasswordEdit.getText().toString();
                newPassword=newPasswordEdit.getText().toString();
                confirmPassword=confirmPasswordEdit.getText().toString();
                // If any field is empty, no thread starts and execution falls through to the toast
                // call with showMessage still an empty string.
                if(oldPassword.length()<1 || newPassword.length()<1 || confirmPassword.length()<1){
                    //有空的，不繼續執行
                }else if(newPassword.equals(confirmPassword)){
                    // The password change runs off the UI thread, and its result comes back only
                    // through resultHandler.
                    new Thread(new Runnable() {
                        // A new Message is created for each click, so each request posts its own
                        // message to the handler.
                        Message message = new Message();

                        @Override
                        public void run() {
                            StorageCommunication communication = new StorageCommunication();
                            resultList = communication.setLanPwd("",oldPassword,newPassword);
                            message.what = 0;
                            resultHandler.sendMessage(message);
                        }
                    }).start();
                    // Returns before the toast call because the outcome is shown later by the
                    // handler.
                    return;
                }else{
                    // Reached when all fields are filled but the new password and its confirmation
                    // differ.
                    showMessage=getResources().getString(R.string.wrong_new_password);
                }
                showToastSafe(showMessage);
            }
        });
    }
}

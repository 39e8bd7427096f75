/*
 * Shows the account security settings: an action bar with its title and one entry that starts the
 * password change screen. A click goes through DebouncedClickListener's onDebouncedClick, which
 * calls openChangePassword to build the intent and start the next activity.
 */
package com.lorsator.emapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;
import com.lorsator.emapp.po.User;

import app.click.DebouncedClickListener;
import app.util.StatusBarHelper;

/**
 * Account security page of the settings. Its entry "change password" opens ResetPasswordActivity
 * in change mode (checkUser), where the current password is asked first.
 */
public class AccountSecurityActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_security);

        ActionBarByEcu actionBar = findViewById(R.id.action_bar);
        actionBar.setTitle(getString(R.string.account_security));

        findViewById(R.id.change_password).setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                openChangePassword();
            }
        });

        StatusBarHelper.setStatusBar(this, true);
    }

    private void openChangePassword() {
        // The user is read from the login info at click time, not in onCreate, so the extras carry
        // the id and stored password of the login current when tapped.
        User user = BaseApplication.getLoginInfo().getUser();
        Intent intent = new Intent(this, ResetPasswordActivity.class);
        intent.putExtra("userId", user.getId());
        intent.putExtra("password", user.getPassword());
        intent.putExtra("checkUser", true);
        startActivity(intent);
    }
}

/*
 * Shows the activity_user_list_by_storage layout and adds no behaviour beyond the base activity.
 */
package com.lorsator.emapp.apStorage.Login;

import android.os.Bundle;

import com.meltato.R;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;

public class UserListActivityByStorage extends BaseActivityByEcu {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list_by_storage);
    }
}

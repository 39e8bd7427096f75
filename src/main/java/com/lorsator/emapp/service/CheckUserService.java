/*
 * Refreshes the logged-in user from the server. When login info exists, it sends the user id to
 * the check-user endpoint. On a success code it copies the returned system info and user info into
 * the stored FullUser and stores that object back through BaseApplication. With no login nothing
 * is sent, and failures, errors and non-success codes leave the stored user untouched.
 */
package com.lorsator.emapp.service;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.po.BaseData;
import com.lorsator.emapp.po.FullUser;
import com.lorsator.emapp.po.FullUser2;

import app.util.ApiUrls;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import network.ApiRequesterHolder;
import network.ResponseCodes;
import network.ResultCallback;
import com.google.gson.reflect.TypeToken;

public class CheckUserService extends IntentService {
    public CheckUserService() {
        super("CheckUserService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // This instance is captured once and is the object modified and stored in onSuccess.
        FullUser user = BaseApplication.getLoginInfo();
        if (BaseApplication.getLoginInfo() != null) {
            Map<String, String> params = new HashMap<>();
            params.put("userId", BaseApplication.getLoginInfo().getUser().getId());

            ApiRequesterHolder.getRequester().request(null, ApiUrls.CHECK_USER_URL, params, new ResultCallback<BaseData<FullUser2>>() {
                @Override
                public void onFailure(String s, int i) {

                }

                @Override
                public void onError(String s, int i) {

                }

                @Override
                public Type getType() {
                    // Gson's TypeToken keeps the generic type BaseData<FullUser2> at runtime so
                    // the response can be deserialized into it.
                    return new TypeToken<BaseData<FullUser2>>() {
                    }.getType();
                }

                @Override
                public void onFinish(String s) {

                }

                @Override
                public void onSuccess(BaseData<FullUser2> data) {
                    // Any non-success code is ignored and the stored user stays as it was.
                    if (ResponseCodes.isSuccess(data.getCode())) {
                        user.setSystem(data.getData().getSystemInfo());
                        // The server's user carries no password; the stored one is kept, as every
                        // later request (and its silent re-login) needs it.
                        data.getData().getUserInfo().setPassword(user.getUser().getPassword());
                        user.setUser(data.getData().getUserInfo());
                        // Stores the same FullUser instance, now carrying the server's system and
                        // user info.
                        BaseApplication.setUser(user);
                    }
                }
            });
        }
    }

}

/*
 * Receives the login that PostCallback sends on a token-invalid code. A response with code 1, data
 * present and flag 1 stores the new user and posts the original request again with its unmodified
 * parameters. Anything else reaches the original callback as onError(), with 401 for a rejected
 * login. Its onFinish() is empty, so the login call is not reported to the original callback.
 */
package network;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.po.BaseData;
import com.lorsator.emapp.po.FullUser;

import okhttp3.Call;

import java.lang.reflect.Type;

class PostLoginCallback implements ResultCallback<BaseData<FullUser>> {
    final PostCallback outer;
    final Call call;

    PostLoginCallback(PostCallback outer, Call call) {
        this.outer = outer;
        this.call = call;
    }

    @Override
    public void onFailure(String e, int errorCode) {
        outer.callback.onError(call.request().url().toString(), errorCode);
    }

    @Override
    public void onError(String e, int errorCode) {
        outer.callback.onError(call.request().url().toString(), errorCode);
    }

    @Override
    public void onSuccess(BaseData<FullUser> baseData) {
        if (ResponseCodes.isSuccess(baseData.getCode()) &&
                baseData.getData() != null &&
                baseData.getData().getFlag() == 1) {
            // Keeping the stored password matters because OkHttpRequester logs out a user whose
            // password is null.
            baseData.getData().getUser().setPassword(BaseApplication.getLoginInfo().getUser().getPassword());
            BaseApplication.setUser(baseData.getData());
            outer.outer.post(outer.activity, outer.requestUrl, outer.originalParams, outer.callback);
        } else {
            outer.callback.onError(call.request().url().toString(), 401);
        }
    }

    @Override
    public Type getType() {
        return new PostLoginTypeToken(this).getType();
    }

    @Override
    public void onFinish(String url) {

    }
}

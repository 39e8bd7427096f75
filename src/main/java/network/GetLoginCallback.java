/*
 * Receives the login that GetCallback sends on a token-invalid code and decides the fate of the
 * original request. An accepted login repeats the GET, and anything else becomes onError() on the
 * original callback with the original URL. onFinish() is empty, so the login call adds no
 * onFinish() to the original callback.
 */
package network;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.po.BaseData;
import com.lorsator.emapp.po.FullUser;

import okhttp3.Call;

import java.lang.reflect.Type;

class GetLoginCallback implements ResultCallback<BaseData<FullUser>> {
    final GetCallback outer;
    final Call call;

    GetLoginCallback(GetCallback outer, Call call) {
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
            // The stored password is carried over because OkHttpRequester logs out when the
            // current user has none.
            baseData.getData().getUser().setPassword(BaseApplication.getLoginInfo().getUser().getPassword());
            BaseApplication.setUser(baseData.getData());
            outer.outer.get(outer.activity, outer.url, outer.originalParams, outer.callback);
        } else {
            outer.callback.onError(call.request().url().toString(), 401);
        }
    }

    @Override
    public Type getType() {
        return new GetLoginTypeToken(this).getType();
    }

    @Override
    public void onFinish(String url) {

    }
}

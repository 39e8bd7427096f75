package network;

import android.os.Looper;

import app.ui.ErrorToastHandler;

import java.lang.reflect.Type;

public abstract class AbstractResultCallback<T> implements ResultCallback<T> {
    public ErrorToastHandler handler = new ErrorToastHandler(Looper.getMainLooper());

    @Override
    public void onFailure(String e, int errorCode) {
        handler.sendEmptyMessage(300);
    }

    @Override
    public void onError(String e, int errorCode) {
        handler.sendEmptyMessage(errorCode);
    }

    @Override
    public Type getType() {
        return null;
    }

    @Override
    public void onFinish(String url) {

    }
}

package network;

import android.os.Looper;

import app.ui.ErrorToastHandler;

import java.lang.reflect.Type;

public abstract class AbstractResultCallback<T> implements ResultCallback<T> {
    public ErrorToastHandler handler = new ErrorToastHandler(Looper.getMainLooper());

    @Override
    public void onFailure(String e, int errorCode) {
        onFailed(e, errorCode);
    }

    /** Same as onFailure; a subclass overrides one of the two. */
    public void onFailed(String e, int errorCode) {
        handler.sendEmptyMessage(300);
    }

    @Override
    public void onError(String e, int errorCode) {
        handler.sendEmptyMessage(errorCode);
    }

    @Override
    public Type getType() {
        return getResultType();
    }

    /** Same as getType; a subclass overrides one of the two. */
    public Type getResultType() {
        return null;
    }

    @Override
    public void onFinish(String url) {

    }
}

package com.lorsator.emapp.http;

import java.lang.reflect.Type;

import network.ResultCallback;

/**
 * Callback of HttpClient: the requester's callback (getResultType gives the answer type,
 * onSuccess/onFailure/onError as in network.ResultCallback) plus onMessage for the caller.
 * It has no members of its own beyond these, so a caller's anonymous subclass reaches the
 * caller's own fields (e.g. its handler) by their plain names.
 */
public abstract class HttpCallback<T> implements ResultCallback<T> {

    public abstract Type getResultType();

    public abstract void onMessage(String message);

    @Override
    public Type getType() {
        return getResultType();
    }

    @Override
    public void onFinish(String url) {
    }
}

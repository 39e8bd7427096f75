package com.lorsator.emapp.http;

import network.AbstractResultCallback;

/**
 * Callback of HttpClient: the requester's callback (getResultType gives the answer type,
 * onSuccess/onFailure/onError as in network.ResultCallback) plus onMessage for the caller.
 */
public abstract class HttpCallback<T> extends AbstractResultCallback<T> {

    public abstract void onMessage(String message);
}

package com.lorsator.emapp.communication.request;

/**
 * Completion of a request sent through RequestSender; result is null when the request failed.
 */
public interface RequestCallback<R> {
    void onRequestCompleted(R result);
}

package com.lorsator.emapp.communication.request;

import com.lorsator.emapp.communication.bean.Request;

/**
 * One transport to a device. RequestDispatcher calls receiveData(sendData(request), request) on a
 * worker thread; an exception there completes the request with null.
 *
 * @param <T> what the transport gets back
 * @param <R> what the request's callback receives
 */
public interface IDataRequest<T, R> {

    T sendData(Request request);

    R receiveData(T reply, Request request);
}

/*
 * Callback receiving a request's outcome as a response, a signal or an error; each method may
 * rethrow.
 */
package com.avast.cloud;

public interface ResponseListener {
    public Object onResponse(Object result) throws Exception;

    public Object onSignal(Signal signal) throws Signal;

    public Object onError(Throwable throwable) throws Throwable;
}

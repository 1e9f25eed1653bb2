/*
 * Listener that returns each response unchanged and rethrows any signal or error as given. It
 * holds no state, so the single shared INSTANCE can be used everywhere.
 */
package com.avast.cloud;

public class IdentityResponseListener implements ResponseListener {

    public static final IdentityResponseListener INSTANCE = new IdentityResponseListener();

    @Override
    public Object onResponse(Object response) {
        return response;
    }

    @Override
    public Object onSignal(Signal signal) throws Signal {
        throw signal;
    }

    @Override
    public Object onError(Throwable error) throws Throwable {
        throw error;
    }
}

/*
 * Sink listener that ignores both success and failure, for writes whose outcome needs no handling.
 */
package com.avast.cloud;

public class SinkListenerImpl implements Sink.Listener {

    @Override
    public void onSuccess(Connection connection) throws Exception {

    }

    @Override
    public void onFailure(Connection connection, Throwable cause) throws Exception {

    }
}

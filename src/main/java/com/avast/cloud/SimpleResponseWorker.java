/*
 * Request worker that writes an already built response to the connection's sink when run, with no
 * real session and no order key.
 */
package com.avast.cloud;

import java.io.Closeable;
import java.io.IOException;

public class SimpleResponseWorker implements RequestWorker {

    /**
     * Placeholder session whose close does nothing.
     */
    private static final Closeable NULL_SESSION = new Closeable() {

        @Override
        public void close() throws IOException {

        }
    };

    private final Connection connection;

    private final Object response;

    public SimpleResponseWorker(Connection connection, Object response) {
        this.connection = connection;
        this.response = response;
    }

    @Override
    public Closeable getSession() {
        return NULL_SESSION;
    }

    @Override
    public boolean isAsynchronous() {
        return false;
    }

    @Override
    public Object getOrderKey() {
        return null;
    }

    @Override
    public void run() {
        try {
            Sink sink = connection.getSink();
            // Passes getCloseListener(false) as the write listener; checked exceptions are wrapped
            // in RuntimeException because run cannot throw them.
            sink.write(response, sink.getCloseListener(false));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

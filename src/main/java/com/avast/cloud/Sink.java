/*
 * Output side of a connection: writes a message and reports success or failure to a listener,
 * whose callbacks receive the connection and may throw.
 */
package com.avast.cloud;

public interface Sink {

    public static interface Listener {

        void onSuccess(Connection connection) throws Exception;

        void onFailure(Connection connection, Throwable th) throws Exception;
    }

    public void write(Object message, Listener listener) throws Exception;

    public Listener getCloseListener(boolean nextCallCloses);

    public Connection getConnection();
}

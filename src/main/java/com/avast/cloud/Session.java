/*
 * Closeable per-client session with an id and client info, which runs submitted tasks and returns
 * their Futures.
 */
package com.avast.cloud;

import java.io.Closeable;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface Session extends Closeable {
    long getSessionId();

    AvastClientInfo getClientInfo();

    <T> Future<T> submitTask(Callable<T> task);
}

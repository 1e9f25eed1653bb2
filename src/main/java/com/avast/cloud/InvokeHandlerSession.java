/*
 * Session that runs submitted tasks on an executor, either one passed in or its own cached thread
 * pool. Each session gets an id from a static counter, and it reports no client info.
 */
package com.avast.cloud;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Session implementation useful when invoking a handler directly.
 */
public class InvokeHandlerSession implements Session {

    private static final AtomicLong sessionCounter = new AtomicLong();

    /**
     * The atomic counter gives distinct ids even under concurrent construction, numbered 1, 2, 3
     * in creation order.
     */
    private final long sessionId = sessionCounter.incrementAndGet();
    private final ExecutorService executor;
    private boolean ownsExecutor;

    public InvokeHandlerSession(ExecutorService executor) {
        this.executor = executor;
    }

    public InvokeHandlerSession() {
        this(Executors.newCachedThreadPool());
        // This is set after the delegated constructor runs, so only the no-argument constructor
        // marks the pool as owned.
        ownsExecutor = true;
    }

    /**
     * Shuts down the session's own thread pool; an executor given to the constructor stays running.
     */
    @Override
    public void close() throws IOException {
        if (ownsExecutor) {
            executor.shutdown();
        }
    }

    @Override
    public long getSessionId() {
        return sessionId;
    }

    @Override
    public AvastClientInfo getClientInfo() {
        return null;
    }

    @Override
    public <T> Future<T> submitTask(Callable<T> task) {
        // Once an owned pool has been shut down by close, the executor rejects new submissions.
        return executor.submit(task);
    }
}

/*
 * Runnable request task that also follows the ordered-task contract and exposes its session as a
 * Closeable.
 */
package com.avast.cloud;

import com.avast.cloud.thread.AsyncOrderedTask;

import java.io.Closeable;

public interface RequestWorker extends AsyncOrderedTask, Runnable {
    Closeable getSession();
}

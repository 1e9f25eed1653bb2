/*
 * Unit of work that is both an ordered asynchronous task and a Callable returning nothing.
 */
package com.avast.cloud.events;

import com.avast.cloud.thread.AsyncOrderedTask;

import java.util.concurrent.Callable;

public interface EventJob extends AsyncOrderedTask, Callable<Void> {

}

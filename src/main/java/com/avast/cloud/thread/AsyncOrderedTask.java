package com.avast.cloud.thread;

public interface AsyncOrderedTask {
    /**
     * Specifies, if the execution should be asynchronous.
     *
     * @return true for asynchronous execution
     */
    boolean isAsynchronous();

    /**
     * Key used to order the execution of tasks.
     *
     * @return the ordering key
     */
    Object getOrderKey();
}

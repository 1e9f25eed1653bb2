/*
 * Wraps a request job to time it, taking ordering, asynchrony and one-way flags from the inner job
 * and the start time from the caller. With autofinish the end time is stamped and the listener
 * told once call returns or throws; otherwise the caller must call finishJob itself.
 */
package com.avast.cloud;

public class TimeMeterRequestJob<RESPONSE> implements RequestJob<RESPONSE> {

    private final long startTime;

    private final boolean autofinish;

    /**
     * Volatile so a finishJob run on one thread is seen by readers of getEndTime on another; zero
     * until finished.
     */
    private volatile long endTime;

    private final RequestJob<RESPONSE> inner;

    private final Listener<RESPONSE> listener;

    public TimeMeterRequestJob(long startTime, RequestJob<RESPONSE> inner, Listener<RESPONSE> listener, boolean autofinish) {
        this.startTime = startTime;
        this.inner = inner;
        this.listener = listener;
        this.autofinish = autofinish;
    }


    @Override
    public boolean isAsynchronous() {
        return inner.isAsynchronous();
    }

    @Override
    public Object getOrderKey() {
        return inner.getOrderKey();
    }

    @Override
    public boolean isOneWay() {
        return inner.isOneWay();
    }

    @Override
    public RESPONSE call() throws Exception {
        try {
            return inner.call();
        } finally {
            if(autofinish) {
                finishJob();
            }
        }
    }

    public void finishJob() {
        this.endTime = System.currentTimeMillis();
        listener.onJobFinished(this);
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public static interface Listener<RESPONSE> {
        void onJobFinished(TimeMeterRequestJob<RESPONSE> job);
    }
}

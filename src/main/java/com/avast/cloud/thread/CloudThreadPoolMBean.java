package com.avast.cloud.thread;

import java.util.concurrent.TimeUnit;

public interface CloudThreadPoolMBean {
    /**
     * current length of the queue
     *
     * @return number of queued tasks
     */
    int getQueueSize();

    long getCompletedTaskCount();

    long getRejectedCount();

    int getCorePoolSize();

    int getMaximumPoolSize();

    long getKeepAliveTime(TimeUnit unit);

    int getPoolSize();

    int getActiveCount();

    int getLargestPoolSize();

    long getTaskCount();
}

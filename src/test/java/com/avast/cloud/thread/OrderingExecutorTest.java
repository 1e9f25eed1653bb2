package com.avast.cloud.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class OrderingExecutorTest {

    @Test
    public void sameKeyRunsInOrderEvenAfterAFailure() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        OrderingExecutor executor = new OrderingExecutor(pool);
        final List<Integer> seen = new CopyOnWriteArrayList<Integer>();
        final CountDownLatch done = new CountDownLatch(1);
        for (int i = 0; i < 100; i++) {
            final int n = i;
            executor.execute(new Runnable() {
                public void run() {
                    seen.add(n);
                    if (n == 10) {
                        throw new IllegalStateException("task fails");
                    }
                    if (n == 99) {
                        done.countDown();
                    }
                }
            }, "key");
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        for (int i = 0; i < 100; i++) {
            assertEquals(i, (int) seen.get(i));
        }
        pool.shutdown();
    }

    @Test(expected = java.util.concurrent.RejectedExecutionException.class)
    public void rejectionReachesTheCaller() {
        ExecutorService pool = Executors.newSingleThreadExecutor();
        pool.shutdown();
        new OrderingExecutor(pool).execute(new Runnable() {
            public void run() {
            }
        }, "key");
    }
}

/*
 * Collects request and connection statistics and exposes them through the management interface.
 * Each finished job's duration, end time minus start time, is placed by getBasket into one of nine
 * counters keyed 25, 50, 100 … 6400. countersAsMap holds the same counter objects by key, so the
 * histogram and cumulative views read live counts. Error tallies sit in a map of counters guarded
 * by a read-write lock, with the total entry created up front. A one-thread scheduled pool,
 * started from the constructor, turns the running request count into a per-second rate once a
 * second.
 */
package com.avast.cloud;

import com.avast.cloudutils.col.AtomicLongMapWrapper;
import com.avast.util.NamedThreadFactory;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class RequestDiagnostics implements TimeMeterRequestJob.Listener, RequestDiagnosticsMBean, ErrorMonitor, ConnectionMonitor {

    public final static int SEED = 25;
    public final static int POTENTIAL = 9;
    /**
     * MAX_BASKET is the last basket's key, 25 * 2^8 = 6400. The keys are SEED doubled POTENTIAL -
     * 1 times, and the clamp of 8 in getBasket equals POTENTIAL - 1.
     */
    public final static int MAX_BASKET = SEED * (1 << (POTENTIAL - 1));

    private final AtomicLong[] counters = new AtomicLong[POTENTIAL];
    /**
     * Holds the same AtomicLong objects as counters, keyed by basket bound, so the map-based views
     * see every increment.
     */
    private final Map<Integer, AtomicLong> countersAsMap = Maps.newHashMap();
    private final AtomicLong requestCounter = new AtomicLong();
    private final AtomicLong openedConnectionCounter = new AtomicLong();
    private final AtomicLong closedConnectionCounter = new AtomicLong();

    /**
     * Written only by the monitor task: lastRequestCount is requestCounter as of the previous
     * tick, and requestsPerSecond is the growth since then.
     */
    private final AtomicLong lastRequestCount = new AtomicLong(0);
    private final AtomicLong requestsPerSecond = new AtomicLong(0);

    private final ReadWriteLock errorCountersLock;
    private final Map<String, AtomicLong> errorCounters;

    private ScheduledExecutorService pool;

    public RequestDiagnostics() {
        errorCountersLock = new ReentrantReadWriteLock();
        errorCounters = new HashMap<String, AtomicLong>();

        errorCounters.put(TOTAL_ERROR_KEY, new AtomicLong());

        // The key for index i is SEED * 2^i, so index 0 is 25 and index 8 is 6400, matching
        // MAX_BASKET.
        int b = SEED;
        for (int i = 0; i < counters.length; i++) {
            counters[i] = new AtomicLong();
            countersAsMap.put(b, counters[i]);

            b *= 2;
        }
        // Scheduling starts inside the constructor with no initial delay, so the first tick runs
        // at once and the rate reads 0 until requests arrive.
        createMonitor();
    }

    private void createMonitor() {
        // Only run is used, as the scheduled task; the pool's thread factory supplies the thread
        // that executes it.
        final Thread cntMonitor = new Thread("RequestCountMonitor") {
            @Override
            public void run() {
                // Example: a count of 120 at the previous tick and 150 now gives 30 requests per
                // second.
                requestsPerSecond.set(requestCounter.get() - lastRequestCount.get());
                lastRequestCount.set(requestCounter.get());
            }
        };
        pool = Executors.newScheduledThreadPool(1, new NamedThreadFactory("RequestCountMonitorPool"));
        pool.scheduleAtFixedRate(cntMonitor, 0, 1, TimeUnit.SECONDS);

    }

    @Override
    public void onJobFinished(TimeMeterRequestJob job) {
        long delta = job.getEndTime() - job.getStartTime();

        int i = getBasket(delta);
        counters[i].incrementAndGet();

        requestCounter.incrementAndGet();
    }

    /**
     * Counts how many halvings delta / 25 needs to reach zero. Delta 0–24 gives 0, 25–49 gives 1,
     * 50–99 gives 2, and 100–199 gives 3. So index i ≥ 1 covers [25·2^(i-1), 25·2^i), and its key
     * is the exclusive upper bound. A negative delta also lands in index 0.
     */
    static int getBasket(long delta) {
        long n = delta / SEED;
        int i = 0;
        while (n > 0) {
            n >>= 1;
            i++;
        }
        // Deltas of 3200 and above all fall into index 8, key 6400, so that basket has no upper
        // bound.
        return i > 8 ? 8 : i;
    }

    @Override
    public Map<Integer, Long> getAbsoluteDurationBaskets() {
        // transformEntries yields a view over the live counters, and copying it into a TreeMap
        // fixes the counts and sorts the keys in ascending order.
        return new TreeMap<Integer, Long>(Maps.transformEntries(countersAsMap, new Maps.EntryTransformer<Integer, AtomicLong, Long>() {
            @Override
            public Long transformEntry(Integer key, AtomicLong value) {
                return value.get();
            }}));
    }

    @Override
    public Map<Integer, Float> getRelativeDurationBaskets() {
        HashMap<Integer, AtomicLong> clone = Maps.newHashMap(countersAsMap);

        // Sums every basket. With no requests the total is 0, and every share is 0f / 0f, which is
        // NaN.
        final AtomicLong total = new AtomicLong();
        for (AtomicLong basket : clone.values()) {
            total.addAndGet(basket.get());
        }

        return new TreeMap<Integer, Float>(Maps.transformEntries(clone, new Maps.EntryTransformer<Integer, AtomicLong, Float>() {
            @Override
            public Float transformEntry(Integer key, AtomicLong value) {
                return value.get() / (total.floatValue());
            }}));
    }

    @Override
    public Map<Integer, Long> getAbsoluteDurationPercentiles() {
        // Running sums in ascending key order: counts 2, 3, 0 … give {25: 2, 50: 5, 100: 5, …},
        // and the 6400 entry is the total number of requests.
        Map<Integer, Long> percMap = new TreeMap<Integer, Long>();

        long perc = 0;
        int b = SEED;
        for (AtomicLong counter : counters) {
            perc += counter.get();
            percMap.put(b, perc);

            b *= 2;
        }

        return percMap;
    }

    @Override
    public Map<Integer, Float> getRelativeDurationPercentiles() {
        Map<Integer, Long> absPerc = getAbsoluteDurationPercentiles();
        // The cumulative value at MAX_BASKET is the total, so each share runs up to 1.0 at 6400.
        // With no requests every value is NaN.
        final long total = absPerc.get(MAX_BASKET);

        return new TreeMap<Integer, Float>(Maps.transformEntries(absPerc, new Maps.EntryTransformer<Integer, Long, Float>() {
            @Override
            public Float transformEntry(Integer key, Long value) {
                return ((float)value)/total;
            }}));
    }

    @Override
    public long getRequestCount() {
        return requestCounter.get();
    }

    @Override
    public void updateErrorCounters(String errorKey) {
        // The read lock is enough for lookups and increments, since the counters are atomic. Only
        // inserting a new key changes the map and needs the write lock.
        errorCountersLock.readLock().lock();
        try {
            AtomicLong totalErrCounter = errorCounters.get(TOTAL_ERROR_KEY);
            totalErrCounter.incrementAndGet();

            AtomicLong errCounter = errorCounters.get(errorKey);
            if (errCounter == null) {
                // A ReentrantReadWriteLock cannot turn a held read lock into a write lock, so the
                // read lock is released before the write lock is taken.
                errorCountersLock.readLock().unlock(); // cannot upgrade lock -> unlock first
                errorCountersLock.writeLock().lock();
                try {
                    // Checked again because another thread may have inserted the same key between
                    // the unlock and the write lock.
                    errCounter = errorCounters.get(errorKey);
                    if (errCounter == null) {
                        errCounter = new AtomicLong();
                        errorCounters.put(errorKey, errCounter);
                    }
                } finally {
                    // Takes the read lock back before releasing the write lock, which this lock
                    // type allows. The outer finally then releases exactly one read lock on both
                    // branches.
                    errorCountersLock.readLock().lock();
                    errorCountersLock.writeLock().unlock();
                }
            }

            errCounter.incrementAndGet();
        } finally {
            errorCountersLock.readLock().unlock();
        }
    }

    @Override
    public Map<String, Long> getErrorCounters() {
        errorCountersLock.readLock().lock();
        try {
            // The copy is built while the read lock is held, so no key can be inserted while the
            // entries are read.
            return new HashMap<String, Long>(new AtomicLongMapWrapper<String>(errorCounters));
        } finally {
            errorCountersLock.readLock().unlock();
        }
    }

    @Override
    public long getConnectionReset() {
        return getErrorCounter(CONNECTION_RESET_ERROR_KEY);
    }

    @Override
    public long getTotalErrors() {
        return getErrorCounter(TOTAL_ERROR_KEY);
    }

    /**
     * A key with no errors yet gives 0. The total key always exists from the constructor.
     */
    private long getErrorCounter(String errorKey) {
        errorCountersLock.readLock().lock();
        try {
            AtomicLong totalErr = errorCounters.get(errorKey);
            return totalErr == null ? 0 : totalErr.get();
        } finally {
            errorCountersLock.readLock().unlock();
        }
    }

    @Override
    public void onConnectionOpen(Connection connection) {
        openedConnectionCounter.incrementAndGet();
    }

    @Override
    public void onConnectionClosed(Connection connection) {
        closedConnectionCounter.incrementAndGet();
    }

    @Override
    public long getOpenedConnections() {
        return openedConnectionCounter.get();
    }

    @Override
    public long getClosedConnections() {
        return closedConnectionCounter.get();
    }

    @Override
    public long getRequestsPerSecond() {
        return requestsPerSecond.get();
    }
}

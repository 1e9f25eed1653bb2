/*
 * Runs tasks on a ThreadPoolExecutor whose core size is tuned at run time from the age of the task
 * at the head of the queue. execute wraps each task in a WrappedTask that records its creation
 * time and renames the worker thread while the task runs. checkQueue runs before every task and
 * from a 100 ms monitor, and raises the core size when the head has waited past maxTasksAge. A
 * second monitor, running at the keep-alive period, lowers the core size by a quarter while few
 * threads are busy. planMonitorThread starts both monitors from the constructor, the pool
 * registers itself as a JMX MBean under the given name, and adjLock guards the size changes.
 */
package com.avast.cloud.thread;

import com.avast.util.NamedThreadFactory;
import com.google.common.util.concurrent.RateLimiter;

import java.lang.management.ManagementFactory;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ThreadPool that makes sure, the pool doesn't get stuck on long tasks.
 * When queued tasks get older than the allowed age, the core pool size is raised (up to the maximum pool size);
 * when threads stay idle, it is lowered again, but not below the starting core pool size.
 */


public class CloudThreadPool extends ThreadPoolExecutor implements CloudThreadPoolMBean {
    private static Logger LOGGER = LoggerFactory.getLogger(CloudThreadPool.class);

    public static final int DEFAULT_CORE_POOL_SIZE = 50;

    protected final BlockingQueue<Runnable> workQueue;

    private final String poolName;

    /**
     * Five permits per second; checkQueue takes a missing permit as a sign that raises are coming
     * fast, and then adds two threads instead of one.
     */
    protected final RateLimiter rate = RateLimiter.create(5);

    /**
     * Guards core size changes and monitor rescheduling so the raise in checkQueue and the shrink
     * in the keep-alive monitor do not interleave.
     */
    private final ReentrantLock adjLock = new ReentrantLock();

    /**
     * Counts checks that found a too-old head task; the same task is counted again on each check
     * while it stays at the head.
     */
    protected final AtomicLong timeoutedTasks = new AtomicLong(0);

    /**
     * In ms, compared against WrappedTask.getAge.
     */
    protected final int maxTasksAge;
    /**
     * Capacity of the queue, computed in the constructor as size plus remaining capacity; a value
     * of 0 or less makes checkQueue skip its work.
     */
    protected final int queueSize;

    protected final int startCorePoolSize;

    /**
     * ms
     */
    protected final AtomicLong lastChecked = new AtomicLong(0);

    /**
     * Period in ms of the queue monitor, and also the minimum gap it keeps after the last
     * checkQueue.
     */
    protected final int queueCheckPeriod = 100;
    private ScheduledFuture<?> keepaliveMonitoringTask;
    private ScheduledFuture<?> queueMonitoringTask;
    private final AtomicLong rejectedCounter = new AtomicLong();
    /**
     * Period of the shrink monitor, not the idle timeout of the workers, which the constructor
     * sets to 0.
     */
    protected long keepAliveTime;
    protected TimeUnit keepAliveUnit;


    public CloudThreadPool(int startCorePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit keepAliveUnit,
                           BlockingQueue<Runnable> workQueue, int maxTasksAge, String poolName, String jmxName) {
        // The executor itself gets a keep-alive of 0 seconds; keepAliveTime only drives the shrink
        // monitor.
        super(startCorePoolSize, maximumPoolSize, 0l, TimeUnit.SECONDS, workQueue, new NamedThreadFactory(poolName));
        this.startCorePoolSize = startCorePoolSize;
        this.keepAliveTime = keepAliveTime;
        this.keepAliveUnit = keepAliveUnit;
        this.workQueue = workQueue;

        this.maxTasksAge = maxTasksAge;
        this.poolName = poolName;
        // Rejected tasks are counted for getRejectedCount and then still thrown as
        // RejectedExecutionException by AbortPolicy.
        setRejectedExecutionHandler(new AbortPolicy() {

            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                rejectedCounter.incrementAndGet();
                super.rejectedExecution(r, executor);
            }
        });
        registerJMX(jmxName);
        planMonitorThread();

        // For an ArrayBlockingQueue of 1000 this gives 1000; for a SynchronousQueue it gives 0,
        // and queue checks are then skipped.
        queueSize = workQueue.size() + workQueue.remainingCapacity();
    }

    /**
     * On the first call, when there is no shrink task yet, starts a supervisor that runs at once
     * and then every minute. It restarts the shrink task if that task has finished, and creates
     * the queue monitor (first run after 1 s, then every 100 ms) if it is missing or finished.
     * Every call then schedules a new shrink task from the current keepAliveTime and
     * keepAliveUnit; later calls, as from setKeepAliveTime, first cancel the old one without
     * interrupting it.
     */
    private void planMonitorThread() {
        synchronized (adjLock) {
            if (keepaliveMonitoringTask != null) {
                keepaliveMonitoringTask.cancel(false);
            } else {
                Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors()).scheduleAtFixedRate(new Runnable() {

                    @Override
                    public void run() {
                        synchronized (adjLock) {
                            if (keepaliveMonitoringTask == null || keepaliveMonitoringTask.isDone()) {
                                planMonitorThread();
                            }
                            if (queueMonitoringTask == null || queueMonitoringTask.isDone()) {
                                queueMonitoringTask = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(
                                        "cloudthreadpool-queueMonitoring")).scheduleAtFixedRate(new Runnable() {

                                    @Override
                                    public void run() {
                                        LOGGER.trace("Watcher thread running");
                                        // beforeExecute also calls checkQueue and updates
                                        // lastChecked, so the monitor only checks when no task has
                                        // started for 100 ms.
                                        if (System.currentTimeMillis() - lastChecked.get() >= queueCheckPeriod) {
                                            checkQueue();
                                        }
                                    }
                                }, 1000, queueCheckPeriod, TimeUnit.MILLISECONDS);
                            }
                        }

                    }
                }, 0, 1, TimeUnit.MINUTES);

            }
            keepaliveMonitoringTask = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("cloudthreadpool-monitoring")).scheduleAtFixedRate(
                    new Runnable() {

                        @Override
                        public void run() {
                            LOGGER.debug("Checking optimal threadpool size");
                            // Shrinks to three quarters, truncated, only while fewer threads are
                            // busy than that and the result stays above startCorePoolSize. Core 80
                            // with start 50 gives 60; from 60 the next step gives 45, which is not
                            // above 50, so the size stays 60.
                            int c = (int) (getCorePoolSize() * 0.75);
                            if (getActiveCount() < c && c > startCorePoolSize) {
                                adjLock.lock();
                                try {
                                    setCorePoolSize(c);
                                    LOGGER.info("Reducing number or cloudpool threads to " + c);
                                } finally {
                                    adjLock.unlock();
                                }
                            }
                            if (LOGGER.isDebugEnabled()) {
                                // Math.max keeps the percentage from dividing by zero while the
                                // pool has no threads.
                                LOGGER.debug("Active threads: " + getActiveCount() + " (" + 100 * getActiveCount() / Math.max(1, getPoolSize()) + "%)");
                            }
                        }
                    }, keepAliveTime, keepAliveTime, keepAliveUnit);
        }
    }

    /**
     * A bad name or a failed registration, including a second pool under the same name, becomes a
     * RuntimeException thrown out of the constructor.
     */
    private void registerJMX(String jmxName) {
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName threadPoolName = new ObjectName(jmxName);
            mbs.registerMBean(this, threadPoolName);
        } catch (MalformedObjectNameException e) {
            throw new RuntimeException(e);
        } catch (InstanceAlreadyExistsException e) {
            throw new RuntimeException(e);
        } catch (MBeanRegistrationException e) {
            throw new RuntimeException(e);
        } catch (NotCompliantMBeanException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        // Runs on the worker thread before every task, so a busy pool checks its queue far more
        // often than every 100 ms.
        checkQueue();
        super.beforeExecute(t, r);
    }

    private void checkQueue() {
        // Without a positive capacity no fill percentage can be computed, so the whole check, age
        // test included, is skipped.
        if (queueSize <= 0) {// unbound
            LOGGER.trace("Queue size is <=0, skipping the check");
            return;
        }
        lastChecked.set(System.currentTimeMillis());
        LOGGER.trace("Checking the queue");
        try {
            Runnable head = workQueue.peek();
            // Only a WrappedTask carries a creation time; a head of any other type is not aged.
            if (head != null && head instanceof WrappedTask) {
                long age = ((WrappedTask) head).getAge();
                if (age >= maxTasksAge) {
                    long t = timeoutedTasks.incrementAndGet();
                    LOGGER.debug("Too old task in queue detected (" + age + " ms, timeoutedTasks=" + t + ")");
                    adjLock.lock();
                    try {
                        // Raises on every 100th too-old detection, or at once when the head has
                        // waited at least five times the limit: with maxTasksAge 1000, an age of
                        // 5200 ms gives 5 and raises.
                        if ((t) % 100 == 0 || age / maxTasksAge >= 5) {
                            boolean canRaise = getCorePoolSize() < getMaximumPoolSize();
                            if (canRaise) {
                                int thsCount = getCorePoolSize() + 1;
                                // With no permit left, more than five raises came within about a
                                // second, so this one adds two threads: core 50 becomes 52, then
                                // is capped at the maximum pool size.
                                if (!rate.tryAcquire()) {
                                    thsCount++;
                                }
                                thsCount = Math.min(thsCount, getMaximumPoolSize());
                                setCorePoolSize(thsCount);
                                // At debug level the info message also carries the timed-out
                                // count.
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.info("Slow processing detected, raising number of cloudpool threads to " + thsCount + "  (timeoutedTasks=" + t
                                            + ")");
                                } else {
                                    LOGGER.info("Slow processing detected, raising number of cloudpool threads to " + thsCount);
                                }

                            } else {
                                LOGGER.warn("Cloudpool is on maximum " + getMaximumPoolSize() + " threads active!");
                            }
                        }
                    } finally {
                        adjLock.unlock();
                    }

                }

            }

            final int size = workQueue.size();
            // With queueSize 1000, 400 queued tasks give 40 and log a warning; 300 give 30 and
            // only a trace.
            final int filledPerc = 100 * size / queueSize;
            if (filledPerc > 30) {
                LOGGER.warn("Queue is " + filledPerc + "% full (" + size + " tasks)");
            } else {
                LOGGER.trace("Queue is " + filledPerc + "% full (" + size + " tasks)");
            }
        } catch (Exception e) {
            LOGGER.warn("Error while detecting tasks age", e);
        }
    }

    @Override
    public void execute(Runnable command) {
        // Tasks handed in here, including the FutureTask built by submit, are wrapped, so their
        // wait in the queue is aged by checkQueue.
        super.execute(wrap(command));
    }

    /**
     * The task is not wrapped here: its failure must reach the returned Future. execute wraps the
     * Future's task.
     */
    @Override
    public Future<?> submit(Runnable task) {
        return super.submit(task);
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result) {
        return super.submit(task, result);
    }

    @Override
    public <T> Future<T> submit(final Callable<T> task) {
        // The callable is wrapped for thread renaming, and the wrapper rethrows its exception so
        // it still reaches the Future; execute then wraps the resulting FutureTask again.
        return super.submit(wrap(task));
    }

    /**
     * Renames the worker thread to poolName, a colon and the task's toString while the task runs,
     * and restores the old name in finally even when the task throws. If the name already matches,
     * or a SecurityException blocks renaming, the task runs under the current name and nothing is
     * restored.
     */
    private <T> Callable<T> wrap(final Callable<T> task) {
        return new Callable<T>() {
            @Override
            public T call() throws Exception {
                final Thread currentThread = Thread.currentThread();
                final String oldThreadName = currentThread.getName();
                final String newThreadName = poolName + ':' + task.toString();
                boolean renamed = false;

                if (!oldThreadName.equals(newThreadName)) {
                    try {
                        currentThread.setName(newThreadName);
                        renamed = true;
                    } catch (SecurityException e) {
                        LOGGER.debug("Failed to rename a thread due to security restriction.", e);
                    }
                }

                try {
                    return task.call();
                } finally {
                    if (renamed) {
                        currentThread.setName(oldThreadName);
                    }
                }
            }
        };
    }

    /**
     * Adapts the Runnable to a Callable so it gets the same renaming, then returns a WrappedTask
     * whose run logs and swallows any Exception, so the failure does not propagate to the worker
     * thread.
     */
    private WrappedTask wrap(final Runnable task) {
        Callable<Object> wrap = wrap(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                task.run();
                return null;
            }
        });

        return new WrappedTask() {

            @Override
            public void run() {
                try {
                    wrap.call();
                } catch (Exception e) {
                    LOGGER.error("Error in task:", e);
                }
            }
        };

    }

    @Override
    public int getQueueSize() {
        return workQueue.size();
    }

    @Override
    public long getRejectedCount() {
        return rejectedCounter.get();
    }

    /**
     * created is set when the wrapper is built in execute, so getAge, in ms from
     * System.currentTimeMillis, counts the time spent in the queue.
     */
    abstract class WrappedTask implements Runnable {
        private final long created = System.currentTimeMillis();

        public long getCreated() {
            return created;
        }

        public long getAge() {
            return System.currentTimeMillis() - created;
        }
    }

    @Override
    public long getKeepAliveTime(TimeUnit unit) {
        return unit.convert(keepAliveTime, keepAliveUnit);
    }

    @Override
    public void setKeepAliveTime(long time, TimeUnit unit) {
        // Does not call the superclass setter, so the executor's own keep-alive stays 0; only the
        // shrink monitor is rescheduled.
        this.keepAliveTime = time;
        this.keepAliveUnit = unit;
        planMonitorThread();
    }

}

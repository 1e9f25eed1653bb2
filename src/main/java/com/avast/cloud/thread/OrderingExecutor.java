/*
 * Builds per-key serial queues on top of any Executor. keyedTasks maps each key with pending work
 * to its FIFO queue, and one OrderedTask per key is handed to the delegate to drain that queue,
 * one task per delegate run. The head of a queue stays in place while it runs, so a key is in the
 * map while its runner is scheduled or running.
 */
package com.avast.cloud.thread;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;

/**
 * Runs tasks of the same order key one at a time, in the order they were submitted. Tasks without
 * a key go straight to the delegate.
 */
public class OrderingExecutor implements Executor {

    private final Executor delegate;
    /**
     * Guarded by its own monitor; every read and write of it below synchronizes on it.
     */
    private final Map<Object, Queue<Runnable>> keyedTasks = new HashMap<Object, Queue<Runnable>>();

    public OrderingExecutor(Executor delegate) {
        this.delegate = delegate;
    }

    @Override
    public void execute(Runnable task) {
        delegate.execute(task);
    }

    public void execute(Runnable task, Object orderKey) {
        if (orderKey == null) {
            delegate.execute(task);
            return;
        }
        boolean first;
        synchronized (keyedTasks) {
            Queue<Runnable> queue = keyedTasks.get(orderKey);
            // Only the submission that creates the queue starts a runner; later submissions just
            // append, and the running runner picks them up.
            first = queue == null;
            if (first) {
                queue = new ArrayDeque<Runnable>();
                keyedTasks.put(orderKey, queue);
            }
            queue.add(task);
        }
        if (first) {
            try {
                delegate.execute(new OrderedTask(orderKey));
            } catch (RuntimeException e) {
                synchronized (keyedTasks) {
                    // If the delegate rejects the runner, the key is removed so that a later
                    // submission starts a new one.
                    keyedTasks.remove(orderKey);
                }
                throw e;
            }
        }
    }

    private class OrderedTask implements Runnable {
        private final Object key;

        OrderedTask(Object key) {
            this.key = key;
        }

        @Override
        public void run() {
            Runnable task;
            synchronized (keyedTasks) {
                // peek, not poll: the task stays at the head, so execute sees an existing queue
                // and does not start a second runner.
                task = keyedTasks.get(key).peek();
            }
            try {
                task.run();
            } finally {
                boolean more;
                synchronized (keyedTasks) {
                    Queue<Runnable> queue = keyedTasks.get(key);
                    queue.poll();
                    more = !queue.isEmpty();
                    if (!more) {
                        keyedTasks.remove(key);
                    }
                }
                if (more) {
                    // The same runner is resubmitted for the next task instead of looping. For
                    // example, tasks A and B for key k take two delegate runs, and B starts only
                    // after A finishes.
                    delegate.execute(this);
                }
            }
        }
    }
}

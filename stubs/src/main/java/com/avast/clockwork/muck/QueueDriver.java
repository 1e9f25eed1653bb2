// Stand-in for the clockwork library's queue driver (not served by any registry).
package com.avast.clockwork.muck;

import com.avast.clockwork.KeyValue;
import com.avast.clockwork.LoadBalancer;
import com.avast.clockwork.shuffle.ReadOnlyQueue;
import com.google.common.base.Function;

import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * run() polls the queues in turn and sends every element into the load balancer until stop().
 * The mucker, mergers, haystack, indexer and their settings are accepted and not used: the
 * merging and indexing on disk is not rebuilt.
 */
public class QueueDriver<T> implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(QueueDriver.class);

    private final List<ReadOnlyQueue<Iterator<T>>> queues;
    private volatile boolean stopped;
    // Set by QueueDriverProvider after createQueueDriver.
    LoadBalancer<Object, Object> balancer;
    Function<? super T, ? extends KeyValue<?, ?>> keyValueFunction;

    public QueueDriver(List<ReadOnlyQueue<Iterator<T>>> queues, AbstractMucker mucker, Merger<T> preMerger, Merger<T> merger,
                       HayStackPersistence hayStackPersistence, int premergeFactor, long invalidRecordsAllowed,
                       Indexer<T> indexer, int pipelineQueueCapacity, int trackInputQueueCapacity) {
        this.queues = queues;
    }

    @Override
    public void run() {
        while (!stopped) {
            boolean polled = false;
            try {
                for (ReadOnlyQueue<Iterator<T>> queue : queues) {
                    Iterator<T> elements = queue.poll();
                    if (elements != null) {
                        polled = true;
                        while (elements.hasNext()) {
                            KeyValue<?, ?> keyValue = keyValueFunction.apply(elements.next());
                            balancer.send(keyValue.getKey(), keyValue.getValue(), null);
                        }
                    }
                }
                if (!polled) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                LOGGER.error("Queue driving failed", e);
            }
        }
    }

    public void stop() {
        stopped = true;
    }
}

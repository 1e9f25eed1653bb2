// Stand-in for the clockwork library's load balancer (not served by any registry).
package com.avast.clockwork;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs records on concurrency daemon workers, each with its own bounded queue and its own
 * execution. The partition function (modulo concurrency) picks the worker, so records of one
 * partition are executed in the order sent.
 */
public class LoadBalancer<K, V> {

    private static final Logger LOGGER = LoggerFactory.getLogger(LoadBalancer.class);

    private final BlockingQueue<Object[]>[] queues;
    private final PartitionFunction<K, V, Integer> partitionFunction;

    @SuppressWarnings("unchecked")
    public LoadBalancer(String jobName, int concurrency, int maxQueueCapacity, Execution.Builder executionBuilder,
                        PartitionFunction<K, V, Integer> partitionFunction) {
        this.partitionFunction = partitionFunction;
        queues = new BlockingQueue[concurrency];
        for (int i = 0; i < concurrency; i++) {
            final BlockingQueue<Object[]> queue = new ArrayBlockingQueue<Object[]>(maxQueueCapacity);
            final Execution execution = executionBuilder.build();
            queues[i] = queue;
            Thread worker = new Thread(jobName + "-" + i) {
                @Override
                public void run() {
                    while (true) {
                        try {
                            Object[] record = queue.take();
                            execution.execute(record[0], record[1], record[2]);
                        } catch (Exception e) {
                            LOGGER.error("Record execution failed", e);
                        }
                    }
                }
            };
            worker.setDaemon(true);
            worker.start();
        }
    }

    /**
     * Blocks while the worker's queue is full.
     */
    public void send(K key, V value, Object attachment) throws Exception {
        queues[partitionFunction.getPartition(key, value, queues.length)].put(new Object[]{key, value, attachment});
    }
}

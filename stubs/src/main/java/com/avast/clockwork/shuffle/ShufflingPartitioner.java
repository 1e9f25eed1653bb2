// Stand-in for the clockwork library's shuffling partitioner (not served by any registry).
package com.avast.clockwork.shuffle;

import com.avast.clockwork.AbstractPartitioner;
import com.avast.clockwork.Context;
import com.avast.clockwork.PartitionFunction;
import com.avast.clockwork.Partitioner;
import com.avast.clockwork.Reducer;
import com.avast.clockwork.proto.Mr;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gathers records per partition, keys sorted by keyComparator and values in collections of
 * valueCollectionFactory. Flushes every partition to the writer (through the combiner when there
 * is one) once maxRecordCount records are held, every shuffleDelayInMs, and on close.
 */
public class ShufflingPartitioner<K, V, P> extends AbstractPartitioner<K, V, P> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ShufflingPartitioner.class);

    private final Comparator<K> keyComparator;
    private final ValueCollectionFactory<V> valueCollectionFactory;
    private final SortedRecordsWriter<K, V, P> recordsWriter;
    private final long maxRecordCount;
    private final Reducer<K, V, K, V> combiner;
    private final ScheduledFuture<?> schedule;
    private Map<P, TreeMap<K, Collection<V>>> partitions = new HashMap<P, TreeMap<K, Collection<V>>>();
    private long recordCount;
    private long batchId;
    private volatile boolean debugEnabled;

    public ShufflingPartitioner(PartitionFunction<K, V, P> partitionFunction, Comparator<K> keyComparator,
                                ValueCollectionFactory<V> valueCollectionFactory, SortedRecordsWriter<K, V, P> recordsWriter,
                                int modulo, long maxRecordCount, long shuffleDelayInMs, Reducer<K, V, K, V> combiner,
                                ScheduledExecutorService shuffleExecutor) {
        super(partitionFunction, modulo);
        this.keyComparator = keyComparator;
        this.valueCollectionFactory = valueCollectionFactory;
        this.recordsWriter = recordsWriter;
        this.maxRecordCount = maxRecordCount;
        this.combiner = combiner;
        schedule = shuffleExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    flush();
                } catch (Exception e) {
                    LOGGER.error("Shuffle flush failed", e);
                }
            }
        }, shuffleDelayInMs, shuffleDelayInMs, TimeUnit.MILLISECONDS);
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    /**
     * This partitioner itself: records given to it are shuffled.
     */
    public Partitioner<K, V> getMetaPartitioner() {
        return this;
    }

    @Override
    protected synchronized void writeToPartition(P partition, K key, V value, Context context) throws Exception {
        TreeMap<K, Collection<V>> records = partitions.get(partition);
        if (records == null) {
            records = new TreeMap<K, Collection<V>>(keyComparator);
            partitions.put(partition, records);
        }
        add(records, key, value);
        if (++recordCount >= maxRecordCount) {
            flush();
        }
    }

    @Override
    public void close() throws Exception {
        schedule.cancel(false);
        flush();
    }

    private void add(TreeMap<K, Collection<V>> records, K key, V value) {
        Collection<V> values = records.get(key);
        if (values == null) {
            values = valueCollectionFactory.createValueCollection();
            records.put(key, values);
        }
        values.add(value);
    }

    private synchronized void flush() throws Exception {
        Map<P, TreeMap<K, Collection<V>>> batch = partitions;
        partitions = new HashMap<P, TreeMap<K, Collection<V>>>();
        recordCount = 0;
        for (Map.Entry<P, TreeMap<K, Collection<V>>> entry : batch.entrySet()) {
            TreeMap<K, Collection<V>> records = combiner == null ? entry.getValue() : combine(entry.getValue());
            Mr.BatchMetadata.Builder metadata = Mr.BatchMetadata.newBuilder().setBatchId(++batchId).setTimestamp(System.currentTimeMillis());
            if (entry.getKey() instanceof Integer) {
                metadata.setPartition((Integer) entry.getKey());
            }
            if (debugEnabled) {
                LOGGER.info("Flushing batch {} of partition {} (#keys={})", batchId, entry.getKey(), records.size());
            }
            recordsWriter.write(entry.getKey(), records, metadata.build());
        }
    }

    private TreeMap<K, Collection<V>> combine(TreeMap<K, Collection<V>> records) throws Exception {
        final TreeMap<K, Collection<V>> combined = new TreeMap<K, Collection<V>>(keyComparator);
        Context context = new Context() {
            @Override
            @SuppressWarnings("unchecked")
            public void write(Object key, Object value) {
                add(combined, (K) key, (V) value);
            }

            @Override
            public Object getAttachment() {
                return null;
            }
        };
        for (Map.Entry<K, Collection<V>> record : records.entrySet()) {
            combiner.reduce(record.getKey(), record.getValue(), context);
        }
        return combined;
    }
}

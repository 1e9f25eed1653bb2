/*
 * Configures a ShufflingPartitioner for ByteString records and hands back its meta partitioner.
 * Keys are spread by hash code over modulo partitions and sorted with a ByteString comparator. The
 * configured records writer writes them out. shuffleDelayInMs, maxRecordCount and the optional
 * combiner are passed to the partitioner as given. If no scheduled executor was configured, one is
 * created on first use and kept for later calls.
 */
package com.avast.cloud.mr;

import com.avast.clockwork.PartitionFunction;
import com.avast.clockwork.Partitioner;
import com.avast.clockwork.Reducer;
import com.avast.clockwork.shuffle.ShufflingPartitioner;
import com.avast.clockwork.shuffle.SortedRecordsWriter;
import com.avast.clockwork.shuffle.ValueCollectionFactory;
import com.avast.clockwork.util.ByteStringComparator;
import com.avast.clockwork.util.HashCodePartFunction;
import com.avast.syringe.Provider;
import com.avast.syringe.config.ConfigBean;
import com.avast.syringe.config.ConfigProperty;
import com.avast.util.NamedThreadFactory;
import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;

import java.util.Collection;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.PostConstruct;

@ConfigBean("ByteStringShufflingPartitioner")
public class ByteStringShufflingPartitionerFactory<K, V> implements Provider<Partitioner<K, V>> {

    @ConfigProperty
    long maxRecordCount;

    @ConfigProperty
    long shuffleDelayInMs;

    @ConfigProperty(optional = true)
    boolean debugEnabled;

    @ConfigProperty
    SortedRecordsWriter<ByteString, ByteString, Integer> recordsWriter;

    @ConfigProperty
    int modulo;

    @ConfigProperty(optional = true)
    ByteStringComparator keyComparator = new ByteStringComparator();

    @ConfigProperty(optional = true)
    Reducer<K, V, K, V> combiner;

    /**
     * Without a configured executor, the first getInstance creates a default pool.
     */
    @ConfigProperty(optional = true)
    ScheduledExecutorService shuffleExecutor;

    @SuppressWarnings("unchecked")
    @ConfigProperty(optional = true)
    private ValueCollectionFactory<V> valueCollectionFactory = new ValueCollectionFactory() {
        @Override
        public Collection createValueCollection() {
            // Values for each key are collected into a sorted set ordered by the ByteString
            // comparator, so values that compare equal collapse into one.
            return Sets.newTreeSet(new ByteStringComparator());
        }
    };

    @PostConstruct
    public void init() {
    }

    @Override
    public Partitioner<K, V> getInstance() throws Exception {
        if (shuffleExecutor == null) {
            // Stored in the field, so later calls reuse this same single-thread scheduler rather
            // than creating another.
            shuffleExecutor = Executors.newScheduledThreadPool(1, new NamedThreadFactory("ShufflingPartitionerScheduler"));
        }
        // The hash-code partition function is fixed here and is not taken from configuration.
        ShufflingPartitioner shufflingPartitioner = new ShufflingPartitioner(
                (PartitionFunction) new HashCodePartFunction(),
                keyComparator,
                valueCollectionFactory,
                recordsWriter,
                modulo,
                maxRecordCount,
                shuffleDelayInMs,
                combiner,
                shuffleExecutor
        );

        shufflingPartitioner.setDebugEnabled(debugEnabled);

        // Each call builds a new ShufflingPartitioner; callers receive only its meta partitioner.
        return shufflingPartitioner.getMetaPartitioner();
    }


}

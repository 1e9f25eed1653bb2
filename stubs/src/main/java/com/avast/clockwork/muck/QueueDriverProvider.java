// Stand-in for the clockwork library's queue driver provider (not served by any registry).
package com.avast.clockwork.muck;

import com.avast.clockwork.AbstractTransformer;
import com.avast.clockwork.Execution;
import com.avast.clockwork.KeyValue;
import com.avast.clockwork.LoadBalancer;
import com.avast.clockwork.PartitionFunction;
import com.avast.clockwork.Partitioner;
import com.avast.clockwork.proto.Mr;
import com.avast.clockwork.shuffle.PassivatingSortedRecordsWriter;
import com.avast.clockwork.shuffle.ReadOnlyQueue;
import com.avast.clockwork.util.HashCodePartFunction;
import com.avast.syringe.Provider;
import com.avast.syringe.config.ConfigProperty;
import com.google.common.base.Function;
import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Builds a driver that reads the batches of the given partitions from queue, one RecordOrValue
 * per key and value, and sends them deserialized into a load balancer running transformers and
 * partitioner.
 */
public class QueueDriverProvider<K, V> implements Provider<QueueDriver<Mr.RecordOrValue>> {

    @ConfigProperty
    private List<Integer> partitions;
    @ConfigProperty
    private String jobName;
    @ConfigProperty
    private PassivatingSortedRecordsWriter<K, V, Integer> queue;
    @ConfigProperty(optional = true)
    private int concurrency = Runtime.getRuntime().availableProcessors();
    @ConfigProperty(optional = true)
    private int maxBalancerQueueCapacity = 1000;
    @ConfigProperty
    private List<AbstractTransformer<?, ?, ?, ?>> transformers;
    @ConfigProperty
    private Partitioner partitioner;
    @ConfigProperty(optional = true)
    private PartitionFunction<K, V, Integer> loadBalancerPartitionFunction = (PartitionFunction) new HashCodePartFunction();
    @ConfigProperty
    private Function<ByteString, K> keyDeserializer;
    @ConfigProperty
    private Function<ByteString, V> valueDeserializer;

    // Settings of the merging and indexing, which the stand-in does not do.
    @ConfigProperty(optional = true)
    private int premergeFactor;
    @ConfigProperty(optional = true)
    private AbstractMucker mucker;
    @ConfigProperty(optional = true)
    private Comparator<K> keyComparator;
    @ConfigProperty(optional = true)
    private Comparator<V> valueComparator;
    @ConfigProperty(optional = true)
    private Function<K, ByteString> keySerializer;
    @ConfigProperty(optional = true)
    private Function<V, ByteString> valueSerializer;
    @ConfigProperty(optional = true)
    private Merger<Mr.RecordOrValue> keyMerger;
    @ConfigProperty(optional = true)
    private Merger<Mr.RecordOrValue> valueMerger;
    @ConfigProperty(optional = true)
    private long invalidRecordsAllowed;
    @ConfigProperty(optional = true)
    private int pipelineQueueCapacity;
    @ConfigProperty(optional = true)
    private int trackInputQueueCapacity;
    @ConfigProperty(optional = true)
    private Indexer<? super Mr.RecordOrValue> indexer;
    @ConfigProperty(optional = true)
    private int mergeBatchCapacity;

    /**
     * Each call builds a new driver with its own load balancer.
     */
    @Override
    public QueueDriver<Mr.RecordOrValue> getInstance() throws Exception {
        List<ReadOnlyQueue<Iterator<Mr.RecordOrValue>>> queues = new ArrayList<ReadOnlyQueue<Iterator<Mr.RecordOrValue>>>();
        for (final Integer partition : partitions) {
            queues.add(new ReadOnlyQueue<Iterator<Mr.RecordOrValue>>() {
                @Override
                public Iterator<Mr.RecordOrValue> poll() throws Exception {
                    Mr.SortedRecords batch = queue.poll(partition);
                    if (batch == null) {
                        return null;
                    }
                    List<Mr.RecordOrValue> elements = new ArrayList<Mr.RecordOrValue>();
                    for (Mr.Record record : batch.getRecordsList()) {
                        for (Mr.Value value : record.getValuesList()) {
                            elements.add(Mr.RecordOrValue.newBuilder().setKey(record.getKey()).setValue(value.getData()).build());
                        }
                    }
                    return elements.iterator();
                }
            });
        }
        QueueDriver<Mr.RecordOrValue> driver = createQueueDriver(queues, mucker, keyMerger, valueMerger, null, premergeFactor,
                invalidRecordsAllowed, indexer, pipelineQueueCapacity, trackInputQueueCapacity);
        driver.balancer = new LoadBalancer(jobName, concurrency, maxBalancerQueueCapacity,
                Execution.newBuilder(transformers, partitioner), loadBalancerPartitionFunction);
        driver.keyValueFunction = new Function<Mr.RecordOrValue, KeyValue<K, V>>() {
            @Override
            public KeyValue<K, V> apply(Mr.RecordOrValue element) {
                return new KeyValue<K, V>(keyDeserializer.apply(element.getKey()), valueDeserializer.apply(element.getValue()));
            }
        };
        return driver;
    }

    protected QueueDriver<Mr.RecordOrValue> createQueueDriver(List<? extends ReadOnlyQueue<Iterator<Mr.RecordOrValue>>> queues,
                                                              AbstractMucker mucker,
                                                              Merger<Mr.RecordOrValue> preMerger,
                                                              Merger<Mr.RecordOrValue> merger,
                                                              HayStackPersistence hayStackPersistence,
                                                              int premergeFactor,
                                                              long invalidRecordsAllowed,
                                                              Indexer<? super Mr.RecordOrValue> indexer,
                                                              int pipelineQueueCapacity,
                                                              int trackInputQueueCapacity) {
        return new QueueDriver<Mr.RecordOrValue>((List) queues, mucker, preMerger, merger, hayStackPersistence, premergeFactor,
                invalidRecordsAllowed, (Indexer) indexer, pipelineQueueCapacity, trackInputQueueCapacity);
    }
}

// Stand-in for the clockwork library's passivating records writer (not served by any registry).
package com.avast.clockwork.shuffle;

import com.avast.clockwork.proto.Mr;
import com.google.common.base.Function;
import com.google.protobuf.ByteString;

import java.util.Collection;
import java.util.Comparator;
import java.util.TreeMap;

/**
 * Puts each batch as Mr.SortedRecords bytes on its partition's queue, to be polled later.
 */
public class PassivatingSortedRecordsWriter<K, V, P> extends GPBSortedRecordsWriter<K, V, P> {

    private final Function<ByteString, K> keyDeserializer;
    private final Function<ByteString, V> valueDeserializer;
    private final Comparator<K> keyComparator;
    private final ValueCollectionFactory<V> valueCollectionFactory;
    private final PartitionQueue<P, byte[]> partitionQueue;

    public PassivatingSortedRecordsWriter(Function<K, ByteString> keySerializer, Function<V, ByteString> valueSerializer,
                                          Function<ByteString, K> keyDeserializer, Function<ByteString, V> valueDeserializer,
                                          Comparator<K> keyComparator, ValueCollectionFactory<V> valueCollectionFactory,
                                          PartitionQueue<P, byte[]> partitionQueue) {
        super(keySerializer, valueSerializer, DefaultMetadataSerializer.INSTANCE);
        this.keyDeserializer = keyDeserializer;
        this.valueDeserializer = valueDeserializer;
        this.keyComparator = keyComparator;
        this.valueCollectionFactory = valueCollectionFactory;
        this.partitionQueue = partitionQueue;
    }

    @Override
    protected ByteString writeToPartition(P partition, ByteString marshaledSortedRecords) throws Exception {
        partitionQueue.put(partition, marshaledSortedRecords.toByteArray());
        return null;
    }

    /**
     * The oldest batch of the partition, or null when there is none.
     */
    public Mr.SortedRecords poll(P partition) throws Exception {
        return take(partition);
    }

    /**
     * The oldest batch of the partition deserialized, or null when there is none.
     */
    public TreeMap<K, ? extends Iterable<V>> pollMap(P partition) throws Exception {
        Mr.SortedRecords records = take(partition);
        if (records == null) {
            return null;
        }
        TreeMap<K, Collection<V>> map = new TreeMap<K, Collection<V>>(keyComparator);
        for (Mr.Record record : records.getRecordsList()) {
            Collection<V> values = valueCollectionFactory.createValueCollection();
            for (Mr.Value value : record.getValuesList()) {
                values.add(valueDeserializer.apply(value.getData()));
            }
            map.put(keyDeserializer.apply(record.getKey()), values);
        }
        return map;
    }

    // Not poll: a subclass overriding poll and pollMap sees one call per batch taken.
    private Mr.SortedRecords take(P partition) throws Exception {
        byte[] data = partitionQueue.poll(partition);
        return data == null ? null : Mr.SortedRecords.parseFrom(data);
    }
}

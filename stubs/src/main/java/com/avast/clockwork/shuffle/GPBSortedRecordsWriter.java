// Stand-in for the clockwork library's protobuf records writer (not served by any registry).
package com.avast.clockwork.shuffle;

import com.avast.clockwork.proto.Mr;
import com.google.common.base.Function;
import com.google.protobuf.ByteString;

import java.util.Map;
import java.util.TreeMap;

/**
 * Marshals a batch into Mr.SortedRecords bytes and hands them to writeToPartition.
 */
public abstract class GPBSortedRecordsWriter<K, V, P> implements SortedRecordsWriter<K, V, P> {

    private final Function<K, ByteString> keySerializer;
    private final Function<V, ByteString> valueSerializer;
    private final Function<Mr.BatchMetadata, ByteString> metadataSerializer;

    public GPBSortedRecordsWriter(Function<K, ByteString> keySerializer, Function<V, ByteString> valueSerializer,
                                  Function<Mr.BatchMetadata, ByteString> metadataSerializer) {
        this.keySerializer = keySerializer;
        this.valueSerializer = valueSerializer;
        this.metadataSerializer = metadataSerializer;
    }

    /**
     * Returns null when writeToPartition replies null, else the reply parsed.
     */
    @Override
    public Mr.SortedRecordsResponse write(P partition, TreeMap<K, ? extends Iterable<V>> sortedRecords,
                                          Mr.BatchMetadata batchMetadata) throws Exception {
        Mr.SortedRecords.Builder builder = Mr.SortedRecords.newBuilder().setMetadata(metadataSerializer.apply(batchMetadata));
        for (Map.Entry<K, ? extends Iterable<V>> entry : sortedRecords.entrySet()) {
            Mr.Record.Builder record = builder.addRecordsBuilder().setKey(keySerializer.apply(entry.getKey()));
            for (V value : entry.getValue()) {
                record.addValuesBuilder().setData(valueSerializer.apply(value));
            }
        }
        ByteString reply = writeToPartition(partition, builder.build().toByteString());
        return reply == null ? null : Mr.SortedRecordsResponse.parseFrom(reply);
    }

    protected abstract ByteString writeToPartition(P partition, ByteString marshaledSortedRecords) throws Exception;
}

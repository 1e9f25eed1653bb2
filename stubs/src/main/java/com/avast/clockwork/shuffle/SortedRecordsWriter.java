// Stand-in for the clockwork library's sorted records writer (not served by any registry).
package com.avast.clockwork.shuffle;

import com.avast.clockwork.proto.Mr;

import java.util.TreeMap;

/**
 * Receives one batch of a partition: its keys in order, each with its values.
 */
public interface SortedRecordsWriter<K, V, P> {
    Mr.SortedRecordsResponse write(P partition, TreeMap<K, ? extends Iterable<V>> sortedRecords,
                                   Mr.BatchMetadata batchMetadata) throws Exception;
}

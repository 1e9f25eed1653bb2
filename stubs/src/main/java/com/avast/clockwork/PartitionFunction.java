// Stand-in for the clockwork library's partition function (not served by any registry).
package com.avast.clockwork;

/**
 * Picks the partition of a record; modulo is the number of partitions.
 */
public interface PartitionFunction<K, V, P> {
    P getPartition(K key, V value, int modulo) throws Exception;
}

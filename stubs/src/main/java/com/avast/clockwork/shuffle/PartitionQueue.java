// Stand-in for the clockwork library's partition queue (not served by any registry).
package com.avast.clockwork.shuffle;

/**
 * One queue per partition; poll gives null when the partition's queue is empty.
 */
public interface PartitionQueue<P, D> {
    void put(P partition, D data) throws Exception;

    D poll(P partition) throws Exception;
}

// Stand-in for the clockwork library's partitioner (not served by any registry).
package com.avast.clockwork;

/**
 * The last stage of an execution.
 */
public interface Partitioner<K, V> {
    void partition(K key, V value, Context context) throws Exception;

    void close() throws Exception;
}

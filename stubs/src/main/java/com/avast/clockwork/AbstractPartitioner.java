// Stand-in for the clockwork library's partitioner base (not served by any registry).
package com.avast.clockwork;

/**
 * Hands each record to writeToPartition with the partition its partition function picks.
 */
public abstract class AbstractPartitioner<K, V, P> implements Partitioner<K, V> {

    private final PartitionFunction<K, V, P> partitionFunction;
    private final int modulo;

    public AbstractPartitioner(PartitionFunction<K, V, P> partitionFunction, int modulo) {
        this.partitionFunction = partitionFunction;
        this.modulo = modulo;
    }

    public PartitionFunction<K, V, P> getPartitionFunction() {
        return partitionFunction;
    }

    @Override
    public void partition(K key, V value, Context context) throws Exception {
        writeToPartition(partitionFunction.getPartition(key, value, modulo), key, value, context);
    }

    protected abstract void writeToPartition(P partition, K key, V value, Context context) throws Exception;
}

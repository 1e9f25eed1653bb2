// Stand-in for the clockwork library's hash code partition function (not served by any registry).
package com.avast.clockwork.util;

import com.avast.clockwork.PartitionFunction;

/**
 * Partition from the key's hash code, in 0..modulo-1.
 */
public class HashCodePartFunction implements PartitionFunction<Object, Object, Integer> {
    @Override
    public Integer getPartition(Object key, Object value, int modulo) {
        return Math.floorMod(key.hashCode(), modulo);
    }
}

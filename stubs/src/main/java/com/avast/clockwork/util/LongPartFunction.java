// Stand-in for the clockwork library's long key partition function (not served by any registry).
package com.avast.clockwork.util;

import com.avast.clockwork.PartitionFunction;

/**
 * Partition from a Long key, in 0..modulo-1 also for negative keys.
 */
public class LongPartFunction implements PartitionFunction<Long, Object, Integer> {
    @Override
    public Integer getPartition(Long key, Object value, int modulo) {
        return Math.floorMod(key, modulo);
    }
}

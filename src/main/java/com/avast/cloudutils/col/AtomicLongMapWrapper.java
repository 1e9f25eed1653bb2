/*
 * Live view: entrySet iterates the backing map on each pass and reads each counter as it is
 * reached, so later increments show on the next iteration.
 */
package com.avast.cloudutils.col;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A read-only view of a map of counters as plain longs.
 */
public class AtomicLongMapWrapper<K> extends AbstractMap<K, Long> {

    private final Map<K, AtomicLong> map;

    public AtomicLongMapWrapper(Map<K, AtomicLong> map) {
        this.map = map;
    }

    @Override
    public Set<Entry<K, Long>> entrySet() {
        // AbstractMap builds get, containsKey and the rest on this set, so each lookup walks the
        // entries. The iterator defines no remove, so removing through it throws
        // UnsupportedOperationException.
        return new AbstractSet<Entry<K, Long>>() {
            @Override
            public Iterator<Entry<K, Long>> iterator() {
                final Iterator<Entry<K, AtomicLong>> it = map.entrySet().iterator();
                return new Iterator<Entry<K, Long>>() {
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    public Entry<K, Long> next() {
                        Entry<K, AtomicLong> e = it.next();
                        // An immutable entry holding the value read now; setValue on it throws.
                        return new SimpleImmutableEntry<K, Long>(e.getKey(), e.getValue().get());
                    }
                };
            }

            @Override
            public int size() {
                return map.size();
            }
        };
    }
}

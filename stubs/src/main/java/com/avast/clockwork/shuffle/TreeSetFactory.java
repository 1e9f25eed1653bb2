// Stand-in for the clockwork library's tree set factory (not served by any registry).
package com.avast.clockwork.shuffle;

import java.util.Collection;
import java.util.Comparator;
import java.util.TreeSet;

/**
 * Values sorted by the comparator; equal values are kept once.
 */
public class TreeSetFactory<V> implements ValueCollectionFactory<V> {

    private final Comparator<V> comparator;

    public TreeSetFactory(Comparator<V> comparator) {
        this.comparator = comparator;
    }

    @Override
    public Collection<V> createValueCollection() {
        return new TreeSet<V>(comparator);
    }
}

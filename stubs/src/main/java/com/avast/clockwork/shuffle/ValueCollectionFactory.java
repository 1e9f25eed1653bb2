// Stand-in for the clockwork library's value collection factory (not served by any registry).
package com.avast.clockwork.shuffle;

import java.util.Collection;

/**
 * Makes the collection that gathers the values of one key.
 */
public interface ValueCollectionFactory<V> {
    Collection<V> createValueCollection();
}

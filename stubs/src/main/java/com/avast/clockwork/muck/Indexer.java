// Stand-in for the clockwork library's indexer (not served by any registry).
package com.avast.clockwork.muck;

/**
 * Only passed through to the queue driver; the stand-in driver builds no index.
 */
public interface Indexer<T> {
}

// Stand-in for the clockwork library's merger (not served by any registry).
package com.avast.clockwork.muck;

/**
 * Only passed through to the queue driver; the stand-in driver does not merge.
 */
public interface Merger<T> {
}

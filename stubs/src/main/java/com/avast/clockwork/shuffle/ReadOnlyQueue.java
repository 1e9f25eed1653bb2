// Stand-in for the clockwork library's read-only queue (not served by any registry).
package com.avast.clockwork.shuffle;

/**
 * poll gives null when the queue is empty.
 */
public interface ReadOnlyQueue<E> {
    E poll() throws Exception;
}

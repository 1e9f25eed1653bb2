// Stand-in for the maker's spiller library (not served by any registry).
package com.avast.spiller;

/**
 * Takes a batch of logged events off the logger, e.g. to write or run them.
 */
public interface Spiller {
    void spillEvents(Iterable<?> events) throws Exception;
}

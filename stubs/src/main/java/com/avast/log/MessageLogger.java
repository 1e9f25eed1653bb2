// Stand-in for the maker's message logging library (not served by any registry).
package com.avast.log;

/**
 * Takes events that are to be recorded, e.g. by a spiller, off the request path.
 */
public interface MessageLogger {
    void log(Object event);
}

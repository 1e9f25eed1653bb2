// Stand-in for the maker's message logging library (not served by any registry).
package com.avast.log;

/**
 * Drops every event.
 */
public class DummyMessageLogger implements MessageLogger {
    @Override
    public void log(Object event) {
    }
}

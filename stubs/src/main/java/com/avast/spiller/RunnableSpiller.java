// Stand-in for the maker's spiller library (not served by any registry).
package com.avast.spiller;

/**
 * Runs the events that are Runnable and skips the rest.
 */
public class RunnableSpiller implements Spiller {
    @Override
    public void spillEvents(Iterable<?> events) {
        for (Object event : events) {
            if (event instanceof Runnable) {
                ((Runnable) event).run();
            }
        }
    }
}

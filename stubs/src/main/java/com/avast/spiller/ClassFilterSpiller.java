// Stand-in for the maker's spiller library (not served by any registry).
package com.avast.spiller;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes on the events of the given class; a batch without any is not passed on.
 */
public abstract class ClassFilterSpiller<E> implements Spiller {
    private final Class<E> eventClass;

    public ClassFilterSpiller(Class<E> eventClass) {
        this.eventClass = eventClass;
    }

    @Override
    public void spillEvents(Iterable<?> events) {
        List<E> filtered = new ArrayList<E>();
        for (Object event : events) {
            if (eventClass.isInstance(event)) {
                filtered.add(eventClass.cast(event));
            }
        }
        if (!filtered.isEmpty()) {
            spill(filtered);
        }
    }

    protected abstract void spill(Iterable<E> events);
}

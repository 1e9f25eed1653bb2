// Stand-in for the maker's spiller library (not served by any registry).
package com.avast.spiller;

import com.avast.syringe.config.ConfigProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each batch to every added spiller in turn. A configuration lists them as spillers.
 */
public class ChainSpiller implements Spiller {
    @ConfigProperty(optional = true)
    private final List<Spiller> spillers = new ArrayList<Spiller>();

    public ChainSpiller addSpiller(Spiller spiller) {
        spillers.add(spiller);
        return this;
    }

    @Override
    public void spillEvents(Iterable<?> events) throws Exception {
        for (Spiller spiller : spillers) {
            spiller.spillEvents(events);
        }
    }
}

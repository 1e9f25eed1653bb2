// Stand-in for the maker's spiller library (not served by any registry).
package com.avast.spiller;

import com.avast.log.MessageLogger;
import com.avast.ringb.RingBufferMessageLogger;
import com.avast.syringe.config.ConfigProperty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Feeds the events from an iterator to a spiller on a daemon thread, in batches of what the
 * iterator has at hand, polling every 100 ms when it has none. Built with the no-arg constructor
 * (from a configuration), it reads the events logged to its own ring buffer logger of bufferSize;
 * built from an iterator, it has no logger of its own and getLogger() is null.
 */
public class SpillerRunner {
    private static final Logger LOGGER = LoggerFactory.getLogger(SpillerRunner.class);

    @ConfigProperty
    private Spiller spiller;

    @ConfigProperty(optional = true)
    private int bufferSize = 10000;

    private Iterator<?> events;
    private MessageLogger logger;

    public SpillerRunner() {
    }

    public SpillerRunner(Spiller spiller, Iterator<?> events) {
        this.spiller = spiller;
        this.events = events;
    }

    public synchronized MessageLogger getLogger() {
        if (events == null) {
            RingBufferMessageLogger ringBuffer = RingBufferMessageLogger.createLogger(bufferSize);
            events = ringBuffer.getBuffer().iterator();
            logger = ringBuffer;
        }
        return logger;
    }

    public synchronized void start() {
        getLogger();
        Thread thread = new Thread(this::run, "SpillerRunner");
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        while (true) {
            List<Object> batch = new ArrayList<Object>();
            while (batch.size() < 1000 && events.hasNext()) {
                batch.add(events.next());
            }
            if (batch.isEmpty()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            try {
                spiller.spillEvents(batch);
            } catch (Exception e) {
                LOGGER.error("Cannot spill {} events:", batch.size(), e);
            }
        }
    }
}

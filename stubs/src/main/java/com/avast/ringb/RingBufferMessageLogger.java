// Stand-in for the maker's ring buffer library (not served by any registry).
package com.avast.ringb;

import com.avast.log.MessageLogger;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Keeps the logged events in a bounded buffer; when it is full the oldest event is dropped. The
 * buffer's iterators remove what they return: hasNext is false while the buffer is empty and true
 * again once an event is logged, so a spiller can keep draining through one iterator.
 */
public class RingBufferMessageLogger implements MessageLogger {
    private final ArrayBlockingQueue<Object> buffer;

    private RingBufferMessageLogger(int capacity) {
        buffer = new ArrayBlockingQueue<Object>(capacity);
    }

    public static RingBufferMessageLogger createLogger() {
        return createLogger(10000);
    }

    public static RingBufferMessageLogger createLogger(int capacity) {
        return new RingBufferMessageLogger(capacity);
    }

    @Override
    public void log(Object event) {
        while (!buffer.offer(event)) {
            buffer.poll();
        }
    }

    public Iterable<Object> getBuffer() {
        return () -> new Iterator<Object>() {
            @Override
            public boolean hasNext() {
                return !buffer.isEmpty();
            }

            @Override
            public Object next() {
                Object event = buffer.poll();
                if (event == null) {
                    throw new NoSuchElementException();
                }
                return event;
            }
        };
    }
}

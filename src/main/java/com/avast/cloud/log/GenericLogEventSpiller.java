/*
 * Feeds spilled events, one at a time, into a request handler as if each were a new request on one
 * shared session. Filtering by event class is left to the superclass. Each event gets its own
 * context, numbered from a shared counter. A failure on one event is logged and the rest of the
 * batch still runs.
 */
package com.avast.cloud.log;

import com.avast.cloud.RequestContextImpl;
import com.avast.cloud.RequestHandler;
import com.avast.cloud.Session;
import com.avast.cloud.proxy.TunnelSession;
import com.avast.spiller.ClassFilterSpiller;
import com.google.common.collect.Maps;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericLogEventSpiller<EVENT> extends ClassFilterSpiller<EVENT> {

    private static Logger LOGGER = LoggerFactory.getLogger(GenericLogEventSpiller.class);
    private final RequestHandler<? super EVENT, ?> requestHandler;
    private final Session session;

    private final AtomicLong requestCounter = new AtomicLong();

    public GenericLogEventSpiller(Class<EVENT> eventClass, RequestHandler<? super EVENT, ?> requestHandler, ExecutorService executor) {
        super(eventClass);
        this.requestHandler = requestHandler;
        // The session is built once, while the counter is still zero, and is reused for every
        // event.
        this.session = new TunnelSession(null, executor, null, requestCounter.get());
    }

    protected void spill(Iterable<EVENT> events) {
        for (EVENT event : events) {
            try {
                // Runs the returned job at once on the calling thread; request ids count up from
                // one.
                requestHandler.handleRequest(new RequestContextImpl(session, requestCounter.incrementAndGet(), null, null, 0, null, null, Maps.newHashMap()), event).call();
            } catch (Exception e) {
                LOGGER.error("Cannot spill the event to the request handler:", e);
            }
        }
    }
}

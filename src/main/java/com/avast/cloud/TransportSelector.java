/*
 * Composite transport that offers each request to its transports in collection order and returns
 * the first non-null worker, while channel events go to every transport and their jobs are
 * concatenated.
 */
package com.avast.cloud;

import com.avast.cloud.events.CloudEvent;
import com.avast.cloud.events.EventJob;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransportSelector implements Transport {
    private static Logger LOGGER = LoggerFactory.getLogger(TransportSelector.class);

    private final Collection<Transport> transports;

    public TransportSelector(Collection<Transport> transports) {
        this.transports = transports;
    }

    /**
     * Default chain: keep-alive transport first, then non-keep-alive, then the fallback, which is
     * tried last.
     */
    public TransportSelector(long completionTimeout, int maxOutboxSize, long sessionTimeoutPeriod , TransportContext transportContext) {
        this(Arrays.asList(
                new KeepAliveTransport(completionTimeout, maxOutboxSize, sessionTimeoutPeriod, transportContext),
                new NoKeepAliveTransport(transportContext, false),
                new FallbackTransport()));
    }

    @Override
    public RequestWorker handleRequest(Object request, Connection connection, ResponseListener responseListener, Map<String, Object> attributes) throws Exception {
        for (Transport transport : transports) {
            // Each transport gets its own copy of the attributes, so changes made by one that
            // declines do not reach the next.
            RequestWorker worker = transport.handleRequest(request, connection, responseListener, Maps.<String, Object>newHashMap(attributes));
            if (worker != null) {
                return worker;
            }
        }
        // Null means no transport accepted the request.
        return null;
    }

    @Override
    public List<EventJob> channelEvent(CloudEvent e, Connection connection) {
        List<EventJob> jobs = new LinkedList<>();
        for (Transport t: transports) {
            jobs.addAll(t.channelEvent(e, connection));
        }
        return jobs;
    }
}

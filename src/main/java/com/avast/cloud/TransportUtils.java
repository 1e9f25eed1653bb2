/*
 * Forwards a channel event to request handlers that implement EventAwareRequestHandler and
 * collects the jobs they return; other handlers, and null handlers, fail the instanceof test and
 * are skipped.
 */
package com.avast.cloud;

import com.avast.cloud.events.CloudEvent;
import com.avast.cloud.events.EventAwareRequestHandler;
import com.avast.cloud.events.EventJob;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransportUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(TransportUtils.class);

    public static EventJob processChannelEvent(RequestHandler requestHandler, CloudEvent e, Connection connection) {
        if (requestHandler instanceof EventAwareRequestHandler) {
            EventAwareRequestHandler<?, ?> awareRequesthandler = (EventAwareRequestHandler) requestHandler;
            // An exception from one handler is logged and yields no job, so the loop in the
            // collection overload goes on with the remaining handlers.
            try {
                return awareRequesthandler.handleEvent(e, connection);
            } catch (Exception ex) {
                LOGGER.error("Exception while notify handler: " + ex.getMessage(), ex);
            }
        }
        return null;
    }

    public static List<EventJob> channelEvent(RequestHandler requestHandler, CloudEvent e, Connection connection) {
        List<EventJob> jobs = new LinkedList<>();
        EventJob j = processChannelEvent(requestHandler, e, connection);
        if (j != null) {
            jobs.add(j);
        }
        return jobs;
    }

    /**
     * Jobs keep the order of the handler collection; handlers returning null add nothing, so the
     * list may be empty but is never null.
     */
    public static <REQ, RES> List<EventJob> channelEvent(Collection<RequestHandler<REQ, RES>> requestHandlers, CloudEvent e, Connection connection) {
        List<EventJob> jobs = new LinkedList<>();
        for (RequestHandler requestHandler: requestHandlers) {
            EventJob j = processChannelEvent(requestHandler, e, connection);
            if (j != null) {
                jobs.add(j);
            }
        }
        return jobs;
    }
}

package com.avast.cloud;

import com.avast.cloud.events.CloudEvent;
import com.avast.cloud.events.EventJob;

import java.util.List;
import java.util.Map;

/**
 * Transport is an extension point for handling various types of transport. E.g. handling of various protocols by
 * transforming various channel buffers into single HttpRequest format and then pass it to {@link RequestHandler}.
 *
 */
public interface Transport {
    /**
     * Handle both client's request.
     *
     * @param request message to be handled.
     * @param connection client's connection.
     * @param responseListener a class handling the response to the connection.
     * @param attributes additional attributes for the request.
     * @return a job that handles the message
     */
    RequestWorker handleRequest(Object request, Connection connection, ResponseListener responseListener, Map<String, Object> attributes) throws Exception;

    /**
     * Handle connection event dispatched to the transport.
     * @param e event
     * @param connection
     * @return list of event jobs to be performed
     */
    List<EventJob> channelEvent(CloudEvent e, Connection connection);
}

package com.avast.cloud;

import com.avast.cloud.events.CloudEvent;
import com.avast.cloud.events.EventJob;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * Decorator around another transport. Subclasses override the filter hooks, and the defaults pass
 * everything through unchanged.
 */
public abstract class TransportFilter implements Transport {
    private final Transport transport;

    protected TransportFilter(Transport transport) {
        this.transport = transport;
    }


    @Override
    public RequestWorker handleRequest(
            Object request,
            final Connection connection,
            final ResponseListener responseListener,
            Map<String, Object> attributes) throws Exception {
        // This map is created for each request and shared by filterRequest and the response hooks
        // of that same request. It lets the request phase hand state to the response phase.
        final Map<String, Object> requestLocalProps = Maps.newHashMap();
        request = filterRequest(request, connection, attributes, requestLocalProps);
        return transport.handleRequest(request, connection, new ResponseListener() {
            @Override
            public Object onResponse(Object response) throws Exception {
                response = filterResponse(response, connection, requestLocalProps);
                // With no outer listener, the filtered response itself is returned.
                if(responseListener != null)
                    return responseListener.onResponse(response);
                else
                    return response;
            }

            @Override
            public Object onSignal(Signal signal) throws Signal {
                try {
                    // By default filterSignal rethrows. Any Signal it throws, original or
                    // replaced, goes to the outer listener.
                    return filterSignal(signal, connection, requestLocalProps);
                } catch(Signal s) {
                    if (responseListener == null)
                        throw s;
                    return responseListener.onSignal(s);
                }
            }

            @Override
            public Object onError(Throwable error) throws Throwable {
                try {
                    // If filterError throws a Signal, the original error, not the Signal, is
                    // forwarded. Any other throwable propagates out of onError.
                    return filterError(error, connection, requestLocalProps);
                } catch(Signal s) {
                    // CHECKME: is it OK to pass original AFAIK faulty exception?
                    if (responseListener == null)
                        throw error;
                    return responseListener.onError(error);
                }
            }
        }, attributes);
    }

    /**
     * Prepare request, that as passed to the delegate.
     * @param request original request
     * @param connection connection
     * @param attributes request attributes
     * @param localProps filter private local properties that will be passed to response filtering method
     * @return modified request that is passed to the underlying transport
     */
    protected Object filterRequest(Object request, Connection connection, Map<String, Object> attributes, Map<String, Object> localProps) throws Exception {
        return request;
    }

    /**
     * Prepare response, that is passed from the transport delegate.
     * @param response response from delegate
     * @param connection connection
     * @param localProps filter private local properties
     * @return modified response that is passed to the previous transport in chain
     */
    protected Object filterResponse(Object response, Connection connection, Map<String, Object> localProps) throws Exception {
        return response;
    }

    /**
     * Process signal from delegate handling a request.
     * @param signal signal from delegate
     * @param connection connection
     * @param localProps filter private local properties
     * @return modified response that is passed to previous transport in chain
     * @throws Signal modified signal
     */
    protected Object filterSignal(Signal signal, Connection connection, Map<String, Object> localProps) throws Signal {
        // The default rethrows, so onSignal forwards the signal unchanged.
        throw signal;
    }

    /**
     * Process an error from delegate handling a request.
     * @param error error from delegate
     * @param connection connection
     * @param localProps filter private local properties
     * @return modified response that is passed to previous transport in chain
     * @throws Throwable modified error
     */
    protected Object filterError(Throwable error, Connection connection, Map<String, Object> localProps) throws Throwable {
        // The default rethrows. If error is itself a Signal, onError forwards it. Otherwise it
        // propagates.
        throw error;
    }

    @Override
    public List<EventJob> channelEvent(CloudEvent e, Connection connection) {
        // Channel events are passed through without filtering.
        return transport.channelEvent(e, connection);
    }
}

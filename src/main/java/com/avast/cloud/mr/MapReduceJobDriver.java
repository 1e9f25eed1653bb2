/*
 * Protocol-buffer request handler that acts as a one-way, asynchronous entry point into a
 * map-reduce job. Each request goes to a LoadBalancer supplied at construction. The request and
 * response classes are only reported back. handleRequest returns a job that, when called, tags the
 * request with the next value of a per-driver counter, sends it with its context to the balancer,
 * and replies nothing.
 */
package com.avast.cloud.mr;

import com.avast.clockwork.LoadBalancer;
import com.avast.cloud.RequestContext;
import com.avast.cloud.RequestJob;
import com.avast.cloud.gpb.GPBRequestHandler;
import com.google.protobuf.MessageLite;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A {@link GPBRequestHandler} implementation for a Map-Reduce job.
 *
 * @param <REQUEST>  a class of the requests handled
 * @param <RESPONSE> a class of the responses replied
 */
@Deprecated
public class MapReduceJobDriver<REQUEST extends MessageLite, RESPONSE extends MessageLite> implements
        GPBRequestHandler<REQUEST, RESPONSE> {

    private final Class<? extends REQUEST> requestClass;
    private final Class<? extends RESPONSE> responseClass;
    private final LoadBalancer<Long, ? super REQUEST> mrBalancer;
    /**
     * Starts at zero, so the first request sent is keyed 1. It is atomic and shared by all jobs
     * from this driver, so concurrent jobs never get the same key.
     */
    private final AtomicLong requestCounter = new AtomicLong();

    public MapReduceJobDriver(Class<? extends REQUEST> requestClass, Class<? extends RESPONSE> responseClass,
                              LoadBalancer<Long, ? super REQUEST> mrBalancer) {
        this.requestClass = requestClass;
        this.responseClass = responseClass;
        this.mrBalancer = mrBalancer;
    }

    @Override
    public Class<? extends REQUEST> getRequestClass() {
        return requestClass;
    }

    @Override
    public Class<? extends RESPONSE> getResponseClass() {
        return responseClass;
    }

    @Override
    public RequestJob<? extends RESPONSE> handleRequest(final RequestContext requestContext, final REQUEST request) throws Exception {
        return new RequestJob<RESPONSE>() {
            @Override
            public boolean isAsynchronous() {
                return true;
            }

            @Override
            public Object getOrderKey() {
                return null;
            }

            @Override
            public boolean isOneWay() {
                return true;
            }

            @Override
            public RESPONSE call() throws Exception {
                // The key is taken when the job runs, not when handleRequest returns it.
                mrBalancer.send(requestCounter.incrementAndGet(), request, requestContext);
                // One-way: no response is ever produced.
                return null;
            }
        };
    }
}

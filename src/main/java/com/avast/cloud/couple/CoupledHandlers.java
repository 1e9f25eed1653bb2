/*
 * Chains two request handlers. The first handler builds its job as soon as the request arrives.
 * When the returned job runs, it calls that job, hands the result to the second handler, and
 * returns the result of the second handler's job.
 */
package com.avast.cloud.couple;

import com.avast.cloud.RequestContext;
import com.avast.cloud.RequestHandler;
import com.avast.cloud.RequestJob;

/**
 * Request handler coupling two request handlers together - the response of a first handler is piped to second handler.
 */
public class CoupledHandlers<REQUEST, RESPONSE1, RESPONSE2> implements RequestHandler<REQUEST, RESPONSE2> {
    private final RequestHandler<? super REQUEST, ? extends RESPONSE1> first;
    private final RequestHandler<? super RESPONSE1, ? extends RESPONSE2> second;
    private final boolean oneWay;

    public CoupledHandlers(RequestHandler<? super REQUEST, ? extends RESPONSE1> first,
                           RequestHandler<? super RESPONSE1, ? extends RESPONSE2> second,
                           boolean oneWay) {
        this.first = first;
        this.second = second;
        this.oneWay = oneWay;
    }

    @Override
    public RequestJob<? extends RESPONSE2> handleRequest(final RequestContext requestContext, REQUEST request) throws Exception {
        // This runs before the wrapper job exists, so an exception from the first handler reaches
        // the caller directly.
        final RequestJob<? extends RESPONSE1> firstJob = first.handleRequest(requestContext, request);
        return new RequestJob<RESPONSE2>() {

            @Override
            public boolean isAsynchronous() {
                // The wrapper is always asynchronous and has no order key, whatever the inner jobs
                // report, because both inner jobs are called directly inside it.
                return true;
            }

            @Override
            public Object getOrderKey() {
                return null;
            }

            @Override
            public boolean isOneWay() {
                return oneWay;
            }

            @Override
            public RESPONSE2 call() throws Exception {
                RESPONSE1 intermediateData = firstJob.call();
                // The second handler is asked for its job only after the first job has finished,
                // on the same thread.
                RequestJob<? extends RESPONSE2> secondJob = second.handleRequest(requestContext, intermediateData);
                return secondJob.call();
            }
        };
    }
}

/*
 * Routes each request to a handler chosen for that request by a partition function, and returns
 * that handler's job unchanged. The function is asked first, with the same context and payload
 * that the chosen handler then receives.
 */
package com.avast.cloud.part;

import com.avast.cloud.RequestContext;
import com.avast.cloud.RequestHandler;
import com.avast.cloud.RequestJob;
import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Partitioner delegates requests to other handlers selected by a partition function.
 */
public class Partitioner<REQUEST, RESPONSE> implements RequestHandler<REQUEST, RESPONSE> {

    private static Logger LOGGER = LoggerFactory.getLogger(Partitioner.class);

    private final PartitionFunction<? super REQUEST, ? extends RESPONSE> partitionFunction;

    public Partitioner(PartitionFunction<? super REQUEST, ? extends RESPONSE> partitionFunction) {
        this.partitionFunction = partitionFunction;
    }

    public RequestJob<? extends RESPONSE> handleRequest(
            RequestContext requestContext, REQUEST payload) throws Exception {

        final RequestHandler<? super REQUEST, ? extends RESPONSE> partitionHandler = partitionFunction.getPartitionHandler(requestContext, payload);
        // A null choice fails here with NullPointerException, before any handler is called.
        Preconditions.checkNotNull(partitionHandler, "selected partitioner is null");
        LOGGER.debug("Message delegated to partition handler {}", partitionHandler);
        return partitionHandler.handleRequest(requestContext, payload);
    }
}

/*
 * Request handler that forwards every request, with no reply, to a LoadBalancer built in init from
 * the configured job, transformers and partitioner. handleRequest does no work itself: it returns
 * a one-way, asynchronous job. Only when that job is called does the request get a new sequence
 * number and go to the balancer with its context. init must have run before any job is called.
 */
package com.avast.cloud.mr;

import com.avast.clockwork.AbstractTransformer;
import com.avast.clockwork.Execution;
import com.avast.clockwork.LoadBalancer;
import com.avast.clockwork.PartitionFunction;
import com.avast.clockwork.Partitioner;
import com.avast.clockwork.util.LongPartFunction;
import com.avast.cloud.RequestContext;
import com.avast.cloud.RequestHandler;
import com.avast.cloud.RequestJob;
import com.avast.cloud.annotations.QueryType;
import com.avast.syringe.config.ConfigProperty;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PostConstruct;

/**
 * Simple one way request handler that pushes the requests to the execution service
 */
@QueryType(value = 0)
public class ExecutionRequestHandler<REQUEST, RESPONSE> implements RequestHandler<REQUEST, RESPONSE> {

    @ConfigProperty
    private String jobName;
    @ConfigProperty(optional = true)
    private int concurrency = Runtime.getRuntime().availableProcessors();
    @ConfigProperty(optional = true)
    private int maxQueueCapacity = 1000;
    @ConfigProperty
    private List<AbstractTransformer<?, ?, ?, ?>> transformers;
    @ConfigProperty
    private Partitioner partitioner;

    private volatile LoadBalancer<Long, REQUEST> balancer;

    /**
     * Shared by all jobs of this handler; numbers start at one and serve as the balancer keys.
     */
    private final AtomicLong requestCounter = new AtomicLong();

    @PostConstruct
    public void init() {
        Execution.Builder executionBuilder = Execution.newBuilder(transformers, partitioner);
        // The balancer is keyed by the Long sequence number, so requests are spread by that
        // number, not by their content.
        balancer = new LoadBalancer(jobName, concurrency, maxQueueCapacity, executionBuilder, (PartitionFunction) new LongPartFunction());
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
                // The key is drawn when the job runs, not when handleRequest is called, so keys
                // follow execution order.
                balancer.send(requestCounter.incrementAndGet(), request, requestContext);
                return null;
            }
        };
    }
}

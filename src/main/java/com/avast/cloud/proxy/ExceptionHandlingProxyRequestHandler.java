/*
 * Wraps the plain proxy handler so that every failure is passed to an abstract onException hook
 * and then rethrown, whether it is thrown while building the job or while running it. Each
 * successful call increments a shared request counter when one was given. Timeout and retry
 * settings are fixed at 30000 ms, 5000 ms and Integer.MAX_VALUE retries.
 */
package com.avast.cloud.proxy;

import com.avast.cloud.RequestContext;
import com.avast.cloud.RequestJob;

import java.util.concurrent.atomic.AtomicLong;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * This request handler contains an abstract method for handling possible exceptions.
 */
public abstract class ExceptionHandlingProxyRequestHandler extends ProxyRequestHandler {
    
    /**
     * An optional shared counter; when it is null, no counting happens.
     */
    private AtomicLong requestCnt = null;

    public ExceptionHandlingProxyRequestHandler(TunnelClientEndPointPool tunnelPool, boolean oneWay,
                                                AtomicLong requestCnt) {
        // Timeouts and execution failures are retried up to Integer.MAX_VALUE times, so call
        // rarely ends with them; onException normally sees signals and non-retried exceptions.
        super(tunnelPool, oneWay, 30000, 5000, Integer.MAX_VALUE);
        this.requestCnt = requestCnt;
    }

    public abstract void onException(Exception e);

    @Override
    public RequestJob<? extends ChannelBuffer> handleRequest(final RequestContext requestContext, final ChannelBuffer request) throws Exception {
        // Exceptions thrown while creating the job or inside its call() reach onException.
        try {
            final RequestJob<? extends ChannelBuffer> innerJob = super.handleRequest(requestContext, request);
            return new RequestJob<ChannelBuffer>() {
                @Override
                public boolean isAsynchronous() {
                    return innerJob.isAsynchronous();
                }

                @Override
                public Object getOrderKey() {
                    return innerJob.getOrderKey();
                }

                @Override
                public boolean isOneWay() {
                    return innerJob.isOneWay();
                }

                @Override
                public ChannelBuffer call() throws Exception {
                    ChannelBuffer channelBuffer;
                    try {
                        channelBuffer = innerJob.call();
                    } catch (Exception e) {
                        onException(e);
                        throw e;
                    }
                    // The counter is incremented only after the inner call returns, so failed
                    // calls never add to it.
                    if (requestCnt != null) {
                        requestCnt.incrementAndGet();
                    }
                    return channelBuffer;
                }
            };
        } catch(Exception e) {
            onException(e);
            throw e;
        }

    }
}

/*
 * Each answer reports whether the framework called its @Initializer method. Its @PreDestroy method
 * prints a line that the lifecycle test looks for in the server's output after shutdown.
 */
package com.avast.cloud.example;

import com.avast.cloud.AbstractRequestHandler;
import com.avast.cloud.RequestContext;
import com.avast.cloud.annotations.Initializer;
import com.avast.cloud.annotations.QueryType;

import javax.annotation.PreDestroy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.util.CharsetUtil;

/**
 * A plain handler registered by the query type on its class; answers whether its initializer ran.
 */
@QueryType(1)
public class TypedHandler extends AbstractRequestHandler<ChannelBuffer, ChannelBuffer> {
    /**
     * volatile so that a write made by the initializer is seen by request threads that read it
     * later.
     */
    private volatile boolean initialized;

    public TypedHandler() {
        super(false);
    }

    @Initializer
    public void initializeEnvironment() {
        initialized = true;
    }

    @PreDestroy
    public void destroy() {
        System.out.println("TypedHandler destroyed");
    }

    @Override
    protected ChannelBuffer handleRequest_(RequestContext requestContext, ChannelBuffer request) {
        return ChannelBuffers.copiedBuffer("initialized=" + initialized, CharsetUtil.UTF_8);
    }
}

/*
 * Answers every request with "idle=" and the number of idle events counted so far. handleEvent
 * only builds a job and the count rises when the framework runs that job's call. Other event types
 * are ignored. The atomic counter is shared between event jobs and request threads.
 */
package com.avast.cloud.example;

import com.avast.cloud.AbstractRequestHandler;
import com.avast.cloud.Connection;
import com.avast.cloud.RequestContext;
import com.avast.cloud.events.CloudEvent;
import com.avast.cloud.events.EventAwareRequestHandler;
import com.avast.cloud.events.EventJob;
import com.avast.cloud.events.IdleEvent;

import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.util.CharsetUtil;

/**
 * Counts the idle connection events it is given as event jobs; answers the count.
 */
public class IdleCountingHandler extends AbstractRequestHandler<ChannelBuffer, ChannelBuffer> implements EventAwareRequestHandler<ChannelBuffer, ChannelBuffer> {
    private final AtomicInteger idleEvents = new AtomicInteger();

    public IdleCountingHandler() {
        super(false);
    }

    @Override
    public EventJob handleEvent(final CloudEvent event, Connection connection) {
        return new EventJob() {
            @Override public boolean isAsynchronous() {
                // The job says it is asynchronous and gives no order key. The idle test therefore
                // waits for the count to rise instead of reading it at once.
                return true;
            }

            @Override public Object getOrderKey() {
                return null;
            }

            @Override public Void call() {
                if (event instanceof IdleEvent) {
                    idleEvents.incrementAndGet();
                }
                return null;
            }
        };
    }

    @Override
    protected ChannelBuffer handleRequest_(RequestContext requestContext, ChannelBuffer request) {
        return ChannelBuffers.copiedBuffer("idle=" + idleEvents.get(), CharsetUtil.UTF_8);
    }
}

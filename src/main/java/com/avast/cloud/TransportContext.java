/*
 * Immutable bundle of the application context, timer, handler map keyed by integer and request
 * time listener that is handed to TransportFactory.createTransport. The copy constructor reuses
 * the same objects rather than duplicating them.
 */
package com.avast.cloud;

import java.util.Collections;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.util.Timer;

public class TransportContext {
    private final ApplicationContext applicationContext;

    private final Map<Integer, RequestHandler<ChannelBuffer, ChannelBuffer>> requestHandlerMap;

    private final TimeMeterRequestJob.Listener requestTimeMeter;

    private final Timer timer;

    public TransportContext(TransportContext source) {
        this(source.applicationContext, source.timer, source.getRequestHandlerMap(), source.getRequestTimeMeter());
    }

    public TransportContext(
            ApplicationContext applicationContext,
            Timer timer,
            Map<Integer, RequestHandler<ChannelBuffer, ChannelBuffer>> requestHandlerMap,
            TimeMeterRequestJob.Listener requestTimeMeter) {
        this.applicationContext = applicationContext;
        this.timer = timer;
        this.requestHandlerMap = requestHandlerMap;
        this.requestTimeMeter = requestTimeMeter;
    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    /**
     * Returns a read-only view, so callers cannot change the map but still see later changes to
     * it; a context built by the copy constructor therefore wraps the source's map.
     */
    public Map<Integer, RequestHandler<ChannelBuffer, ChannelBuffer>> getRequestHandlerMap() {
        return Collections.unmodifiableMap(requestHandlerMap);
    }

    public TimeMeterRequestJob.Listener getRequestTimeMeter() {
        return requestTimeMeter;
    }

    public Timer getTimer() {
        return timer;
    }
}

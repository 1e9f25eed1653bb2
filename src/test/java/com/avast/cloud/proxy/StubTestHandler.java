package com.avast.cloud.proxy;

import com.avast.cloud.AbstractRequestHandler;
import com.avast.cloud.RequestContext;
import com.avast.cloud.RequestJob;
import com.avast.cloud.Signal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Stub-side handler of the proxy tests; the request path says what it does. Counts its calls by path.
 */
public class StubTestHandler extends AbstractRequestHandler<ChannelBuffer, ChannelBuffer> {

    static final Map<String, AtomicInteger> CALLS = new ConcurrentHashMap<>();

    public StubTestHandler() {
        super(true);
    }

    @Override
    public RequestJob<? extends ChannelBuffer> handleRequest(RequestContext requestContext, ChannelBuffer request) throws Exception {
        CALLS.computeIfAbsent(requestContext.getPath(), path -> new AtomicInteger()).incrementAndGet();
        if (requestContext.getPath().equals("/fail")) {
            throw new Signal(403, "refused");
        }
        return super.handleRequest(requestContext, request);
    }

    @Override
    protected ChannelBuffer handleRequest_(RequestContext requestContext, ChannelBuffer request) throws Exception {
        switch (requestContext.getPath()) {
            case "/signal":
                throw new Signal(400);
            case "/slow":
            case "/late":
                Thread.sleep(1000);
                break;
            case "/client":
                return ChannelBuffers.wrappedBuffer(requestContext.getSession().getClientInfo().getClientId());
        }
        requestContext.getAttributes().put("Response:X-Stub", "seen");
        return request;
    }
}

/*
 * Contract for the client end of a tunnel. It sends a payload with its request context and returns
 * a future of the response buffer together with the attributes sent back. It can be marked invalid
 * so that pools stop using it.
 */
package com.avast.cloud.proxy;

import com.avast.cloud.RequestContext;

import java.io.Closeable;
import java.util.Map;
import java.util.concurrent.Future;

import org.jboss.netty.buffer.ChannelBuffer;

public interface TunnelClientEndPoint extends Closeable {

    Future<FutureResult> send(ChannelBuffer payload, RequestContext requestContext, final boolean isOneWay) throws Exception;

    void invalidate();

    boolean isValid();

    /**
     * Pairs the response payload with the attributes returned alongside it.
     */
    class FutureResult {
        final Map<String, Object> attributes;

        final ChannelBuffer channelBuffer;

        public FutureResult(Map<String, Object> attributes, ChannelBuffer channelBuffer) {
            this.attributes = attributes;
            this.channelBuffer = channelBuffer;
        }

        public Map<String, Object> getAttributes() {
            return attributes;
        }

        public ChannelBuffer getChannelBuffer() {
            return channelBuffer;
        }
    }
}

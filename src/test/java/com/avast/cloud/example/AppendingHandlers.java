/*
 * Builds a two-stage handler from two instances of one appending handler, and the coupling passes
 * the first stage's answer into the second, so a body "x" comes back as "x+first+second". Each
 * stage takes a buffer in and returns a longer buffer out.
 */
package com.avast.cloud.example;

import com.avast.cloud.AbstractRequestHandler;
import com.avast.cloud.RequestContext;
import com.avast.cloud.couple.CoupledHandlers;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.util.CharsetUtil;

/**
 * Two coupled handlers: the first appends "+first" to the body, the second "+second" to that.
 */
public class AppendingHandlers extends CoupledHandlers<ChannelBuffer, ChannelBuffer, ChannelBuffer> {

    public AppendingHandlers() {
        super(new Append("+first"), new Append("+second"), false);
    }

    static class Append extends AbstractRequestHandler<ChannelBuffer, ChannelBuffer> {
        private final String suffix;

        Append(String suffix) {
            super(false);
            this.suffix = suffix;
        }

        @Override
        protected ChannelBuffer handleRequest_(RequestContext requestContext, ChannelBuffer request) {
            // wrappedBuffer joins the request and a UTF-8 copy of the suffix into one composite
            // buffer without copying the request bytes, so the request's readable bytes come first
            // in the answer.
            return ChannelBuffers.wrappedBuffer(request, ChannelBuffers.copiedBuffer(suffix, CharsetUtil.UTF_8));
        }
    }
}

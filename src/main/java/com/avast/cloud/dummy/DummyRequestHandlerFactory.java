/*
 * Echo handler factory: each handler returns the request buffer itself as the response, and there
 * is nothing to set up.
 */
package com.avast.cloud.dummy;

import com.avast.cloud.AbstractRequestHandler;
import com.avast.cloud.AbstractRequestHandlerFactory;
import com.avast.cloud.RequestContext;
import com.avast.cloud.RequestHandler;
import com.avast.syringe.config.ConfigBean;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Its handler answers every request at once with the request's own bytes, without doing any work.
 */
@ConfigBean("DummyRequestHandler")
public class DummyRequestHandlerFactory extends AbstractRequestHandlerFactory<ChannelBuffer, ChannelBuffer> {

    /**
     * Nothing to prepare, so this does nothing.
     */
    @Override
    public void initializeEnvironment() throws Exception {
    }

    @Override
    public RequestHandler<ChannelBuffer, ChannelBuffer> getInstance() throws Exception {
        return new AbstractRequestHandler<ChannelBuffer, ChannelBuffer>(false) {
            @Override
            protected ChannelBuffer handleRequest_(RequestContext requestContext, ChannelBuffer request) {
                // The same buffer object comes back, so the response shares its indexes and bytes
                // with the request.
                return request;
            }
        };
    }
}

/*
 * Creates a StubTransport bound to the application's request thread pool and one request handler:
 * the configured handler when one is set, otherwise the only handler in the transport context.
 */
package com.avast.cloud.proxy;

import com.avast.cloud.RequestHandler;
import com.avast.cloud.Transport;
import com.avast.cloud.TransportContext;
import com.avast.cloud.TransportFactory;
import com.avast.syringe.config.ConfigBean;
import com.avast.syringe.config.ConfigProperty;
import com.google.common.base.Preconditions;

@ConfigBean("StubTransport")
public class StubTransportFactory implements TransportFactory {

    @ConfigProperty(optional = true)
    private RequestHandler<?, ?> requestHandler;


    @Override
    public Transport createTransport(TransportContext transportContext) throws Exception {
        RequestHandler handler;
        if (requestHandler == null) {
            int mapSize = transportContext.getRequestHandlerMap().size();
            // Without a configured handler, the context must hold exactly one handler; e.g. two
            // registered handlers fail with IllegalArgumentException reporting the count 2.
            Preconditions.checkArgument(mapSize == 1, "Stub transport works with one request handler only (%s).", mapSize);
            handler = transportContext.getRequestHandlerMap().values().iterator().next();
        } else {
            handler = requestHandler;
        }

        return new StubTransport(transportContext.getApplicationContext().getRequestThreadPool(), handler);
    }
}

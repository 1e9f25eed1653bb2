/*
 * Decorator factory: it first builds the delegate transport configured as wrappedTransport and
 * then lets the subclass wrap it, giving both the same context.
 */
package com.avast.cloud;

import com.avast.syringe.config.ConfigProperty;

public abstract class TransportFilterFactory implements TransportFactory {
    @ConfigProperty(delegate = true)
    private TransportFactory wrappedTransport;

    @Override
    public Transport createTransport(TransportContext transportContext) throws Exception {
        return createTransportFilter(transportContext, wrappedTransport.createTransport(transportContext));
    }

    protected abstract Transport createTransportFilter(TransportContext transportContext, Transport transport) throws Exception;
}

/*
 * Creates a new FallbackTransport on each call, ignoring the given transport context.
 */
package com.avast.cloud;

public class FallbackTransportFactory implements TransportFactory
{
    @Override
    public Transport createTransport(TransportContext transportContext) throws Exception
    {
        return new FallbackTransport();
    }
    
}

/*
 * Supplies keep-alive transports: each createTransport call builds a new KeepAliveTransport from
 * the caller's context and three optional settings whose defaults apply when configuration omits
 * them.
 */
package com.avast.cloud;

import com.avast.syringe.config.ConfigBean;
import com.avast.syringe.config.ConfigProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transport that keeps the client connection alive even while the server is performing the requested job.
 */
@ConfigBean("KeepAliveTransport")
public class KeepAliveTransportFactory extends NoKeepAliveTransportFactory {

    private static Logger LOGGER = LoggerFactory.getLogger(KeepAliveTransportFactory.class);

    @ConfigProperty(optional = true)
    private long completionTimeout = 100;

    @ConfigProperty(optional = true)
    private long sessionTimeout = 50_000;

    @ConfigProperty(optional = true)
    private int maxOutboxSize = 10;

    @Override
    public Transport createTransport(TransportContext transportContext) {
        // The argument order is completion timeout, outbox size, then session timeout; both
        // timeouts are longs, so swapping them would still compile.
        return new KeepAliveTransport(completionTimeout, maxOutboxSize, sessionTimeout, transportContext);
    }
}

/*
 * A config bean named ProxyRequestHandler that creates plain proxy handlers. After construction,
 * the inherited initializer builds the tunnel pool. Each getInstance call then returns a new
 * handler that shares that pool and the configured oneWay, timeout and retry settings.
 */
package com.avast.cloud.proxy;

import com.avast.cloud.RequestHandler;
import com.avast.syringe.config.ConfigBean;
import com.avast.syringe.config.ConfigProperty;

import javax.annotation.PostConstruct;

import org.jboss.netty.buffer.ChannelBuffer;

@ConfigBean(value = "ProxyRequestHandler")
public class ProxyRequestHandlerFactory extends AbstractProxyRequestHandlerFactory<ChannelBuffer, ChannelBuffer> {

    @ConfigProperty
    private boolean oneWay;

    @PostConstruct
    @Override
    public void initializeEnvironment() throws Exception {
        super.initializeEnvironment();
    }

    public RequestHandler<ChannelBuffer, ChannelBuffer> getInstance() throws Exception {
        return new ProxyRequestHandler(tunnelPool, oneWay, localTimeout, retryRelaxPeriodAfterTimeout, retryMaxAttempts);
    }
}

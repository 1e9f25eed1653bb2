package com.avast.cloud.proxy;

import com.avast.cloud.RequestContext;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * This request handler simply forwards an input message to another address. The connection
 * to this address is used as an internal asynchronous pool.
 */
public class ProxyRequestHandler extends AbstractProxyRequestHandler<ChannelBuffer, ChannelBuffer, SocketTunnelEndPoint> {

    public ProxyRequestHandler(TunnelClientEndPointPool tunnelPool, boolean oneWay,
                               long localTimeout, long retryRelaxPeriodAfterTimeout, int retryMaxAttempts) {
        super(tunnelPool, oneWay, localTimeout, retryRelaxPeriodAfterTimeout, retryMaxAttempts);
    }

    public ProxyRequestHandler(TunnelClientEndPointPool tunnelPool) {
        // Two-way by default, with a 30000 ms timeout, 5000 ms between retries and unlimited
        // attempts.
        this(tunnelPool, false, 30000, 5000, Integer.MAX_VALUE);
    }

    /**
     * No conversion: the request buffer is sent as it is, and the reply buffer is returned as it
     * is.
     */
    @Override
    protected ChannelBuffer marshall(RequestContext requestContext, ChannelBuffer channelBuffer) throws Exception {
        return channelBuffer;
    }

    @Override
    protected ChannelBuffer unmarshall(RequestContext requestContext, ChannelBuffer channelBuffer) throws Exception {
        return channelBuffer;
    }
}

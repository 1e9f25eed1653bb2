/*
 * Holds the configuration shared by proxy handler factories and builds one tunnel pool from it for
 * the configured host and port. The timeout and retry values default to 30000 ms, 5000 ms and
 * Integer.MAX_VALUE retries. Subclasses pass them on to the handlers they create.
 */
package com.avast.cloud.proxy;

import com.avast.cloud.AbstractRequestHandlerFactory;
import com.avast.cloud.RequestHandler;
import com.avast.cloud.RequestHandlerFactory;
import com.avast.syringe.Provider;
import com.avast.syringe.config.ConfigProperty;

import java.net.InetSocketAddress;

public abstract class AbstractProxyRequestHandlerFactory<Req, Res> extends AbstractRequestHandlerFactory<Req, Res> implements RequestHandlerFactory<Req, Res>, Provider<RequestHandler<Req, Res>> {

    @ConfigProperty
    public String remoteHost;

    @ConfigProperty
    public int remotePort;

    @ConfigProperty(optional = true)
    public long localTimeout = 30000L; // 30s

    @ConfigProperty(optional = true)
    public long retryRelaxPeriodAfterTimeout = 5000L; //5s

    @ConfigProperty(optional = true)
    public int retryMaxAttempts = Integer.MAX_VALUE;

    @ConfigProperty(optional = true)
    public boolean invalidateOnTimeout = false;

    @ConfigProperty(optional = true)
    public boolean randomize = false;

    @ConfigProperty(optional = true)
    public int maxProxyResponseFrameLength = 10 * 1024 * 1024; //10MB

    protected TunnelClientEndPointPool tunnelPool;

    public void initializeEnvironment() throws Exception {
        // This must run before any handler is created, since tunnelPool stays null until then.
        tunnelPool = new TunnelClientEndPointPool(new InetSocketAddress(remoteHost, remotePort), randomize, maxProxyResponseFrameLength, invalidateOnTimeout);
    }
}

/*
 * Handler factory for the proxy. Each getInstance builds a new tunnel pool aimed at localhost on
 * the stub's default port and wraps it in a ProxyRequestHandler, which is registered under the
 * shared test query type.
 */
package com.avast.cloud.test;

import com.avast.cloud.AbstractRequestHandlerFactory;
import com.avast.cloud.RequestHandlerFactory;
import com.avast.cloud.proxy.ProxyRequestHandler;
import com.avast.cloud.proxy.TunnelClientEndPointPool;

import java.net.InetSocketAddress;

/**
 * Cloud test proxy request handler factory
 */
public class CloudTestProxyFactory extends AbstractRequestHandlerFactory
implements RequestHandlerFactory {

	public CloudTestProxyFactory() {
		super();
	}

	@Override
	public Object getInstance() throws Exception {
		// 34567 is the constant that CloudTestFactory reports as its stub port.
		final InetSocketAddress remoteAddr = new InetSocketAddress("localhost", CloudTestFactory.CLOUD_TEST_STUB_PORT_DEFAULT); 
        final TunnelClientEndPointPool tunnelPool = new TunnelClientEndPointPool(remoteAddr, false, 10 * 1024 * 1024);
        
        final ProxyRequestHandler proxyHandler = new ProxyRequestHandler(tunnelPool);
        
        return proxyHandler;
	}

	@Override
	public int getQueryType() {
		return CloudTestFactory.CLOUD_TEST_REQUEST_TYPE;
	}

	@Override
	public void initializeEnvironment() {
	}

}

/*
 * Request handler factory for the stub. Each getInstance call builds a fresh asynchronous echo
 * handler, and the factory reports the test query type and a fixed stub port. Environment setup
 * and closing do nothing.
 */
package com.avast.cloud.test;

import com.avast.cloud.AbstractRequestHandlerFactory;
import com.avast.cloud.proxy.StubRequestHandlerFactory;

import java.io.Closeable;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cloud test request handler factory
 */
public class CloudTestFactory extends AbstractRequestHandlerFactory
implements StubRequestHandlerFactory, Closeable {

	private static Logger LOGGER = LoggerFactory.getLogger(CloudTestFactory.class);

	/**
	 * The same key is used by the direct server's handler map and by the proxy factory, so all
	 * three servers route this request type alike.
	 */
	public static final int CLOUD_TEST_REQUEST_TYPE = Integer.MAX_VALUE;

	public static final int CLOUD_TEST_STUB_PORT_DEFAULT = 34567;

	public CloudTestFactory() {
		super();
	}

	/* (non-Javadoc)
	 * @see com.avast.cloud.RequestHandlerFactory#getInstance()
	 */
	@Override
	public Object getInstance() throws Exception {

		CloudTestHandler handler = new CloudTestHandler(true);

		return handler;
	}

	@Override
	public void initializeEnvironment() {
	}

	@Override
	public int getQueryType() {
		return CLOUD_TEST_REQUEST_TYPE;
	}

	@Override
	public int getStubPort() {
		return CLOUD_TEST_STUB_PORT_DEFAULT;
	}

	@Override
	public void close() throws IOException {
	}

}

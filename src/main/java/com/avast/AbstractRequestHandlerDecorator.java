/*
 * Base for a handler that wraps an inner handler with its own request and response types. Config
 * injects the delegate and a required query type, and the QueryType-annotated getter exposes that
 * query type.
 */
package com.avast;

import com.avast.cloud.RequestHandler;
import com.avast.cloud.annotations.QueryType;
import com.avast.syringe.config.ConfigProperty;

public abstract class AbstractRequestHandlerDecorator<OUTER_REQUEST, OUTER_RESPONSE, INNER_REQUEST, INNER_RESPONSE>
		implements RequestHandler<OUTER_REQUEST, OUTER_RESPONSE> {

	@ConfigProperty(delegate = true) private RequestHandler<INNER_REQUEST, INNER_RESPONSE> requestHandlerDelegate;
	@ConfigProperty(optional = false) private int queryType;

	/**
	 * Subclasses reach the inner handler only through this method, so an override can supply a
	 * different one.
	 */
	protected RequestHandler<INNER_REQUEST, INNER_RESPONSE> getWrappedHandler() throws Exception {
		return requestHandlerDelegate;
	}

	@QueryType
	public int getQueryType() {
		return queryType;
	}
}

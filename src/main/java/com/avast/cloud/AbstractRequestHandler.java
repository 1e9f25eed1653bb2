/*
 * Turns a plain method into the RequestJob that the handler interface returns. handleRequest wraps
 * the context and request in a job whose flags come from the constructor, and the job's call
 * delegates to handleRequest_.
 */
package com.avast.cloud;

public abstract class AbstractRequestHandler<REQUEST, RESPONSE> implements RequestHandler<REQUEST, RESPONSE> {
	private final boolean async;
	private final boolean oneWay;

	protected AbstractRequestHandler(boolean async, boolean oneWay) {
		this.async = async;
		this.oneWay = oneWay;
	}

	/**
	 * The one-argument form makes a two-way handler.
	 */
	protected AbstractRequestHandler(boolean async) {
		this(async, false);
	}

	@Override
	public RequestJob<? extends RESPONSE> handleRequest(final RequestContext requestContext, final REQUEST request)
			throws Exception {
		// Nothing runs yet; handleRequest_ runs only when the job's call is invoked. The order key
		// is always null.
		return new RequestJob<RESPONSE>() {
			@Override
			public boolean isAsynchronous() {
				return async;
			}

			@Override
			public Object getOrderKey() {
				return null;
			}

			@Override
			public boolean isOneWay() {
				return oneWay;
			}

			@Override public RESPONSE call() throws Exception {
				return handleRequest_(requestContext, request);
			}
		};

	}

	protected abstract RESPONSE handleRequest_(RequestContext requestContext, REQUEST request)
			throws Exception;

}

/*
 * Base for handlers whose process turns the request buffer into a protobuf message of type OUT,
 * which MessageDecoder then encodes into the response buffer. Processing and encoding failures
 * each increment their own counter and are rethrown unchanged.
 */
package com.avast.cloud;

import com.avast.jmx.JMXProperty;
import com.avast.jmx.MyDynamicBean;
import com.google.protobuf.Message;

import java.util.concurrent.atomic.AtomicLong;

import org.jboss.netty.buffer.ChannelBuffer;

public abstract class GPBJSONOutgoingHandler<OUT extends Message> extends AbstractRequestHandler<ChannelBuffer, ChannelBuffer> {
	@JMXProperty
	private AtomicLong encodeException = new AtomicLong(0);
	@JMXProperty
	private AtomicLong processException = new AtomicLong(0);

	public GPBJSONOutgoingHandler(boolean async, boolean oneWay) {
		super(async, oneWay);
		// Registered after the field initializers have created both counters.
		MyDynamicBean.exposeAndRegisterSilently(this);
	}

	public GPBJSONOutgoingHandler(boolean async) {
		this(async, false);
	}

	@Override
	protected ChannelBuffer handleRequest_(RequestContext requestContext, ChannelBuffer content) throws Exception {
		OUT out;
		try {
			out = process(requestContext, content);
		} catch (Exception e) {
			processException.incrementAndGet();
			throw e;
		}
		try {
			return MessageDecoder.encodeResponse(out, requestContext);
		} catch (Exception e) {
			encodeException.incrementAndGet();
			throw e;
		}
	}

	public abstract OUT process(RequestContext requestContext, ChannelBuffer content) throws Exception;

}

/*
 * Turns each incoming HTTP request into an EncapsulatedRequest by parsing its body as a protobuf
 * message of the prototype's type, then passes that wrapper upstream in place of the request.
 * Malformed bytes do not throw here; the error rides along in the wrapper and the message is left
 * null. Any channel exception closes the connection before it is logged.
 */
package com.avast.netty.server.httpencap;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.UpstreamMessageEvent;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncapsulateDecoder<T extends MessageLite>
		extends SimpleChannelUpstreamHandler {
	
	private static Logger LOGGER = LoggerFactory.getLogger(EncapsulateDecoder.class);
	private final T prototype;

	public EncapsulateDecoder(T prototype) {
		this.prototype = prototype;
	}

	@SuppressWarnings("unchecked")
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
			throws Exception {
		LOGGER.debug("Request received from " + ctx.getChannel().getRemoteAddress());
		// Fails with ClassCastException unless an earlier handler in the pipeline already
		// delivered a whole HttpRequest.
		HttpRequest request = (HttpRequest) e.getMessage();
		ChannelBuffer content = request.getContent();
		byte data[] = new byte[content.readableBytes()];
		// The absolute getBytes copies the readable body without moving the buffer's reader index.
		content.getBytes(content.readerIndex(), data);
		EncapsulatedRequest<T> ecr = new EncapsulatedRequest<T>();
		T message = null;
		try {
			message = (T) prototype.newBuilderForType()
					.mergeFrom(data).build();
		} catch (InvalidProtocolBufferException ipbe) {
			ecr.setParsingException(ipbe);
		}
		// The body is dropped from the forwarded request, so later handlers see only the parsed
		// message.
		request.setContent(null);
		ecr.setHttpRequest(request);
		ecr.setMessage(message);
		ctx.sendUpstream(new UpstreamMessageEvent(ctx.getChannel(), ecr,
				e.getRemoteAddress()));
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
			throws Exception {
		Channel ch = e.getChannel();
		ch.close();
		Throwable cause = e.getCause();
		LOGGER.error("Error in channel to " + ctx.getChannel().getRemoteAddress(), cause);
	}

}

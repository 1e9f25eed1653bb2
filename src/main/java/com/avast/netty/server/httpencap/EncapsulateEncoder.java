/*
 * Serializes the message of each outgoing EncapsulatedResponse into the body of its HttpResponse,
 * sets binary content headers, and sends that response downstream in place of the wrapper.
 */
package com.avast.netty.server.httpencap;

import com.google.protobuf.MessageLite;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.DownstreamMessageEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelDownstreamHandler;
import org.jboss.netty.handler.codec.http.HttpResponse;

public class EncapsulateEncoder<T extends MessageLite>
		extends SimpleChannelDownstreamHandler {

	@SuppressWarnings("unchecked")
	public void writeRequested(ChannelHandlerContext ctx, MessageEvent e)
			throws Exception {
		EncapsulatedResponse<T> ecre = (EncapsulatedResponse<T>) e.getMessage();
		T message = ecre.getMessage();
		HttpResponse response = ecre.getResponse();
		// A null message yields an empty body with a Content-Length of 0.
		byte[] reply = new byte[0];
		if (message != null) {
			reply = message.toByteArray();
		}
		// With a null response, nothing is sent downstream and this handler does not pass on the
		// write's future.
		if (response != null) {
			int contentLength = reply.length;
			response.setContent(ChannelBuffers.copiedBuffer(reply));
			response.setHeader("Content-Type", "application/octet-stream");
			response.setHeader("Content-Length", "" + contentLength);
			ctx.sendDownstream(new DownstreamMessageEvent(ctx.getChannel(), e
					.getFuture(), response, e.getRemoteAddress()));
		}
	}
}

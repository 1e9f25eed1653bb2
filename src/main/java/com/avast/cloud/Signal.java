/*
 * Exception carrying a numeric id and an optional byte payload, which RequestResponseTransport
 * turns into the status and body of a reply.
 */
package com.avast.cloud;

import java.nio.charset.Charset;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public class Signal extends Exception {

	private static final long serialVersionUID = -980197921963160050L;

	private final int id;

	/**
	 * Transient, so a serialized Signal loses its payload.
	 */
	private final transient ChannelBuffer payload;

	public Signal(int id) {
		this(id, (ChannelBuffer) null);
	}

	public Signal(int id, String payload) {
		this(id, payload, Charset.forName("utf-8"));
	}

	public Signal(int id, String payload, Charset charset) {
		// String payloads are copied into a buffer in the given charset; the constructor without a
		// charset uses UTF-8.
		this(id, payload == null ? null : ChannelBuffers.copiedBuffer(payload, charset));
	}

	public Signal(int id, ChannelBuffer payload) {
		// The message reads e.g. "Code:404:missing" for id 404 with payload "missing", or
		// "Code:404:" without one.
		super("Code:" + id + ":" + (payload == null ? "" : payload.toString(Charset.forName("utf-8"))));

		this.id = id;
		this.payload = payload;
	}

	public int getId() {
		return id;
	}

	public ChannelBuffer getPayload() {
		return payload;
	}

}

/*
 * Carries what the decoder produced for one request: the parsed message, the HTTP request with its
 * body removed, and any parse error.
 */
package com.avast.netty.server.httpencap;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import org.jboss.netty.handler.codec.http.HttpRequest;

public class EncapsulatedRequest<T extends MessageLite> {
	/**
	 * Stays null when parsing failed, and parsingException then holds the cause.
	 */
	private T message = null;
	private HttpRequest httpRequest = null;
	/**
	 * Stays null when the body parsed.
	 */
	private InvalidProtocolBufferException parsingException = null;

	public HttpRequest getHttpRequest() {
		return httpRequest;
	}

	public void setHttpRequest(HttpRequest httpRequest) {
		this.httpRequest = httpRequest;
	}

	public T getMessage() {
		return message;
	}

	public void setMessage(T message) {
		this.message = message;
	}

	@Override
	public String toString() {
		// The parse error is not included in this text.
		return "EncapsulatedRequest{" +
				"message=" + message +
				",\n httpRequest=" + httpRequest +
				'}';
	}

	public InvalidProtocolBufferException getParsingException() {
		return parsingException;
	}

	public void setParsingException(InvalidProtocolBufferException parsingException) {
		this.parsingException = parsingException;
	}

}

/*
 * Pairs a protobuf reply with the HttpResponse that EncapsulateEncoder fills and sends; either
 * part may be left null.
 */
package com.avast.netty.server.httpencap;

import com.google.protobuf.MessageLite;

import org.jboss.netty.handler.codec.http.HttpResponse;

public class EncapsulatedResponse<T extends MessageLite> {
	/**
	 * If this stays null, the encoder writes nothing.
	 */
	private HttpResponse response = null;
	/**
	 * Null gives an empty response body.
	 */
	private T message = null;

	public EncapsulatedResponse() {

	}

	public EncapsulatedResponse(T message, HttpResponse httpResponse) {
		this.message = message;
		this.response = httpResponse;
	}

	public T getMessage() {
		return message;
	}

	public void setMessage(T message) {
		this.message = message;
	}

	public HttpResponse getResponse() {
		return response;
	}

	public void setResponse(HttpResponse response) {
		this.response = response;
	}

	@Override
	public String toString() {
		return "EncapsulatedResponse{" +
				"response=" + response +
				",\n message=" + message +
				'}';
	}
}

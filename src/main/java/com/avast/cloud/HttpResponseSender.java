/*
 * Worker that, when run, writes one prepared HTTP response to its connection's sink. It runs
 * synchronously and has no session or ordering key. The response is either given ready-made or
 * built as an HTTP/1.1 response from a status and optional content.
 */
package com.avast.cloud;

import java.io.Closeable;

import javax.annotation.Nullable;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;

public class HttpResponseSender implements RequestWorker {
    private final Connection connection;
    private final HttpResponse response;

    public HttpResponseSender(Connection connection, HttpResponse response) {
        this.connection = connection;
        this.response = response;
    }

    public HttpResponseSender(Connection connection, HttpResponseStatus status, @Nullable String message) {
        // The message is turned into bytes with the platform default charset. A null message gives
        // a response with no content.
        this(connection, status, message == null ? null : ChannelBuffers.copiedBuffer(message.getBytes()));
    }

    public HttpResponseSender(Connection connection, HttpResponseStatus status, @Nullable ChannelBuffer buffer) {
        this.connection = connection;
        this.response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, status);
        if (buffer != null) {
            response.setContent(buffer);
        }
    }

    @Override
    public Closeable getSession() {
        return null;
    }

    @Override
    public boolean isAsynchronous() {
        return false;
    }

    @Override
    public Object getOrderKey() {
        return null;
    }

    @Override
    public void run() {
        try {
            final Sink sink = connection.getSink();
            // The write uses the sink's close listener obtained with false. Any failure, including
            // one from getSink, is rethrown as a RuntimeException carrying the cause.
            sink.write(response, sink.getCloseListener(false));
        } catch (Exception e) {
            throw new RuntimeException("Cannot send response", e);
        }
    }
}

/*
 * Adapts a source of payload chunks into an HTTP chunked response. It first emits the head
 * response, marked chunked, then each payload piece as a chunk, then a terminating last chunk.
 * lastSent ends the stream, and noneSent makes sure the head goes out exactly once, before any
 * payload.
 */
package com.avast.cloud;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.handler.codec.http.DefaultHttpChunk;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.stream.ChunkedInput;

public class HttpChunkedInput implements ChunkedInput {

    private final ChunkedInput payloadChunks;
    private boolean lastSent = false;
    private boolean noneSent = true;
    private HttpResponse headResponse;

    public HttpChunkedInput(ChunkedInput payloadChunks, HttpResponse headResponse) {
        this.payloadChunks = payloadChunks;
        // The caller's response object is changed in place, so it must not be sent separately.
        headResponse.setChunked(true);
        headResponse.setHeader(HttpHeaders.Names.TRANSFER_ENCODING, HttpHeaders.Values.CHUNKED);
        this.headResponse = headResponse;
    }

    @Override
    public boolean hasNextChunk() throws Exception {
        return !lastSent;
    }

    @Override
    public Object nextChunk() throws Exception {
        // For example: the first call returns the head, the next calls return wrapped payload
        // pieces, and once the source has no more pieces the LAST_CHUNK is returned and lastSent
        // is set. A null return means nothing is ready right now.
        if (noneSent) {
            noneSent = false;
            return headResponse;
        } else if (lastSent) {
            return null;
        } else if (!payloadChunks.hasNextChunk()) {
            lastSent = true;
            return DefaultHttpChunk.LAST_CHUNK;
        }
        final Object chunkPayload = payloadChunks.nextChunk();
        if (chunkPayload == null) {
            return null;
        } else if (chunkPayload instanceof ChannelBuffer) {
            final ChannelBuffer buffer = (ChannelBuffer) chunkPayload;
            // An unreadable buffer yields null rather than a chunk, because a zero-length chunk
            // would end the chunked body.
            if (!buffer.readable()) {
                return null;
            } else {
                return new CompositeHttpChunk(buffer);
            }
        } else if (chunkPayload instanceof HttpChunk) {
            HttpChunk chunk = (HttpChunk) chunkPayload;
            if (chunk.isLast()) {
                // A source chunk marked last ends the stream itself; no extra LAST_CHUNK follows
                // it.
                lastSent = true;
            }
            return chunk;
        } else {
            throw new UnsupportedOperationException("Unknown response chunk payload " + chunkPayload);
        }
    }

    @Override
    public boolean isEndOfInput() throws Exception {
        return lastSent;
    }

    @Override
    public void close() throws Exception {
        payloadChunks.close();
    }
}

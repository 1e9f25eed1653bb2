/*
 * For requests whose URI is accepted, this handler tags the request with a random stream UUID and
 * an index, and answers 100-continue. When the body is chunked, each chunk is forwarded upstream
 * on the same request object: its content is replaced by the chunk, its index goes up by one, and
 * it is marked last at the final chunk. Requests that are not accepted, and chunks outside an
 * active stream, go through an internal HttpChunkAggregator. firstMessage and streamCounter,
 * guarded by stateLock, hold the streaming state. While a stream is active, writes are held back
 * until an error or the response to the last chunk. A close before the last chunk raises a
 * StreamInterruptEvent.
 */
package com.avast.cloud;

import com.avast.cloud.events.IdleEvent;
import com.avast.cloud.events.StreamInterruptEvent;
import com.avast.cloud.keepalive.KeepAliveAwareChannelHandler;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpChunkTrailer;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.util.CharsetUtil;

/**
 * This channel handler marks HTTP request / response with unique stream id as well as requested specifications. It also answers
 * requests expecting HTTP 100 Continue. Also, when the request body of an accepted request comes in chunks, this handler bypasses
 * HttpChunkAggregator, until end of message.
 */
public class HttpRequestStreamHandler extends KeepAliveAwareChannelHandler {
    /**
     * Raw status-line bytes written straight to the channel. Each write uses a duplicate so that
     * the shared buffer's read position is never consumed.
     */
    private static final ChannelBuffer CONTINUE = ChannelBuffers.copiedBuffer("HTTP/1.1 100 Continue\r\n\r\n",
        CharsetUtil.US_ASCII);
    public static final String REQUEST_STREAM_UUID = "RequestStream-UUID";
    public static final String RESPONSE_STREAM_INDEX = "ResponseStream-Index";
    public static final String REQUEST_STREAM_INDEX = "RequestStream-Index";
    public static final String REQUEST_STREAM_IS_LAST = "RequestStream-IsLast";
    public static final String EVENT_PROPERTY_URI = "Uri";
    public static final String EVENT_PROPERTY_STREAM_UUID = REQUEST_STREAM_UUID;

    @Nullable
    private final List<Pattern> acceptPattern;
    private final HttpChunkAggregator chunkAggregator;

    public HttpRequestStreamHandler(List<Pattern> acceptPattern, int maxContentLength) {
        this.acceptPattern = acceptPattern;
        // maxContentLength limits only the bodies that go through the aggregator.
        this.chunkAggregator = new HttpChunkAggregator(maxContentLength);
    }

    @Override
    public void messageReceived(final ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        final Object msg = e.getMessage();
        if (msg instanceof HttpRequest) {
            final HttpRequest request = (HttpRequest) msg;
            final String uri = request.getUri();
            if (acceptUri(uri)) {
                if (HttpHeaders.is100ContinueExpected(request)) {
                    // This is written before the request is passed upstream, so a client waiting
                    // for permission starts sending its body.
                    Channels.write(ctx, Channels.succeededFuture(ctx.getChannel()), CONTINUE.duplicate());
                }
                final UUID streamUUID = UUID.randomUUID();
                request.setHeader(REQUEST_STREAM_UUID, streamUUID.toString());
                // The head request gets index 0, and later chunks get 1, 2, 3 and so on from
                // streamCounter.
                request.setHeader(REQUEST_STREAM_INDEX, "0");
                if (request.isChunked()) {
                    // The chunked encoding is removed so each forwarded part looks like a whole
                    // message. The header is dropped entirely when chunked was its only value.
                    final List<String> encodings = request.getHeaders(HttpHeaders.Names.TRANSFER_ENCODING);
                    encodings.remove(HttpHeaders.Values.CHUNKED);
                    if (encodings.isEmpty()) {
                        request.removeHeader(HttpHeaders.Names.TRANSFER_ENCODING);
                    } else {
                        request.setHeader(HttpHeaders.Names.TRANSFER_ENCODING, encodings);
                    }
                    request.setChunked(false);
                    synchronized (stateLock) {
                        this.firstMessage = request;
                        // A fresh counter per stream makes chunk indices restart at 1.
                        streamCounter = new AtomicLong();
                    }
                } else {
                    synchronized (stateLock) {
                        this.firstMessage = null;
                    }
                    // A non-chunked request carries its whole body, so it is both the first and
                    // the last part.
                    request.setHeader(REQUEST_STREAM_IS_LAST, String.valueOf(true));
                }
                ctx.sendUpstream(e);
            } else {
                chunkAggregator.messageReceived(ctx, e);
            }

        } else if (msg instanceof HttpChunk) {
            boolean bypassChunkAggregator = false;
            HttpRequest streamed = null;
            synchronized (stateLock) {
                if (bypassChunkAggregator()) {
                    final HttpChunk chunk = (HttpChunk) msg;
                    final ChannelBuffer chunkContent = chunk.getContent();
                    // The same request object is reused for every chunk; only its content and
                    // headers change.
                    firstMessage.setContent(chunkContent);
                    final int chunkContentLength = chunkContent.readableBytes();
                    // Content-Length matches this chunk alone; for example, a 512-byte chunk gives
                    // "512".
                    firstMessage.setHeader(HttpHeaders.Names.CONTENT_LENGTH, String.valueOf(chunkContentLength));
                    firstMessage.setHeader(REQUEST_STREAM_INDEX, String.valueOf(streamCounter.incrementAndGet()));
                    if (chunk.isLast()) {
                        if (chunk instanceof HttpChunkTrailer) {
                            final HttpChunkTrailer trailer = (HttpChunkTrailer) chunk;
                            // Trailer headers from the final chunk are copied onto the request,
                            // overwriting any with the same name.
                            for (Map.Entry<String, String> header : trailer.getHeaders()) {
                                firstMessage.setHeader(header.getKey(), header.getValue());
                            }
                        }
                        firstMessage.setHeader(REQUEST_STREAM_IS_LAST, String.valueOf(true));
                    }
                    bypassChunkAggregator = true;
                    streamed = firstMessage;
                }
            }
            // The message is fired outside the lock so upstream handlers do not run while
            // stateLock is held; it is the request taken under the lock.
            if (bypassChunkAggregator) {
                // The message is passed upstream with the original remote address.
                Channels.fireMessageReceived(ctx, streamed, e.getRemoteAddress());
            } else {
                chunkAggregator.messageReceived(ctx, e);
            }
        } else {
            ctx.sendUpstream(e);
        }
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        synchronized (stateLock) {
            // If the channel closes while a stream is active and the last chunk has not arrived,
            // upstream is told the stream was interrupted, along with its UUID and URI.
            if (bypassChunkAggregator()) {
                final boolean isLast = String.valueOf(true).equals(
                    firstMessage.getHeader(REQUEST_STREAM_IS_LAST));
                if (!isLast) {
                    final StreamInterruptEvent sie = new StreamInterruptEvent(e);
                    sie.setProperty(REQUEST_STREAM_UUID, firstMessage.getHeader(REQUEST_STREAM_UUID));
                    sie.setProperty(EVENT_PROPERTY_URI, firstMessage.getUri());
                    ctx.sendUpstream(sie);
                }
            }
        }
        super.channelClosed(ctx, e);
    }

    @Override
    public void channelIdle(ChannelHandlerContext ctx, IdleEvent e) throws Exception {
        // Idle events are tagged with the active stream's UUID and URI, if there is one.
        synchronized (stateLock) {
            final HttpRequest firstHttpRequest = firstMessage;
            if (firstHttpRequest != null) {
                e.setProperty(EVENT_PROPERTY_STREAM_UUID, firstHttpRequest.getHeader(REQUEST_STREAM_UUID));
                e.setProperty(EVENT_PROPERTY_URI, firstHttpRequest.getUri());
            }
        }
        super.channelIdle(ctx, e);
    }

    private boolean acceptUri(String uri) {
        // A null or empty pattern list accepts every URI. Otherwise the whole URI must match at
        // least one pattern; for example, "/upload.*" matches "/upload/x" but not "/api/upload".
        if (acceptPattern == null || acceptPattern.isEmpty()) {
            return true;
        } else {
            for (Pattern pattern : acceptPattern) {
                if (pattern.matcher(uri).matches()) {
                    return true;
                }
            }
            return false;
        }
    }

    private boolean bypassChunkAggregator() {
        return firstMessage != null;
    }

    /**
     * Guards firstMessage and streamCounter, which change together.
     */
    private Object stateLock = new Object();
    /**
     * Non-null only while a chunked request is being streamed. It holds the request object that
     * carries each chunk.
     */
    private volatile HttpRequest firstMessage;
    private AtomicLong streamCounter;

    @Override
    public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        boolean writeMessage = false;
        synchronized (stateLock) {
            if (bypassChunkAggregator()) {
                boolean isError = false;
                String responseIndex = "";
                if (e.getMessage() instanceof HttpResponse) {
                    final HttpResponse response = (HttpResponse) e.getMessage();
                    // A 300 status itself does not count as an error here.
                    isError = response.getStatus().getCode() > 300;
                    responseIndex = response.getHeader(HttpRequestStreamHandler.RESPONSE_STREAM_INDEX);
                    // This internal header is removed so it is not sent to the client.
                    response.removeHeader(HttpRequestStreamHandler.RESPONSE_STREAM_INDEX);
                }
                final String lastChunkIndex = firstMessage.getHeader(REQUEST_STREAM_INDEX);
                final boolean isLast = String.valueOf(true).equals(
                    firstMessage.getHeader(REQUEST_STREAM_IS_LAST));
                if (isError || (isLast && lastChunkIndex != null && lastChunkIndex.equals(responseIndex))) {
                    writeMessage = true;
                    // Clearing the state ends the stream, so later writes pass through directly.
                    firstMessage = null;
                    streamCounter = null;
                }
            } else {
                writeMessage = true;
            }
        }
        if (writeMessage) {
            super.writeRequested(ctx, e);
        }
    }
}

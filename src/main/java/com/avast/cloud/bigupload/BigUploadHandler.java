/*
 * Turns a series of numbered request chunks that share a stream UUID into calls on a per-stream
 * StreamHandler, which subclasses create. handleRequest finds or creates the Stream for the UUID
 * and keeps it in the shared map until the last chunk. It then returns a job, ordered by the UUID,
 * that checks the chunk indexes are consecutive and calls onBegin, handleMessage and onEnd.
 * handleEvent removes the stream on a closing idle event or on an interrupt, and returns a job
 * that calls onTimeout or onStreamInterrupt. The ignore flag keeps any later chunk jobs from
 * reaching the handler.
 */
package com.avast.cloud.bigupload;

import com.avast.cloud.Connection;
import com.avast.cloud.HttpRequestStreamHandler;
import com.avast.cloud.RequestContext;
import com.avast.cloud.RequestJob;
import com.avast.cloud.RequestResponseTransport;
import com.avast.cloud.annotations.QueryType;
import com.avast.cloud.events.CloudEvent;
import com.avast.cloud.events.EventAwareRequestHandler;
import com.avast.cloud.events.EventJob;
import com.avast.cloud.events.IdleEvent;
import com.avast.cloud.events.StreamInterruptEvent;
import com.avast.syringe.config.ConfigProperty;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.netty.buffer.ChannelBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@QueryType(0)
public abstract class BigUploadHandler implements EventAwareRequestHandler<ChannelBuffer, Object> {
    private static Logger LOGGER = LoggerFactory.getLogger(BigUploadHandler.class);
    /**
     * Keyed by stream UUID; it holds only streams still waiting for chunks, since the last chunk,
     * a failed job, a timeout or an interrupt removes the entry.
     */
    private final Map<String, Stream> streams = new ConcurrentHashMap<>();

    /**
     * Indicates whether individual stream chunks are processed asynchronously or synchronously.
     */
    @ConfigProperty(optional = true)
    protected boolean isAsynchronous = false;

    @Override
    public EventJob handleEvent(final CloudEvent e, final Connection connection) throws Exception {

        boolean timeout = false;
        boolean streamInterrupt = false;

        // Only an idle event whose close property is Boolean.TRUE counts as a timeout; other idle
        // events fall through to return null.
        if (e instanceof IdleEvent && e.getProperty(IdleEvent.EVENT_PROPERTY_CHANNEL_CLOSE) == Boolean.TRUE) {
            timeout = true;
        }

        if (e instanceof StreamInterruptEvent) {
            streamInterrupt = true;
        }

        if (timeout || streamInterrupt) {
            final Object streamUUID = e.getProperty(HttpRequestStreamHandler.EVENT_PROPERTY_STREAM_UUID);
            // Once the stream is removed, a later chunk with a nonzero index finds no entry and
            // fails the precondition in handleRequest.
            final Stream stream = streamUUID != null ? streams.remove(streamUUID) : null;
            if (stream != null) {
                // The flag is set before the job runs, so chunk jobs already queued for this
                // stream return without touching the handler.
                stream.ignoreFollowingChunks = true;

                final boolean finalTimeout = timeout;
                final boolean finalStreamInterrupt = streamInterrupt;

                return new EventJob() {
                    @Override
                    public boolean isAsynchronous() {
                        return isAsynchronous;
                    }

                    @Override
                    public Object getOrderKey() {
                        // Uses the same UUID order key as the stream's chunk jobs.
                        return streamUUID;
                    }

                    @Override
                    public Void call() throws Exception {
                        if (finalTimeout) {
                            stream.handler.onTimeout();
                        }
                        if (finalStreamInterrupt) {
                            stream.handler.onStreamInterrupt();
                        }
                        return null;
                    }
                };
            }
        }

        return null;
    }


    @Override
    public RequestJob<? extends Object> handleRequest(final RequestContext requestContext, final ChannelBuffer body) throws Exception {
        // Index, last flag and UUID are read from request attributes; a missing or non-numeric
        // index makes parseLong throw, and only the exact text "true" marks the last chunk.
        final long requestIndex = Long.parseLong(RequestResponseTransport.getSingleHeaderValue(requestContext.getAttributes(), HttpRequestStreamHandler.REQUEST_STREAM_INDEX));
        final boolean isFirst = requestIndex == 0;
        final boolean isLast = String.valueOf(true).equals(RequestResponseTransport.getSingleHeaderValue(requestContext.getAttributes(), HttpRequestStreamHandler.REQUEST_STREAM_IS_LAST));
        final String streamUUID = RequestResponseTransport.getSingleHeaderValue(requestContext.getAttributes(), HttpRequestStreamHandler.REQUEST_STREAM_UUID);

        Stream stream;
        // The last chunk removes the entry when it is submitted, not when it runs, so no later
        // request can find this stream.
        if (isLast) {
            stream = streams.remove(streamUUID);
        } else {
            stream = streams.get(streamUUID);
        }

        if (stream == null) {
            // Only chunk 0 may open a stream; any other index with no entry means the stream
            // already ended, failed, timed out or was interrupted, or never began.
            Preconditions.checkArgument(requestIndex == 0, "stream handler missing (probably timed out)");


            stream = new Stream(createStreamHandler(streamUUID, requestContext));
            // A single-chunk stream, with index 0 that is also the last, is never put in the map.
            if (!isLast) {
                streams.put(streamUUID, stream);
            }

            LOGGER.debug("New stream {}", streamUUID);
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Stream {}, request index: {}, size {}", streamUUID, requestIndex, body.readableBytes());
            }
        }
        final Stream fStream = stream;

        return new RequestJob<Object>() {
            @Override
            public boolean isAsynchronous() {
                return isAsynchronous;
            }

            @Override
            public Object getOrderKey() {
                return streamUUID;
            }

            @Override
            public boolean isOneWay() {
                return false;
            }

            @Override
            public Object call() throws Exception {
                try {
                    // chunks must arrive in consecutive order
                    fStream.requestIndex++;
                    if (fStream.requestIndex != requestIndex) {
                        throw new IllegalStateException("Bad chunk ordering (expected " + fStream.requestIndex + ", was " + requestIndex + ").");
                    }

                    // This is checked after the counter update, so ignored chunks still advance
                    // the expected index.
                    if (fStream.ignoreFollowingChunks) {
                        return null;
                    }

                    if (isFirst) {
                        fStream.handler.onBegin();
                    }

                    fStream.handler.handleMessage(requestIndex, body);

                    final Object result;

                    if (isLast) {
                        result = fStream.handler.onEnd();
                        fStream.ignoreFollowingChunks = true;
                        requestContext.getAttributes().put("Response:ResponseStream-Index", requestIndex);
                        LOGGER.debug("Stream {} finished", streamUUID);
                    } else {
                        result = null;
                    }

                    return result;
                } catch (Exception ex) {
                    // Any failure, including bad ordering, removes the stream and silences its
                    // queued chunks before the exception is rethrown.
                    streams.remove(streamUUID);
                    fStream.ignoreFollowingChunks = true;
                    throw ex;
                }
            }
        };
    }

    /**
     * Called once per stream, for chunk 0, when the job is created rather than when it runs.
     */
    protected abstract StreamHandler createStreamHandler(String streamId, RequestContext requestContext) throws Exception;

    class Stream {

        private final StreamHandler handler;
        /**
         * Index of the last chunk processed; -1 means none has been processed yet.
         */
        private long requestIndex = -1;
        private boolean ignoreFollowingChunks = false;


        Stream(StreamHandler streamHandler) {
            this.handler = streamHandler;
        }
    }
}

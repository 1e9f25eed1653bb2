/*
 * Collects the answers to the queries a client sends in keep-alive requests and returns them in
 * batched HTTP responses over the client's current connection. handleRequests counts the queries
 * as pending, copies each one's bytes out of the request content and runs its handler inline or on
 * the executor. Each finished or failed query is queued by requestDone, which calls sendResponse.
 * Under the outbox write lock, sendResponse sends the queue when nothing is pending, when the
 * queue reaches maxOutboxSize or when the completion timer forces it, but only while
 * sessionTimeout is null. Each send starts the session timeout; the client's next request cancels
 * it, and on expiry the timer asks KeepAliveTransport to drop the session unless resurrect has run
 * since.
 */
package com.avast.cloud;

import com.avast.cloud.proto.Cloud.CloudError;
import com.avast.cloud.proto.Cloud.CloudQueryMetadata;
import com.avast.cloud.proto.Cloud.CloudRequestHeader;
import com.avast.cloud.proto.Cloud.CloudResponseHeader;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBufferOutputStream;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.util.Timeout;
import org.jboss.netty.util.Timer;
import org.jboss.netty.util.TimerTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeepAliveSession extends AbstractSession {
    private static Logger LOGGER = LoggerFactory.getLogger(KeepAliveSession.class);
    /**
     * Volatile because KeepAliveTransport swaps it when the same client returns on another
     * connection; writeBuffer reads it at send time, so a batch goes to the latest connection.
     */
    private volatile Connection connection;
    /**
     * Bumped by resurrect each time the transport hands this session to a request;
     * startSessionTimeout snapshots it so an expiring timer can tell whether the client has come
     * back since.
     */
    private final AtomicLong serialNumber = new AtomicLong();
    private final Timer timer;
    /**
     * Queries dispatched but not yet queued in outBox; sendResponse treats zero as the batch being
     * complete.
     */
    private final AtomicInteger pending = new AtomicInteger();
    private final int maxOutboxSize;
    /**
     * Milliseconds the outbox timer waits before forcing a send of whatever is queued.
     */
    private final long completionDelay;
    private volatile Timeout outBoxTimeout;
    /**
     * Finished results in completion order, guarded by outBoxLock's write lock; RequestResult
     * keeps identity equality, so no two results collapse into one entry.
     */
    private final LinkedHashSet<RequestResult> outBox = new LoggingLinkedHashSet<>();
    private final ReadWriteLock outBoxLock = new ReentrantReadWriteLock();
    private final KeepAliveTransport sessionManager;
    private final long sessionTimeoutPeriod;
    /**
     * Set from a send until the client's next request or the timer's own invalidate; while it is
     * non-null, sendResponse holds back every batch.
     */
    private volatile Timeout sessionTimeout;
    private final TimeMeterRequestJob.Listener requestTimeMeter;
    /**
     * Query type written into an error entry's metadata in place of the query's own type.
     */
    public static final int ERROR_QUERY_TYPE = -1;


    KeepAliveSession(AvastClientInfo clientInfo, Connection connection, long completionDelay, int maxOutboxSize, long sessionTimeoutPeriod,
                     ExecutorService executor, Timer timer, KeepAliveTransport sessionManager, Map<Integer, RequestHandler<ChannelBuffer, ChannelBuffer>> requestHandlerMap, TimeMeterRequestJob.Listener requestTimeMeter) {
        super(clientInfo, executor,requestHandlerMap);
        this.connection = connection;
        this.completionDelay = completionDelay;
        this.maxOutboxSize = maxOutboxSize;
        this.sessionTimeoutPeriod = sessionTimeoutPeriod;
        this.timer = timer;
        this.sessionManager = sessionManager;
        this.requestTimeMeter = requestTimeMeter;
    }

    long getSerialNumber() {
        return serialNumber.get();
    }

    void setConnection(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * Serialises one batch into a single 200 OK keep-alive response and writes it to the current
     * connection's sink; the sink listener only logs the outcome. Example: a 40-byte header and
     * results of 10 and 20 bytes give a body of 2 + 40 + 30 = 72 bytes, which is also the declared
     * Content-Length.
     */
    private void writeBuffer(Set<RequestResult> results, ResponseListener responseListener) throws Exception {
        CloudResponseHeader.Builder responseBuilder = CloudResponseHeader.newBuilder();
        // The payload is built first because building it adds the metadata entries that the header
        // buffer then encodes.
        ChannelBuffer payloadBuffer = buildPayloadBuffer(results, responseBuilder);
        ChannelBuffer headerBuffer = buildResponseHeaderBuffer(responseBuilder);
        ChannelBuffer totalBuffer = buildResponseBuffer(payloadBuffer,headerBuffer);
        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        response.setContent(totalBuffer);
        response.setHeader(HttpHeaders.Names.CONTENT_TYPE, "application/octet-stream");
        int contentLength = totalBuffer.writerIndex();
        response.setHeader(HttpHeaders.Names.CONTENT_LENGTH, "" + contentLength);
        response.setHeader(HttpHeaders.Names.PRAGMA, HttpHeaders.Values.NO_CACHE);
        response.setHeader("Cache-control", HttpHeaders.Values.NO_CACHE);
        response.setHeader(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.KEEP_ALIVE);

        LOGGER.debug("Writing response : " + response);
        LOGGER.debug("Declared content-length : " + contentLength);
        LOGGER.debug("Real Content-length : " + response.getContent().writerIndex());

        // The outbox timer passes a null listener, so its batches go through
        // IdentityResponseListener.INSTANCE.
        if(responseListener == null) {
            responseListener = IdentityResponseListener.INSTANCE;
        }
        // Captured as finals for the sink callback, which can run after this method returns.
        final int numResponses = results.size();
        final int payloadSize = payloadBuffer.writerIndex();
        Sink sink = connection.getSink();
        // What the sink writes is whatever the listener returns for the response.
        sink.write(responseListener.onResponse(response), new Sink.Listener() {
            @Override
            public void onSuccess(Connection connection) {
                LOGGER.debug("Sent {} responses from session {} to channel {}. Success {}. Payload size: {}",
                        numResponses, new String(getClientInfo().getClientId()),
                        System.identityHashCode(connection), true, payloadSize);
            }

            @Override
            public void onFailure(Connection connection, Throwable cause) {
                LOGGER.debug("Sent {} responses from session {} to channel {}. Success {}. Payload size: {}",
                        numResponses, new String(getClientInfo().getClientId()),
                        System.identityHashCode(connection), false, payloadSize);
            }
        });
    }

    /**
     * Frames the body as a two-byte header length, the encoded header, then the concatenated
     * payloads; the header length is cast to short.
     */
    private ChannelBuffer buildResponseBuffer(ChannelBuffer payloadBuffer, ChannelBuffer headerBuffer) {
        short headerSize = (short) headerBuffer.writerIndex();

        ChannelBuffer totalBuffer = ChannelBuffers.dynamicBuffer();

        totalBuffer.writeShort(headerSize);

        totalBuffer.writeBytes(headerBuffer);

        totalBuffer.writeBytes(payloadBuffer);
        return totalBuffer;
    }

    /**
     * Must follow buildPayloadBuffer, because build() fixes the metadata entries added there.
     */
    private ChannelBuffer buildResponseHeaderBuffer(CloudResponseHeader.Builder responseBuilder) throws IOException {
        CloudResponseHeader responseHeader = responseBuilder.build();
        ChannelBuffer headerBuffer = ChannelBuffers.dynamicBuffer();
        ChannelBufferOutputStream output = new ChannelBufferOutputStream(headerBuffer);
        responseHeader.writeTo(output);
        output.close();
        return headerBuffer;
    }

    /**
     * Appends each result's bytes in set order and adds a metadata entry with its correlation id,
     * query type, and its offset and length within the payload. Example: results of 10 and 20
     * bytes get offset 0, length 10 and offset 10, length 20.
     */
    private ChannelBuffer buildPayloadBuffer(Set<RequestResult> results, CloudResponseHeader.Builder responseBuilder) {
        ChannelBuffer payloadBuffer = ChannelBuffers.dynamicBuffer();
        for(RequestResult result : results) {
            int offset = payloadBuffer.writerIndex();
            ChannelBuffer resultBuffer = ChannelBuffers.copiedBuffer(result.result);
            payloadBuffer.writeBytes(resultBuffer);
            int length = payloadBuffer.writerIndex() - offset;
            responseBuilder.addMetadataBuilder()
                    .setCorrelationid(result.requestMetadata.getCorrelationid())
                    .setOffset(offset)
                    .setLength(length)
                    .setQuerytype(result.requestMetadata.getQuerytype());

            // receivedTS is taken when the result was queued, so this logs how long it waited in
            // the outbox, not how long its handler ran.
            long processTime = System.currentTimeMillis() - result.receivedTS;
            LOGGER.debug("Request {} processed in {} ms", result.requestMetadata.getCorrelationid(), processTime);
        }
        return payloadBuffer;
    }

    /**
     * Turns a failed query into an error entry: a CloudError with code 1 and the message
     * SimpleName:message, filed under the query's correlation id with query type ERROR_QUERY_TYPE.
     * For example, an IllegalStateException with message bad gives IllegalStateException:bad, and
     * a null message shows as null. Like a result, it counts the query off pending and may trigger
     * a send.
     */
    private void requestDone(Throwable error, CloudQueryMetadata requestMetadata, ResponseListener responseListener) throws Exception {
        String errMsg = error.getClass().getSimpleName() + ":" + error.getMessage();
        CloudError errorMessage = CloudError.newBuilder().setErrorCode(1).setErrorMessage(ByteString.copyFromUtf8(errMsg)).build();
        requestMetadata = requestMetadata.toBuilder().setQuerytype(ERROR_QUERY_TYPE).build();
        byte[] payload = errorMessage.toByteArray();
        ChannelBuffer cb = ChannelBuffers.wrappedBuffer(payload);
        Lock wlock = outBoxLock.writeLock();
        wlock.lock();
        try {
            pending.decrementAndGet();
            outBox.add(new RequestResult( cb,requestMetadata));
            sendResponse(false, responseListener);
        } finally {
            wlock.unlock();
        }
    }

    /**
     * The decrement, the add and the send check happen under one write lock so no other result can
     * interleave; sendResponse takes the same reentrant lock again.
     */
    private void requestDone(ChannelBuffer result, CloudQueryMetadata requestMetadata, ResponseListener responseListener) throws Exception {
        Lock wlock = outBoxLock.writeLock();
        wlock.lock();
        try {
            pending.decrementAndGet();
            outBox.add(new RequestResult(result, requestMetadata));
            sendResponse(false, responseListener);
        } finally {
            wlock.unlock();
        }
    }

    private void cancelTimeout(Timeout tout) {
        if (tout != null) {
            tout.cancel();
        }
    }

    /**
     * Example: with maxOutboxSize 5, no session timeout and 3 of 8 queries done, nothing is sent;
     * the fifth queued result or the last pending one triggers a send, as does the timer through
     * forceSend. A forced send with an empty outBox still writes a response with no entries.
     */
    private void sendResponse(boolean forceSend, ResponseListener responseListener) throws Exception {
        LOGGER.debug("ENTRY: SessionTimeout: " + sessionTimeout);

        Lock wlock = outBoxLock.writeLock();
        wlock.lock();

        try {
            int pendingNow = pending.get();
            boolean waitingForClient = sessionTimeout != null;
            boolean sendCondition = !waitingForClient && (forceSend || pendingNow == 0 || outBox.size() >= maxOutboxSize);
            LOGGER.debug("OutboxSize: " + outBox.size() + ", waitingForClient: " + waitingForClient + ", forceSend: " + forceSend + ", pendingNow: " + pendingNow + ", maxOutboxSize: " + maxOutboxSize);
            LOGGER.debug("Send condition : " + sendCondition);
            if (sendCondition) {
                LinkedHashSet<RequestResult> toSend = new LoggingLinkedHashSet<>(outBox);
                LOGGER.debug("Emptying outBox");
                outBox.clear();
                LOGGER.debug("Canceling outbox timeout");
                cancelTimeout(outBoxTimeout);
                LOGGER.debug("Starting session timeout");
                // The session timeout starts before the write, so results that finish from here on
                // wait until the client's next request cancels it.
                startSessionTimeout();
                LOGGER.debug("Writing to buffer");
                writeBuffer(toSend,responseListener);
            }

        } finally {
            wlock.unlock();
        }
    }

    /**
     * Armed on each incoming request, so results still queued after completionDelay ms are sent
     * even while queries remain pending.
     */
    private void startOutboxTimeout() {
        // The timer of an earlier batch not yet sent is replaced, not left to fire.
        cancelTimeout(outBoxTimeout);
        outBoxTimeout = timer.newTimeout(new TimerTask() {
            @Override
            public void run(Timeout timeout) throws Exception {
                LOGGER.debug("OutBox timeout expired, sending");
                sendResponse(true, null);
            }
        }, completionDelay, TimeUnit.MILLISECONDS);
    }

    /**
     * The serial number is read when the timer is set, so if resurrect bumps it before expiry, the
     * transport refuses to drop the session.
     */
    private void startSessionTimeout() {
        final long sn = serialNumber.get();
        LOGGER.debug("SessionTimeout: " + sessionTimeout);
        sessionTimeout = timer.newTimeout(new TimerTask() {
            @Override
            public void run(Timeout timeout) throws Exception {
                LOGGER.debug("Expired Session TO:"+System.identityHashCode(timeout));
                invalidate(sn);
            }
        }, sessionTimeoutPeriod, TimeUnit.MILLISECONDS);
        LOGGER.debug("New Session TO:"+System.identityHashCode(sessionTimeout));
    }

    /**
     * Nulling the field is what lets sendResponse send again; cancel alone would leave
     * waitingForClient true.
     */
    private void cancelSessionTimeout() {
        cancelTimeout(sessionTimeout);
        LOGGER.debug("Cancelled Session TO:"+System.identityHashCode(sessionTimeout));
        sessionTimeout = null;
    }

    /**
     * Cancelling the session timeout first reopens sending for this request's results, and the
     * outbox timer bounds how long they can wait.
     */
    public void handleRequests(CloudRequestHeader cloudRequestHeader, ChannelBuffer content, final ResponseListener responseListener, Map<String, Object> attributes) throws Exception {
        cancelSessionTimeout();
        startOutboxTimeout();

        List<CloudQueryMetadata> metadataList = cloudRequestHeader.getMetadataList();
        // All queries are counted before any runs, so an inline handler that finishes the first
        // one cannot drop pending to zero and send a partial batch.
        pending.getAndAdd(metadataList.size());

        for (CloudQueryMetadata cloudQueryMetadata : metadataList) {
            try {
                int offset = cloudQueryMetadata.getOffset();
                int length = cloudQueryMetadata.getLength();
                // Each query's bytes are copied into a buffer of their own; an offset or length
                // outside content makes getBytes throw, and the catch below answers that as an
                // error entry.
                ChannelBuffer payload = ChannelBuffers.buffer(length);
                content.getBytes(offset, payload, length);

                handleRequest(cloudQueryMetadata.getQuerytype(), payload, cloudQueryMetadata, responseListener, attributes);
            } catch (RejectedExecutionException re) {
                requestDone(re, cloudQueryMetadata, responseListener);
                LOGGER.warn("Request rejected: RejectedExecutionException");
            } catch (Throwable t) {
                requestDone(t, cloudQueryMetadata, responseListener);
                LOGGER.error("Error in handling request", t);
            }
        }
    }

    /**
     * Runs the handler selected for the query type with a context carrying the correlation id and
     * attributes. An asynchronous job finishes through doJobAsync; an inline job is called here
     * and its result is queued at once. Exceptions propagate to the catch blocks in
     * handleRequests.
     */
    private void handleRequest(int queryType, ChannelBuffer payload, final CloudQueryMetadata requestMetadata, final ResponseListener responseListener, Map<String, Object> attributes) throws Exception {
        long startTime = System.currentTimeMillis();
        RequestHandler<ChannelBuffer, ChannelBuffer> requestHandler = selectHandler(queryType);

        String method = null;
        String path = null;
        Map<String, List<String>> params = null;
        RequestContextImpl requestContext = new RequestContextImpl(this, requestMetadata.getCorrelationid(), params, null, 0, method, path, attributes);
        if(attributes != null) {
            requestContext.getAttributes().putAll(attributes);
        }
        final RequestJob<? extends ChannelBuffer> requestJob =
                new TimeMeterRequestJob<>(startTime, requestHandler.handleRequest(requestContext, payload), requestTimeMeter, true);

        if (requestJob.isAsynchronous()) {
            doJobAsync(requestMetadata, requestJob, responseListener);
        } else {
            ChannelBuffer result = requestJob.call();
            requestDone(result, requestMetadata, responseListener);
        }
    }

    /**
     * The submitted task calls requestDone itself, so the query leaves pending on the executor
     * thread.
     */
    private void doJobAsync(final CloudQueryMetadata requestMetadata, final RequestJob<? extends ChannelBuffer> requestJob, final ResponseListener responseListener) {
        submitTask(new Callable<Object>() {
            @Override
            public String toString() {
                return "AsyncRequestHandler-KeepAlive";
            }

            @Override
            public Object call() throws Exception {
                // Only the job's failure is answered as an error; a failure to send its result is not.
                ChannelBuffer result;
                try {
                    result = requestJob.call();
                } catch (Throwable t) {
                    LOGGER.error("Error doing async job", t);
                    requestDone(t, requestMetadata, responseListener);
                    return null;
                }
                requestDone(result, requestMetadata, responseListener);
                return null;
            }
        });
    }

    @Override
    public void close() {

    }

    /**
     * Called by KeepAliveTransport each time it hands this session to a request; the new serial
     * makes any earlier session timer stale.
     */
    void resurrect() {
        serialNumber.incrementAndGet();
    }

    /**
     * Runs when the session timer expires, with the serial read when the timer was set; the
     * connection is closed only if the transport actually removed the session.
     */
    private void invalidate(long sn) throws IOException {
        cancelSessionTimeout();
        if(sessionManager.invalidate(this, sn)) {
            if(connection.isOpen()) {
                connection.close();
            }

        }
    }

    /**
     * One answered query waiting in outBox: its payload as a ByteBuffer and the metadata it is
     * answered under, which an error entry has rewritten to ERROR_QUERY_TYPE.
     */
    private class RequestResult {
        final ByteBuffer result;
        final CloudQueryMetadata requestMetadata;
        final long receivedTS;

        public RequestResult(ChannelBuffer result, CloudQueryMetadata requestMetadata) {
            this.receivedTS = System.currentTimeMillis();
            this.result = result.toByteBuffer();
            this.requestMetadata = requestMetadata;
        }

        @Override
        public String toString() {
            return "RequestResult{" +
                    "result=" + result +
                    ", requestMetadata=" + requestMetadata +
                    ", receivedTS=" + receivedTS +
                    '}';
        }
    }

    /**
     * LinkedHashSet that logs creation, each add and each clear at debug level; it is used both
     * for outBox and for the copy that sendResponse writes.
     */
    private class LoggingLinkedHashSet<E> extends LinkedHashSet<E> {

        public LoggingLinkedHashSet(LinkedHashSet<E> outBox) {
            super(outBox);
            LOGGER.debug("Creating list with values :"+outBox);
        }

        public LoggingLinkedHashSet() {
            LOGGER.debug("Creating new empty list");
        }

        @Override
        public boolean add(E e) {
            LOGGER.debug("Adding " + e);
            return super.add(e);
        }

        @Override
        public void clear() {
            LOGGER.debug("Clearing outbox");
            super.clear();
        }
    }
}

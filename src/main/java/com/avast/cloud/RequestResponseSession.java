/*
 * Runs request/response exchanges on one connection. A handler, chosen by query type or passed in,
 * turns the request into a RequestJob, and handleRequest wraps it in a RequestWorker for an
 * executor to run later. When run, the worker calls the job and turns its result into an HTTP
 * message: nothing, a ChannelBuffer, a ChunkedInput, an InputStream or a thrown Signal. It then
 * writes the message to the connection's Sink. After a completed write, finish closes the
 * connection unless keep-alive is set and then calls the session's close. Failures while building
 * or running the job go through handleException, which asks the listener for an error reply and
 * otherwise builds a 500 or signal-based status.
 */
package com.avast.cloud;

import com.google.common.base.Stopwatch;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.stream.ChunkedInput;
import org.jboss.netty.handler.stream.ChunkedStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestResponseSession extends AbstractSession
{
    private static Logger LOGGER = LoggerFactory.getLogger(RequestResponseSession.class);
    private final Connection connection;
    private final TimeMeterRequestJob.Listener requestTimeMeter;
    /**
     * Decides both the keep-alive header sent to the client and whether finish closes the
     * connection after each write.
     */
    private final boolean keepAlive;

    RequestResponseSession(
            AvastClientInfo clientInfo,
            Connection connection,
            ExecutorService executor,
            Map<Integer, RequestHandler<ChannelBuffer, ChannelBuffer>> requestHandlerMap,
            TimeMeterRequestJob.Listener requestTimeMeter,
            boolean keepAlive)
    {
        super(clientInfo, executor, requestHandlerMap);

        this.connection = connection;
        this.requestTimeMeter = requestTimeMeter;
        this.keepAlive = keepAlive;
    }

    public Connection getConnection() {
        return connection;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    /**
     * channelOpenedTime becomes the job's start time, so the measured duration counts from when
     * the channel opened, not from when the request was handled.
     */
    public RequestWorker handleRequest(final int queryType,
            final ChannelBuffer payload,
            final Map<String, List<String>> parameters,
            final String uri, final String method, final String path,
            final ResponseListener responseListener,
            final Map<String, Object> attributes,
            final long channelOpenedTime) throws Exception
    {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Handling: request type" + queryType + ", payload length " + payload.readableBytes() + ", parameters " + parameters + ", method " + method + ", path " + path + ", responseListener " + responseListener + ", attributes " + attributes + ", channel open time " + channelOpenedTime);
        }
        
        @SuppressWarnings("rawtypes")
        RequestHandler requestHandler = selectHandler(queryType);

        return handleRequest(payload, parameters, uri, method, path, responseListener, attributes, channelOpenedTime, requestHandler);
    }

    /**
     * Exceptions from building the context or from the handler are not thrown to the caller. Each
     * becomes a worker that reports the error through handleException when run, so the caller
     * always gets a worker to schedule.
     */
    @SuppressWarnings("unchecked")
    public RequestWorker handleRequest(final ChannelBuffer payload,
            final Map<String, List<String>> parameters,
            final String uri, final String method, final String path,
            final ResponseListener responseListener,
            final Map<String, Object> attributes,
            final long startTime,
            RequestHandler requestHandler) throws Exception
    {
        try {
            final RequestContextImpl requestContext = new RequestContextImpl(
                    this,
                    getSessionId(),
                    parameters,
                    uri,
                    connection.getLocalAddress().getPort(),
                    method,
                    path,
                    attributes
            );

            final RequestJob inner = requestHandler.handleRequest(requestContext, payload);
            final Stopwatch watch = Stopwatch.createStarted();
            // requestTimeMeter receives this wrapper when it finishes. RequestDiagnostics, one
            // such listener, buckets its end time minus start time.
            final TimeMeterRequestJob<?> requestJob = new TimeMeterRequestJob<Object>(startTime, inner, requestTimeMeter, false);
            return new RequestWorker() {
                @Override public void run() {
                    // A failure in doRequestJob is answered through handleException. If that
                    // throws too, the error is only logged.
                    try {
                        watch.stop();
                        doRequestJob(requestJob, responseListener);
                    } catch (Exception e) {
                        try {
                            handleException(e, responseListener);
                        } catch (Exception e1) {
                            LOGGER.error("Error in processing request", e1);
                        }
                    }
                }

                @Override public Closeable getSession() {
                    return RequestResponseSession.this;
                }

                // The executor sees the wrapped job's asynchrony and order key, not values fixed
                // by the worker.
                @Override public boolean isAsynchronous() {
                    return requestJob.isAsynchronous();
                }

                @Override public Object getOrderKey() {
                    return requestJob.getOrderKey();
                }
            };
        } catch (final Exception e) {
            return new RequestWorker() {
                @Override public void run() {
                    try {
                        handleException(e, responseListener);
                    } catch (Exception e1) {
                        LOGGER.error("Error in processing request", e1);
                    }
                }

                @Override public Closeable getSession() {
                    return RequestResponseSession.this;
                }

                // The failure worker has no job, so it reports itself as synchronous and without
                // an order key.
                @Override public boolean isAsynchronous() {
                    return false;
                }

                @Override public Object getOrderKey() {
                    return null;
                }
            };
        }
    }

    private void doRequestJob(final TimeMeterRequestJob<?> requestJob, ResponseListener responseListener) throws Exception {
        LOGGER.debug("Doing request job");

        Object message;
        // A null listener is replaced by IdentityResponseListener.INSTANCE; handleException does
        // the same.
        if (responseListener == null) {
            responseListener = IdentityResponseListener.INSTANCE;
        }

        final Sink sink = connection.getSink();
        // For one-way asynchronous jobs, the fixed 200 "ok" reply is written before the job runs,
        // so the client gets it whatever the job does. A returned payload or Signal only logs a
        // warning, a failure an error.
        if (requestJob.isOneWay() && requestJob.isAsynchronous()) {
            LOGGER.debug("Request job is oneWay and asynchronous.");
            DefaultHttpResponse oneWayResponse = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
            oneWayResponse.headers().set("Content-Type", "application/octet-stream");
            String payload = "ok";
            // "ok" is two ASCII characters, so the character count equals the byte count sent.
            oneWayResponse.headers().set("Content-Length", payload .length());
            // HTTP/1.1 asks a server that closes the connection after a reply to say so in it.
            HttpHeaders.setKeepAlive(oneWayResponse, keepAlive);
            oneWayResponse.setContent(ChannelBuffers.wrappedBuffer(payload.getBytes()));
            sink.write(oneWayResponse, new Sink.Listener() {
                @Override public void onSuccess(Connection connection) throws Exception {
                    LOGGER.debug("OneWay success.");
                    finish(connection);
                }

                @Override public void onFailure(Connection connection, Throwable cause) throws Exception {
                    LOGGER.debug("OneWay failure.");
                    finish(connection);
                }

                void finish(Connection connection) throws IOException {
                    LOGGER.debug("Finishing " + connection);
                    // The connection is closed only when it is still open and keep-alive is off;
                    // the session's close is called in every case.
                    if (connection.isOpen() && ! keepAlive) {
                        connection.close();
                    }

                    RequestResponseSession.this.close();
                }
            });
            try {
                // The job runs only after the reply has been handed to the sink, so its outcome
                // never reaches the client.
                Object responsePayload = requestJob.call();
                if (responsePayload != null) {
                    LOGGER.warn("Request job is asynchronous and oneWay but returns payload.");
                }
            } catch (final Signal signal) {
                LOGGER.warn("Request job is asynchronous and oneWay but returns Signal.");
            } catch (final Exception e) {
                LOGGER.error("Request job is asynchronous and oneWay and fails.", e);
            }
        } else {
            try {
                Object responsePayload = requestJob.call();
                // A null payload gives an empty 200 and, like a ChannelBuffer, passes through
                // responseListener.onResponse.
                if (responsePayload == null) {
                    HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
                    response.headers().set("Content-Length", "0");
                    message = responseListener.onResponse(response);
                } else if (responsePayload instanceof ChannelBuffer) {
                    ChannelBuffer payloadBuffer = (ChannelBuffer) responsePayload;
                    HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);

                    LOGGER.debug("Response payload length: " + payloadBuffer.readableBytes());

                    response.setContent(payloadBuffer);
                    response.headers().set("Content-Type", "application/octet-stream");
                    // Content-Length is the readable part, which is what is sent.
                    final int contentLength = payloadBuffer.readableBytes();
                    response.headers().set("Content-Length", "" + contentLength);

                    message = responseListener.onResponse(response);
                } else if (responsePayload instanceof ChunkedInput){
                    ChunkedInput payloadStream = (ChunkedInput) responsePayload;
                    HttpResponse headResponse = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
                    headResponse.headers().set("Content-Type", "application/octet-stream");
                    HttpHeaders.setKeepAlive(headResponse, keepAlive);
                    message = new HttpChunkedInput(payloadStream, headResponse);
                } else if (responsePayload instanceof InputStream) {
                    ChunkedStream chunkedStream = new ChunkedStream((InputStream) responsePayload);
                    HttpResponse headResponse = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
                    headResponse.headers().set("Content-Type", "application/octet-stream");
                    HttpHeaders.setKeepAlive(headResponse, keepAlive);
                    message = new HttpChunkedInput(chunkedStream, headResponse);
                } else {
                    // Not caught by the Signal clause, so it reaches the worker's run and is
                    // answered through handleException.
                    throw new UnsupportedOperationException("Unknown response payload " + responsePayload);
                }
            } catch (final Signal signal) {
                // On a Signal, the listener decides the whole reply.
                message = responseListener.onSignal(signal);
            }
            // The listener's reply says so too; a chunked head is marked where it is built.
            if (!keepAlive && message instanceof HttpResponse) {
                HttpHeaders.setKeepAlive((HttpResponse) message, false);
            }

            // Success and failure both end in finish. It calls finishJob, closes the connection
            // when keep-alive is off, and then calls the session's close.
            sink.write(message, new Sink.Listener() {
                @Override public void onSuccess(Connection connection) throws IOException {
                    LOGGER.debug("Success");
                    finish(connection);
                }

                @Override public void onFailure(Connection connection, Throwable cause)
                        throws IOException
                {
                    LOGGER.debug("Failure");
                    finish(connection);
                }

                void finish(Connection connection) throws IOException {
                    LOGGER.debug("Finishing " + connection);
                    requestJob.finishJob();
                    if (connection.isOpen() && !keepAlive) {
                        connection.close();
                    }

                    RequestResponseSession.this.close();
                }
            });
        }
    }

    /**
     * The listener normally builds the error reply. The fallback reply is built only if onError
     * itself throws. A RejectedExecutionException is then logged as a warning without a stack
     * trace; anything else is logged as an error.
     */
    private void handleException(Exception err, ResponseListener responseListener) throws Exception {
        Object response;
        if (responseListener == null) {
            responseListener = IdentityResponseListener.INSTANCE;
        }
        try {
            response = responseListener.onError(err);
        } catch (Throwable t) {
            if (t instanceof RejectedExecutionException) {
                LOGGER.warn("Executing cloud request rejected: RejectedExecutionException");
            } else {
                LOGGER.error("Error while executing cloud request", t);
            }

            HttpResponse errorResponse;
            if (t instanceof Signal) {
                Signal signal = (Signal) t;

                HttpResponseStatus responseStatus;
                // Signal ids 400-599 become the HTTP status; any other id gives 500. The body is
                // the signal's payload, if any.
                if (signal.getId() >= 400 && signal.getId() < 600) {
                    // Example: a signal id of 404 gives 404 Not Found, while 302 or 700 gives 500.
                    responseStatus = HttpResponseStatus.valueOf(signal.getId());
                } else {
                    responseStatus = HttpResponseStatus.INTERNAL_SERVER_ERROR;
                }
                errorResponse = new DefaultHttpResponse(HttpVersion.HTTP_1_1, responseStatus);
                ChannelBuffer payload = signal.getPayload() == null ? ChannelBuffers.EMPTY_BUFFER : signal.getPayload();
                errorResponse.headers().set("Content-Length", "" + payload.readableBytes());
                errorResponse.setContent(payload);
            } else {
                errorResponse = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.INTERNAL_SERVER_ERROR);
                errorResponse.setHeader("Content-Type", "text/plain");

                // A null message gives an empty body with Content-Length 0.
                String message = t.getMessage();
                if (message == null) {
                    message = "";
                }
                byte[] msgBytes = message.getBytes();
                ChannelBuffer errMsgPayload = ChannelBuffers.wrappedBuffer(msgBytes);
                // The length comes from the encoded bytes, which can differ from message.length()
                // for non-ASCII text.
                errorResponse.headers().set("Content-Length", "" + msgBytes.length);
                errorResponse.setContent(errMsgPayload);
            }
            response = errorResponse;
        }

        Sink sink = connection.getSink();
        sink.write(response, sink.getCloseListener(false));
    }

    /**
     * Left empty, so the close calls made by finish after each write have no effect here.
     */
    @Override
    public void close() {
    }

}

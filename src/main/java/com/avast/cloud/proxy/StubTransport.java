/*
 * Serves tunnel requests as a Transport. handleRequest parses each TunnelRequest frame, rebuilds
 * the remote client's session, parameters and attributes, and gets a job from the one request
 * handler. The returned RequestWorker does nothing until run, which calls the job and, for two-way
 * requests, answers with a TunnelResponse carrying the payload and attributes, a signal, or an
 * error. createContext, createJob and deserialize are package-level helpers that StubNettyHandler
 * also uses, so their behaviour holds on both paths.
 */
package com.avast.cloud.proxy;

import com.avast.AbstractRequestJob;
import com.avast.cloud.AvastClientInfo;
import com.avast.cloud.Connection;
import com.avast.cloud.IdentityResponseListener;
import com.avast.cloud.RequestContext;
import com.avast.cloud.RequestContextImpl;
import com.avast.cloud.RequestHandler;
import com.avast.cloud.RequestJob;
import com.avast.cloud.RequestWorker;
import com.avast.cloud.ResponseListener;
import com.avast.cloud.Signal;
import com.avast.cloud.Sink;
import com.avast.cloud.Transport;
import com.avast.cloud.TransportUtils;
import com.avast.cloud.events.CloudEvent;
import com.avast.cloud.events.EventJob;
import com.avast.cloud.proxy.proto.Tunnel;
import com.google.common.net.InetAddresses;
import com.google.protobuf.ByteString;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBufferOutputStream;
import org.jboss.netty.buffer.ChannelBuffers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StubTransport implements Transport {
    private static Logger LOGGER = LoggerFactory.getLogger(StubTransport.class);

    private final ExecutorService threadPool;
    private final RequestHandler requestHandler;

    public StubTransport(ExecutorService threadPool, RequestHandler requestHandler) {
        this.threadPool = threadPool;
        this.requestHandler = requestHandler;
    }

    @Override
    public RequestWorker handleRequest(Object req, final Connection connection, final ResponseListener responseListener, Map<String, Object> attributes) throws Exception {
        // The request must be one whole frame holding one TunnelRequest; a parse or context
        // failure throws out of handleRequest and no worker is returned.
        ChannelBuffer request = (ChannelBuffer) req;
        ByteBuffer byteBuf = request.toByteBuffer();

        final Tunnel.TunnelRequest tunnelRequest = Tunnel.TunnelRequest.parseFrom(ByteString.copyFrom(byteBuf));
        final RequestContext requestContext = createContext(tunnelRequest, threadPool, connection, attributes);
        // createContext always builds a TunnelSession, so this cast holds.
        final TunnelSession session = (TunnelSession) requestContext.getSession();
        final RequestJob<? extends ChannelBuffer> requestJob = createJob(requestHandler, requestContext, tunnelRequest);

        // Parsing and job creation happen on the caller's thread; the worker only exposes the
        // job's scheduling hints and runs the job later.
        return new RequestWorker() {
            @Override
            public boolean isAsynchronous() {
                return requestJob.isAsynchronous();
            }

            @Override
            public Object getOrderKey() {
                return requestJob.getOrderKey();
            }

            @Override
            public void run() {
                handleRequest(tunnelRequest.getRequestId(), tunnelRequest.getOneWay(), connection, requestJob, requestContext, responseListener);
            }

            @Override
            public Closeable getSession() {
                return session;
            }
        };
    }

    /**
     * The request's context as the stub handler sees it (also used by StubNettyHandler).
     */
    static RequestContext createContext(Tunnel.TunnelRequest tunnelRequest, ExecutorService threadPool, Connection connection, Map<String, Object> attributes) throws Exception {
        LOGGER.debug("Received request: {}", tunnelRequest);

        // The address travels as an int and is turned into an IPv4 address, e.g. 0x7F000001
        // becomes 127.0.0.1.
        Inet4Address remoteAddress = InetAddresses.fromInteger(tunnelRequest.getRemoteAddress());
        if (tunnelRequest.hasAttributes()) {
            // Deserialized attributes are merged into the caller's map, so keys sent by the client
            // overwrite existing keys of the same name.
            Map<String, Object> attrs = (Map<String, Object>) deserialize(tunnelRequest.getAttributes().toByteArray());
            attributes.putAll(attrs);
        }
        Map<String, List<String>> parameters;
        // Parameters, method and path stay null, not empty, when the request leaves them out.
        if (tunnelRequest.hasParameters()) {
            parameters = (Map<String, List<String>>) deserialize(tunnelRequest.getParameters().toByteArray());
        } else {
            parameters = null;
        }
        String method;
        if (tunnelRequest.hasMethod()) {
            method = tunnelRequest.getMethod().toStringUtf8();
        } else {
            method = null;
        }
        String path;
        if (tunnelRequest.hasPath()) {
            path = tunnelRequest.getPath().toStringUtf8();
        } else {
            path = null;
        }
        // Every request builds a new session object, even when several requests carry the same
        // session id.
        final TunnelSession session = new TunnelSession(
                new AvastClientInfo(
                        tunnelRequest.getGuid().toByteArray(),
                        tunnelRequest.getClientId().toByteArray(),
                        new InetSocketAddress(remoteAddress, tunnelRequest.getRemotePort())
                ),
                threadPool, connection, tunnelRequest.getSessionId());

        final RequestContext requestContext = new RequestContextImpl(
                session,
                tunnelRequest.getRequestId(),
                parameters,
                path,
                0,
                method,
                path,
                attributes
        );
        // Copies the merged attributes into the map the context returns as its attributes, so the
        // handler sees what the client sent.
        if (attributes != null) {
            requestContext.getAttributes().putAll(attributes);
        }
        return requestContext;
    }

    /**
     * The handler's job; a failure of the handler itself becomes a job failing with it, so it is answered.
     */
    static RequestJob<? extends ChannelBuffer> createJob(RequestHandler requestHandler, RequestContext requestContext, Tunnel.TunnelRequest tunnelRequest) {
        // The payload is copied into a new buffer, separate from the parsed message's bytes.
        ChannelBuffer payload = ChannelBuffers.copiedBuffer(tunnelRequest.getPayload().toByteArray());
        try {
            return requestHandler.handleRequest(requestContext, payload);
        } catch (final Exception e) {
            // The substitute job keeps the request's one-way flag, so a failing one-way request is
            // still only logged, not answered.
            return new AbstractRequestJob<ChannelBuffer>(tunnelRequest.getOneWay(), false) {
                @Override
                public ChannelBuffer call() throws Exception {
                    throw e;
                }
            };
        }
    }

    @Override
    public List<EventJob> channelEvent(CloudEvent e, Connection connection) {
        return TransportUtils.channelEvent(requestHandler, e, connection);
    }

    /**
     * Attributes and parameters come from the network: only classes of java.lang, java.util,
     * java.net and com.avast are read, any other is refused.
     */
    static Object deserialize(byte[] bytes) throws Exception {
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        ObjectInputStream ois = new ObjectInputStream(bis);
        ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;java.net.*;com.avast.**;!*"));
        try {
            return ois.readObject();
        } finally {
            ois.close();
        }
    }


    /**
     * Runs the job on the worker's thread. A one-way request only logs a failure and sends
     * nothing; a two-way request gets exactly one response frame carrying the request id.
     */
    private void handleRequest(long requestId, boolean isOneWay, Connection connection,
                               RequestJob<? extends ChannelBuffer> requestJob, RequestContext requestContext, ResponseListener responseListener) {
        LOGGER.debug("Handling stub request " + requestJob);
        if (isOneWay) {
            try {
                requestJob.call();
            } catch (Exception e) {
                LOGGER.error("Error during handling one way request " + requestId, e);
            }
        } else {
            Tunnel.TunnelResponse tunnelResponse;
            try {
                ChannelBuffer responsePayload = requestJob.call();
                Tunnel.TunnelResponse.Builder builder = Tunnel.TunnelResponse.newBuilder().setRequestId(requestId);
                // A null result gives a response with no payload, not an error.
                if (responsePayload != null) {
                    builder.setPayload(ByteString.copyFrom(responsePayload.toByteBuffer()));
                }
                // Attributes are serialized back only when the context holds some, so an empty map
                // adds nothing to the response.
                if (!requestContext.getAttributes().isEmpty()) {
                    byte[] attrsAsBytes = SocketTunnelEndPoint.serialize(requestContext.getAttributes());
                    builder.setAttributes(ByteString.copyFrom(attrsAsBytes));
                }
                tunnelResponse = builder.build();
            } catch (Signal s) {
                // Signal is caught before Throwable, so a signal is sent as its id, class name and
                // payload rather than as an error; a null signal payload is sent as empty bytes.
                ByteString signalPayload = s.getPayload() == null ? ByteString.EMPTY : ByteString.copyFrom(s.getPayload().toByteBuffer());

                tunnelResponse = Tunnel.TunnelResponse.newBuilder()
                        .setRequestId(requestId)
                        .setSignalId(s.getId())
                        .setSignalMessage(signalPayload)
                        .setSignalClass(s.getClass().getName())
                        .build();
            } catch (Throwable t) {
                // Any other failure becomes error code 1 with "SimpleName:message" and the full
                // class name, e.g. a NullPointerException without a message gives
                // "NullPointerException:null".
                String errMsg = t.getClass().getSimpleName() + ":" + t.getMessage();
                tunnelResponse = Tunnel.TunnelResponse.newBuilder()
                        .setRequestId(requestId)
                        .setErrorCode(1)
                        .setErrorMessage(ByteString.copyFromUtf8(errMsg))
                        .setErrorClass(t.getClass().getName())
                        .build();
                LOGGER.error("Error during handling the request " + requestId, t);
            }

            // Send failures are logged and swallowed, so run returns normally.
            try {
                writeToChannel(connection, tunnelResponse, responseListener);
            } catch (Exception e) {
                LOGGER.error("Cannot send tunnel response", e);
            }
        }
    }

    /**
     * Serializes the response without a length prefix; framing is left to the channel pipeline.
     */
    private void writeToChannel(final Connection connection, Tunnel.TunnelResponse tunnelResponse, ResponseListener responseListener) throws Exception {
        LOGGER.debug("Sending response " + tunnelResponse);
        ChannelBuffer responseBuffer = ChannelBuffers.dynamicBuffer();
        ChannelBufferOutputStream outputStream = new ChannelBufferOutputStream(responseBuffer);
        try {
            tunnelResponse.writeTo(outputStream);
        } finally {
            outputStream.close();
        }
        // Without a listener the serialized buffer is written as is; a listener may replace it
        // before the sink writes it.
        if (responseListener == null) {
            responseListener = IdentityResponseListener.INSTANCE;
        }
        Sink sink = connection.getSink();
        // The write completes asynchronously, and its outcome is only logged.
        sink.write(responseListener.onResponse(responseBuffer), new Sink.Listener() {
            @Override
            public void onSuccess(Connection connection) throws Exception {
                LOGGER.debug("Success: true");
            }

            @Override
            public void onFailure(Connection connection, Throwable cause) throws Exception {
                LOGGER.debug("Success: false");
                LOGGER.error("Error in connection (local:" + connection.getLocalAddress() + " remote:" + connection.getRemoteAddress() + ")", cause);
            }
        });
    }
}

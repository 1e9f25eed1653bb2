/*
 * Client end of a request tunnel: `send` packs a payload and its `RequestContext` into a protobuf
 * `TunnelRequest`, writes it over a Netty channel that is opened lazily and reopened when needed,
 * and returns a future that `messageReceived` completes when the matching `TunnelResponse` comes
 * back. On each fresh connect the handler adds itself to the channel pipeline, so `writeRequested`
 * turns outgoing requests into bytes, and `messageReceived` and `exceptionCaught` complete the
 * pending future. Only one pending future is kept per channel, in a `ChannelLocal`, so each `send`
 * replaces the previous one, and replies whose request id does not match it are dropped.
 * `refreshChannel` runs before every write, and `connectLock` guards replacement of `channel`.
 */
package com.avast.cloud.proxy;

import com.avast.cloud.AvastClientInfo;
import com.avast.cloud.RequestContext;
import com.avast.cloud.Signal;
import com.avast.cloud.proxy.proto.Tunnel;
import com.google.common.base.Preconditions;
import com.google.common.net.InetAddresses;
import com.google.common.util.concurrent.AbstractFuture;
import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBufferOutputStream;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelLocal;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketTunnelEndPoint extends SimpleChannelHandler implements TunnelClientEndPoint {

    private static Logger LOGGER= LoggerFactory.getLogger(SocketTunnelEndPoint.class);
    /**
     * Process-wide source of request ids, starting at 1 and increasing by one per `send`;
     * responses are matched to futures by this id.
     */
    private static final AtomicLong PAYLOAD_COUNTER = new AtomicLong();

	public static final byte[] EMPTY_BYTES = new byte[0];
	
    private final TunnelClientBootstrap clientBootstrap;

    /**
     * Null until the first `send`; it is reassigned only inside `refreshChannel` under the write
     * lock, whenever the previous channel is closed or disconnected.
     */
    private Channel channel;

    /**
     * Holds the single pending future per channel: `send` sets it and `messageReceived` clears it.
     * The `true` argument makes Netty remove the entry when the channel closes.
     */
    private static final ChannelLocal<ChannelBufferFuture> responseFutureCL = new ChannelLocal<>(true);

    private final ReadWriteLock connectLock = new ReentrantReadWriteLock();
    /**
     * Only `invalidate` and `isValid` touch this flag; `send` and `refreshChannel` do not consult
     * it.
     */
    private volatile boolean valid = true;

    public SocketTunnelEndPoint(TunnelClientBootstrap clientBootstrap) {
        this.clientBootstrap = clientBootstrap;
    }

    public void invalidate() {
    	valid = false;
    }
    
    public boolean isValid() {
    	return valid;
    }

    public static SocketTunnelEndPoint createSocketTunnelEndPoint(String host, int port, int maxResponseFrameLength) {
        return new SocketTunnelEndPoint(TunnelClientBootstrap.newBootstrap(host, port, maxResponseFrameLength));
    }

    @Override
    public Future<FutureResult> send(ChannelBuffer payload, RequestContext requestContext, boolean isOneWay) throws Exception {
        // The channel must be connected, and this handler installed, before the future is
        // registered and the request written.
        refreshChannel();

        long requestId = PAYLOAD_COUNTER.incrementAndGet();

        Tunnel.TunnelRequest tunnelRequest = createRequest(payload, requestContext, requestId, isOneWay);

        ChannelBufferFuture responseFuture = new ChannelBufferFuture(tunnelRequest.getRequestId());

        // The future is registered before the write, so a reply that arrives quickly still finds
        // it. A later `send` on the same channel overwrites it.
        responseFutureCL.set(channel, responseFuture);
        LOGGER.info("RQSENT:"+tunnelRequest.getRequestId());
        ChannelFuture writeFuture = channel.write(tunnelRequest);

        // wait until the request has been written
        writeFuture.awaitUninterruptibly();

        // The future is still pending here; the caller waits on it until `messageReceived` or
        // `exceptionCaught` completes it.
        return responseFuture;
    }

    private Tunnel.TunnelRequest createRequest(ChannelBuffer payload, RequestContext requestContext, long requestId, boolean isOneWay) throws IOException {
        // A null context is replaced by `RequestContext.NULL`. When there is no client info, the
        // address and port are 0 and the guid and client id are empty byte strings.
        if (requestContext == null) {
            requestContext = RequestContext.NULL;
        }

        final AvastClientInfo clientInfo = requestContext.getSession().getClientInfo();

        final int port = (clientInfo == null) ? 0 : clientInfo.getRemoteAddress().getPort();
        final int ip = (clientInfo == null) ? 0 : InetAddresses.coerceToInteger(clientInfo.getRemoteAddress().getAddress());

        byte[] guid = clientInfo == null ? EMPTY_BYTES : clientInfo.getGuid();
        guid = guid == null ? EMPTY_BYTES : guid;
        
        final Tunnel.TunnelRequest.Builder builder = Tunnel.TunnelRequest.newBuilder().
                setGuid(ByteString.copyFrom(guid)).
                setClientId(ByteString.copyFrom(clientInfo == null || clientInfo.getClientId() == null ? EMPTY_BYTES : clientInfo.getClientId())).
                setSessionId(requestContext.getSession().getSessionId()).
                setRemoteAddress(ip).
                setRemotePort(port).
                setRequestId(requestId).
                setOneWay(isOneWay).
                setPayload(ByteString.copyFrom(payload.toByteBuffer()));

        final Map<String, Object> attributes = requestContext.getAttributes();

        // Attributes and parameters are sent as Java-serialized maps. A null or empty map leaves
        // the field unset, so the far side cannot tell empty from absent.
        if (attributes != null && !attributes.isEmpty()) {
            byte[] attrAsBytes = serialize(attributes);
            builder.setAttributes(ByteString.copyFrom(attrAsBytes));
        }

        final Map<String, List<String>> parameters = requestContext.getParameters();

        if (parameters != null && !parameters.isEmpty()) {
            byte[] paramsAsBytes = serialize(parameters);
            builder.setParameters(ByteString.copyFrom(paramsAsBytes));
        }

        if (requestContext.getMethod() != null) {
            builder.setMethod(ByteString.copyFromUtf8(requestContext.getMethod()));
        }

        if (requestContext.getPath() != null) {
            builder.setPath(ByteString.copyFromUtf8(requestContext.getPath()));
        }

        return  builder.build();
    }

    /**
     * Standard Java serialization of the whole object graph; any non-serializable value throws
     * `NotSerializableException`. Closing the stream flushes it before the bytes are taken.
     */
    static byte[] serialize(Object obj) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(bos);
        os.writeObject(obj);
        os.close();
        return bos.toByteArray();
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        super.channelClosed(ctx, e);
    }

    @Override
    public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        // Casts the message, so only `TunnelRequest` objects may be written on this channel. The
        // encoded bytes go downstream with the original write future, so `send`'s wait ends when
        // the bytes themselves are written.
        Tunnel.TunnelRequest tunnelRequest = (Tunnel.TunnelRequest) e.getMessage();
        ctx.setAttachment(tunnelRequest);

        LOGGER.debug("Sending request through the tunnel: {} to {}", tunnelRequest, e.getRemoteAddress());

        ChannelBuffer msgBuf = ChannelBuffers.dynamicBuffer();
        ChannelBufferOutputStream msgOutputStream = new ChannelBufferOutputStream(msgBuf);

        try {
            tunnelRequest.writeTo(msgOutputStream);
        } finally {
            msgOutputStream.close();
        }

        Channels.write(ctx, e.getFuture(), msgBuf);
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        ChannelBuffer payload = (ChannelBuffer) e.getMessage();
        Tunnel.TunnelResponse tunnelResponse = Tunnel.TunnelResponse.parseFrom(ByteString.copyFrom(payload.toByteBuffer()));
        LOGGER.debug("Received response from the tunnel: {}", tunnelResponse);
        LOGGER.info("RCV:"+tunnelResponse.getRequestId());
        ChannelBufferFuture responseFuture = responseFutureCL.get(ctx.getChannel());
        // Example: request 7 timed out and request 8 is now pending; a late reply for 7 sees `rq`
        // 8 ≠ 7 and is dropped, while reply 8 then completes the future. With no future at all,
        // the code falls through to the `checkNotNull` below.
        if (responseFuture != null && responseFuture.rq != tunnelResponse.getRequestId()) {
            // the late reply of a request that timed out: the waiting request is another one
            return;
        }
        // Removed before completion so the next `send` starts from an empty slot.
        responseFutureCL.remove(ctx.getChannel());

        Preconditions.checkNotNull(responseFuture, "No payload future found");

        Map<String, Object> attributes;

        if (tunnelResponse.hasAttributes()) {
            final byte[] attrsAsBytes = tunnelResponse.getAttributes().toByteArray();
            // Attributes are decoded for every response, but only the payload branch below passes
            // them on.
            attributes = (Map<String, Object>) StubTransport.deserialize(attrsAsBytes);
        } else {
            attributes = null;
        }


        // Precedence is signal first, then a positive error code, then the payload.
        if (tunnelResponse.hasSignalId()) {
            final ByteString signalMessage = tunnelResponse.getSignalMessage();

            final Signal signal = signalMessage == null ?
                    new Signal(tunnelResponse.getSignalId(), "") :
                    new Signal(tunnelResponse.getSignalId(), ChannelBuffers.wrappedBuffer(signalMessage.toByteArray()));

            responseFuture.setError(signal,tunnelResponse.getRequestId());

        } else if (tunnelResponse.getErrorCode() > 0) {
            final ByteString errorMessage = tunnelResponse.getErrorMessage();

            String msg = errorMessage == null ? "" : errorMessage.toStringUtf8();
            Exception exception;
            // An error class equal to `TimeoutException`'s name is rebuilt as a
            // `TimeoutException`, so callers can tell a remote timeout apart; any other positive
            // error code becomes a `RemoteException` carrying only the message.
            if (TimeoutException.class.getName().equals(tunnelResponse.getErrorClass())) {
                exception = new TimeoutException(msg);
            } else {
                exception = new RemoteException(msg);
            }

            responseFuture.setError(exception,tunnelResponse.getRequestId());
        } else {
            ByteString p = tunnelResponse.getPayload();
            if (p == null) {
                responseFuture.setChannelBuffer(attributes, null,tunnelResponse.getRequestId());
            } else {
                responseFuture.setChannelBuffer(attributes, ChannelBuffers.wrappedBuffer(p.toByteArray()),tunnelResponse.getRequestId());
            }

        }
    }

    /**
     * Double-checked reconnect: the read lock covers the common case of a live channel. For a
     * stale one, the read lock is dropped, the write lock taken and the check repeated, because
     * another thread may have reconnected in between.
     */
    private void refreshChannel() throws IOException {
        Lock readLock = connectLock.readLock();
        readLock.lock();

        try {
            if (channel == null || !channel.isOpen() || !channel.isConnected()) {
                // read lock must be unlocked before write lock is acquired
                readLock.unlock();

                Lock writeLock = connectLock.writeLock();
                writeLock.lock();
                try {
                    if (channel == null || !channel.isOpen() || !channel.isConnected()) {
                        LOGGER.debug("Connecting to the tunnel {}", clientBootstrap.getSocketAddress());
                        ChannelFuture connectFuture = clientBootstrap.connect();
                        connectFuture.awaitUninterruptibly();

                        channel = connectFuture.getChannel();

                        // On failure the broken channel stays assigned, so the next call tries to
                        // connect again; the connect cause is kept in the `IOException`.
                        if (!channel.isOpen() || !channel.isConnected()) {
                            throw new IOException("Cannot open tunnel channel to " + clientBootstrap.getSocketAddress(), connectFuture.getCause());
                        }

                        // Added only after a successful fresh connect, so each channel gets this
                        // handler once, after the bootstrap's own handlers.
                        channel.getPipeline().addLast(SocketTunnelEndPoint.class.getSimpleName(), SocketTunnelEndPoint.this);
                    }
                } finally {
                    // Downgrade: the read lock is taken again before the write lock is released,
                    // so the outer `finally` always has a read lock to release.
                    try {
                        readLock.lock();
                    } finally {
                        writeLock.unlock();
                    }
                }
            }
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
        // No response id is known here, so `resp` is recorded as -1; the future stays in the
        // `ChannelLocal` until replaced or removed.
        ChannelBufferFuture responseFuture = responseFutureCL.get(ctx.getChannel());
        if (responseFuture != null) {
            responseFuture.setError(e.getCause(),-1L);
        }
        LOGGER.error("Error in the tunnel channel (remote:" + ctx.getChannel().getRemoteAddress() + ")", e.getCause());
    }

    @Override
    public void close() throws IOException {
        // Needs a prior `send`, since only `refreshChannel` assigns `channel`; `isOpen` below has
        // the same rule.
        channel.close();
    }

    public boolean isOpen() {
        return channel.isOpen();
    }
    
    /**
     * `rq` is the id this future waits for and `resp` the id of the reply that completed it, or -1
     * from `exceptionCaught`. Guava's `set` and `setException` take effect only on the first call.
     */
    public static class ChannelBufferFuture extends AbstractFuture<FutureResult> {
    	public final long rq;
    	
    	public volatile long resp;
    	
    	public ChannelBufferFuture(long rq) {
			super();
			this.rq = rq;
		}

		public void setChannelBuffer(Map<String, Object> attributes, ChannelBuffer channelBuffer, long resp) {
    		this.resp = resp;
        	LOGGER.info("Future result "+resp+" for rq="+rq);
        	set(new FutureResult(attributes, channelBuffer));
    	}

    	public void setError(Throwable error, long resp) {
    		this.resp = resp;
        	LOGGER.info("Future error "+resp+" for rq="+rq);
        	setException(error);
    	}
    }
    
}

/*
 * Serves tunnel requests directly on a Netty channel. Each inbound buffer is parsed as a
 * TunnelRequest, and StubTransport's shared helpers turn it into a context and a job. The job then
 * runs on the thread pool or on the I/O thread, as the job asks. For two-way requests the result
 * or failure is wrapped in a TunnelResponse and written to the channel as an object, and
 * writeRequested, on its way down the same pipeline, turns that object into protobuf bytes. Unlike
 * StubTransport's worker, it sends no attributes back and treats a Signal like any other
 * throwable.
 */
package com.avast.cloud.proxy;

import com.avast.cloud.RequestContext;
import com.avast.cloud.RequestHandler;
import com.avast.cloud.RequestJob;
import com.avast.cloud.netty.NettyConnection;
import com.avast.cloud.proxy.proto.Tunnel;
import com.google.protobuf.ByteString;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBufferOutputStream;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class StubNettyHandler extends SimpleChannelHandler {

    private static Logger LOGGER = LoggerFactory.getLogger(StubNettyHandler.class);

    private final RequestHandler<ChannelBuffer, ChannelBuffer> requestHandler;

    private final ExecutorService threadPool;

    public StubNettyHandler(RequestHandler<ChannelBuffer, ChannelBuffer> requestHandler, ExecutorService threadPool) {
        this.requestHandler = requestHandler;
        this.threadPool = threadPool;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
        // The inbound message must already be one whole frame holding exactly one serialized
        // TunnelRequest; a malformed frame throws here, before any job exists, so nothing is
        // answered.
        final Tunnel.TunnelRequest tunnelRequest = Tunnel.TunnelRequest.parseFrom(ByteString.copyFrom(((ChannelBuffer) e.getMessage()).toByteBuffer()));
        // Each message gets a fresh attribute map and a connection stamped with the time it was
        // received.
        RequestContext requestContext = StubTransport.createContext(tunnelRequest, threadPool,
                new NettyConnection(e.getChannel(), System.currentTimeMillis()), new HashMap<String, Object>());
        final RequestJob<? extends ChannelBuffer> requestJob = StubTransport.createJob(requestHandler, requestContext, tunnelRequest);
        // One-way requests only run the job and log a failure; no response frame is written for
        // them.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (!tunnelRequest.getOneWay()) {
                    handleRequest(tunnelRequest.getRequestId(), e.getChannel(), requestJob);
                    return;
                }
                try {
                    requestJob.call();
                } catch (Exception ex) {
                    LOGGER.error("Error during handling one way request " + tunnelRequest.getRequestId(), ex);
                }
            }
        };
        // A synchronous job runs on the Netty I/O thread, so reading from this channel waits until
        // the job returns.
        if (requestJob.isAsynchronous()) {
            threadPool.execute(task);
        } else {
            task.run();
        }
    }

    /**
     * Runs the job and writes exactly one response carrying the request id: the payload on
     * success, or error code 1 with "SimpleName:message" on any throwable, e.g. an
     * IllegalStateException("busy") gives "IllegalStateException:busy".
     */
    private void handleRequest(long requestId, Channel channel,
                               RequestJob<? extends ChannelBuffer> requestJob) {
        LOGGER.debug("Handling request " + requestJob);
        Tunnel.TunnelResponse tunnelResponse = null;
        try {
            ChannelBuffer responsePayload = requestJob.call();
            tunnelResponse = Tunnel.TunnelResponse.newBuilder()
                .setRequestId(requestId)
                .setPayload(ByteString.copyFrom(responsePayload.toByteBuffer()))
                .build();
        } catch (Throwable t) {
            String errMsg = t.getClass().getSimpleName() + ":" + t.getMessage();
            tunnelResponse = Tunnel.TunnelResponse.newBuilder()
                .setRequestId(requestId)
                .setErrorCode(1)
                .setErrorMessage(ByteString.copyFromUtf8(errMsg))
                .build();
            LOGGER.error("Error during handling the request " + requestId, t);
        }
        // Writes the response object, not bytes; writeRequested below serializes it as the write
        // passes back through this handler.
        channel.write(tunnelResponse);
    }

    @Override
    public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        // Every downstream write through this handler must carry a TunnelResponse; any other
        // message type fails this cast.
        Tunnel.TunnelResponse tunnelResponse = (Tunnel.TunnelResponse) e.getMessage();
        LOGGER.debug("Sending response " + tunnelResponse);
        ChannelBuffer responseBuffer = ChannelBuffers.dynamicBuffer();
        ChannelBufferOutputStream outputStream = new ChannelBufferOutputStream(responseBuffer);
        try {
            tunnelResponse.writeTo(outputStream);
        } finally {
            outputStream.close();
        }
        // Failed writes are only logged; the caller of handleRequest is not told about them.
        e.getFuture().addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture cf) throws Exception {
                LOGGER.debug("Done: " + cf.isDone() + " Success: " + cf.isSuccess() + " Cancelled: " + cf.isCancelled());
                if (!cf.isSuccess()) {
                    LOGGER.error(cf.getCause() + "");
                }
            }
        });
        // Passes the serialized bytes on with the original future, so the listener above fires
        // when these bytes are actually written.
        Channels.write(ctx, e.getFuture(), responseBuffer);
    }
}

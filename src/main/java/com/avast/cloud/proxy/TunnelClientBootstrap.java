/*
 * Netty client bootstrap set up for one tunnel server. Each connection it opens frames outgoing
 * messages with a 4-byte length prefix and splits incoming bytes into whole frames with the prefix
 * removed. The target address and socket options are set up front, so callers can connect without
 * passing an address.
 */
package com.avast.cloud.proxy;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;
import org.jboss.netty.handler.codec.frame.LengthFieldPrepender;

public class TunnelClientBootstrap extends ClientBootstrap {

    private final InetSocketAddress socketAddress;
    /**
     * Largest accepted response frame body in bytes; a longer frame is rejected by the decoder.
     */
    private final int maxResponseFrameLength;

    public TunnelClientBootstrap(ChannelFactory factory, String host, int port, final int maxResponseFrameLength) {
        super(factory);

        this.maxResponseFrameLength = maxResponseFrameLength;

        setPipelineFactory(new ChannelPipelineFactory() {
            @Override
            public ChannelPipeline getPipeline() {
                return Channels.pipeline(
                    new LengthFieldPrepender(LENGTH_FIELD_WIDTH),
                    new LengthFieldBasedFrameDecoder(TunnelClientBootstrap.this.maxResponseFrameLength, 0, LENGTH_FIELD_WIDTH, 0, LENGTH_FIELD_WIDTH)
                );
            }
        });

        // TCP_NODELAY sends small frames at once rather than batching them; keepAlive lets idle
        // connections be probed.
        setOption("tcpNoDelay", true);
        setOption("keepAlive", true);
        // The host name is resolved here, once, when the bootstrap is built.
        socketAddress = new InetSocketAddress(host, port);
        setOption("remoteAddress", socketAddress);
    }

    public InetSocketAddress getSocketAddress() {
        return socketAddress;
    }

    /**
     * Width in bytes of the big-endian length prefix; this client and the stub pipeline both rely
     * on this value.
     */
    public static final int LENGTH_FIELD_WIDTH = 4;

    public static TunnelClientBootstrap newBootstrap(String host, int port, int maxResponseFrameLength) {
        // Every call creates its own two cached thread pools for the channel factory.
        ChannelFactory factory = new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool());
        return new TunnelClientBootstrap(factory, host, port, maxResponseFrameLength);
    }

}

/*
 * Runs a Netty 3 HTTP server on a loopback port picked by the system, with a pipeline that
 * aggregates each request and decodes its body as a protobuf StringValue. The last handler answers
 * with the URI and the decoded string, or with "unreadable" when the decoder recorded a parsing
 * exception, and closes the connection after the write. Three posts cover a normal body, a body
 * that cannot be parsed and a large body; the helper checks the reply's content type and parses
 * the reply back.
 */
package com.avast.netty.server.httpencap;

import static org.junit.Assert.assertEquals;

import com.avast.cloud.TestServers;
import com.google.protobuf.StringValue;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.junit.Test;

/**
 * No configuration builds these handlers, so the test builds their Netty pipeline itself: a
 * protobuf request body in, a protobuf reply out.
 */
public class HttpEncapTest {

    /**
     * The timeout makes the test fail rather than hang if a reply never arrives.
     */
    @Test(timeout = 10000)
    public void decodesRequestAndEncodesReply() throws Exception {
        // The two cached pools are Netty's boss and worker threads; releaseExternalResources in
        // the finally block shuts them down.
        ServerBootstrap bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(
                Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
            public ChannelPipeline getPipeline() {
                // Order matters: upstream messages pass the decoder and then the aggregator (at
                // most 65536 bytes) before EncapsulateDecoder, while writes travel from last to
                // first, through EncapsulateEncoder before HttpResponseEncoder.
                return Channels.pipeline(new HttpRequestDecoder(), new HttpChunkAggregator(65536), new HttpResponseEncoder(),
                        new EncapsulateEncoder<StringValue>(), new EncapsulateDecoder<>(StringValue.getDefaultInstance()),
                        new SimpleChannelUpstreamHandler() {
                            @Override
                            public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
                                EncapsulatedRequest<StringValue> request = (EncapsulatedRequest<StringValue>) e.getMessage();
                                // A body that cannot be parsed still reaches this handler, with
                                // getParsingException set, so it answers instead of dropping the
                                // request.
                                String reply = request.getParsingException() != null ? "unreadable"
                                        : request.getHttpRequest().getUri() + " " + request.getMessage().getValue();
                                // CLOSE shuts the channel once the write completes, so each post
                                // uses its own connection.
                                e.getChannel().write(new EncapsulatedResponse<>(StringValue.of(reply),
                                        new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK)))
                                        .addListener(ChannelFutureListener.CLOSE);
                            }
                        });
            }
        });
        Channel server = bootstrap.bind(new InetSocketAddress("127.0.0.1", 0));
        try {
            int port = ((InetSocketAddress) server.getLocalAddress()).getPort();
            assertEquals("/echo hello", post(port, StringValue.of("hello").toByteArray()));
            // A lone 0xff starts a varint tag with no following byte, so it is not a complete
            // protobuf message and should set the parsing exception.
            assertEquals("unreadable", post(port, new byte[]{(byte) 0xff}));
            // Over 8 KiB the aggregated body is a composite buffer with no backing array.
            String big = new String(new char[20000]).replace('\0', 'x');
            // StringValue.of(big) serializes to 1 tag byte, 3 length bytes and 20000 data bytes,
            // 20004 in all: over 8 KiB but under the aggregator's 65536 limit.
            assertEquals("/echo " + big, post(port, StringValue.of(big).toByteArray()));
        } finally {
            server.close().awaitUninterruptibly();
            bootstrap.releaseExternalResources();
        }
    }

    /**
     * Sends through a TestServers client pointed at this port; parseFrom throws if the reply body
     * is not a valid StringValue.
     */
    private static String post(int port, byte[] body) throws Exception {
        TestServers.Reply reply = new TestServers(port).send("/echo", body);
        assertEquals("application/octet-stream", reply.header("Content-Type"));
        return StringValue.parseFrom(reply.body).getValue();
    }
}

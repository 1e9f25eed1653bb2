/*
 * Builds the server pipeline for the stub endpoint. Frames are length-prefixed with a 4-byte field
 * whose width is shared with TunnelClientBootstrap, and whole frames go to the inherited request
 * router. It reuses TrainPipelineFactory's construction, but getPipeline replaces the parent's
 * pipeline with just the framing pair and the router.
 */
package com.avast.cloud.proxy;

import com.avast.cloud.ApplicationContext;
import com.avast.cloud.RequestDiagnostics;
import com.avast.cloud.RequestHandlerFactory;
import com.avast.cloud.TrainPipelineFactory;
import com.avast.cloud.TrainPipelineFactoryFactory;
import com.avast.cloud.TransportFactory;
import com.avast.syringe.Provider;
import com.avast.syringe.config.ConfigBean;
import com.avast.syringe.config.ConfigProperty;

import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;
import org.jboss.netty.handler.codec.frame.LengthFieldPrepender;
import org.jboss.netty.handler.ssl.SslHandler;

@ConfigBean("StubPipeline")
public class StubPipelineFactoryFactory extends TrainPipelineFactoryFactory {

    /**
     * Largest accepted frame body in bytes, 10 * 1024 * 1024 = 10485760 by default; a longer frame
     * is rejected by the decoder instead of being buffered.
     */
    @ConfigProperty(optional = true)
    private int maxFrameLength = 10 * 1024 * 1024;

    @Override
    protected ChannelPipelineFactory createTrainPipelineFactory(
            ApplicationContext applicationContext, Collection<RequestHandlerFactory> handlerFactories, List<TransportFactory> transportFactories,
            RequestDiagnostics requestDiagnostics, SSLContext sslContext, boolean sslUseClientMode,
            int maxContentLength, Provider<SslHandler> sslHandler, List<Pattern> requestStreamPatterns)
            throws Exception {
        // requestRouter, used below, is a field inherited from the parent; only getPipeline is
        // overridden here.
        return new TrainPipelineFactory(applicationContext, handlerFactories, transportFactories, requestDiagnostics,
                sslContext, sslUseClientMode, maxContentLength, 0, 0, 0, false, 0L,
                null, sslHandler, requestStreamPatterns, requestAttributes, keepAliveTimerProvider, metricRegistry) {

            @Override
            public ChannelPipeline getPipeline() throws Exception {
                // The decoder strips the 4-byte prefix, so a 104-byte frame whose prefix says 100
                // reaches the router as the 100-byte message. On the way out, the prepender adds
                // the prefix back. The router sees only whole frames, each of which the stub
                // transport parses as one TunnelRequest.
                return Channels.pipeline(
                        new LengthFieldBasedFrameDecoder(maxFrameLength, 0, TunnelClientBootstrap.LENGTH_FIELD_WIDTH, 0, TunnelClientBootstrap.LENGTH_FIELD_WIDTH),
                        new LengthFieldPrepender(TunnelClientBootstrap.LENGTH_FIELD_WIDTH),
                        requestRouter
                );
            }
        };
    }

}

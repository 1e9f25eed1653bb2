/*
 * Builds the direct server's channel pipelines. The constructor assembles a handler map once,
 * holding only the echo handler under the test query type, together with a timer, a shared thread
 * pool, a transport selector and a request router. getPipeline then puts HTTP decoding, chunk
 * aggregation and encoding in front of that one router for every new channel.
 */
package com.avast.cloud.test;

import com.avast.cloud.ApplicationContextImpl;
import com.avast.cloud.RequestDiagnostics;
import com.avast.cloud.RequestHandler;
import com.avast.cloud.TransportContext;
import com.avast.cloud.TransportSelector;
import com.avast.cloud.netty.NettyRequestRouter;
import com.codahale.metrics.MetricRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timer;

/**
 * cloud test pipeline factory
 */
public class CloudTestPipelineFactory implements ChannelPipelineFactory {

    private final NettyRequestRouter requestRouter;

    public static final int FILEREP_QUERY_TYPE = 1;

    /**
     * cloud test pipeline factory constructor
     * @throws Exception
     */
    public CloudTestPipelineFactory(CloudTestConfiguration config) throws Exception {
    	
        Map<Integer, RequestHandler<ChannelBuffer, ChannelBuffer>> requestHandlerMap = new HashMap<Integer, RequestHandler<ChannelBuffer, ChannelBuffer>>();
        
        // Keyed by the same query type the stub and the proxy use; the async flag comes from the
        // configuration.
        requestHandlerMap.put(CloudTestFactory.CLOUD_TEST_REQUEST_TYPE, new CloudTestHandler(config.isAsync())); 
        
        RequestDiagnostics requestDiagnostics = new RequestDiagnostics();
        
        // Ticks every 1 ms over 1024 slots, so one turn of the wheel spans about 1024 ms.
        Timer timer = new HashedWheelTimer(1, TimeUnit.MILLISECONDS, 1024);
        
        ApplicationContextImpl applicationContext = new ApplicationContextImpl();
        // The router receives this same pool through getRequestThreadPool below.
        applicationContext.setRequestThreadPool(Executors.newCachedThreadPool());
        TransportContext transportContext =
                new TransportContext(
                    new TransportContext(applicationContext, timer, requestHandlerMap, requestDiagnostics));
        
        // Takes the outbox timeout, maximum outbox size and session timeout from the
        // configuration, by default 100 ms, 10 and 50000 ms.
        TransportSelector sessionManager = new TransportSelector(config.getOutboxTimeout(), config.getMaxOutboxSize(), config.getSessionTimeout(), transportContext);
        
        MetricRegistry metricRegistry = new MetricRegistry();
                
        requestRouter = new NettyRequestRouter(sessionManager, requestDiagnostics, requestDiagnostics, applicationContext.getRequestThreadPool(), new HashMap<>(), metricRegistry);    
    }

    /* (non-Javadoc)
     * @see org.jboss.netty.channel.ChannelPipelineFactory#getPipeline()
     */
    @Override
    public ChannelPipeline getPipeline() throws Exception {
        // Create a default pipeline implementation.
        ChannelPipeline pipeline = Channels.pipeline(new ChannelHandler[] { new HttpRequestDecoder(),
                        new HttpChunkAggregator(1048576),
                        new HttpResponseEncoder(),
                        requestRouter });

        // The codecs are created on each call because they hold per-connection state, while
        // requestRouter is the single instance built by the constructor. The aggregator rejects
        // messages over 1048576 bytes (1 MiB).
        return pipeline;
    }       
}

/*
 * Configuration bean that holds the HTTP limits, compression options, worker thread count,
 * keep-alive timer provider, request attributes and metric registry for the message pipeline, and
 * runs a Netty server with them. createTrainPipelineFactory combines these properties with the
 * values the superclass supplies and builds a TrainPipelineFactory. start creates the NettyServer,
 * passing this object as the source of pipeline factories, and stop shuts it down. Because stop
 * does not reset server, start succeeds only once per instance.
 */
package com.avast.cloud;

import com.avast.cloud.keepalive.KeepAliveTimer;
import com.avast.cloud.keepalive.KeepAliveTimerImplFactory;
import com.avast.cloud.netty.NettyServer;
import com.avast.netty.server.ChannelPipelineFactoryFactory;
import com.avast.syringe.Provider;
import com.avast.syringe.config.ConfigBean;
import com.avast.syringe.config.ConfigProperty;
import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.handler.ssl.SslHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ConfigBean("MessagePipeline")
public class TrainPipelineFactoryFactory extends AbstractPipelineFactoryFactory<ChannelPipelineFactory> implements ChannelPipelineFactoryFactory, Closeable {
    private static Logger LOGGER = LoggerFactory.getLogger(TrainPipelineFactoryFactory.class);

    /**
     * Null until start; start refuses to run while it is set and stop refuses to run while it is
     * null.
     */
    private NettyServer server;

    @ConfigProperty (optional = true) 
    private int maxRequestInitialLineLength = 4096;

    @ConfigProperty (optional = true) 
    private int maxRequestHeaderSize = 8 * 1024;

    @ConfigProperty (optional = true) 
    private int maxRequestChunkSize = 8 * 1024;

    @ConfigProperty (optional = true) 
    private boolean responseCompressionAllowed = false;

    @ConfigProperty (optional = true)
    private long responseCompressionMinContentLength = 10000; //10kB

    @ConfigProperty (optional = true)
    private Set<String> responseCompressionMimes = new HashSet<String>();

    /**
     * Defaults to twice the processor count, e.g. 8 worker threads on a 4-core machine.
     */
    @ConfigProperty(optional = true)
    private int workerThreadsCount = Runtime.getRuntime().availableProcessors() * 2;

    @ConfigProperty (optional = true) 
    protected Provider<KeepAliveTimer> keepAliveTimerProvider = new KeepAliveTimerImplFactory();

    /**
     * Final, so the same map instance, filled by configuration, goes to every pipeline factory
     * this bean creates.
     */
    @ConfigProperty(optional = true)
    protected final Map<String, Object> requestAttributes = new HashMap<>();

    /**
     * Required by configuration, unlike the other properties; it is handed to the router of every
     * pipeline factory created here.
     */
    @ConfigProperty
    protected MetricRegistry metricRegistry;

    public void setMetricRegistry(MetricRegistry metricRegistry) {
        this.metricRegistry = metricRegistry;
    }

    @Override
    protected ChannelPipelineFactory createTrainPipelineFactory(ApplicationContext applicationContext, Collection<RequestHandlerFactory> handlerFactories, List<TransportFactory> transportFactories, RequestDiagnostics requestDiagnostics, SSLContext sslContext, boolean sslUseClientMode, int maxContentLength, Provider<SslHandler> sslHandler, List<Pattern> requestStreamPatterns) throws Exception {
        return new TrainPipelineFactory(applicationContext, handlerFactories, transportFactories, requestDiagnostics, sslContext, sslUseClientMode,
                maxContentLength, maxRequestInitialLineLength, maxRequestHeaderSize, maxRequestChunkSize,
                responseCompressionAllowed, responseCompressionMinContentLength, responseCompressionMimes, sslHandler, requestStreamPatterns, requestAttributes, keepAliveTimerProvider, metricRegistry);
    }

    @Override
    public void start() throws Exception {
        // Throws IllegalArgumentException on a second call, since server is already set.
        Preconditions.checkArgument(server == null, "Pipeline already started");
        // Boss and worker threads come from unbounded cached pools created anew on each start; the
        // worker count given to the server is workerThreadsCount.
        Executor bossExecutor = Executors.newCachedThreadPool();
        Executor workerExecutor = Executors.newCachedThreadPool();
        String host = getHost();
        int port = getPort();
        // The server listens on a single port.
        server = new NettyServer(
                host, new int[] { port},
                this, bossExecutor, workerExecutor, workerThreadsCount);
        LOGGER.info("Starting pipeline at {}:{}", host, port);
        server.start();
        LOGGER.info("Pipeline started at {}:{}", host, port);
    }

    @Override
    public void stop() throws Exception {
        Preconditions.checkNotNull(server, "Pipeline not running");
        server.stop();
    }
}

/*
 * Builds a fresh Netty channel pipeline for each accepted connection that turns raw bytes into
 * HTTP requests and hands them to one request router. The constructor stores the limits and
 * options and creates the router once from the transport selector of the superclass; getPipeline
 * then creates new per-connection handlers around that shared router. Handlers are added in a
 * fixed order: byte-level keep-alive, optional SSL, HTTP decoder and encoder, optional response
 * compressor, either a streaming handler or a chunk aggregator, message-level keep-alive, the
 * asynchronous chunked writer and the router. Inbound events pass through them from first to last,
 * outbound writes from last to first.
 */
package com.avast.cloud;

import com.avast.cloud.keepalive.KeepAliveHandler;
import com.avast.cloud.keepalive.KeepAliveTimer;
import com.avast.cloud.netty.HttpResponseCompressor;
import com.avast.cloud.netty.NettyRequestRouter;
import com.avast.syringe.Provider;
import com.avast.syringe.SingletonProviderFactory;
import com.codahale.metrics.MetricRegistry;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.ssl.SslHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A pipeline factory using KeepAliveHandler to handle the request.
 *
 */
public class TrainPipelineFactory extends AbstractPipelineFactory implements ChannelPipelineFactory {
    private static Logger LOGGER = LoggerFactory.getLogger(TrainPipelineFactory.class);

    protected final SimpleChannelHandler requestRouter;

    @Deprecated
    protected final SSLContext sslContext;

    protected final boolean sslUseClientMode;

    private final int maxContentLength;

    private final int maxRequestInitialLineLength;

    private final int maxRequestHeaderSize;

    private final int maxRequestChunkSize;

    private final boolean responseCompressionAllowed;

    private final long responseCompressionMinContentLength;

    private final Set<String> responseCompressionMimes;

    private final Provider<SslHandler> sslHandler;

    private final boolean requestStream;

    private final List<Pattern> requestStreamPatterns;

    private final Provider<KeepAliveTimer> keepAliveTimerProvider;

    private final ExecutorService requestThreadPool;

    public TrainPipelineFactory(ApplicationContext applicationContext, Collection<RequestHandlerFactory> handlerFactories, List<TransportFactory> transportFactories, RequestDiagnostics requestDiagnostics, SSLContext sslContext, boolean sslUseClientMode, int maxContentLength, int maxRequestInitialLineLength,
                                int maxRequestHeaderSize, int maxRequestChunkSize, boolean responseCompressionAllowed, long responseCompressionMinContentLength, Set<String> responseCompressionMimes, Provider<SslHandler> sslHandler, List<Pattern> requestStreamPatterns, Map<String, Object> requestAttributes, Provider<KeepAliveTimer> keepAliveTimerProvider, MetricRegistry metricsRegistry) throws Exception {
        super(applicationContext, handlerFactories, transportFactories, requestDiagnostics);
        this.requestThreadPool = applicationContext.getRequestThreadPool();
        this.sslContext = sslContext;
        this.sslUseClientMode = sslUseClientMode;
        // Created once here, so the same router instance ends up in every pipeline and is used by
        // all connections at the same time.
        requestRouter = new NettyRequestRouter(getTransportSelector(), requestDiagnostics, requestDiagnostics, requestThreadPool, requestAttributes, metricsRegistry);
        this.maxContentLength = maxContentLength;
        this.maxRequestInitialLineLength = maxRequestInitialLineLength;
        this.maxRequestHeaderSize = maxRequestHeaderSize;
        this.maxRequestChunkSize = maxRequestChunkSize;
        this.responseCompressionAllowed = responseCompressionAllowed;
        this.responseCompressionMinContentLength = responseCompressionMinContentLength;
        this.responseCompressionMimes = responseCompressionMimes;
        this.sslHandler = sslHandler;
        // Streaming is switched on only by a non-null, non-empty pattern list; a null or empty
        // list selects the chunk aggregator in getPipeline.
        this.requestStream = requestStreamPatterns != null && !requestStreamPatterns.isEmpty();
        this.requestStreamPatterns = requestStreamPatterns;
        this.keepAliveTimerProvider = SingletonProviderFactory.unwrap(keepAliveTimerProvider);
    }

    @Override
    public ChannelPipeline getPipeline() throws Exception {
        ChannelPipeline pipeline = Channels.pipeline();

        // Each pipeline gets its own timer from the provider, and both keep-alive handlers below
        // share that one instance; init runs before any handler is added.
        final KeepAliveTimer keepAliveTimer = keepAliveTimerProvider.getInstance();
        keepAliveTimer.init(pipeline); // Set-up correct timer for newly created channel

        // Placed first so it sees raw bytes before SSL and HTTP decoding on the way in, and sees
        // outbound data last, just before it reaches the socket.
        pipeline.addLast("KeepAliveHandlerBytes", new KeepAliveHandler(KeepAliveHandler.HandlerType.BYTES, keepAliveTimer));

        // The SSL context wins over the handler provider; when both are null no SSL stage is added
        // and the connection carries plain HTTP. A new SSLEngine per pipeline is needed because an
        // engine holds the state of one TLS session.
        if (sslContext != null) {
            SSLEngine engine = sslContext.createSSLEngine();
            engine.setUseClientMode(false);
            pipeline.addLast("ssl", new SslHandler(engine));
        } else if (sslHandler != null) {
            pipeline.addLast("ssl", sslHandler.getInstance());
        }
        // The three limits bound the request line, the header block and each chunk the decoder
        // produces.
        pipeline.addLast("HttpRequestDecoder", new HttpRequestDecoder(maxRequestInitialLineLength, maxRequestHeaderSize, maxRequestChunkSize));
        pipeline.addLast("HttpResponseEncoder", new HttpResponseEncoder());

        if (responseCompressionAllowed) {
            pipeline.addLast("HttpResponseCompressor", new HttpResponseCompressor(responseCompressionMinContentLength, responseCompressionMimes));
        }

        // The aggregator joins chunks into one request whose body may not exceed maxContentLength;
        // the streaming handler gets the patterns and the same limit instead.
        if (requestStream) {
            pipeline.addLast("HttpRequestStreamHandler", new HttpRequestStreamHandler(requestStreamPatterns, maxContentLength));
        } else {
            pipeline.addLast("HttpChunkAggregator", new HttpChunkAggregator(maxContentLength));
        }

        // Sits after decoding and aggregation, so it observes whole HTTP messages rather than
        // bytes.
        pipeline.addLast("KeepAliveHandlerHttpMessage", new KeepAliveHandler(KeepAliveHandler.HandlerType.HTTP_MESSAGE, keepAliveTimer));


        pipeline.addLast("Streamer", new AsyncChunkedWriteHandler(requestThreadPool));
        pipeline.addLast("RequestRouter", requestRouter);
        return pipeline;
    }
}

/*
 * Runs tunnel stub servers: `main` parses the command line, loads `StubConfiguration`, builds one
 * shared `ApplicationContext` and calls `startStub` for each configured factory class. `startStub`
 * configures the factory, optionally initializes its environment, starts a `StubLauncher` on the
 * factory's stub port and registers a shutdown hook that calls `stop`. Each launcher tracks its
 * server channel in a `ChannelGroup`, so `stop` can close its channels before closing the factory
 * and releasing Netty's thread pools.
 */
package com.avast.cloud.proxy;

import com.avast.cloud.ApplicationContext;
import com.avast.cloud.ApplicationContextImpl;
import com.avast.cloud.RequestHandler;
import com.avast.cloud.RequestHandlerFactoryConfigurer;
import com.avast.netty.server.OpenedChannelInterceptor;
import com.avast.ringb.RingBufferMessageLogger;
import com.avast.spiller.ChainSpiller;
import com.avast.spiller.LogEventFileSpiller;
import com.avast.spiller.RunnableSpiller;
import com.avast.spiller.SpillerRunner;
import com.avast.syringe.config.ConfigurationLoader;
import com.google.common.eventbus.EventBus;

import java.io.Closeable;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.ServerSocketChannel;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;
import org.jboss.netty.handler.codec.frame.LengthFieldPrepender;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class StubLauncher {

    private static Logger LOGGER = LoggerFactory.getLogger(StubLauncher.class);

    private final ExecutorService requestThreadPool;
    /**
     * Receives each listening socket through the `newChannel` override and is handed to the
     * `OpenedChannelInterceptor` in every connection pipeline.
     */
    private final ChannelGroup channelGroup;
    private final ChannelFactory socketChannelFactory;
    private StubRequestHandlerFactory requestHandlerFactory;

    public StubLauncher(ExecutorService requestThreadPool) {
    	channelGroup = new DefaultChannelGroup("StubLauncherChannels");
        this.requestThreadPool = requestThreadPool;
        // Two cached pools serve as Netty's boss and worker threads. The override records each
        // bound server channel so `stop` also closes the listening socket.
        this.socketChannelFactory = new NioServerSocketChannelFactory(Executors.newCachedThreadPool(),
                Executors.newCachedThreadPool()) {
            @Override
            public ServerSocketChannel newChannel(ChannelPipeline pipeline) {
                ServerSocketChannel serverSocketChannel = super.newChannel(pipeline);
                channelGroup.add(serverSocketChannel);
                return serverSocketChannel;
            }
        };
    }

    public void start(String host, StubRequestHandlerFactory<?, ?> requestHandlerFactory, ApplicationContext applicationContext) throws Exception {
        this.requestHandlerFactory = requestHandlerFactory;

        // One handler instance serves every connection, since the pipeline factory below captures
        // it.
        final RequestHandler requestHandler = requestHandlerFactory.getInstance();

        ServerBootstrap bootstrap = new ServerBootstrap(socketChannelFactory);
        final OpenedChannelInterceptor openedChannelInterceptor = new OpenedChannelInterceptor(channelGroup);
        bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
            @Override
            public ChannelPipeline getPipeline() {
                // Frames may be up to 10 × 1024 × 1024 = 10485760 bytes. The length header sits at
                // offset 0, is `LENGTH_FIELD_WIDTH` bytes wide and is stripped, so
                // `StubNettyHandler` sees only the body; the prepender adds a header of the same
                // width to replies.
                return Channels.pipeline(new LengthFieldBasedFrameDecoder(10 * 1024 * 1024, 0, TunnelClientBootstrap.LENGTH_FIELD_WIDTH, 0, TunnelClientBootstrap.LENGTH_FIELD_WIDTH),
                        new LengthFieldPrepender(TunnelClientBootstrap.LENGTH_FIELD_WIDTH),
                        openedChannelInterceptor,
                        new StubNettyHandler(requestHandler, requestThreadPool));
            }
        });
        // The `child.` prefix applies these options to accepted connections rather than the
        // listening socket.
        bootstrap.setOption("child.tcpNoDelay", true);
        bootstrap.setOption("child.keepAlive", true);

        // Netty 3's `ServerBootstrap.bind` blocks until bound and throws `ChannelException` if the
        // port cannot be taken.
        bootstrap.bind(new InetSocketAddress(host, requestHandlerFactory.getStubPort()));
    }
    
    /**
     * Each step has its own `try`/`catch`, so a failure in one still lets the later ones run;
     * channels close first, then the factory, then the thread pools.
     */
    public void stop() {
    	final int size = channelGroup.size();
    	try {
    		System.out.println("Closing "+size+" channels");
			ChannelGroupFuture future = channelGroup.close();
			future.awaitUninterruptibly();
    	} catch (Throwable t) {
    		t.printStackTrace();
    	}
    	
    	// Only factories that implement `Closeable` are closed.
    	if (requestHandlerFactory instanceof Closeable) {
    		try {
        		System.out.println("Closing handler factory "+requestHandlerFactory.getClass().getSimpleName());
				((Closeable) requestHandlerFactory).close();
        	} catch (Throwable t) {
        		t.printStackTrace();
        	}
    	}

    	try {
    		System.out.println("Releasing external resources...");
			// Shuts down the boss and worker pools created in the constructor.
			socketChannelFactory.releaseExternalResources();
    	} catch (Throwable t) {
    		t.printStackTrace();
    	}
    }

    /**
     * Invalid or missing required options print usage and exit with status 1. Each stub binds to
     * `localhost`, and its factory's config directory is the parent of the config file, e.g. `-c
     * conf/stub.xml` gives `conf`.
     */
    public static void main(String[] args) throws Exception {
        System.out.println("Acme Request Tunnel Stub Server v0.1");

        Options options = new Options();
        CmdLineParser parser = new CmdLineParser(options);
        try {
            parser.parseArgument(args);
        } catch (CmdLineException e) {
            parser.printUsage(System.err);
            System.exit(1);
        }
        
        StubConfiguration config = (StubConfiguration) ConfigurationLoader.load(options.getConfigFile(), StubConfiguration.class);
        ApplicationContext applicationContext = createContext();
        for (Class<? extends StubRequestHandlerFactory> factoryClass : config.getStubRequestHandlerFactoryClasses()) {
            startStub(RequestHandlerFactoryConfigurer.withConfigDir(options.getConfigFile().getAbsoluteFile().getParentFile()),
                    factoryClass, "localhost", applicationContext, options.isInitEnv());
        }
    }

    /**
     * Uses the logger's and spiller's default sizes; the overload below takes them explicitly.
     */
    public static ApplicationContext createContext() {
        RingBufferMessageLogger ringBufferMessageLogger = RingBufferMessageLogger.createLogger();
        LogEventFileSpiller logEventFileSpiller = LogEventFileSpiller.createSpiller();

        return doCreateContext(ringBufferMessageLogger, logEventFileSpiller);
    }

    public static ApplicationContext createContext(int loggerBufferSize, int loggerChunkSize, String loggerFilePrefix) {
        RingBufferMessageLogger ringBufferMessageLogger = RingBufferMessageLogger.createLogger(loggerBufferSize);
        LogEventFileSpiller logEventFileSpiller = LogEventFileSpiller.createSpiller(loggerChunkSize, loggerFilePrefix);

        return doCreateContext(ringBufferMessageLogger, logEventFileSpiller);
    }

    /**
     * Log events in the ring buffer are drained by a started `SpillerRunner` through a chain of
     * spillers: first the file spiller, then the runnable spiller. The context gets a new cached
     * pool and event bus.
     */
    private static ApplicationContext doCreateContext(RingBufferMessageLogger ringBufferMessageLogger, LogEventFileSpiller logEventFileSpiller) {
        RunnableSpiller runnableSpiller = new RunnableSpiller();

        ChainSpiller chainSpiller = new ChainSpiller();
        chainSpiller.addSpiller(logEventFileSpiller).addSpiller(runnableSpiller);

        SpillerRunner spillerRunner = new SpillerRunner(chainSpiller, ringBufferMessageLogger.getBuffer().iterator());
        spillerRunner.start();

        ApplicationContext applicationContext = new ApplicationContextImpl(ringBufferMessageLogger, Executors.newCachedThreadPool(), new EventBus());
        return applicationContext;
    }


    /**
     * Each call creates its own launcher, channel group, Netty pools and shutdown hook, but shares
     * the request thread pool of the given context.
     */
    public static StubLauncher startStub(RequestHandlerFactoryConfigurer factoryConfigurer, final Class<? extends StubRequestHandlerFactory> requestHandlerFactoryClass,
    		final String stubHost, final ApplicationContext applicationContext, boolean initEnv)
    		throws Exception {
        
    	StubRequestHandlerFactory requestHandlerFactory = factoryConfigurer.createConfiguredRequestHandlerFactory(requestHandlerFactoryClass);

        if (initEnv) {
            LOGGER.info("Initializing environment for {}", requestHandlerFactoryClass.getName());
            requestHandlerFactory.initializeEnvironment();
        }

        
        final StubLauncher stubLauncher = new StubLauncher(applicationContext.getRequestThreadPool());
        stubLauncher.start(stubHost, requestHandlerFactory, applicationContext);
        
        
        Runtime.getRuntime().addShutdownHook(new Thread() {
        	@Override
        	public void run() {
				stubLauncher.stop();
                System.out.println("Stub "+requestHandlerFactoryClass.getSimpleName()+" shut down");
        	}
        });
        
        System.out.println("Tunnel stub '" + requestHandlerFactoryClass.getSimpleName() + "' running at " + stubHost + ":" + requestHandlerFactory.getStubPort());
        return stubLauncher;
    }

    /**
     * Filled in by args4j from the command line; `-c` and `-l` are required and `-i` defaults to
     * false.
     */
    private static class Options {

        @Option(name = "-c", usage = "configuration file", required = true)
        private File configFile;

        @Option(name = "-l", usage = "log root directory", required = true)
        private File logRoot;

        @Option(name = "-i", usage = "initialize the environment")
        private boolean initEnv;

        public Options() {
        }

        public File getConfigFile() {
            return configFile;
        }

        public File getLogRoot() {
            return logRoot;
        }

        public boolean isInitEnv() {
            return initEnv;
        }
    }
}

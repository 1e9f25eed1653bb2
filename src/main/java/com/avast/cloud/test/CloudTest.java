/*
 * Test launcher that runs three servers in one process: a direct HTTP server whose pipeline echoes
 * test requests, a stub hosting the echo handler factory, and a proxy that forwards the same
 * request type towards that stub. main loads the configuration and starts them in that order. It
 * then optionally writes a readiness line to a configured path. The direct server and the proxy
 * each get their own pair of cached thread pools.
 */
package com.avast.cloud.test;

import com.avast.cloud.ApplicationContext;
import com.avast.cloud.KeepAliveTransport;
import com.avast.cloud.RequestHandlerFactoryConfigurer;
import com.avast.cloud.TrainConfiguration;
import com.avast.cloud.TrainPipelineFactoryFactory;
import com.avast.cloud.netty.NettyServer;
import com.avast.cloud.proxy.StubLauncher;
import com.avast.cloud.proxy.StubRequestHandlerFactory;
import com.avast.syringe.config.ConfigurationLoader;
import com.codahale.metrics.MetricRegistry;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.socket.ServerSocketChannel;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudTest {

	private static final Logger LOGGER = LoggerFactory.getLogger(CloudTest.class);
	
	private final CloudTestConfiguration config;

	/**
	 * Boss threads accept connections, and worker threads do the I/O for the accepted channels.
	 */
	private final Executor bossExecutor;
	private final Executor workerExecutor;

	public CloudTest(CloudTestConfiguration config) {
		this.config = config;
		
		bossExecutor = Executors.newCachedThreadPool();
		workerExecutor = Executors.newCachedThreadPool();
		
	}

	public void startTest() throws Exception {

        // A worker count of 1 means a single I/O thread serves every accepted connection of the
        // direct server.
        ChannelFactory serverChannelFactory =
                new NioServerSocketChannelFactory(bossExecutor, workerExecutor, 1) {
                    
                    @Override
                    public ServerSocketChannel newChannel(ChannelPipeline pipeline) {
                        return super.newChannel(pipeline);
                    }
                };


        SocketAddress bindAddress = new InetSocketAddress(config.getAddress(), config.getPort());

        //Define the default server-side bootstrap listener
        ServerBootstrap bootstrap = new ServerBootstrap(serverChannelFactory);
        // Caps the queue of connections not yet accepted at 6000.
        bootstrap.setOption("backlog", 6000);

        // Set up the event pipeline factory.
        bootstrap.setPipelineFactory(new CloudTestPipelineFactory(config));
        
        // The "child." prefix applies the option to accepted sockets, not to the listening one.
        bootstrap.setOption("child.keepAlive", false);
        
        // Binding comes after the options and pipeline factory are set, because the bootstrap
        // reads them when it binds.
        bootstrap.bind(bindAddress);       
	}
	
	private static StubLauncher startStub() throws Exception {
		
		boolean init = true;
		
		//Create the application context
        ApplicationContext context = StubLauncher.createContext();        
        
        Class<? extends StubRequestHandlerFactory> factoryClass = CloudTestFactory.class;
        
        // Passes CloudTestFactory as the handler factory class, with init true and no config
        // directory. That factory's query type matches the one the proxy forwards.
        StubLauncher stubLauncher = StubLauncher.startStub(RequestHandlerFactoryConfigurer.withoutConfigDir(), factoryClass, "localhost", context, init);
        
        return stubLauncher;
        
	}

	private static NettyServer startProxy(int proxyPort, long outboxTimeout) throws Exception {
		new TrainConfiguration();
		TrainPipelineFactoryFactory pipelineFactoryFactory = new TrainPipelineFactoryFactory();
		pipelineFactoryFactory.setInitEnv(true);

		// Registers the proxy handler factory under the shared test query type, so matching
		// requests to the proxy are tunnelled to localhost:34567.
		pipelineFactoryFactory.getHandlers().add(new CloudTestProxyFactory());
		pipelineFactoryFactory.onApplicationContextInitialized(StubLauncher.createContext());
		pipelineFactoryFactory.setMetricRegistry(new MetricRegistry());
		// clients send the proxy the same /C/ requests as the direct server
		pipelineFactoryFactory.getTransports().add(context -> new KeepAliveTransport(outboxTimeout, 10, 50000L, context));
        
        Executor bossExecutor = Executors.newCachedThreadPool();
        Executor workerExecutor = Executors.newCachedThreadPool(); 
        
		// The worker count is twice the processor count, for example 8 on a 4-core machine.
		NettyServer launcher = new NettyServer("localhost", new int[] { proxyPort }, pipelineFactoryFactory, bossExecutor, workerExecutor, (Runtime.getRuntime().availableProcessors() * 2));
		launcher.start();
		
		return launcher;
	}


	public static void main(String[] args) throws Exception {

		// Without a configuration path, prints usage and returns before starting anything.
		if (args.length < 1) {
			System.out.println("Usage: java -jar netty-common.jar <config-file>");
			return;
		}

		//Load the configuration
		CloudTestConfiguration config = (CloudTestConfiguration) ConfigurationLoader.load(new File(args[0]), CloudTestConfiguration.class);

		CloudTest server = new CloudTest(config);
		server.startTest();
		
		startStub();
		startProxy(config.getProxyPort(), config.getOutboxTimeout()); 
		
		System.out.println("netty-common test server is running");
		
		// Only when a path is configured, one line is written and the stream is closed, so a
		// process reading that path sees that startup has finished.
		if (config.getInitDoneFifo() != null) {
			PrintWriter pw = new PrintWriter(new BufferedOutputStream(new FileOutputStream(config.getInitDoneFifo())));
			pw.println("initialization finished");
			pw.flush();
			pw.close();
		}			
	}
	
}

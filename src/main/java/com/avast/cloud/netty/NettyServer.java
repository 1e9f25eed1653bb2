/*
 * Runs one NIO server with a single boss thread and a fixed worker pool, binding the same pipeline
 * setup on each configured port of one address. The constructor builds the pipeline factory once,
 * along with a channel factory that names its threads and records each listening channel in a
 * channel group. start binds the ports; stop closes the group, then the pipeline factory if it is
 * Closeable, and finally releases the channel factory's executors.
 */
package com.avast.cloud.netty;

import com.avast.netty.server.ChannelPipelineFactoryFactory;
import com.avast.netty.server.OpenedChannelInterceptor;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections.iterators.ArrayIterator;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.ServerSocketChannel;
import org.jboss.netty.channel.socket.nio.NioServerBossPool;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioWorkerPool;
import org.jboss.netty.util.ThreadNameDeterminer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyServer {
	private static Logger LOGGER = LoggerFactory.getLogger(NettyServer.class);

	private final ChannelPipelineFactoryFactory pipelineFactoryFactory;
	private final ChannelPipelineFactory pipelineFactory;

	private final int[] ports;
	private final String address;

	/**
	 * Holds the listening channels added in newChannel, and is also handed to the interceptor
	 * placed first in every pipeline.
	 */
	private final ChannelGroup channelGroup = new DefaultChannelGroup("ServiceLauncherChannels");
	private final OpenedChannelInterceptor openedChannelInterceptor;
	private final ChannelFactory serverChannelFactory;
	protected final static AtomicInteger serverCounter = new AtomicInteger();

	public NettyServer(String address, int[] ports, ChannelPipelineFactoryFactory pipelineFactoryFactory, Executor bossExecutor, Executor workerExecutor, int workerThreadCount) throws Exception {
		this.pipelineFactoryFactory = pipelineFactoryFactory;
		LOGGER.info("Creating pipeline factory");
		this.pipelineFactory = pipelineFactoryFactory.createFactory();
		LOGGER.info("Pipeline factory created");
		this.address = address;
		this.ports = ports;

		// This server's number within the JVM, used only in thread names to tell servers apart.
		final int serverId = serverCounter.incrementAndGet();

		openedChannelInterceptor = new OpenedChannelInterceptor(channelGroup);

		serverChannelFactory = new NioServerSocketChannelFactory(new NioServerBossPool(bossExecutor, 1, new ThreadNameDeterminer() {
			@Override
			public String determineThreadName(String currentThreadName, String proposedThreadName) throws Exception {
				// Joins the ports with commas; for ports 8080 and 8443 on address "localhost" and
				// server 1, the name is "Netty boss thread #1 (localhost:8080,8443)".
				String portStr = "";
				ArrayIterator it = new ArrayIterator(ports);
				while (it.hasNext()) {
					portStr += it.next() + (it.hasNext() ? "," : "");
				}
				return "Netty boss thread #" + serverId + " (" + address + ":" + portStr + ")";
			}
		}), new NioWorkerPool(workerExecutor, workerThreadCount, new ThreadNameDeterminer() {
			final AtomicInteger workerCounter = new AtomicInteger();

			@Override
			public String determineThreadName(String currentThreadName, String proposedThreadName) throws Exception {
				// Each worker thread takes the next number, giving "Netty worker #1-1", then
				// "Netty worker #1-2", and so on.
				return "Netty worker #" + serverId + "-" + workerCounter.incrementAndGet();
			}
		})) {

			@Override
			public ServerSocketChannel newChannel(ChannelPipeline pipeline) {
				ServerSocketChannel ssc = super.newChannel(pipeline);

				// Recording the listening channel lets stop close the listening sockets as part of
				// the group.
				channelGroup.add(ssc);

				return ssc;
			}
		};
	}

	public void start() {
		ServerBootstrap bootstrap = new ServerBootstrap(serverChannelFactory);

		// Size of the pending-connection queue requested for each listening socket.
		bootstrap.setOption("backlog", 6000);
		bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
			@Override
			public ChannelPipeline getPipeline() throws Exception {
				ChannelPipeline pipeline = pipelineFactory.getPipeline();
				// A new pipeline is built for each accepted channel, with the interceptor placed
				// in front of the handlers the factory supplies.
				pipeline.addFirst("ChannelInterceptor", openedChannelInterceptor);
				return pipeline;
			}
		});

		// Turns off TCP keep-alive on accepted sockets.
		bootstrap.setOption("child.keepAlive", false);

		// Each port gets its own listening channel on the same address, all sharing one pipeline
		// setup.
		for (int port : ports) {
			InetSocketAddress isa = new InetSocketAddress(address, port);
			bootstrap.bind(isa);
		}
	}

	public void stop() {
		// The size is read before closing, only for the log line.
		int size = channelGroup.size();

		// Each shutdown step sits in its own try, so a failure is printed and the later steps
		// still run.
		try {
			System.out.println("Closing " + size + " channels");
			ChannelGroupFuture future = channelGroup.close();
			future.awaitUninterruptibly();
		} catch (Throwable t) {
			t.printStackTrace();
		}

		if (pipelineFactoryFactory instanceof Closeable) {
			try {
				System.out.println("Closing pipeline factory " + pipelineFactoryFactory.getClass().getSimpleName());
				((Closeable) pipelineFactoryFactory).close();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		try {
			System.out.println("Releasing external resources");
			// This comes last, after the channels are closed, because releasing external resources
			// shuts down the boss and worker executors.
			serverChannelFactory.releaseExternalResources();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}

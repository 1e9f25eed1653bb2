/*
 * Builds a server pipeline's shared transport setup in the constructor. It creates one wheel timer
 * and a TransportContext that holds that timer, the application context, the diagnostics and a
 * handler map keyed by query type. The context holds the map by reference, so handlers added after
 * the context is built are still visible through it. It then creates transports from the factories
 * in list order, appends a fallback transport, and wraps them all in a TransportSelector that the
 * getters expose.
 */
package com.avast.cloud;

import com.avast.util.NamedThreadFactory;
import com.google.common.collect.Lists;

import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPipelineFactory {
	private static Logger LOGGER = LoggerFactory.getLogger(AbstractPipelineFactory.class);

	private final Timer timer;
	private final TransportContext transportContext;
	private final TransportSelector transportSelector;

	protected AbstractPipelineFactory(ApplicationContext applicationContext,
			Collection<RequestHandlerFactory> handlerFactories, List<TransportFactory> transportFactories,
			RequestDiagnostics requestDiagnostics) throws Exception {

		final Map<Integer, RequestHandler<ChannelBuffer, ChannelBuffer>> requestHandlerMap = new HashMap<Integer, RequestHandler<ChannelBuffer, ChannelBuffer>>();

		// The timer ticks every 1 ms on a wheel of 1024 slots, so one turn spans about 1024 ms.
		// Its threads come from the named factory.
		timer = new HashedWheelTimer(new NamedThreadFactory("PipelineWheelTimerPool"), 1, TimeUnit.MILLISECONDS, 1024);

		transportContext = new TransportContext(applicationContext, timer, requestHandlerMap, requestDiagnostics);

		// The result is discarded, so the call only makes sure the platform MBean server exists.
		ManagementFactory.getPlatformMBeanServer();

		List<Runnable> deferredInitTasks = Lists.newArrayList();

		for (final RequestHandlerFactory<ChannelBuffer, ChannelBuffer> handlerFactory : handlerFactories) {
			LOGGER.info("Handler factory {}", handlerFactory.getClass().getName());
			final RequestHandler<ChannelBuffer, ChannelBuffer> requestHandler = handlerFactory.getInstance();

			// Each task puts one handler under its factory's query type. If two factories share a
			// query type, the later one replaces the earlier one in the map.
			deferredInitTasks.add(new Runnable() {
				@Override
				public void run() {
					requestHandlerMap.put(handlerFactory.getQueryType(), requestHandler);
				}
			});

			// This loop sits inside the factory loop, so earlier tasks run again on each pass.
			// With three factories, the passes run 1, 2 and 3 tasks. Putting the same key and
			// handler again leaves the map as it was.
			for (Runnable deferredInitTask : deferredInitTasks) {
				deferredInitTask.run();
			}

		}

		List<Transport> transports = Lists.newArrayList();
		for (TransportFactory transportFactory : transportFactories) {
			transports.add(transportFactory.createTransport(transportContext));
		}

		// The fallback transport is added after all configured ones, so it is always last in the
		// selector's list.
		transports.add(new FallbackTransportFactory().createTransport(transportContext));

		transportSelector = new TransportSelector(transports);
	}

	public Timer getTimer() {
		return timer;
	}

	public TransportContext getTransportContext() {
		return transportContext;
	}

	public TransportSelector getTransportSelector() {
		return transportSelector;
	}
}

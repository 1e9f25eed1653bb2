/*
 * Turns injected settings into a pipeline factory that the subclass builds. The settings are host,
 * port, handlers, transports, SSL options, content limit and stream patterns. init registers the
 * instance on the event bus, so a later ApplicationContext event replaces the injected context.
 * createFactory registers a RequestDiagnostics MBean named after host and port, turns each handler
 * into a RequestHandlerFactory, optionally initialises their environments and passes everything to
 * createTrainPipelineFactory. close undoes this by closing closeable factories, clearing handlers,
 * leaving the event bus and unregistering the MBean. It also copes with createFactory never having
 * run.
 */
package com.avast.cloud;

import com.avast.netty.server.PipelineStarter;
import com.avast.syringe.Provider;
import com.avast.syringe.config.ConfigProperty;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.io.Closeable;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.net.ssl.SSLContext;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.handler.ssl.SslHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPipelineFactoryFactory<FACTORY> implements PipelineStarter, Closeable {
	private static Logger LOGGER = LoggerFactory.getLogger(AbstractPipelineFactoryFactory.class);

	@ConfigProperty private String host;
	@ConfigProperty private int port;
	/**
	 * The list may mix RequestHandlerFactory and bare RequestHandler objects. createFactory
	 * rejects anything else with IllegalStateException.
	 */
	@ConfigProperty private List<Object> handlers = new ArrayList<Object>();
	@ConfigProperty(optional = true) private boolean initEnv;

	@Deprecated
	@ConfigProperty(optional = true) private long firstReadTimeout = 50000;

	@ConfigProperty(habitat = ConfigProperty.Habitat.CONTEXT) private ApplicationContext applicationContext;
	@ConfigProperty(habitat = ConfigProperty.Habitat.CONTEXT) private EventBus eventBus;
	@ConfigProperty private List<TransportFactory> transports = Lists.newArrayList();

	@Deprecated
	@ConfigProperty(optional = true) private SSLContext sslContext;
	@ConfigProperty(optional = true) private Provider<SslHandler> sslHandler;
	@ConfigProperty(optional = true) private boolean sslUseClientMode = false;
	/**
	 * The default of 1048576 bytes is 1 MiB, and it is passed to the subclass unchanged.
	 */
	@ConfigProperty(optional = true) int maxContentLength = 1048576;
	/**
	 * Each entry is a regular expression, compiled through a lazy view when the subclass reads the
	 * list.
	 */
	@ConfigProperty(optional = true) List<String> requestStreamPatterns = Lists.newLinkedList();

	/**
	 * This stays null until createFactory runs, and close treats null as an empty list.
	 */
	private List<RequestHandlerFactory> handlerFactories;
	/**
	 * createFactory sets this so close can unregister the MBean. If it is null, close has nothing
	 * to unregister.
	 */
	private ObjectName requestDiagnosticsJMXName;

	public List<TransportFactory> getTransports() {
		return transports;
	}

	public void setTransports(List<TransportFactory> transports) {
		this.transports = transports;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public SSLContext getSslContext() {
		return sslContext;
	}

	public void setSslContext(SSLContext sslContext) {
		this.sslContext = sslContext;
	}

	public boolean isSslUseClientMode() {
		return sslUseClientMode;
	}

	public void setSslUseClientMode(boolean sslUseClientMode) {
		this.sslUseClientMode = sslUseClientMode;
	}

	public boolean isInitEnv() {
		return initEnv;
	}

	@Override
	public void setInitEnv(boolean initEnv) {
		this.initEnv = initEnv;
	}

	public List<Object> getHandlers() {
		return handlers;
	}

	/**
	 * Returns null before the first createFactory call.
	 */
	public List<RequestHandlerFactory> getFactories() {
		return handlerFactories;
	}

	/**
	 * The event bus calls this once init has registered the instance. The posted context replaces
	 * the injected one for every later createFactory call.
	 */
	@Subscribe
	public void onApplicationContextInitialized(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	@PostConstruct
	public void init() {
		eventBus.register(this);
	}

	/**
	 * Each call builds a fresh diagnostics object and replaces the factory list, so close sees
	 * only the factories from the latest call.
	 */
	@SuppressWarnings("unchecked")
	public FACTORY createFactory() throws Exception {
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

		final RequestDiagnostics requestDiagnostics = new RequestDiagnostics();
		// The scope is host@port, e.g. scope=localhost@8080. A host with ':', ',' or '=' makes the
		// name malformed. A second call with the same host and port fails at registration because
		// the name is already taken, until close unregisters it.
		requestDiagnosticsJMXName = new ObjectName("com.avast.cloud:type=RequestDiagnostics,scope="
				+ getHost() + "@" + getPort());
		mbs.registerMBean(requestDiagnostics, requestDiagnosticsJMXName);

		// Lists.transform alone is lazy. Copying it into a new ArrayList applies the function to
		// each handler now, so an invalid handler makes this call fail at once.
		handlerFactories = Lists.newArrayList(Lists.transform(handlers, new Function<Object, RequestHandlerFactory>() {
			@Override
			public RequestHandlerFactory apply(Object input) {
				if (input instanceof RequestHandlerFactory) {
					return (RequestHandlerFactory) input;
				} else if (input instanceof RequestHandler) {
					return createGenericHandlerFactory((RequestHandler) input);
				} else {
					throw new IllegalStateException("Invalid handler: " + input.getClass());
				}
			}
		}));
		LOGGER.info("{} request handler factories installed", handlerFactories.size());

		for (RequestHandlerFactory<ChannelBuffer, ChannelBuffer> handlerFactory : handlerFactories) {
			LOGGER.info("Request handler factory {} present", handlerFactory.getClass());
			// Environments are initialised only when initEnv is set, once per factory per call, in
			// list order.
			if (initEnv) {
				LOGGER.info("Initializing environment for {}", handlerFactory.getClass());
				handlerFactory.initializeEnvironment();
			}
		}

		// The pattern list stays a lazy view. Each read of an element compiles it again, and a
		// malformed pattern throws PatternSyntaxException only when the subclass reads it.
		return createTrainPipelineFactory(applicationContext, handlerFactories, transports,
				requestDiagnostics, getSslContext(), isSslUseClientMode(), maxContentLength, sslHandler,
				Lists.transform(requestStreamPatterns, new Function<String, Pattern>() {
									 @Override
									 public Pattern apply(@Nullable String pattern) {
										 return Pattern.compile(pattern);
									 }
								 }
				)
		);
	}

	private RequestHandlerFactory createGenericHandlerFactory(RequestHandler handler) {
		return new GenericRequestHandlerFactory(handler);
	}

	protected abstract FACTORY createTrainPipelineFactory(ApplicationContext applicationContext,
			Collection<RequestHandlerFactory> handlerFactories, List<TransportFactory> transports,
			RequestDiagnostics requestDiagnostics, SSLContext sslContext, boolean sslUseClientMode,
			int maxContentLength, Provider<SslHandler> sslHandler, List<Pattern> requestStreamPatterns)
			throws Exception;


	@Override
	public void close() throws IOException {
		// If one factory fails to close, the error is logged and the rest still close. A factory
		// that is not Closeable is only reported on standard output.
		for (RequestHandlerFactory createdFactory : handlerFactories == null ? Collections.<RequestHandlerFactory>emptyList() : handlerFactories) {
			if (createdFactory instanceof Closeable) {
				try {
					System.out.println("Closing handler factory " + createdFactory.getClass().getSimpleName());
					((Closeable) createdFactory).close();
				} catch (Throwable t) {
					LOGGER.error("Cannot close pipeline factory", t);
				}
			} else {
				System.out.println("Handler factory " + createdFactory.getClass().getSimpleName() + " is not closeable");
			}
		}
		// After this, a later createFactory call would find no handlers and build an empty factory
		// list.
		handlers.clear();
		if (eventBus != null) {
			eventBus.unregister(this);
		}
		// Unregistering frees the host@port name so another createFactory call can register it
		// again. A failure here is logged, not thrown.
		if (requestDiagnosticsJMXName != null) {
			try {
				ManagementFactory.getPlatformMBeanServer().unregisterMBean(requestDiagnosticsJMXName);
			} catch (JMException e) {
				LOGGER.error("Cannot unregister " + requestDiagnosticsJMXName, e);
			}
		}
	}
}

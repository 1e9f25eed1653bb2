/*
 * Command-line entry point that loads a ServerConfig through the configuration loader and brings
 * the server up. runPlatform builds an application context with a shared EventBus and a lazy
 * message logger placeholder, and the loader injects these into configured objects by type.
 * startPlatform then fills in the thread pool and the real logger, publishes the context on the
 * bus, notifies lifecycle listeners and starts each pipeline. It reports progress through an
 * AppStatus that moves from warming up to running or to error. Shutdown work is registered as JVM
 * shutdown hooks.
 */
package com.avast.netty.server;

import com.avast.cloud.ApplicationContext;
import com.avast.cloud.ApplicationContextImpl;
import com.avast.cloud.GenericRequestHandlerFactory;
import com.avast.cloud.LazyRequestHandler;
import com.avast.cloud.RequestHandler;
import com.avast.cloud.RequestHandlerFactory;
import com.avast.cloud.monitoring.Monitorable;
import com.avast.cloud.thread.CloudThreadPool;
import com.avast.log.DummyMessageLogger;
import com.avast.log.LazyMessageLogger;
import com.avast.log.MessageLogger;
import com.avast.spiller.SpillerRunner;
import com.avast.syringe.config.ConfigurationLoader;
import com.avast.syringe.config.PropertyValueConverter;
import com.avast.syringe.config.internal.InjectableProperty;
import com.avast.syringe.config.internal.Injection;
import com.avast.syringe.config.internal.Value;
import com.google.common.base.Function;
import com.google.common.eventbus.EventBus;

import java.io.File;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceLauncher {
	private static Logger LOGGER = LoggerFactory.getLogger(ServiceLauncher.class);

	
	/**
	 * A bad option, or a missing required one, prints the parser message and usage to standard
	 * error and exits with status 1 before anything starts.
	 */
	public static void main(final String[] args) throws Exception {
		// parse command line
		final Options options = new Options();
		final CmdLineParser parser = new CmdLineParser(options);
		try {
			parser.parseArgument(args);
		} catch (CmdLineException e) {
			System.err.println(e.getMessage());
			System.err.println("Parameters:");
			parser.printUsage(System.err);
			System.exit(1);
		}

		// start the platform
		runPlatform(options);
	}

	/**
	 * The loader resolves files relative to the config file's directory. The logger is handed out
	 * lazily because the real one is chosen only after loading, in initApplicationContext, while
	 * loaded objects may already ask for a MessageLogger through the resolver.
	 */
	private static void runPlatform(final Options options) throws Exception {
		final ConfigurationLoader configurationLoader =
				new ConfigurationLoader(options.getConfigFile().getAbsoluteFile().getParentFile(), options.getFmPropertiesFile());

		LOGGER.info("Initializing the platform");

		ApplicationContextImpl applicationContext = new ApplicationContextImpl();
		EventBus eventBus = new EventBus();
		applicationContext.setEventBus(eventBus);
		LazyMessageLogger lazyMessageLogger = new LazyMessageLogger();
		applicationContext.setMessageLogger(lazyMessageLogger);
		
		boolean initEnv = options.isInitEnv();

		ServerConfig serverConfig;
		try {
            // The loaded root object is cast to ServerConfig. A different root type throws
            // ClassCastException, which the catch below logs and rethrows like any other loading
            // error.
            serverConfig = (ServerConfig) configurationLoader.load(
					options.getConfigFile().getName(),
					createContextPropertyResolver(eventBus, applicationContext, lazyMessageLogger),
					createPropertyValueConverter(eventBus),
					createInstanceEnhancer()
				);
		} catch (Exception e) {
			LOGGER.error("Exception while parsing " + options.getConfigFile().getName());
			throw e;
		}

		startPlatform(serverConfig,applicationContext,eventBus,initEnv);
        
        System.out.println("Server is running");
	}
	
	/**
	 * Order matters: the context gets its pool and logger before it is posted, listeners start
	 * before pipelines, and status becomes RUNNING only after everything has started. An Exception
	 * sets ERROR with a message of class name, colon and message, for example
	 * java.io.IOException:refused, and is rethrown. Pipelines started before the failure keep
	 * their shutdown hooks.
	 */
	public static void startPlatform(ServerConfig serverConfig, ApplicationContextImpl applicationContext, EventBus eventBus, boolean initEnv) throws Exception {
	    AppStatus appStatus = new AppStatus(Monitorable.Status.WARMING_UP, "Warming up");
        appStatus.register();
        
        try {
            initApplicationContext(serverConfig, applicationContext);

            eventBus.post(applicationContext);

            final List<ApplicationLifeCycleListener> lifecycleListeners = serverConfig.getLifecycleListeners();

            for (ApplicationLifeCycleListener lifecycleListener : lifecycleListeners) {
                lifecycleListener.onStart();
            }

            for (PipelineStarter pipelineStarter : serverConfig.getPipelines()) {
                startPipeline(initEnv, pipelineStarter);
            }

            // The JVM starts shutdown hooks in no set order and runs them concurrently, so
            // listener onShutdown calls may overlap pipeline stops.
            if (!lifecycleListeners.isEmpty()) {
                Runtime.getRuntime().addShutdownHook(new Thread() {
                    @Override
                    public void run() {
                        for (ApplicationLifeCycleListener lifecycleListener : lifecycleListeners) {
                            lifecycleListener.onShutdown();
                        }
                    }
                });
            }
            
            appStatus.changeStatus(Monitorable.Status.RUNNING, "Running");
        } catch (Exception e) {
            appStatus.changeStatus(Monitorable.Status.ERROR, e.getClass().getName()+ ":" + e.getMessage());
            
            throw e;
        }
	}

	/**
	 * Checks the property's declared type against EventBus, ApplicationContext and MessageLogger,
	 * in that order, and returns the first match. Any other contextual property fails loading with
	 * a NoSuchFieldException that names it.
	 */
	private static Injection.ContextualPropertyResolver createContextPropertyResolver(final EventBus eventBus, final ApplicationContext applicationContext,
			final MessageLogger messageLogger) {
		return new Injection.ContextualPropertyResolver() {
			public Object getProperty(InjectableProperty property, Value value) throws Exception {
				if (EventBus.class.isAssignableFrom(property.getType())) {
					return eventBus;
				} else if (ApplicationContext.class.isAssignableFrom(property.getType())) {
					return applicationContext;
				} else if (MessageLogger.class.isAssignableFrom(property.getType())) {
				    return messageLogger;
                } else {
					throw new NoSuchFieldException(property.getName());
				}
			}
		};
	}

	private static Function<Object, Object> createInstanceEnhancer() {
		return null;
	}
	
	/**
	 * A configured executor is used as is. Otherwise a pool is built from the ServerConfig sizing
	 * and written back, so a later call reuses the same pool instead of building another.
	 */
	public static void initApplicationContext(ServerConfig serverConfig, ApplicationContextImpl applicationContext) throws Exception {
	    ExecutorService requestThreadPool = serverConfig.getExecutor();
        if (requestThreadPool == null) {
            
            final BlockingQueue<Runnable> queue;
            if (serverConfig.getExecutorQueueSize() == 0) {
                queue = new SynchronousQueue<Runnable>();
            } else {
                queue = new LinkedBlockingQueue<Runnable>(serverConfig.getExecutorQueueSize());
            }

            requestThreadPool = new CloudThreadPool(
                serverConfig.getExecutorPoolSize(), 
                serverConfig.getExecutorNThreads(), 
                serverConfig.getThreadsKeepAliveSeconds(), 
                TimeUnit.SECONDS, 
                queue,
                serverConfig.getTasksMaxTimeInQueue(),
                "CloudPool",
                "com.avast.cloud:type=MainThreadPool"
            );
            
            serverConfig.setExecutor(requestThreadPool);
        }
        applicationContext.setRequestThreadPool(requestThreadPool);
        
        // Logger choice: a SpillerRunner's logger (the runner is started here), else a configured
        // MessageLogger, else a DummyMessageLogger. The context must still hold the
        // LazyMessageLogger from runPlatform, since it is cast and pointed at the chosen logger;
        // any other logger there throws ClassCastException.
        MessageLogger logger;
        SpillerRunner spillerRunner = serverConfig.getSpillerRunner();
        if (spillerRunner != null) {
            logger = spillerRunner.getLogger();
            spillerRunner.start();
        } else if (serverConfig.getMessageLogger() != null) {
            logger = serverConfig.getMessageLogger();
        } else {
            logger = new DummyMessageLogger();
        }
        
        ((LazyMessageLogger)applicationContext.getMessageLogger()).setMessageLogger(logger);
        // Objects that got the lazy placeholder during loading keep it, while the context now
        // returns the chosen logger itself.
        applicationContext.setMessageLogger(logger);
	}
	
	private static String getAbsoluteLoggerFilePrefix(String loggerFilePrefix) {
        File prefixFile = new File(loggerFilePrefix);
        if (prefixFile.isAbsolute()) {
            throw new IllegalStateException("loggerFilePrefix should not be absolute");
        }

        File logRoot = new File("/data2/reactor/log/msg");
        prefixFile = new File(logRoot, loggerFilePrefix);

        return prefixFile.getAbsolutePath();
    }

	/**
	 * Adapts values between the two handler shapes. A RequestHandlerFactory assigned to a
	 * RequestHandler property becomes a LazyRequestHandler, and a RequestHandler assigned to a
	 * RequestHandlerFactory property is wrapped in a GenericRequestHandlerFactory.
	 */
	private static PropertyValueConverter createPropertyValueConverter(final EventBus eventBus) {
		return new PropertyValueConverter(){
			@SuppressWarnings("unchecked")
			public <T> T convertTo(InjectableProperty prop, Object instance, Class<T> targetPropertyClass, Object sourceValue) {
				if (sourceValue instanceof RequestHandlerFactory){
					// we have a RequestHandlerFactory but we need a RequestHandler
					if (RequestHandler.class.isAssignableFrom(targetPropertyClass)){
						T lazyRequestHandler = (T) new LazyRequestHandler((RequestHandlerFactory)sourceValue);
						// Registered on the bus so it can receive events posted there, including
						// the context posted in startPlatform.
						eventBus.register(lazyRequestHandler); // register its receiver
						return lazyRequestHandler;
					}
				}
				if (sourceValue instanceof RequestHandler){
					// we have a RequestHandler but we need a RequestHandlerFactory
					if (RequestHandlerFactory.class.isAssignableFrom(targetPropertyClass)){
						return (T)new GenericRequestHandlerFactory((RequestHandler)sourceValue);
					}
				}
				// Any other value is returned unchanged.
				return (T)sourceValue;
			}			
		};
	}

	/**
	 * The init flag is set before start. The shutdown hook is added only after start returns, so a
	 * pipeline whose start throws gets no hook. A failing stop is logged, not thrown.
	 */
	private static void startPipeline(boolean initEnv,
			final PipelineStarter pipelineStarter) throws Exception {
		pipelineStarter.setInitEnv(initEnv);
		LOGGER.info("Pipeline factory factory {} initialized", pipelineStarter.getClass());

		pipelineStarter.start();

		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				try {
					pipelineStarter.stop();
					System.out.println("Server pipeline shut down");

				} catch (Exception e) {
					LOGGER.error("Shutting down pipeline failed: ", e);
				}
			}
		});
	}

	/**
	 * -c and -l are required, so main exits without them. -f may be absent, which leaves a null
	 * properties file for the ConfigurationLoader.
	 */
	public static class Options {
		@Option(name = "-c", usage = "configuration file", required = true)
		private File configFile;
		
		@Option(name = "-l", usage = "log root directory", required = true)
		private File logRoot;

		@Option(name = "-f", usage = "freemarker properties file", required = false)
		private File fmPropertiesFile;

		@Option(name = "-i", usage = "initialize the environment")
		private boolean initEnv;
		
		@Option(name = "-syringe", usage = "use Syringe DI")
		private boolean useSyringe = false;

		public File getConfigFile() { return configFile; }
		public File getLogRoot() { return logRoot; }
		public boolean isInitEnv() { return initEnv; }
		public boolean isUseSyringe() { return useSyringe; }
		public File getFmPropertiesFile() { return fmPropertiesFile; }
	}
}

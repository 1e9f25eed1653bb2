/*
 * Holds the server settings that the configuration loader injects. These are the pipelines to
 * start, the lifecycle listeners, either a ready executor or the sizing used to build one, and the
 * source of the message logger. ServiceLauncher reads them, and initApplicationContext writes the
 * executor back once it has built the pool.
 */
package com.avast.netty.server;

import com.avast.log.MessageLogger;
import com.avast.spiller.SpillerRunner;
import com.avast.syringe.config.ConfigProperty;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.ExecutorService;

public class ServerConfig {

	// set of properties which can be set via Syringe setters
	
	@ConfigProperty
	private List<PipelineStarter> pipelines = Lists.newArrayList();
	
	/**
	 * Defaults to an empty list, so the launcher's loops and its isEmpty check need no null test.
	 */
	@ConfigProperty(optional = true)
	private List<ApplicationLifeCycleListener> lifecycleListeners = Lists.newArrayList();

    /**
     * When null, the launcher builds a CloudThreadPool from the sizing fields below and stores it
     * here through setExecutor. When set, those fields are ignored.
     */
    @ConfigProperty(optional = true)
    private ExecutorService executor = null;

    @ConfigProperty(optional = true)
    private int executorPoolSize = 50;

    @ConfigProperty(optional = true)
    private int executorNThreads = 500;

    /**
     * Zero selects a SynchronousQueue, which hands each task straight to a thread. A positive
     * value such as 10000 bounds a LinkedBlockingQueue, whose constructor rejects negative values
     * with IllegalArgumentException.
     */
    @ConfigProperty(optional = true)
    private int executorQueueSize = 10000;
    
    @ConfigProperty(optional = true)
    private int tasksMaxTimeInQueue = 100;
    
    @ConfigProperty(optional = true)
    private int threadsKeepAliveSeconds = 60;
    
    /**
     * Takes precedence over messageLogger: the launcher starts it and uses its logger. With
     * neither set, a DummyMessageLogger is used.
     */
    @ConfigProperty(optional = true)
    private SpillerRunner spillerRunner;
    
    @ConfigProperty(optional = true)
    private MessageLogger messageLogger;
    
    public SpillerRunner getSpillerRunner() {
        return spillerRunner;
    }

    public void setSpillerRunner(SpillerRunner spillerRunner) {
        this.spillerRunner = spillerRunner;
    }

    public MessageLogger getMessageLogger() {
        return messageLogger;
    }

    public void setMessageLogger(MessageLogger messageLogger) {
        this.messageLogger = messageLogger;
    }

    public int getExecutorPoolSize() {
		return executorPoolSize;
	}
		
	public void setExecutorPoolSize(int executorPoolSize) {
		this.executorPoolSize = executorPoolSize;
	}

    public int getExecutorNThreads() {
		return executorNThreads;
	}

	public void setExecutorNThreads(int executorNThreads) {
		this.executorNThreads = executorNThreads;
	}

	public int getExecutorQueueSize() {
		return executorQueueSize;
	}

	public void setExecutorQueueSize(int executorQueueSize) {
		this.executorQueueSize = executorQueueSize;
	}

	public ExecutorService getExecutor() {
        return executor;
    }

	public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

	public List<PipelineStarter> getPipelines() {
		return pipelines;
	}

	public void setPipelines(List<PipelineStarter> pipelines) {
		this.pipelines = pipelines;
	}

	public List<ApplicationLifeCycleListener> getLifecycleListeners() {
		return lifecycleListeners;
	}

	public void setLifecycleListeners(List<ApplicationLifeCycleListener> lifecycleListeners) {
		this.lifecycleListeners = lifecycleListeners;
	}
	
	public int getTasksMaxTimeInQueue() {
        return tasksMaxTimeInQueue;
    }

    public void setTasksMaxTimeInQueue(int tasksMaxTimeInQueue) {
        this.tasksMaxTimeInQueue = tasksMaxTimeInQueue;
    }

    public int getThreadsKeepAliveSeconds() {
        return threadsKeepAliveSeconds;
    }

    public void setThreadsKeepAliveSeconds(int threadsKeepAliveSeconds) {
        this.threadsKeepAliveSeconds = threadsKeepAliveSeconds;
    }
}

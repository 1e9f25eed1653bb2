/*
 * Mutable ApplicationContext that returns whatever was passed through the constructor or the
 * setters. Nothing is created here.
 */
package com.avast.cloud;

import com.avast.log.MessageLogger;
import com.google.common.eventbus.EventBus;

import java.util.concurrent.ExecutorService;

public class ApplicationContextImpl implements ApplicationContext {
	private MessageLogger messageLogger;
	private ExecutorService requestThreadPool;
	private EventBus eventBus;

	/**
	 * This form leaves all three services null until the setters run, so the getters return null
	 * before then.
	 */
	public ApplicationContextImpl() {
	}

	public ApplicationContextImpl(MessageLogger messageLogger, ExecutorService requestThreadPool, EventBus eventBus) {
		this.messageLogger = messageLogger;
		this.requestThreadPool = requestThreadPool;
		this.eventBus = eventBus;
	}

	@Override
	public MessageLogger getMessageLogger() {
		return messageLogger;
	}

	@Override
	public ExecutorService getRequestThreadPool() {
		return requestThreadPool;
	}

	@Override
	public EventBus getEventBus() {
		return eventBus;
	}

	/**
	 * A setter affects only later getter calls. Objects that already read the old reference keep
	 * using it.
	 */
	public void setMessageLogger(MessageLogger messageLogger) {
		this.messageLogger = messageLogger;
	}

	public void setRequestThreadPool(ExecutorService requestThreadPool) {
		this.requestThreadPool = requestThreadPool;
	}

	public void setEventBus(EventBus eventBus) {
		this.eventBus = eventBus;
	}
}

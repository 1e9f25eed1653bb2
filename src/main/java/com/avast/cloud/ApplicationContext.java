/*
 * Shared services for components: a message logger, the request thread pool and the event bus.
 */
package com.avast.cloud;

import com.avast.log.MessageLogger;
import com.google.common.eventbus.EventBus;

import java.util.concurrent.ExecutorService;

public interface ApplicationContext {
	MessageLogger getMessageLogger();

	ExecutorService getRequestThreadPool();

	EventBus getEventBus();
}

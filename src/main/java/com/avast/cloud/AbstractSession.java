/*
 * Base session that gets a process-wide unique id, keeps the client info and sends all work to one
 * executor. Subclasses pick a handler by query type through selectHandler and queue request work
 * through submitRequest. submitTask is the public way to queue further tasks.
 */
package com.avast.cloud;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.jboss.netty.buffer.ChannelBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSession implements Session {
	private static Logger LOGGER = LoggerFactory.getLogger(AbstractSession.class);

	/**
	 * The counter starts at the current time in milliseconds, and each constructor takes the next
	 * value. A start of 1000 gives the first session id 1001 and the second 1002.
	 */
	private static final AtomicLong sessionIdCounter = new AtomicLong(System.currentTimeMillis());

	private volatile AvastClientInfo clientInfo;
	private final long sessionId;

	private final ExecutorService requestSubTaskExecutor;
	private final ExecutorService requestExecutor;
	private final Map<Integer, RequestHandler<ChannelBuffer, ChannelBuffer>> requestHandlerMap;

	protected AbstractSession(AvastClientInfo clientInfo, ExecutorService executor,
			Map<Integer, RequestHandler<ChannelBuffer, ChannelBuffer>> requestHandlerMap) {
		this.clientInfo = clientInfo;
		this.sessionId = sessionIdCounter.incrementAndGet();
		this.requestExecutor = executor;
		// Both fields hold the same executor, so sub-tasks and requests share one pool and compete
		// for its threads.
		this.requestSubTaskExecutor = executor;
		this.requestHandlerMap = requestHandlerMap;
	}

	@Override
	public long getSessionId() {
		return sessionId;
	}

	@Override
	public AvastClientInfo getClientInfo() {
		return clientInfo;
	}

	@Override
	public <T> Future<T> submitTask(Callable<T> task) {
		LOGGER.debug("Submitting async task: {}", task);
		return requestSubTaskExecutor.submit(task);
	}

	protected <T> Future<T> submitRequest(Callable<T> task) {
		LOGGER.debug("Submitting async request: {}", task);
		return requestExecutor.submit(task);
	}

	/**
	 * An unknown query type throws IllegalArgumentException instead of returning null, so callers
	 * need no null check.
	 */
	protected RequestHandler<ChannelBuffer, ChannelBuffer> selectHandler(int queryType) {

		RequestHandler<ChannelBuffer, ChannelBuffer> requestHandler = requestHandlerMap.get(queryType);

		if (requestHandler == null) {
			throw new IllegalArgumentException("Unknown query type " + queryType);
		}

		return requestHandler;
	}
}

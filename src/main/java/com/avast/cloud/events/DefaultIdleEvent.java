/*
 * Idle notification for one channel with a fixed idle state and last-activity time, plus a mutable
 * name-to-value property map that handlers along the pipeline can use to pass data through the
 * event.
 */
package com.avast.cloud.events;

import java.util.HashMap;
import java.util.Map;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.Channels;

public class DefaultIdleEvent implements IdleEvent {

	private final Channel channel;

	private final IdleState state;

	private final long lastActivityTimeMillis;

	/**
	 * Plain HashMap: an unset name reads as null, and setting an existing name replaces its value.
	 */
	private final Map<String, Object> properties = new HashMap<>();

	public DefaultIdleEvent(Channel channel, IdleState state, long lastActivityTimeMillis) {
		this.channel = channel;
		this.state = state;
		this.lastActivityTimeMillis = lastActivityTimeMillis;
	}

	public IdleState getState() {
		return state;
	}

	public long getLastActivityTimeMillis() {
		return lastActivityTimeMillis;
	}

	@Override
	public Channel getChannel() {
		return channel;
	}

	@Override
	public ChannelFuture getFuture() {
		// The event has no pending operation, so it reports an already-succeeded future for its
		// channel.
		return Channels.succeededFuture(getChannel());
	}

	@Override
	public void setProperty(String p_name, Object p_value) {
		properties.put(p_name, p_value);
	}

	@Override
	public Object getProperty(String p_name) {
		return properties.get(p_name);
	}
}

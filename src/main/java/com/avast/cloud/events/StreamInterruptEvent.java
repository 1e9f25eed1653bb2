/*
 * Wraps the Netty channel-state event of the interrupted stream. The channel comes from that
 * event, the future is always one that has already succeeded, and a private map holds the
 * properties set on this event.
 */
package com.avast.cloud.events;

import java.util.HashMap;
import java.util.Map;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;

/**
 * The connection closed while a request stream was still arriving.
 */
public class StreamInterruptEvent implements CloudEvent, ChannelEvent {

	private final ChannelStateEvent event;

	private final Map<String, Object> properties = new HashMap<>();

	public StreamInterruptEvent(ChannelStateEvent event) {
		this.event = event;
	}

	@Override
	public Channel getChannel() {
		return event.getChannel();
	}

	@Override
	public ChannelFuture getFuture() {
		// A new succeeded future on each call, not the wrapped event's own future.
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

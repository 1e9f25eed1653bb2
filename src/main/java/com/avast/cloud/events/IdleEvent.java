/*
 * Netty channel event carrying an idle state, the last activity time and named properties.
 */
package com.avast.cloud.events;

import org.jboss.netty.channel.ChannelEvent;

public interface IdleEvent extends CloudEvent, ChannelEvent {

  String EVENT_PROPERTY_CHANNEL_CLOSE = "ChannelClose";

  IdleState getState();

  long getLastActivityTimeMillis();

}

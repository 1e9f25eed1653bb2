/*
 * Per-connection timer driven by a channel handler: it is bound to a pipeline, told about open,
 * close and reads, and holds the connection's current phase.
 */
package com.avast.cloud.keepalive;

import org.jboss.netty.channel.ChannelPipeline;

public interface KeepAliveTimer {

  enum ConnectionState {
    UNINITIALISED, READING_REQUEST, READING_CHUNKS, SENDING_RESPONSE, CLOSED
  }
  KeepAliveTimer init(ChannelPipeline pipeline);

  void channelOpen();

  void channelClosed();

  void receiveBytes();

  void receiveHttpChunk();

  void setState(ConnectionState state);

  ConnectionState getState();
}

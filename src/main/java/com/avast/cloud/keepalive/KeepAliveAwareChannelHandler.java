/*
 * Base handler that routes IdleEvent instances to an overridable channelIdle hook and sends every
 * other event through SimpleChannelHandler's usual dispatch.
 */
package com.avast.cloud.keepalive;

import com.avast.cloud.events.IdleEvent;

import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.SimpleChannelHandler;

public class KeepAliveAwareChannelHandler extends SimpleChannelHandler {

  @Override
  public void handleUpstream(ChannelHandlerContext ctx, ChannelEvent e) throws Exception {
    if (e instanceof IdleEvent) {
      channelIdle(ctx, (IdleEvent) e);
    } else {
      super.handleUpstream(ctx, e);
    }
  }

  public void channelIdle(ChannelHandlerContext ctx, IdleEvent e) throws Exception {
    // The default forwards the event to the next upstream handler; an override that does not call
    // this stops the event here.
    ctx.sendUpstream(e);
  }
}

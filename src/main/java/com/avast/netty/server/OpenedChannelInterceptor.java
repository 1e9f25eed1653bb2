/*
 * Upstream Netty handler that adds each opened channel to the ChannelGroup given at construction,
 * then lets the open event continue up the pipeline.
 */
package com.avast.netty.server;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.ChannelGroup;

public class OpenedChannelInterceptor extends SimpleChannelUpstreamHandler {
    
    private final ChannelGroup channelGroup;
    
    public OpenedChannelInterceptor(ChannelGroup channelGroup) {
        this.channelGroup = channelGroup;
    }
    
    @Override
    public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e)
            throws Exception {
        channelGroup.add(ctx.getChannel());
        // Without this call, later handlers would never receive channelOpen.
        super.channelOpen(ctx, e);
    }

}

/*
 * A pipeline starter that can also build a Netty channel pipeline factory.
 */
package com.avast.netty.server;

import org.jboss.netty.channel.ChannelPipelineFactory;

public interface ChannelPipelineFactoryFactory extends PipelineStarter {
	ChannelPipelineFactory createFactory() throws Exception;	
}

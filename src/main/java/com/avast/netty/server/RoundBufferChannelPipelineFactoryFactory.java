/*
 * Deprecated abstract base that adds nothing to ChannelPipelineFactoryFactory.
 */
package com.avast.netty.server;

@Deprecated
public abstract class RoundBufferChannelPipelineFactoryFactory implements ChannelPipelineFactoryFactory {
}

package com.avast.cloud;

import java.io.Closeable;
import java.net.InetSocketAddress;

/**
 * 
 * Interface to be implemented by Connection handler in Cloud transport layer.
 *
 * Methods are based on {@link org.jboss.netty.channel.Channel} API 
 * 
 */
public interface Connection extends Closeable
{
    long getId();
    
    InetSocketAddress getRemoteAddress();
    
    InetSocketAddress getLocalAddress();
    
    /**
     * The sink through which responses are written back on this connection.
     */
    Sink getSink();
    
    long getOpened();
    
    // replacement of channel.isOpen()
    boolean isOpen();
    
    // replacement of channel.isBound()
    boolean isBound();
    
    // replacement of channel.isConnected()
    boolean isConnected();

    boolean isReadable();

    boolean isWritable();
}

package com.avast.cloud;

import com.avast.cloud.thread.AsyncOrderedTask;

import java.util.concurrent.Callable;

/**
 * @param <RESPONSE> the response payload type. Either {@link org.jboss.netty.buffer.ChannelBuffer},
 *                   {@link org.jboss.netty.handler.stream.ChunkedInput} or {@link java.io.InputStream}
 */
public interface RequestJob<RESPONSE>
 extends Callable<RESPONSE>, AsyncOrderedTask 
{
    /**
     * @return whether the request has no response
     */
    boolean isOneWay();
}

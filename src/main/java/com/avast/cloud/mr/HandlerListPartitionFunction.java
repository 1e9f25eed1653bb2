/*
 * Maps a partition number to the request handler at that index in a fixed list.
 */
package com.avast.cloud.mr;

import com.avast.cloud.RequestHandler;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;

import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;

public class HandlerListPartitionFunction implements Function<Integer, RequestHandler<ChannelBuffer, ChannelBuffer>> {

    private final List<RequestHandler<ChannelBuffer, ChannelBuffer>> handlers;

    public HandlerListPartitionFunction(List<RequestHandler<ChannelBuffer, ChannelBuffer>> handlers) {
        this.handlers = handlers;
    }

    @Override
    public RequestHandler<ChannelBuffer, ChannelBuffer> apply(Integer partition) {
        // The partition must be below the list size; e.g. with three handlers, 3 fails here with
        // IllegalArgumentException, while a negative number passes this check and fails in get
        // instead.
        Preconditions.checkArgument(partition < handlers.size(), "Partition number %s exceeds the number of partitions", partition, handlers.size());
        return handlers.get(partition);
    }

}

/*
 * Writes sorted, serialized record batches by passing each batch as a request straight to the
 * local handler chosen for its partition, and returns the handler's reply as bytes. The superclass
 * constructor sets up serialization of keys, values and metadata. writeToPartition looks up the
 * handler through the partition function and builds a context on a shared in-process session. It
 * then runs the job on the calling thread and copies its result.
 */
package com.avast.cloud.mr;

import com.avast.clockwork.shuffle.DefaultMetadataSerializer;
import com.avast.clockwork.shuffle.GPBSortedRecordsWriter;
import com.avast.cloud.InvokeHandlerSession;
import com.avast.cloud.RequestContext;
import com.avast.cloud.RequestContextImpl;
import com.avast.cloud.RequestHandler;
import com.avast.cloud.RequestJob;
import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * A writer that delivers the partitions to the given partition handler
 *
 * @param <K> a class of the record keys
 * @param <V> a class of the record values
 */
public class PartitionWriter<K, V> extends GPBSortedRecordsWriter<K, V, Integer> {

    /**
     * Static, so request ids are unique across all writers in the process, starting at one.
     */
    private static final AtomicLong requestCounter = new AtomicLong();
    private final InvokeHandlerSession session;
    private final Function<Integer, RequestHandler<ChannelBuffer, ChannelBuffer>> partitionFunction;

    public PartitionWriter(ExecutorService executor,
                           Function<Integer, RequestHandler<ChannelBuffer, ChannelBuffer>> partitionFunction,
                           Function<K, ByteString> keySerializer,
                           Function<V, ByteString> valueSerializer) {
        super(keySerializer, valueSerializer, (Function) DefaultMetadataSerializer.INSTANCE);
        // One session per writer, built over the given executor and reused for every partition
        // request.
        this.session = new InvokeHandlerSession(executor);
        this.partitionFunction = partitionFunction;
    }

    @Override
    protected ByteString writeToPartition(Integer partition, ByteString marshaledSortedRecords) throws Exception {
        // call the partition handler in local mode and interpret the result as bytes
        RequestHandler<ChannelBuffer, ChannelBuffer> partitionHandler = partitionFunction.apply(partition);
        // The context carries only the session and the new request id; the remaining fields are
        // empty.
        RequestContext context = new RequestContextImpl(session, requestCounter.incrementAndGet(), Collections.emptyMap(), "", 0, "", "", Maps
                .newHashMap());
        // The batch bytes are copied into a new array and wrapped, so the handler gets a buffer
        // independent of the ByteString.
        RequestJob<? extends ChannelBuffer> requestJob = partitionHandler.handleRequest(context, ChannelBuffers.wrappedBuffer(marshaledSortedRecords.toByteArray()));
        // call is invoked directly, so the handler's job runs on this thread whatever its
        // asynchronous flag says.
        ChannelBuffer result = requestJob.call();
        // A null reply gives null; otherwise the buffer's readable bytes are copied into a new
        // ByteString.
        if (result != null) {
            return ByteString.copyFrom(result.toByteBuffer());
        } else {
            return null;
        }
    }

}

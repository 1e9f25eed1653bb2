/*
 * Provides a sorted-records writer that delivers partitioned records to a configured list of
 * request handlers, doing the work on an executor. The handler list is wrapped in a
 * HandlerListPartitionFunction. Keys and values are turned into ByteStrings by the configured
 * serializers, which default to ByteStringSerializer.
 */
package com.avast.cloud.mr;

import com.avast.clockwork.shuffle.SortedRecordsWriter;
import com.avast.clockwork.util.ByteStringSerializer;
import com.avast.cloud.RequestHandler;
import com.avast.cloud.thread.CloudThreadPool;
import com.avast.syringe.Provider;
import com.avast.syringe.config.ConfigBean;
import com.avast.syringe.config.ConfigProperty;
import com.google.common.base.Function;
import com.google.protobuf.ByteString;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.netty.buffer.ChannelBuffer;

@ConfigBean("RequestHandlerRecordsWriter")
public class RequestHandlerRecordsWriterProvider implements Provider<SortedRecordsWriter<?, ?, Integer>> {

  @ConfigProperty
  private List<RequestHandler<ChannelBuffer, ChannelBuffer>> partitionHandlers;

  private static final AtomicInteger instanceCounter = new AtomicInteger();

  /**
   * The default is fixed when the provider is constructed, taking the next value of a static
   * counter, so an unconfigured provider still gets a distinct pool name and JMX name.
   */
  @ConfigProperty(optional = true)
  private String name = "RequestHandlerRecordsWriterPool-" +
      RequestHandlerRecordsWriterProvider.instanceCounter.incrementAndGet();

  /**
   * When no executor is configured, getInstance builds a pool named by name. With a
   * SynchronousQueue, tasks are handed straight to threads and nothing is buffered.
   */
  @ConfigProperty(optional = true)
  private ExecutorService executor;

  @ConfigProperty(optional = true)
  Function<?, ByteString> keySerializer = (Function) ByteStringSerializer.INSTANCE;

  @ConfigProperty(optional = true)
  Function<?, ByteString> valueSerializer = (Function) ByteStringSerializer.INSTANCE;

  @Override
  public SortedRecordsWriter<?, ?, Integer> getInstance() throws Exception {
    // The pool built here is stored in the field, so later getInstance calls on this provider
    // share it. Core and maximum sizes both equal the processor count, with a keep-alive of 60,000
    // milliseconds.
    if (executor == null) {
      executor = new CloudThreadPool(
          Runtime.getRuntime().availableProcessors(),
          Runtime.getRuntime().availableProcessors(),
          60_000,
          TimeUnit.MILLISECONDS,
          new SynchronousQueue<Runnable>(),
          100, name,
          "com.avast.cloud:type=" + name
      );
    }
    return new PartitionWriter<>(executor, new HandlerListPartitionFunction(
        partitionHandlers
    ), keySerializer, valueSerializer
    );
  }
}

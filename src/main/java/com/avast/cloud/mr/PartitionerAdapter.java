/*
 * Lets a partition function that yields request handlers drive the clockwork partitioner. A
 * private adapter wraps the function together with one fixed request context. The base partitioner
 * asks the adapter for a handler for each key-value pair, and writeToPartition then passes the
 * pair to that handler with the same context. The context is built once per adapter around a
 * session backed by the given executor, so every pair handled by one instance shares that context
 * and its attribute map.
 */
package com.avast.cloud.mr;

import com.avast.clockwork.AbstractPartitioner;
import com.avast.clockwork.Context;
import com.avast.clockwork.KeyValue;
import com.avast.cloud.RequestContext;
import com.avast.cloud.RequestContextImpl;
import com.avast.cloud.RequestHandler;
import com.avast.cloud.part.PartitionFunction;
import com.avast.cloud.proxy.TunnelSession;
import com.google.common.collect.Maps;

import java.util.concurrent.ExecutorService;

/**
 * Adapts Partitioner to use in old model.
 */
@Deprecated
public class PartitionerAdapter<K, V>
    extends AbstractPartitioner<K, V, RequestHandler<? super KeyValue<K, V>, ?>> {

  public PartitionerAdapter(PartitionFunction<KeyValue<K, V>, ?> partitionFunction, ExecutorService executor) {
    super(new PartitionFunctionAdapter<>(partitionFunction, executor), -1);
  }

  @Override
  protected void writeToPartition(RequestHandler<? super KeyValue<K, V>, ?> partition, K key, V value, Context context)
      throws Exception {

    // The cast holds only because the constructor gave the base class a PartitionFunctionAdapter;
    // reusing its context keeps handler lookup and handling on one context.
    RequestContext requestContext =
        ((PartitionFunctionAdapter) getPartitionFunction()).requestContext;
    // call() is invoked at once on the calling thread, not handed to the executor here.
    partition.handleRequest(requestContext, new KeyValue<>(key, value)).call();
  }

  public void close() throws Exception {
    // nothing
  }

  private static class PartitionFunctionAdapter<K, V> implements
      com.avast.clockwork.PartitionFunction<K, V, RequestHandler<? super KeyValue<K, V>, ?>> {

    private final RequestContext requestContext;
    private final PartitionFunction<KeyValue<K, V>, ?> partitionFunction;

    private PartitionFunctionAdapter(PartitionFunction<KeyValue<K, V>, ?> partitionFunction,
        ExecutorService executor) {
      this.partitionFunction = partitionFunction;
      requestContext = new RequestContextImpl(new TunnelSession(null, executor, null), 0L, null, null, 0, null, null,
          Maps.<String, Object> newHashMap());
    }

    @Override
    public RequestHandler<? super KeyValue<K, V>, ?> getPartition(K key, V value, int modulo) throws Exception {
      // modulo is ignored; the handler depends only on what the wrapped function returns for this
      // pair.
      return partitionFunction.getPartitionHandler(requestContext, new KeyValue<>(key, value));
    }
  }
}

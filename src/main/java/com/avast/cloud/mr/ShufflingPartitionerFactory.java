/*
 * Assembles a ShufflingPartitioner from injected parts and hands out its meta partitioner rather
 * than the shuffling partitioner itself. The partition function, key comparator, value collection
 * factory, records writer, modulo, maxRecordCount, shuffleDelayInMs, optional combiner and
 * scheduler are passed through unchanged.
 */
package com.avast.cloud.mr;

import com.avast.clockwork.PartitionFunction;
import com.avast.clockwork.Partitioner;
import com.avast.clockwork.Reducer;
import com.avast.clockwork.shuffle.ShufflingPartitioner;
import com.avast.clockwork.shuffle.SortedRecordsWriter;
import com.avast.clockwork.shuffle.ValueCollectionFactory;
import com.avast.syringe.Provider;
import com.avast.syringe.config.ConfigBean;
import com.avast.syringe.config.ConfigProperty;
import com.avast.util.NamedThreadFactory;

import java.util.Comparator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

@ConfigBean("ShufflingPartitioner")
public class ShufflingPartitionerFactory<K, V, P> implements Provider<Partitioner<K, V>> {

  @ConfigProperty
  PartitionFunction<K, V, P> partitionFunction;

  @ConfigProperty
  Comparator<K> keyComparator;

  @ConfigProperty
  ValueCollectionFactory<V> valueCollectionFactory;

  @ConfigProperty
  int modulo;

  @ConfigProperty
  long maxRecordCount;

  @ConfigProperty
  long shuffleDelayInMs;

  @ConfigProperty
  SortedRecordsWriter<K, V, P> recordsWriter;

  @ConfigProperty(optional = true)
  boolean debugEnabled = false;

  @ConfigProperty(optional = true)
  Reducer<K, V, K, V> combiner;

  /**
   * The default pool is created when the factory is constructed, before configuration is applied,
   * so a factory given its own executor still creates this single-thread scheduler.
   */
  @ConfigProperty(optional = true)
  ScheduledExecutorService shuffleExecutor = Executors.newScheduledThreadPool(1, new NamedThreadFactory("ShufflingPartitionerScheduler"));

  @Override
  public Partitioner<K, V> getInstance() throws Exception {
    final ShufflingPartitioner<K, V, P> shufflingPartitioner =
        new ShufflingPartitioner<>(
            partitionFunction,
            keyComparator,
            valueCollectionFactory,
            recordsWriter,
            modulo,
            maxRecordCount,
            shuffleDelayInMs,
            combiner,
            shuffleExecutor);
    // Set before returning because only the meta partitioner leaves this method; each call builds
    // a new partitioner that shares the configured writer and scheduler.
    shufflingPartitioner.setDebugEnabled(debugEnabled);
    return shufflingPartitioner.getMetaPartitioner();
  }

}

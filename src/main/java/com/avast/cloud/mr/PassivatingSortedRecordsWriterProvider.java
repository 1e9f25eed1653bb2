/*
 * Builds a sorted-records writer whose per-partition buffer is a pool of file-backed queues, one
 * queue per partition, placed in a directory that QueueNameFunction chooses. The writer serializes
 * keys and values with the configured functions and keeps each key's values in sets ordered by the
 * value comparator. Written batches go into the queues as bytes and are read back through poll or
 * pollMap. Each writer built counts its completed writes and its non-empty takes, and exposes both
 * counts through its own JMX bean. main is a standalone timing loop over an in-memory queue and
 * does not touch the writer.
 */
package com.avast.cloud.mr;

import com.avast.clockwork.proto.Mr;
import com.avast.clockwork.shuffle.PartitionQueue;
import com.avast.clockwork.shuffle.PassivatingSortedRecordsWriter;
import com.avast.clockwork.shuffle.TreeSetFactory;
import com.avast.clockwork.shuffle.ValueCollectionFactory;
import com.avast.cloudutils.col.FileQueue;
import com.avast.cloudutils.col.FileQueuePool;
import com.avast.jmx.JMXProperty;
import com.avast.jmx.MyDynamicBean;
import com.avast.syringe.Provider;
import com.avast.syringe.config.ConfigBean;
import com.avast.syringe.config.ConfigProperty;
import com.google.common.base.Function;
import com.google.protobuf.ByteString;

import java.util.Comparator;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

@ConfigBean("PassivatingSortedRecordsWriter")
public class PassivatingSortedRecordsWriterProvider<K, V> implements Provider<PassivatingSortedRecordsWriter<K, V, Integer>> {

  @ConfigProperty
  private String queueRootDirTemplate;

  @ConfigProperty
  private Function<K, ByteString> keySerializer;

  @ConfigProperty
  private Function<V, ByteString> valueSerializer;

  @ConfigProperty
  private Function<ByteString, K> keyDeserializer;

  @ConfigProperty
  private Function<ByteString, V> valueDeserializer;

  @ConfigProperty
  private Comparator<K> keyComparator;

  @ConfigProperty
  private Comparator<V> valueComparator;

  @ConfigProperty
  private int diskPairsNumber;

  @ConfigProperty
  private int globalPartitioningModulo;

  @ConfigProperty
  private int localPartitioningModulo;

  @ConfigProperty(optional = true)
  private boolean synchronous = false;

  /**
   * Static, so it is shared by every provider in the JVM and JMX ids stay distinct across all of
   * them.
   */
  private static final AtomicInteger instanceCounter = new AtomicInteger();

  @Override
  public PassivatingSortedRecordsWriter<K, V, Integer> getInstance() throws Exception {

    PartitionQueue<Integer, byte[]> partitionQueue = new PartitionQueue<Integer, byte[]>() {
      // One pool per writer; it maps each partition number to a queue directory through
      // QueueNameFunction.
      final FileQueuePool innerQueuePool = new FileQueuePool(new QueueNameFunction());

      public void put(Integer partition, byte[] data) throws Exception {
        innerQueuePool.getQueue(partition).put(data);
      }

      public byte[] poll(Integer partition) throws Exception {
        // A null element means the partition's queue has nothing to give, and null is passed up;
        // otherwise the element is acknowledged before its bytes are returned.
        FileQueue.Element poll = innerQueuePool.getQueue(partition).poll(true);
        if (poll == null) {
          return null;
        } else {
          poll.acknowledge(false);
          return poll.getElementData();
        }
      }

      public int size(Integer partition) {
        return innerQueuePool.getQueue(partition).size();
      }

      public void swallow(Object partition) throws Exception {
        innerQueuePool.getQueue(partition).swallow();
      }
    };

    return new PassivatingSortedRecordsWriter<K, V, Integer>(
        keySerializer,
        valueSerializer,
        keyDeserializer,
        valueDeserializer,
        keyComparator,
        (ValueCollectionFactory) new TreeSetFactory(valueComparator),
        partitionQueue) {

      @JMXProperty
      private final AtomicLong putCount = new AtomicLong(0);
      @JMXProperty
      private final AtomicLong takeCount = new AtomicLong(0);

      {
        // Every call to getInstance registers another bean, numbered so none replaces another.
        final MyDynamicBean jmxBean = new MyDynamicBean("com.avast.cloud.mr:type=TopStarsQueue,id=" + instanceCounter.incrementAndGet(), "TopStars queue", this);
        jmxBean.register();
      }

      @Override
      public Mr.SortedRecordsResponse write(Integer partition, TreeMap<K, ? extends Iterable<V>> sortedRecords,
                                            Mr.BatchMetadata batchMetadata) throws Exception {
        super.write(partition, sortedRecords, batchMetadata);
        // Counted only after the superclass write returns, so a write that throws is not counted;
        // the method then returns null as its response.
        putCount.incrementAndGet();
        return null;
      }

      @Override
      public synchronized Mr.SortedRecords poll(Integer partition) throws Exception {
        Mr.SortedRecords poll = super.poll(partition);
        if (poll != null) {
          takeCount.incrementAndGet();
        }
        return poll;
      }

      @Override
      public synchronized TreeMap<K, ? extends Iterable<V>> pollMap(Integer partition) throws Exception {
        TreeMap<K, ? extends Iterable<V>> poll = super.pollMap(partition);
        if (poll != null) {
          takeCount.incrementAndGet();
        }
        return poll;
      }
    };
  }

  // Spreads partitions over the disks and builds the queue directory from the template.
  private class QueueNameFunction implements Function<Integer, String> {
    @Override
    public String apply(Integer partition) {
      // The partition is doubled, shifted by one for each full block of globalPartitioningModulo,
      // then folded onto 1..2*diskPairsNumber for non-negative partitions. Example: partition 5,
      // globalPartitioningModulo 4, diskPairsNumber 2 gives (10 + 5/4) % 4 + 1 = 11 % 4 + 1 = 4. A
      // zero globalPartitioningModulo or diskPairsNumber throws ArithmeticException.
      int disk = ((partition * 2) + ((partition / globalPartitioningModulo))) % (diskPairsNumber * 2) + 1;
      // The template receives the disk number as its first argument and the partition as its
      // second.
      return String.format(queueRootDirTemplate, disk, partition);
    }
  }


  /**
   * Times how long one consumer thread takes to drain ten million strings from a lock-free queue,
   * then prints the elapsed milliseconds.
   */
  public static void main(String[] args) throws InterruptedException {
    final ConcurrentLinkedQueue<Object> queue = new ConcurrentLinkedQueue<Object>();
    final Object stop = new Object();
    Thread t = new Thread() {
      @Override
      public void run() {
        Object e = null;
        long ts = System.currentTimeMillis();
        // ConcurrentLinkedQueue has no blocking take, so the inner loop spins on poll; the
        // identity comparison means only the stop object ends the outer loop.
        while (e != stop) {
          e = null;
          while (e == null) {
            e = queue.poll();
          }
        }
        System.out.println(System.currentTimeMillis() - ts);
      }
    };
    t.start();


    for (int i = 0; i < 10000000 ; i++) {
      String e = new String("" + i);

      while (!queue.offer(e)) ;
    }
    while (!queue.offer(stop)) ;
  }

}

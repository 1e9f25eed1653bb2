/*
 * Queue driver provider whose drivers run themselves under the application life cycle.
 * createQueueDriver returns a SelfRunningQueueDriver. That driver starts its own thread when the
 * application starts and is stopped on shutdown, so no other code has to run it.
 */
package com.avast.cloud.mr;

import com.avast.ClockworkModule;
import com.avast.clockwork.muck.AbstractMucker;
import com.avast.clockwork.muck.HayStackPersistence;
import com.avast.clockwork.muck.Indexer;
import com.avast.clockwork.muck.Merger;
import com.avast.clockwork.muck.QueueDriver;
import com.avast.clockwork.muck.QueueDriverProvider;
import com.avast.clockwork.proto.Mr;
import com.avast.clockwork.shuffle.ReadOnlyQueue;
import com.avast.netty.server.ApplicationLifeCycleListener;
import com.avast.syringe.config.ConfigBean;

import java.util.Iterator;
import java.util.List;

@ConfigBean(value = "MuckingQueueDriver", extend = ClockworkModule.class)
public class MuckingQueueDriverProvider<K, V> extends QueueDriverProvider<K, V> {

    /**
     * All ten arguments are passed unchanged to the self-running driver.
     */
    protected QueueDriver<Mr.RecordOrValue> createQueueDriver(List<? extends ReadOnlyQueue<Iterator<Mr.RecordOrValue>>> queues,
                                                              AbstractMucker mucker,
                                                              Merger<Mr.RecordOrValue> preMerger,
                                                              Merger<Mr.RecordOrValue> merger,
                                                              HayStackPersistence hayStackPersistence,
                                                              int premergeFactor,
                                                              long invalidRecordsAllowed,
                                                              Indexer<? super Mr.RecordOrValue> indexer,
                                                              int pipelineQueueCapacity,
                                                              int trackInputQueueCapacity) {
        return new SelfRunningQueueDriver(queues, mucker, preMerger, merger, hayStackPersistence, premergeFactor, invalidRecordsAllowed, indexer, pipelineQueueCapacity, trackInputQueueCapacity);
    }

    /**
     * Queue driver that starts its own thread when the application starts and stops on shutdown
     */
    private static class SelfRunningQueueDriver extends QueueDriver<Mr.RecordOrValue> implements ApplicationLifeCycleListener {

        public SelfRunningQueueDriver(List<? extends ReadOnlyQueue<Iterator<Mr.RecordOrValue>>> queues,
                                      AbstractMucker mucker,
                                      Merger<Mr.RecordOrValue> preMerger,
                                      Merger<Mr.RecordOrValue> merger,
                                      HayStackPersistence hayStackPersistence,
                                      int premergeFactor,
                                      long invalidRecordsAllowed,
                                      Indexer<? super Mr.RecordOrValue> indexer,
                                      int pipelineQueueCapacity,
                                      int trackInputQueueCapacity) {
            // The raw casts widen the queue list and the indexer's wildcard types to fit the
            // superclass constructor; the values themselves are passed as they are.
            super((List) queues, mucker, preMerger, merger, hayStackPersistence, premergeFactor, invalidRecordsAllowed, (Indexer) indexer, pipelineQueueCapacity, trackInputQueueCapacity);
        }

        @Override
        public void onStart() {
            // The driver itself is the Runnable, and each onStart call starts another thread
            // running this same driver.
            new Thread(this, "MuckingQueueDriver").start();
        }

        @Override
        public void onShutdown() {
            // stop comes from QueueDriver; the thread started in onStart is not joined here.
            stop();
        }
    }
}

package com.avast.cloudutils.col;

import com.google.common.base.Function;

import java.util.HashMap;
import java.util.Map;

/**
 * One FileQueue per key, in the directory dirName gives for the key, opened on first use.
 */
public class FileQueuePool<K> {

    private final Function<K, String> dirName;
    private final Map<K, FileQueue> queues = new HashMap<K, FileQueue>();

    public FileQueuePool(Function<K, String> dirName) {
        this.dirName = dirName;
    }

    public synchronized FileQueue getQueue(K key) {
        FileQueue queue = queues.get(key);
        if (queue == null) {
            queue = new FileQueue(dirName.apply(key));
            queues.put(key, queue);
        }
        return queue;
    }
}

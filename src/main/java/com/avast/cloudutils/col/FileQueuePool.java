package com.avast.cloudutils.col;

import com.google.common.base.Function;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * One FileQueue per key, in the directory dirName gives for the key, opened on first use. Pools
 * naming the same directory share its queue, so a writer and a reader built apart see one queue.
 */
public class FileQueuePool<K> {

    private static final Map<String, FileQueue> queues = new HashMap<String, FileQueue>();

    private final Function<K, String> dirName;

    public FileQueuePool(Function<K, String> dirName) {
        this.dirName = dirName;
    }

    public FileQueue getQueue(K key) {
        String dir = new File(dirName.apply(key)).getAbsolutePath();
        synchronized (queues) {
            FileQueue queue = queues.get(dir);
            if (queue == null) {
                queue = new FileQueue(dir);
                queues.put(dir, queue);
            }
            return queue;
        }
    }
}

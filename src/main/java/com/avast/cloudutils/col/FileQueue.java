package com.avast.cloudutils.col;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.TreeSet;

/**
 * A queue of byte arrays kept in a directory, one file per element named by its sequence number,
 * so the elements survive a restart.
 */
public class FileQueue {

    private final File dir;
    private final TreeSet<Long> pending = new TreeSet<Long>();
    private long nextId;

    public FileQueue(String dir) {
        this.dir = new File(dir);
        this.dir.mkdirs();
        for (String name : this.dir.list()) {
            if (name.matches("[0-9]+")) {
                pending.add(Long.parseLong(name));
            }
        }
        nextId = pending.isEmpty() ? 0 : pending.last() + 1;
    }

    /**
     * Written under a temporary name and then renamed, so a crash never leaves half an element.
     */
    public synchronized void put(byte[] data) throws IOException {
        long id = nextId++;
        File tmp = new File(dir, id + ".tmp");
        Files.write(tmp.toPath(), data);
        Files.move(tmp.toPath(), file(id).toPath(), StandardCopyOption.ATOMIC_MOVE);
        pending.add(id);
    }

    /**
     * Takes the oldest element, null when there is none. With acknowledgeLater its file stays until
     * the element is acknowledged, so an element taken but not acknowledged is back after a
     * restart; without it the file is deleted here.
     */
    public synchronized Element poll(boolean acknowledgeLater) throws IOException {
        Long id = pending.pollFirst();
        if (id == null) {
            return null;
        }
        Element element = new Element(id, Files.readAllBytes(file(id).toPath()));
        if (!acknowledgeLater) {
            Files.delete(file(id).toPath());
        }
        return element;
    }

    /**
     * The elements not taken.
     */
    public synchronized int size() {
        return pending.size();
    }

    /**
     * Drops every element not taken.
     */
    public synchronized void swallow() throws IOException {
        for (Long id : pending) {
            Files.delete(file(id).toPath());
        }
        pending.clear();
    }

    private File file(long id) {
        return new File(dir, Long.toString(id));
    }

    public class Element {

        private final long id;
        private final byte[] data;

        private Element(long id, byte[] data) {
            this.id = id;
            this.data = data;
        }

        public byte[] getElementData() {
            return data;
        }

        /**
         * For an element polled with acknowledgeLater: requeue puts it back at the head of the
         * queue, otherwise its file is deleted.
         */
        public void acknowledge(boolean requeue) throws IOException {
            synchronized (FileQueue.this) {
                if (requeue) {
                    pending.add(id);
                } else {
                    Files.delete(file(id).toPath());
                }
            }
        }
    }
}

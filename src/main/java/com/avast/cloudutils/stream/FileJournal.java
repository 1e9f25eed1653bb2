/*
 * Saves each incoming stream as a new file in one root directory, named prefix, then an id from a
 * pluggable provider, then postfix. The constructor creates the root directory and turns a null
 * prefix or postfix into an empty string. write asks the provider for the next id and copies the
 * whole stream into a file of that name. The timestamp provider keeps the last id it handed out,
 * shared by all callers, so its ids strictly increase.
 */
package com.avast.cloudutils.stream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Writes each stream into a new file root/prefix + id + postfix.
 */
public class FileJournal {

    public interface IdProvider {
        String nextId();
    }

    /**
     * The current time in milliseconds, made unique by moving past the last id given.
     */
    public static final IdProvider TIMESTAMP_ID_PROVIDER = new IdProvider() {
        private final AtomicLong last = new AtomicLong();

        @Override
        public String nextId() {
            long now = System.currentTimeMillis();
            long prev;
            do {
                prev = last.get();
                // When the clock has not moved past the last id, the next is last + 1: with last
                // 1000 and now 1000, 1001 is returned. The compare-and-set retries when another
                // thread changed last in between.
                now = Math.max(now, prev + 1);
            } while (!last.compareAndSet(prev, now));
            return Long.toString(now);
        }
    };

    private final File root;
    private final String prefix;
    private final String postfix;
    private final IdProvider idProvider;

    public FileJournal(String root, String prefix, String postfix, IdProvider idProvider) {
        this.root = new File(root);
        this.prefix = prefix == null ? "" : prefix;
        this.postfix = postfix == null ? "" : postfix;
        this.idProvider = idProvider;
        this.root.mkdirs();
    }

    public File write(InputStream input) throws IOException {
        File file = new File(root, prefix + idProvider.nextId() + postfix);
        // Files.copy without REPLACE_EXISTING fails if a file of that name already exists, so ids
        // must not repeat within one root and name pattern.
        Files.copy(input, file.toPath());
        return file;
    }
}

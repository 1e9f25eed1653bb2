// Stand-in for the maker's spiller library (not served by any registry).
package com.avast.spiller;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes each event as a line (its toString) to the files prefix + 0, prefix + 1, ..., starting a
 * new file after every chunkSize events. Files are appended to and flushed after each batch.
 */
public class LogEventFileSpiller implements Spiller {
    private final int chunkSize;
    private final String prefix;
    private int counter;
    private int written;
    private Writer writer;

    private LogEventFileSpiller(int chunkSize, String prefix) {
        this.chunkSize = chunkSize;
        this.prefix = prefix;
    }

    public static LogEventFileSpiller createSpiller() {
        return createSpiller(10000, "events-");
    }

    public static LogEventFileSpiller createSpiller(int chunkSize, String prefix) {
        return new LogEventFileSpiller(chunkSize, prefix);
    }

    @Override
    public void spillEvents(Iterable<?> events) throws IOException {
        for (Object event : events) {
            if (writer == null) {
                writer = new OutputStreamWriter(new FileOutputStream(prefix + counter++, true), StandardCharsets.UTF_8);
            }
            writer.write(event + "\n");
            if (++written == chunkSize) {
                writer.close();
                writer = null;
                written = 0;
            }
        }
        if (writer != null) {
            writer.flush();
        }
    }
}

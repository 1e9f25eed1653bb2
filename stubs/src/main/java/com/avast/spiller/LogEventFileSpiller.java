// Stand-in for the maker's spiller library (not served by any registry).
package com.avast.spiller;

import com.avast.syringe.config.ConfigProperty;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes each event as a line (its toString) to the files prefix + 0, prefix + 1, ..., starting a
 * new file after every chunkSize events. Files are appended to and flushed after each batch. A
 * configuration sets chunkSize and prefix.
 */
public class LogEventFileSpiller implements Spiller {
    @ConfigProperty(optional = true)
    private int chunkSize = 10000;
    @ConfigProperty(optional = true)
    private String prefix = "events-";
    private int counter;
    private int written;
    private Writer writer;

    private LogEventFileSpiller() {
    }

    private LogEventFileSpiller(int chunkSize, String prefix) {
        this.chunkSize = chunkSize;
        this.prefix = prefix;
    }

    public static LogEventFileSpiller createSpiller() {
        return new LogEventFileSpiller();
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

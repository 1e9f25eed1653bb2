/*
 * Checks that the partitioner hands buffered records to the combiner and then the writer when the
 * record-count limit is reached and again on close. It uses one partition and a writer that
 * renders each batch as text into a list. The combiner sums the values of each key, so the written
 * batches show merged keys.
 */
package com.avast.cloud.mr;

import static org.junit.Assert.assertEquals;

import com.avast.clockwork.Partitioner;
import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ByteStringShufflingPartitionerFactoryTest {

    /**
     * Time flushes are shown by the example tests (only the shuffle delay delivers their records).
     */
    @Test
    public void flushesAtMaxRecordCountAndOnCloseThroughTheCombiner() throws Exception {
        final List<String> batches = new ArrayList<String>();
        ByteStringShufflingPartitionerFactory<ByteString, ByteString> factory = new ByteStringShufflingPartitionerFactory<ByteString, ByteString>();
        // One partition and a limit of 3 records. The 60 second delay keeps a timed flush from
        // happening during the test.
        factory.modulo = 1;
        factory.maxRecordCount = 3;
        factory.shuffleDelayInMs = 60000;
        // Renders a batch as " key=v1,v2," pairs joined, then trimmed. The returned value is not
        // used here.
        factory.recordsWriter = (partition, records, metadata) -> {
            StringBuilder batch = new StringBuilder();
            for (Map.Entry<ByteString, ? extends Iterable<ByteString>> record : records.entrySet()) {
                batch.append(" ").append(record.getKey().toStringUtf8()).append("=");
                for (ByteString value : record.getValue()) {
                    batch.append(value.toStringUtf8()).append(",");
                }
            }
            batches.add(batch.toString().trim());
            return null;
        };
        // sums the values of a key
        factory.combiner = (key, values, context) -> {
            int sum = 0;
            for (ByteString value : values) {
                sum += Integer.parseInt(value.toStringUtf8());
            }
            context.write(key, ByteString.copyFromUtf8(Integer.toString(sum)));
        };
        Partitioner<ByteString, ByteString> partitioner = factory.getInstance();

        // Trace: b=1, a=2 and b=3 reach the limit of 3, the combiner sums b to 4, and the writer
        // gets "a=2, b=4,". c=4 stays buffered until close writes it.
        for (String record : new String[]{"b=1", "a=2", "b=3", "c=4"}) {
            String[] parts = record.split("=");
            partitioner.partition(ByteString.copyFromUtf8(parts[0]), ByteString.copyFromUtf8(parts[1]), null);
        }
        assertEquals(List.of("a=2, b=4,"), batches);
        partitioner.close();
        assertEquals(List.of("a=2, b=4,", "c=4,"), batches);
    }
}

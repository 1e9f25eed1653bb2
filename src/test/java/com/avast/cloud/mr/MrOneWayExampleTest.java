package com.avast.cloud.mr;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * examples/mr.xml with the one-way MapReduceStub: the reply comes at once and the same shuffled output follows.
 */
public class MrOneWayExampleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void oneWayStubShufflesIntoPartitionFiles() throws Exception {
        MrExampleTest.postAndAwait(tmp, "MapReduceStub");
    }
}

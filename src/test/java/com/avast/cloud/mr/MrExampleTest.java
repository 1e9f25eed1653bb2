package com.avast.cloud.mr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.avast.cloud.TestServers;

import java.io.File;
import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts examples/mr.xml and posts records with keys out of order: within the shuffle delay each partition's
 * handler has written them shuffled.
 */
public class MrExampleTest {

    static final String[] RECORDS = {"d=1", "b=2", "a=3", "c=4", "b=5", "a=6", "e=7", "d=8"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void synchronousStubShufflesIntoPartitionFiles() throws Exception {
        postAndAwait(tmp, "SynchronousMapReduceStub");
        // no executor is configured: the writer's own pool is named by its name
        assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName("com.avast.cloud:type=MrPartitionWriter")));
    }

    static void postAndAwait(TemporaryFolder tmp, String stub) throws Exception {
        File out = tmp.newFolder("out");
        TestServers server = TestServers.start("examples/mr.xml", tmp.getRoot(), "outputRoot=" + out.getAbsolutePath(), "shuffleDelayInMs=300", "stub=" + stub);

        assertEquals(200, server.send("/mr", TestServers.records(RECORDS).toByteArray()).status);
        TestServers.awaitShuffled(out, RECORDS);
    }
}

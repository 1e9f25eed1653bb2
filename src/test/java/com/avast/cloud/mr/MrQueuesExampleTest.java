/*
 * Runs examples/mr-queues.xml twice against one queue folder. The first run, a child process
 * started with drain=false, gets three records, and the test checks that batch files appear under
 * both partition folders while no output is written. The second run, in this JVM with the same
 * properties, gets two more records. The test then checks that all five records land shuffled in
 * the output, that the queue folders end up empty, and that two TopStarsQueue MBeans are
 * registered.
 */
package com.avast.cloud.mr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.avast.cloud.TestServers;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.ConnectException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * examples/mr-queues.xml: a first run without the driver leaves batches as files in the queue folders; after a
 * restart the driver drains them, and the batches of new records, into the second job's partition files.
 */
public class MrQueuesExampleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void batchesWaitInQueueFoldersAndAreDrainedAfterRestart() throws Exception {
        File queues = tmp.newFolder("queues");
        File out = new File(tmp.getRoot(), "out");
        String properties = "queueRoot=" + queues.getAbsolutePath() + "\noutputRoot=" + out.getAbsolutePath() + "\nshuffleDelayInMs=300";
        File partition0 = new File(queues, "disk1/partition0");
        File partition1 = new File(queues, "disk1/partition1");

        int port = TestServers.freePort();
        // A separate process, started on this test's class path, can be stopped with destroy
        // before the restart.
        ProcessBuilder first = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                "com.avast.netty.server.ServiceLauncher");
        first.command().addAll(List.of(TestServers.args("examples/mr-queues.xml", tmp.getRoot(), "port=" + port, properties, "drain=false")));
        Process server = first.redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "first.log")).start();
        try {
            int status = 0;
            // Tries up to 100 times, 100 ms apart, so for about 10 s, until the child server is
            // listening and answers 200.
            for (int i = 0; i < 100 && status != 200; i++) {
                Thread.sleep(100);
                try {
                    status = new TestServers(port).send("/mr", TestServers.records("d=1", "b=2", "a=3").toByteArray()).status;
                } catch (ConnectException e) {
                    // not listening yet
                }
            }
            assertEquals(200, status);
            TestServers.await(() -> count(partition0) > 0 && count(partition1) > 0);
            // await returns quietly on timeout, so the condition is asserted again.
            assertTrue(count(partition0) > 0 && count(partition1) > 0);
            // No output folder means the first run wrote no partition files.
            assertFalse(out.exists());
        } finally {
            server.destroy();
            // The first process must be gone before the second server opens the same queue
            // folders.
            server.waitFor(10, TimeUnit.SECONDS);
        }

        TestServers second = TestServers.start("examples/mr-queues.xml", tmp.getRoot(), properties);
        assertEquals(200, second.send("/mr", TestServers.records("c=4", "a=5").toByteArray()).status);
        // The records from both runs are expected.
        TestServers.awaitShuffled(out, "d=1", "b=2", "a=3", "c=4", "a=5");
        assertEquals(0, count(partition0) + count(partition1));
        // the writer is built for the job and for the driver, each with its own MBean
        assertEquals(2, ManagementFactory.getPlatformMBeanServer().queryNames(new ObjectName("com.avast.cloud.mr:type=TopStarsQueue,*"), null).size());
    }

    private static int count(File queue) {
        // list gives null for a folder not created yet, which counts as 0.
        String[] names = queue.list();
        return names == null ? 0 : names.length;
    }
}

package com.avast.cloud.mr;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ExecutionRequestHandler takes any request as a record keyed by its number (src/test/resources/mr-exec.xml).
 */
public class ExecutionRequestHandlerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void requestsBecomeNumberedRecords() throws Exception {
        int port = MrServers.freePort();
        File out = tmp.newFolder("out");
        MrServers.start("src/test/resources/mr-exec.xml", tmp.getRoot(), port, "outputRoot=" + out.getAbsolutePath() + "\n");

        // the same body twice: the numbers are drawn as the jobs run, in either order
        assertEquals(200, MrServers.post(port, "/exec", "alpha".getBytes("UTF-8")));
        assertEquals(200, MrServers.post(port, "/exec", "alpha".getBytes("UTF-8")));
        MrServers.awaitShuffled(out, "1=alpha", "2=alpha");
    }
}

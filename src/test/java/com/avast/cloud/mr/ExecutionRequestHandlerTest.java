package com.avast.cloud.mr;

import static org.junit.Assert.assertEquals;

import com.avast.cloud.TestServers;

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
        File out = tmp.newFolder("out");
        TestServers server = TestServers.start("src/test/resources/mr-exec.xml", tmp.getRoot(), "outputRoot=" + out.getAbsolutePath());

        // the same body twice: the numbers are drawn as the jobs run, in either order
        assertEquals(200, server.send("/exec", "alpha".getBytes("UTF-8")).status);
        assertEquals(200, server.send("/exec", "alpha".getBytes("UTF-8")).status);
        TestServers.awaitShuffled(out, "1=alpha", "2=alpha");
    }
}

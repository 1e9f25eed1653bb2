package com.avast.cloud.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.avast.cloud.TestServers;
import com.avast.cloud.proto.Cloud.CloudResponseHeader;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts CloudTest from examples/cloudtest.xml on free ports (the stub keeps its 34567) and sends the
 * echo handler a /C/ request directly and through the proxy.
 */
public class CloudTestExampleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void echoesDirectlyAndThroughProxyAndStub() throws Exception {
        int port = TestServers.freePort();
        int proxyPort = TestServers.freePort();
        File done = new File(tmp.getRoot(), "done");
        String xml = new String(Files.readAllBytes(new File("examples/cloudtest.xml").toPath()), StandardCharsets.UTF_8)
                .replace("<port>8090</port>", "<port>" + port + "</port>")
                .replace("<proxyPort>8091</proxyPort>", "<proxyPort>" + proxyPort + "</proxyPort>")
                .replace("/tmp/cloudtest.fifo", done.getPath());
        File config = tmp.newFile("cloudtest.xml");
        Files.write(config.toPath(), xml.getBytes(StandardCharsets.UTF_8));

        CloudTest.main(new String[]{config.getPath()});

        assertEquals("initialization finished", new String(Files.readAllBytes(done.toPath()), StandardCharsets.UTF_8).trim());
        byte[] payload = ByteBuffer.allocate(12).putInt(42).putLong(300).array();
        for (int to : new int[]{port, proxyPort}) {
            long start = System.currentTimeMillis();
            TestServers.Reply response = new TestServers(to).sendRaw("POST",
                    TestServers.path("/C/", null, new byte[0], TestServers.entry(5, CloudTestFactory.CLOUD_TEST_REQUEST_TYPE, 0, 12)), payload);
            assertEquals(200, response.status);
            CloudResponseHeader header = TestServers.responseHeader(response.body);
            assertEquals(1, header.getMetadataCount());
            assertArrayEquals(payload, TestServers.result(response.body, header.getMetadata(0)));
            assertTrue(System.currentTimeMillis() - start >= 300);
        }
    }
}

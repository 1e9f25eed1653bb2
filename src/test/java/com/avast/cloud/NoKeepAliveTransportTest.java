/*
 * Uses examples/cloud.xml, started once. A GET to /N/ carries its whole query in the path and gets
 * one bare result before the server closes. A path under no transport prefix gets the fallback's
 * 400.
 */
package com.avast.cloud;

import com.avast.cloud.test.CloudTestFactory;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.avast.cloud.TestServers.ECHO;
import static com.avast.cloud.TestServers.entry;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * /N/ of examples/cloud.xml answers one query per connection; a path no prefix transport owns
 * reaches the fallback.
 */
public class NoKeepAliveTransportTest {

    private static TestServers client;

    @BeforeClass
    public static void start() throws Exception {
        client = TestServers.start("examples/cloud.xml", Files.createTempDirectory("cloud").toFile());
    }

    @Test
    public void answersOneQueryFromThePathAndCloses() throws Exception {
        // The 12-byte echo payload follows the header inside the encoded path, and the entry
        // points at its bytes 0 to 12; the request body stays empty.
        String path = TestServers.path("/N/", null, ECHO, entry(1, CloudTestFactory.CLOUD_TEST_REQUEST_TYPE, 0, 12));

        TestServers.Reply response = client.sendRaw("GET", path, new byte[0]);

        assertEquals(200, response.status);
        assertArrayEquals(ECHO, response.body);
        // closedByServer waits up to 2 s on the same socket for end of stream.
        assertTrue(response.closedByServer());
    }

    @Test
    public void pathOutsidePrefixFallsBack() throws Exception {
        TestServers.Reply response = client.sendRaw("GET", "/other/path", new byte[0]);

        assertEquals(400, response.status);
        // The fallback names the unmatched path in its message.
        assertEquals("URI mismatch /other/path", new String(response.body, "UTF-8"));
    }
}

/*
 * Exercises the example handlers over HTTP against one server, started once for the class from
 * examples/handlers.xml and shared by every test. send turns each reply into status, Content-Type
 * and body. The metrics and idle tests compare counts before and after their own requests, because
 * earlier tests may already have changed them on the shared server.
 */
package com.avast.cloud.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.avast.cloud.TestServers;
import com.avast.cloud.proto.Cloud.CloudQueryMetadata;

import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the handler model through a server started from examples/handlers.xml.
 */
public class HandlerModelTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static TestServers server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestServers.start("examples/handlers.xml", tmp.getRoot());
    }

    /** Sends a request (a POST with a body, else a GET); returns the status, the Content-Type and the body. */
    static String[] send(String path, byte[] body, String... headers) throws Exception {
        TestServers.Reply reply = server.send(path, body, headers);
        // ISO-8859-1 maps each byte to exactly one char, so getBytes("ISO-8859-1") restores the
        // raw protobuf bytes of the body.
        return new String[]{"" + reply.status, reply.header("Content-Type"), new String(reply.body, "ISO-8859-1")};
    }

    private static byte[] metadata(long correlationId) {
        return CloudQueryMetadata.newBuilder().setCorrelationid(correlationId).build().toByteArray();
    }

    @Test
    public void protobufWrapperHandsTheMessageToItsDelegate() throws Exception {
        // The delegate raises the correlation id by one: 41 comes back as 42.
        String[] reply = send("/gpb", metadata(41));
        assertEquals("200", reply[0]);
        assertEquals(42, CloudQueryMetadata.parseFrom(reply[2].getBytes("ISO-8859-1")).getCorrelationid());

        // a varint cut short
        reply = send("/gpb", new byte[]{8, (byte) 0xff});
        assertEquals("400", reply[0]);
        assertTrue(reply[2], reply[2].contains("input ended unexpectedly"));
    }

    @Test
    public void sameHandlerAnswersProtobufAndJson() throws Exception {
        // Without the format header, /json reads and writes protobuf: 7 becomes 8.
        String[] reply = send("/json", metadata(7));
        assertEquals("200", reply[0]);
        assertEquals(8, CloudQueryMetadata.parseFrom(reply[2].getBytes("ISO-8859-1")).getCorrelationid());

        reply = send("/json", "{\"correlationid\": 7}".getBytes("UTF-8"), "x-message-format", "json");
        assertEquals("200", reply[0]);
        assertEquals("application/json", reply[1]);
        // Whitespace is stripped before comparing, and the id is expected as the quoted string
        // "8".
        assertTrue(reply[2], reply[2].replaceAll("\\s", "").equals("{\"correlationid\":\"8\"}"));

        // Truncated JSON gives a 500 with a fixed message, unlike the 400 that truncated protobuf
        // gives on /gpb.
        reply = send("/json", "{\"correlationid\": ".getBytes("UTF-8"), "x-message-format", "json");
        assertEquals("500", reply[0]);
        assertEquals("Error parsing message", reply[2]);
    }

    private static Map<String, Long> metrics() throws Exception {
        Map<String, Long> counts = new HashMap<>();
        for (String line : send("/metrics", null)[2].split("\n")) {
            // Each line is "name count", so the name is everything before the first space.
            String[] parts = line.split(" ");
            counts.put(parts[0], Long.valueOf(parts[1]));
        }
        return counts;
    }

    @Test
    public void durationTrackingCountsEachRequest() throws Exception {
        // Metric names are the handler class name, then ".json.", then the metric.
        String prefix = NextCorrelationJsonHandler.class.getName() + ".json.";
        Map<String, Long> before = metrics();
        for (int i = 0; i < 3; i++) {
            assertEquals("200", send("/json", metadata(i))[0]);
        }
        Map<String, Long> after = metrics();
        for (String name : new String[]{"requests", "responses", "durationTracking"}) {
            // A metric missing before the requests counts as 0. Each of the three must rise by
            // exactly 3, one for each request sent above.
            assertEquals(name, before.getOrDefault(prefix + name, 0L) + 3, (long) after.get(prefix + name));
        }
    }

    @Test
    public void coupledHandlersPipeTheFirstAnswerIntoTheSecond() throws Exception {
        assertEquals("x+first+second", send("/coupled", "x".getBytes("UTF-8"))[2]);
    }

    @Test
    public void dummyHandlerFactoryOnAMappingEchoesTheRequest() throws Exception {
        assertEquals("hello", send("/dummy", "hello".getBytes("UTF-8"))[2]);
    }

    @Test
    public void idleConnectionReachesTheEventAwareHandler() throws Exception {
        // Starts from the current count, since the shared server may already have recorded idle
        // events.
        int before = Integer.parseInt(send("/idle", null)[2].substring("idle=".length()));
        try (Socket socket = new Socket("127.0.0.1", server.port)) {
            // The 10 second read timeout makes a server that never closes the connection fail the
            // test rather than hang it.
            socket.setSoTimeout(10000);
            // the server closes the connection once it is idle (2 s)
            assertEquals(-1, socket.getInputStream().read());
        }
        String idle = "idle=" + (before + 1);
        // The event job runs asynchronously, so the count can rise after the close is seen. await
        // polls until it matches.
        TestServers.await(() -> send("/idle", null)[2].equals(idle));
        assertEquals(idle, send("/idle", null)[2]);
    }
}

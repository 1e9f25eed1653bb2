package com.avast.cloud.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.avast.cloud.proto.Cloud.CloudQueryMetadata;
import com.avast.netty.server.ServiceLauncher;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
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

    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File props = tmp.newFile("server.properties");
        try (FileWriter writer = new FileWriter(props)) {
            writer.write("port=" + port + "\n");
        }
        ServiceLauncher.main(new String[]{"-c", "examples/handlers.xml", "-l", tmp.getRoot().getPath(), "-f", props.getPath()});
    }

    /** Sends a request; returns the status, the Content-Type and the body. */
    static String[] send(String method, String path, byte[] body, String format) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestMethod(method);
        if (format != null) {
            connection.setRequestProperty("x-message-format", format);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        int status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String[]{"" + status, connection.getContentType(), new String(in.readAllBytes(), "ISO-8859-1")};
        }
    }

    private static byte[] metadata(long correlationId) {
        return CloudQueryMetadata.newBuilder().setCorrelationid(correlationId).build().toByteArray();
    }

    @Test
    public void protobufWrapperHandsTheMessageToItsDelegate() throws Exception {
        String[] reply = send("POST", "/gpb", metadata(41), null);
        assertEquals("200", reply[0]);
        assertEquals(42, CloudQueryMetadata.parseFrom(reply[2].getBytes("ISO-8859-1")).getCorrelationid());

        // a varint cut short
        reply = send("POST", "/gpb", new byte[]{8, (byte) 0xff}, null);
        assertEquals("400", reply[0]);
        assertTrue(reply[2], reply[2].contains("input ended unexpectedly"));
    }

    @Test
    public void sameHandlerAnswersProtobufAndJson() throws Exception {
        String[] reply = send("POST", "/json", metadata(7), null);
        assertEquals("200", reply[0]);
        assertEquals(8, CloudQueryMetadata.parseFrom(reply[2].getBytes("ISO-8859-1")).getCorrelationid());

        reply = send("POST", "/json", "{\"correlationid\": 7}".getBytes("UTF-8"), "json");
        assertEquals("200", reply[0]);
        assertEquals("application/json", reply[1]);
        assertTrue(reply[2], reply[2].replaceAll("\\s", "").equals("{\"correlationid\":\"8\"}"));

        reply = send("POST", "/json", "{\"correlationid\": ".getBytes("UTF-8"), "json");
        assertEquals("500", reply[0]);
        assertEquals("Error parsing message", reply[2]);
    }

    private static Map<String, Long> metrics() throws Exception {
        Map<String, Long> counts = new HashMap<>();
        for (String line : send("GET", "/metrics", null, null)[2].split("\n")) {
            String[] parts = line.split(" ");
            counts.put(parts[0], Long.valueOf(parts[1]));
        }
        return counts;
    }

    @Test
    public void durationTrackingCountsEachRequest() throws Exception {
        String prefix = NextCorrelationJsonHandler.class.getName() + ".json.";
        Map<String, Long> before = metrics();
        for (int i = 0; i < 3; i++) {
            assertEquals("200", send("POST", "/json", metadata(i), null)[0]);
        }
        Map<String, Long> after = metrics();
        for (String name : new String[]{"requests", "responses", "durationTracking"}) {
            assertEquals(name, before.getOrDefault(prefix + name, 0L) + 3, (long) after.get(prefix + name));
        }
    }

    @Test
    public void coupledHandlersPipeTheFirstAnswerIntoTheSecond() throws Exception {
        assertEquals("x+first+second", send("POST", "/coupled", "x".getBytes("UTF-8"), null)[2]);
    }

    @Test
    public void dummyHandlerFactoryOnAMappingEchoesTheRequest() throws Exception {
        assertEquals("hello", send("POST", "/dummy", "hello".getBytes("UTF-8"), null)[2]);
    }

    @Test
    public void idleConnectionReachesTheEventAwareHandler() throws Exception {
        int before = Integer.parseInt(send("GET", "/idle", null, null)[2].substring("idle=".length()));
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(10000);
            // the server closes the connection once it is idle (2 s)
            assertEquals(-1, socket.getInputStream().read());
        }
        String idle = "idle=" + (before + 1);
        for (int i = 0; i < 50 && !send("GET", "/idle", null, null)[2].equals(idle); i++) {
            Thread.sleep(100);
        }
        assertEquals(idle, send("GET", "/idle", null, null)[2]);
    }
}

package com.avast.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.avast.clockwork.proto.Mr;
import com.avast.cloud.proto.Cloud.CloudQueryMetadata;
import com.avast.cloud.proto.Cloud.CloudRequestHeader;
import com.avast.cloud.proto.Cloud.CloudResponseHeader;
import com.avast.netty.server.ServiceLauncher;
import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * What the tests share: a server started from an XML configuration on a free port (FreeMarker -f properties file),
 * HTTP exchanges through HttpURLConnection or raw sockets, bounded waits, the cloud protocol and map/reduce records.
 */
public class TestServers {
    /** A payload of the echo handler (CloudTestFactory): message id, wait in ms. */
    public static final byte[] ECHO = ByteBuffer.allocate(12).putInt(7).putLong(0).array();

    public final int port;

    public TestServers(int port) {
        this.port = port;
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Writes the "name=value" lines to a properties file in dir and returns the launcher arguments (logs in dir). */
    public static String[] args(String config, File dir, String... properties) throws IOException {
        File props = File.createTempFile("server", ".properties", dir);
        Files.write(props.toPath(), (String.join("\n", properties) + "\n").getBytes(StandardCharsets.UTF_8));
        return new String[]{"-c", config, "-l", dir.getPath(), "-f", props.getPath()};
    }

    /** Starts the configuration with the properties, port=(a free port) first. */
    public static TestServers start(String config, File dir, String... properties) throws Exception {
        int port = freePort();
        ServiceLauncher.main(args(config, dir, "port=" + port, String.join("\n", properties)));
        return new TestServers(port);
    }

    public interface Condition {
        boolean met() throws Exception;
    }

    /** Waits until the condition is met, at most 10 s. */
    public static void await(Condition condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.met() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
    }

    /** An HTTP reply: status, header names in lower case (the status line under ""), body. */
    public static class Reply {
        public int status;
        public final Map<String, String> headers = new TreeMap<>();
        public byte[] body;
        private Socket socket;

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        /** Whether the server closes the connection after this reply (waits up to 2 s). */
        public boolean closedByServer() throws Exception {
            socket.setSoTimeout(2000);
            try (Socket s = socket) {
                return s.getInputStream().read() < 0;
            } catch (SocketTimeoutException e) {
                return false;
            }
        }
    }

    /** Through HttpURLConnection: POSTs the body (GET when null); headers: name, value...; the reply whatever its status. */
    public Reply send(String path, byte[] body, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        Reply reply = new Reply();
        reply.status = connection.getResponseCode();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            reply.headers.put(header.getKey() == null ? "" : header.getKey().toLowerCase(), header.getValue().get(0));
        }
        try (InputStream in = reply.status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            reply.body = in == null ? new byte[0] : in.readAllBytes();
        }
        return reply;
    }

    /** A raw HTTP/1.1 request on a connection of its own; headers: name, value... */
    public Reply sendRaw(String method, String path, byte[] body, String... headers) throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(5000);
        StringBuilder request = new StringBuilder(method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: " + body.length + "\r\n");
        for (int i = 0; i < headers.length; i += 2) {
            request.append(headers[i]).append(": ").append(headers[i + 1]).append("\r\n");
        }
        OutputStream out = socket.getOutputStream();
        out.write(request.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
        Reply reply = read(socket.getInputStream(), true);
        reply.socket = socket;
        return reply;
    }

    /** Reads the head of a reply, and its body (Content-Length bytes, else all up to the close) if asked. */
    public static Reply read(InputStream in, boolean body) throws IOException {
        Reply reply = new Reply();
        String line = readLine(in);
        reply.headers.put("", line);
        reply.status = Integer.parseInt(line.split(" ")[1]);
        while (!(line = readLine(in)).isEmpty()) {
            int colon = line.indexOf(':');
            reply.headers.put(line.substring(0, colon).toLowerCase(), line.substring(colon + 1).trim());
        }
        if (body) {
            String length = reply.headers.get("content-length");
            reply.body = length == null ? in.readAllBytes() : in.readNBytes(Integer.parseInt(length));
        }
        return reply;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                throw new EOFException("Connection closed before a response: " + line);
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("ISO-8859-1");
    }

    /** prefix + base64(short 0, short header length, CloudRequestHeader[, payload]) */
    public static String path(String prefix, byte[] guid, byte[] payload, CloudQueryMetadata... entries) throws Exception {
        CloudRequestHeader.Builder header = CloudRequestHeader.newBuilder().setClientid(ByteString.copyFromUtf8("client-" + System.nanoTime()));
        if (guid != null) {
            header.setGuid(ByteString.copyFrom(guid));
        }
        for (CloudQueryMetadata entry : entries) {
            header.addMetadata(entry);
        }
        byte[] headerBytes = header.build().toByteArray();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeShort(headerBytes.length);
        out.write(headerBytes);
        out.write(payload);
        return prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.toByteArray());
    }

    public static CloudQueryMetadata entry(long correlationId, int queryType, int offset, int length) {
        return CloudQueryMetadata.newBuilder().setCorrelationid(correlationId).setQuerytype(queryType).setOffset(offset).setLength(length).build();
    }

    /** The CloudResponseHeader of a /C/ reply (short header length, header, results). */
    public static CloudResponseHeader responseHeader(byte[] body) throws Exception {
        return CloudResponseHeader.parseFrom(Arrays.copyOfRange(body, 2, 2 + ByteBuffer.wrap(body).getShort()));
    }

    /** The slice of a /C/ reply that one entry of its header names. */
    public static byte[] result(byte[] body, CloudQueryMetadata entry) {
        int start = 2 + ByteBuffer.wrap(body).getShort() + entry.getOffset();
        return Arrays.copyOfRange(body, start, start + entry.getLength());
    }

    /** Map/reduce records, one per "key=value", in the order given. */
    public static Mr.SortedRecords records(String... keyValues) {
        Mr.SortedRecords.Builder builder = Mr.SortedRecords.newBuilder();
        for (String keyValue : keyValues) {
            String[] parts = keyValue.split("=");
            builder.addRecordsBuilder().setKey(ByteString.copyFromUtf8(parts[0])).addValuesBuilder().setData(ByteString.copyFromUtf8(parts[1]));
        }
        return builder.build();
    }

    /**
     * Waits (at most 10 s) until the SortedRecords files under root/partition0 and root/partition1 hold exactly the
     * expected "key=value" pairs, and checks each file: keys in order, each key once with all its values, and every
     * key in its own partition's folder.
     */
    public static void awaitShuffled(File root, String... expected) throws Exception {
        Set<String> want = new TreeSet<String>(List.of(expected));
        Set<String> got = new TreeSet<String>();
        await(() -> {
            got.clear();
            for (File file : files(root)) {
                try {
                    for (Mr.Record record : Mr.SortedRecords.parseFrom(Files.readAllBytes(file.toPath())).getRecordsList()) {
                        for (Mr.Value value : record.getValuesList()) {
                            got.add(record.getKey().toStringUtf8() + "=" + value.getData().toStringUtf8());
                        }
                    }
                } catch (Exception e) {
                    // a file still being written
                }
            }
            return got.equals(want);
        });
        assertEquals(want, got);
        for (File file : files(root)) {
            String previous = "";
            for (Mr.Record record : Mr.SortedRecords.parseFrom(Files.readAllBytes(file.toPath())).getRecordsList()) {
                String key = record.getKey().toStringUtf8();
                assertTrue(file + ": " + previous + " before " + key, previous.compareTo(key) < 0);
                assertEquals(file.getParentFile().getName(), "partition" + Math.floorMod(ByteString.copyFromUtf8(key).hashCode(), 2));
                previous = key;
            }
        }
    }

    private static List<File> files(File root) {
        List<File> files = new ArrayList<File>();
        for (String partition : new String[]{"partition0", "partition1"}) {
            File[] listed = new File(root, partition).listFiles();
            if (listed != null) {
                files.addAll(List.of(listed));
            }
        }
        return files;
    }
}

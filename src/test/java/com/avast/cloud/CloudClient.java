package com.avast.cloud;

import com.avast.cloud.proto.Cloud.CloudQueryMetadata;
import com.avast.cloud.proto.Cloud.CloudRequestHeader;
import com.avast.cloud.proto.Cloud.CloudResponseHeader;
import com.avast.netty.server.ServiceLauncher;
import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Test client of the cloud protocol: starts a server from an XML configuration on a free port and
 * sends raw HTTP/1.1 requests to it.
 */
public class CloudClient {
    /** A payload of the echo handler (CloudTestFactory): message id, wait in ms. */
    public static final byte[] ECHO = ByteBuffer.allocate(12).putInt(7).putLong(0).array();

    public final int port;

    public CloudClient(int port) {
        this.port = port;
    }

    public static CloudClient start(String config, File dir) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File props = new File(dir, "server.properties");
        Files.write(props.toPath(), ("port=" + port + "\n").getBytes(StandardCharsets.UTF_8));
        ServiceLauncher.main(new String[]{"-c", config, "-l", dir.getPath(), "-f", props.getPath()});
        return new CloudClient(port);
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

    /** headers: name, value, name, value... */
    public Response send(String method, String path, byte[] body, String... headers) throws Exception {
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

        Response response = new Response(socket);
        InputStream in = socket.getInputStream();
        String[] lines = readHead(in).split("\r\n");
        response.status = Integer.parseInt(lines[0].split(" ")[1]);
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            response.headers.put(lines[i].substring(0, colon).toLowerCase(), lines[i].substring(colon + 1).trim());
        }
        String length = response.headers.get("content-length");
        response.body = length == null ? in.readAllBytes() : in.readNBytes(Integer.parseInt(length));
        return response;
    }

    private static String readHead(InputStream in) throws Exception {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                throw new java.io.EOFException("Connection closed before a response: " + head);
            }
            head.write(b);
        }
        return head.toString("ISO-8859-1").trim();
    }

    public static class Response {
        private final Socket socket;
        public int status;
        public final Map<String, String> headers = new HashMap<>();
        public byte[] body;

        Response(Socket socket) {
            this.socket = socket;
        }

        /** Whether the server closes the connection after this response (waits up to 2 s). */
        public boolean closedByServer() throws Exception {
            socket.setSoTimeout(2000);
            try (Socket s = socket) {
                return s.getInputStream().read() < 0;
            } catch (SocketTimeoutException e) {
                return false;
            }
        }
    }
}

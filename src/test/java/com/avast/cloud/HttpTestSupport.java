package com.avast.cloud;

import com.avast.netty.server.ServiceLauncher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.Map;
import java.util.TreeMap;

/**
 * Starts a server from a configuration the way README does and reads raw HTTP/1.1 replies.
 */
public class HttpTestSupport {

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Writes the properties to dir/server.properties and starts the configuration with -f. */
    public static void start(String config, File dir, String properties) throws Exception {
        File props = new File(dir, "server.properties");
        try (FileWriter writer = new FileWriter(props)) {
            writer.write(properties);
        }
        ServiceLauncher.main(new String[]{"-c", config, "-l", dir.getPath(), "-f", props.getPath()});
    }

    /** Status line under "", header names in lower case. */
    public static Map<String, String> readHead(InputStream in) throws IOException {
        Map<String, String> head = new TreeMap<>();
        String line = readLine(in);
        head.put("", line);
        while (!(line = readLine(in)).isEmpty()) {
            int colon = line.indexOf(':');
            head.put(line.substring(0, colon).toLowerCase(), line.substring(colon + 1).trim());
        }
        return head;
    }

    public static byte[] readBody(InputStream in, Map<String, String> head) throws IOException {
        byte[] body = new byte[Integer.parseInt(head.get("content-length"))];
        for (int n = 0; n < body.length; ) {
            int read = in.read(body, n, body.length - n);
            if (read < 0) throw new IOException("closed after " + n + " bytes");
            n += read;
        }
        return body;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) throw new IOException("connection closed");
            if (b != '\r') line.write(b);
        }
        return line.toString("US-ASCII");
    }
}

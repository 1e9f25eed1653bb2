package com.avast.cloud.proxy;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

/**
 * What the proxy tests share: free ports, a FreeMarker properties file, one HTTP exchange.
 */
class Http {
    final int status;
    private final HttpURLConnection connection;
    final byte[] body;

    private Http(int status, HttpURLConnection connection, byte[] body) {
        this.status = status;
        this.connection = connection;
        this.body = body;
    }

    String header(String name) {
        return connection.getHeaderField(name);
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static File properties(File file, String... lines) throws IOException {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(String.join("\n", lines) + "\n");
        }
        return file;
    }

    /**
     * POSTs the body (GET when null); the reply whatever its status.
     */
    static Http send(String url, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        int status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new Http(status, connection, in == null ? new byte[0] : in.readAllBytes());
        }
    }
}

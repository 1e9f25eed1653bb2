/*
 * Starts one server for the whole class from examples/http-features.xml and checks three features
 * with raw sockets and HttpsURLConnection. Before the server starts, the JDK's keytool writes a
 * self-signed RSA key for CN localhost, with the loopback IP as alternative name, into a JKS file
 * in the temporary folder. The HTTPS test later loads the same file as its trust store. The server
 * gets a free HTTP port from TestServers.start, a second free port for TLS, a reader keep-alive of
 * 1 and a folder for uploaded files.
 */
package com.avast.cloud;

import static com.avast.cloud.TestServers.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts examples/http-features.xml: compression and idle closing on the HTTP pipeline, the same
 * page over HTTPS with a keystore made by keytool.
 */
public class HttpFeaturesTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static TestServers server;
    private static int sslPort;
    private static File keystore;

    @BeforeClass
    public static void startServer() throws Exception {
        keystore = new File(tmp.getRoot(), "server.jks");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-storetype", "JKS", "-keystore", keystore.getPath(),
                "-storepass", "secret", "-keypass", "secret", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1")
                .inheritIO().start();
        // keytool must exit with 0, so setup stops here rather than starting a server without its
        // key file.
        assertEquals(0, keytool.waitFor());
        // This second free port is separate from the HTTP port that start picks, and serves the
        // HTTPS listener.
        sslPort = TestServers.freePort();
        server = TestServers.start("examples/http-features.xml", tmp.getRoot(), "sslPort=" + sslPort, "keystore=" + keystore,
                "keystorePassword=secret", "readerKeepAlive=1", "outputRoot=" + tmp.newFolder("files"));
    }

    /** Each reply on one connection follows its own request's Accept-Encoding. */
    @Test(timeout = 10000)
    public void compressesQualifyingRepliesPerRequest() throws Exception {
        // A raw socket keeps all three requests on one persistent connection, and each reply is
        // read by its Content-Length.
        try (Socket socket = new Socket("127.0.0.1", server.port)) {
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();

            // a 2-byte octet-stream reply does not qualify
            out.write(("POST /files HTTP/1.1\r\nHost: x\r\nAccept-Encoding: gzip\r\nContent-Length: 5\r\n\r\nhello").getBytes("US-ASCII"));
            TestServers.Reply reply = read(in, true);
            assertEquals("ok", new String(reply.body, "US-ASCII"));
            assertNull(reply.header("content-encoding"));

            // Without Accept-Encoding the same page comes back uncompressed, and its text is the
            // size reference for the next reply.
            out.write("GET /manifest HTTP/1.1\r\nHost: x\r\n\r\n".getBytes("US-ASCII"));
            reply = read(in, true);
            String plain = new String(reply.body, "UTF-8");
            assertNull(reply.header("content-encoding"));
            assertTrue(plain.contains("<html>"));

            out.write("GET /manifest HTTP/1.1\r\nHost: x\r\nAccept-Encoding: gzip\r\n\r\n".getBytes("US-ASCII"));
            reply = read(in, true);
            byte[] body = reply.body;
            assertEquals("gzip", reply.header("content-encoding"));
            // A gzip body shorter than the plain text shows the page was really compressed, not
            // only labelled.
            assertTrue(body.length < plain.length());
            String unzipped = new String(new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes(), "UTF-8");
            assertTrue(unzipped.contains("<html>"));
        }
    }

    @Test(timeout = 10000)
    public void closesIdleConnection() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", server.port)) {
            // The client sends nothing, so read blocks until the server closes and then returns
            // -1.
            long start = System.currentTimeMillis();
            assertEquals(-1, socket.getInputStream().read());
            // At least 900 ms shows the close came from the idle timeout and not immediately.
            assertTrue(System.currentTimeMillis() - start >= 900);
        }
    }

    @Test(timeout = 10000)
    public void servesOverHttps() throws Exception {
        // The server's own keystore becomes the trust store, because its self-signed certificate
        // has no other way to be trusted.
        KeyStore trusted = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore)) {
            trusted.load(in, "secret".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext client = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate, and a null random means the default
        // SecureRandom.
        client.init(null, trust.getTrustManagers(), null);

        HttpsURLConnection https = (HttpsURLConnection) new URL("https://127.0.0.1:" + sslPort + "/manifest").openConnection();
        https.setSSLSocketFactory(client.getSocketFactory());
        // The 5 s read timeout fails the read before the 10 s test timeout.
        https.setReadTimeout(5000);
        assertEquals(200, https.getResponseCode());
        assertEquals("text/html", https.getContentType());
        try (InputStream in = https.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<html>"));
        }
    }
}

package com.avast.cloud;

import static com.avast.cloud.HttpTestSupport.readBody;
import static com.avast.cloud.HttpTestSupport.readHead;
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
import java.util.Map;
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

    private static int port;
    private static int sslPort;
    private static File keystore;

    @BeforeClass
    public static void startServer() throws Exception {
        keystore = new File(tmp.getRoot(), "server.jks");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-storetype", "JKS", "-keystore", keystore.getPath(),
                "-storepass", "secret", "-keypass", "secret", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        port = HttpTestSupport.freePort();
        sslPort = HttpTestSupport.freePort();
        HttpTestSupport.start("examples/http-features.xml", tmp.getRoot(), "port=" + port + "\nsslPort=" + sslPort
                + "\nkeystore=" + keystore + "\nkeystorePassword=secret\nreaderKeepAlive=1\noutputRoot="
                + tmp.newFolder("files") + "\n");
    }

    /** Each reply on one connection follows its own request's Accept-Encoding. */
    @Test(timeout = 10000)
    public void compressesQualifyingRepliesPerRequest() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();

            // a 2-byte octet-stream reply does not qualify
            out.write(("POST /files HTTP/1.1\r\nHost: x\r\nAccept-Encoding: gzip\r\nContent-Length: 5\r\n\r\nhello").getBytes("US-ASCII"));
            Map<String, String> head = readHead(in);
            assertEquals("ok", new String(readBody(in, head), "US-ASCII"));
            assertNull(head.get("content-encoding"));

            out.write("GET /manifest HTTP/1.1\r\nHost: x\r\n\r\n".getBytes("US-ASCII"));
            head = readHead(in);
            String plain = new String(readBody(in, head), "UTF-8");
            assertNull(head.get("content-encoding"));
            assertTrue(plain.contains("<html>"));

            out.write("GET /manifest HTTP/1.1\r\nHost: x\r\nAccept-Encoding: gzip\r\n\r\n".getBytes("US-ASCII"));
            head = readHead(in);
            byte[] body = readBody(in, head);
            assertEquals("gzip", head.get("content-encoding"));
            assertTrue(body.length < plain.length());
            String unzipped = new String(new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes(), "UTF-8");
            assertTrue(unzipped.contains("<html>"));
        }
    }

    @Test(timeout = 10000)
    public void closesIdleConnection() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            long start = System.currentTimeMillis();
            assertEquals(-1, socket.getInputStream().read());
            assertTrue(System.currentTimeMillis() - start >= 900);
        }
    }

    @Test(timeout = 10000)
    public void servesOverHttps() throws Exception {
        KeyStore trusted = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore)) {
            trusted.load(in, "secret".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, trust.getTrustManagers(), null);

        HttpsURLConnection https = (HttpsURLConnection) new URL("https://127.0.0.1:" + sslPort + "/manifest").openConnection();
        https.setSSLSocketFactory(client.getSocketFactory());
        https.setReadTimeout(5000);
        assertEquals(200, https.getResponseCode());
        assertEquals("text/html", https.getContentType());
        try (InputStream in = https.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<html>"));
        }
    }
}

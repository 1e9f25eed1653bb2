package com.avast.netty.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the server the way README does, from examples/server.xml, on a free port.
 */
public class ServiceLauncherTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void servesManifestAndStoresUploads() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File files = tmp.newFolder("files");
        File props = tmp.newFile("server.properties");
        try (FileWriter writer = new FileWriter(props)) {
            writer.write("port=" + port + "\noutputRoot=" + files.getAbsolutePath() + "\n");
        }

        ServiceLauncher.main(new String[]{"-c", "examples/server.xml", "-l", tmp.getRoot().getPath(), "-f", props.getPath()});

        HttpURLConnection manifest = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/manifest").openConnection();
        manifest.setReadTimeout(5000);
        assertEquals(200, manifest.getResponseCode());
        assertEquals("text/html", manifest.getContentType());
        try (InputStream in = manifest.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<html>"));
        }

        HttpURLConnection upload = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/files").openConnection();
        upload.setReadTimeout(5000);
        upload.setDoOutput(true);
        upload.setRequestMethod("POST");
        try (OutputStream out = upload.getOutputStream()) {
            out.write("hello".getBytes("UTF-8"));
        }
        assertEquals(200, upload.getResponseCode());
        // the handler is one-way: the reply comes before the file is written
        File[] written = files.listFiles();
        for (int i = 0; i < 50 && (written.length == 0 || written[0].length() == 0); i++) {
            Thread.sleep(100);
            written = files.listFiles();
        }
        assertEquals(1, written.length);
        assertTrue(written[0].getName().endsWith(".bin"));
        assertEquals("hello", new String(Files.readAllBytes(written[0].toPath()), "UTF-8"));
    }
}

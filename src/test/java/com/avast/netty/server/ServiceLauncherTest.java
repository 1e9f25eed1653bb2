/*
 * Launches the server from the example configuration with uploads directed into a temporary
 * folder. It checks that /manifest returns HTML, then posts a body and waits until it shows up as
 * one .bin file holding the same bytes.
 */
package com.avast.netty.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.avast.cloud.TestServers;

import java.io.File;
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
        File files = tmp.newFolder("files");
        TestServers server = TestServers.start("examples/server.xml", tmp.getRoot(), "outputRoot=" + files.getAbsolutePath());

        TestServers.Reply manifest = server.send("/manifest", null);
        assertEquals(200, manifest.status);
        assertEquals("text/html", manifest.header("Content-Type"));
        assertTrue(new String(manifest.body, "UTF-8").contains("<html>"));

        assertEquals(200, server.send("/files", "hello".getBytes("UTF-8")).status);
        // the handler is one-way: the reply comes before the file is written
        TestServers.await(() -> files.listFiles().length > 0 && files.listFiles()[0].length() > 0);
        File[] written = files.listFiles();
        // One upload should yield exactly one file in the otherwise empty folder.
        assertEquals(1, written.length);
        assertTrue(written[0].getName().endsWith(".bin"));
        assertEquals("hello", new String(Files.readAllBytes(written[0].toPath()), "UTF-8"));
    }
}

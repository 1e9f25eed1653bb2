package com.avast.cloud.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.avast.cloud.TestServers;
import com.avast.cloud.TestServers.Reply;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the two programs as README does: StubLauncher with examples/stub.xml (its stub on
 * CloudTestFactory's port 34567) and ServiceLauncher with examples/proxy.xml on free ports.
 */
public class ProxyExampleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void frontAnswersThroughTunnelsDistributorAndDiversion() throws Exception {
        File files = tmp.newFolder("files");
        StubLauncher.main(new String[]{"-c", "examples/stub.xml", "-l", tmp.getRoot().getPath()});
        TestServers front = TestServers.start("examples/proxy.xml", tmp.getRoot(), "pageStubPort=" + TestServers.freePort(),
                "outputRoot=" + files.getAbsolutePath());

        // the page stub's answer, with the Content-Type its handler sets
        Reply page = front.send("/manifest", null);
        assertEquals(200, page.status);
        assertEquals("text/html", page.header("Content-Type"));
        assertTrue(new String(page.body, StandardCharsets.UTF_8).contains("<html>"));

        // the StubLauncher stub answers (CloudTestHandler reads a message id and a wait time)
        byte[] message = new byte[12];
        assertEquals(200, front.send("/echo", message).status);
        Reply oneWay = front.send("/oneway", message);
        assertEquals("ok", new String(oneWay.body, StandardCharsets.UTF_8));

        for (int i = 1; i <= 4; i++) {
            Reply dist = front.send("/dist", ("d" + i).getBytes(StandardCharsets.UTF_8));
            assertEquals(200, dist.status);
            // the front closes the connection after a one-way reply, so the reply says so
            assertEquals("close", dist.header("Connection"));
            assertEquals(200, front.send("/divert", ("v" + i).getBytes(StandardCharsets.UTF_8)).status);
        }
        assertEquals("d1d2d3d4", contents(new File(files, "dist-a"), 4));
        assertEquals("d1d2d3d4", contents(new File(files, "dist-b"), 4));
        assertEquals("v2v4", contents(new File(files, "divert"), 2));
    }

    /**
     * The contents of the files of a folder, sorted since the distributor writes them in no set order, once it holds
     * count non-empty files.
     */
    private static String contents(File folder, int count) throws Exception {
        List<String> all = new ArrayList<>();
        TestServers.await(() -> {
            all.clear();
            File[] written = folder.listFiles();
            for (File file : written == null ? new File[0] : written) {
                all.add(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
            return all.size() == count && String.join("", all).length() == 2 * count;
        });
        Collections.sort(all);
        return String.join("", all);
    }
}

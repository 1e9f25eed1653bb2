/*
 * Checks handler registration and lifecycle by launching the service in a child JVM on
 * examples/handlers.xml with a free port. runServer polls the child's log file until it reports
 * running, sends one request to /typed, then stops the process so the log also holds shutdown
 * output. One test instead runs the launcher in this JVM on a rewritten copy of the config and
 * expects startup to fail. Another checks a factory reference without any server.
 */
package com.avast.cloud.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.avast.cloud.RequestHandler;
import com.avast.cloud.RequestHandlerFactoryReference;
import com.avast.cloud.TestServers;
import com.avast.cloud.dummy.DummyRequestHandlerFactory;
import com.avast.netty.server.ServiceLauncher;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Registration rules: the initializer under -i, @PreDestroy when the server stops, a handler
 * without a query type, a factory reference.
 */
public class HandlerLifecycleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads the whole file again on each call, because the polling loop needs whatever the child
     * has appended since the last read.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * Runs the launcher on examples/handlers.xml in its own process, asks POST /typed, stops the
     * process (its shutdown hooks stop the pipeline) and returns the answer and the output.
     */
    private String[] runServer(String... extraArgs) throws Exception {
        TestServers server = new TestServers(TestServers.freePort());
        // Starts the same Java binary with this test's own classpath, so the child can load the
        // example handlers and the launcher.
        ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ServiceLauncher.class.getName());
        // The standard arguments come first, then any extra ones such as "-i".
        builder.command().addAll(Arrays.asList(TestServers.args("examples/handlers.xml", tmp.getRoot(), "port=" + server.port)));
        builder.command().addAll(Arrays.asList(extraArgs));
        File log = tmp.newFile();
        // stderr is merged into stdout and both go to the temporary log file, which is what the
        // polling loop and the returned output read.
        Process process = builder.redirectErrorStream(true).redirectOutput(log).start();
        try {
            // Polls up to 300 times at 100 ms, about 30 seconds in all, for the startup line.
            for (int i = 0; i < 300 && !read(log).contains("Server is running"); i++) {
                Thread.sleep(100);
            }
            assertTrue(read(log), read(log).contains("Server is running"));
            String answer = new String(server.send("/typed", new byte[0]).body, "UTF-8");
            // destroy asks for a normal termination so the child's shutdown hooks run. Asserting
            // that waitFor returns true within 30 seconds makes sure the child has exited before
            // its log is read for shutdown output.
            process.destroy();
            assertTrue(process.waitFor(30, TimeUnit.SECONDS));
            return new String[]{answer, read(log)};
        } finally {
            // If an assertion fails before the child is stopped, this kills it. After a normal
            // exit it has no further effect.
            process.destroyForcibly();
        }
    }

    @Test
    public void initializerRunsOnlyUnderDashI() throws Exception {
        assertEquals("initialized=true", runServer("-i")[0]);
        // Without -i the initializer must not run, and this run's output must show TypedHandler's
        // @PreDestroy line printed during shutdown.
        String[] run = runServer();
        assertEquals("initialized=false", run[0]);
        assertTrue(run[1], run[1].contains("TypedHandler destroyed"));
    }

    @Test
    public void handlerWithoutQueryTypeIsRefusedAtStart() throws Exception {
        File config = tmp.newFile("untyped.xml");
        // The copy maps the same path to AppendingHandlers, whose class carries no @QueryType, in
        // place of TypedHandler.
        String xml = new String(Files.readAllBytes(Paths.get("examples/handlers.xml")), "UTF-8")
                .replace("com.avast.cloud.example.TypedHandler", AppendingHandlers.class.getName());
        Files.write(config.toPath(), xml.getBytes("UTF-8"));
        try {
            // Runs in this JVM, so the exception thrown by main reaches the catch below.
            ServiceLauncher.main(TestServers.args(config.getPath(), tmp.getRoot(), "port=0"));
            fail("started with a handler that has no query type");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("No @QueryType annotation found"));
        }
    }

    @Test
    public void referenceFollowsTheFactoryItIsSetTo() throws Exception {
        RequestHandlerFactoryReference<ChannelBuffer, ChannelBuffer> reference = new RequestHandlerFactoryReference<>();
        reference.set(new DummyRequestHandlerFactory());
        RequestHandler<ChannelBuffer, ChannelBuffer> first = reference.getHandler();
        // Repeated gets from one factory return the same handler, and setting a new factory
        // changes it.
        assertSame(first, reference.getHandler());
        reference.set(new DummyRequestHandlerFactory());
        assertNotSame(first, reference.getHandler());
    }
}

/*
 * Boots the monitoring example configuration through TestServers, with uploads and event files
 * under a temporary folder. It then checks the JMX attributes that the platform MBean server
 * exposes while traffic arrives. One status check is forced first, and the pool and per-port
 * diagnostics beans are read at their starting values. The test then sends three manifest requests
 * and one upload, and finally sends an oversized request that it expects to be counted as exactly
 * one error.
 */
package com.avast.netty.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.avast.cloud.TestServers;
import com.avast.cloud.monitoring.NettyStatusMonitorFactory;

import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts examples/monitoring.xml and reads its MBeans while requests arrive.
 */
public class MonitoringServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * This is the JVM-wide MBean server, so the test reads the server's beans in-process with no
     * remote JMX connection.
     */
    private final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

    @Test
    public void mbeansFollowRequests() throws Exception {
        TestServers server = TestServers.start("examples/monitoring.xml", tmp.getRoot(), "outputRoot=" + tmp.newFolder("files").getAbsolutePath(),
                "eventsPrefix=" + tmp.getRoot().getAbsolutePath() + "/events-");
        int port = server.port;

        ObjectName status = new ObjectName("com.avast.netty.server:type=AppStatus");
        // run() is called directly on the test thread, so StatusCode and StatusMessage are filled
        // in before the asserts below read them.
        new NettyStatusMonitorFactory().getInstance().run(); // the monitor's timer first runs 10 s after start
        assertEquals(0, mbs.getAttribute(status, "StatusCode"));
        assertTrue((String) mbs.getAttribute(status, "StatusMessage"), ((String) mbs.getAttribute(status, "StatusMessage")).startsWith("Running"));

        ObjectName pool = new ObjectName("com.avast.cloud:type=MainThreadPool");
        ObjectName diagnostics = new ObjectName("com.avast.cloud:type=RequestDiagnostics,scope=127.0.0.1@" + port);
        assertEquals(4, mbs.getAttribute(pool, "CorePoolSize"));
        assertEquals(0L, mbs.getAttribute(diagnostics, "RequestCount"));

        // These three timed requests are what later give RequestCount 3 and a basket total of 3.
        for (int i = 0; i < 3; i++) {
            assertEquals(200, server.send("/manifest", null).status);
        }
        assertEquals(200, server.send("/files", "hello".getBytes("UTF-8")).status);

        TestServers.await(() -> (Long) mbs.getAttribute(pool, "CompletedTaskCount") >= 1);
        assertTrue((Long) mbs.getAttribute(pool, "CompletedTaskCount") >= 1);
        // the one-way upload is answered before it runs and is not timed
        assertEquals(3L, mbs.getAttribute(diagnostics, "RequestCount"));
        @SuppressWarnings("unchecked")
        Map<Integer, Long> baskets = (Map<Integer, Long>) mbs.getAttribute(diagnostics, "AbsoluteDurationBaskets");
        // Adds up the counts over all duration baskets; the test expects each timed request in
        // exactly one basket, so the total must match RequestCount whatever the latencies were.
        long sum = 0;
        for (long count : baskets.values()) {
            sum += count;
        }
        assertEquals(3, sum);
        assertTrue((Long) mbs.getAttribute(diagnostics, "OpenedConnections") >= 1);

        try (Socket socket = new Socket("127.0.0.1", port)) {
            // new char[10000] is all '\0', so replace turns it into a 10000-character path of 'a',
            // a request line long enough that the test expects the server to count an error.
            socket.getOutputStream().write(("GET /" + new String(new char[10000]).replace('\0', 'a') + " HTTP/1.1\r\n\r\n").getBytes("UTF-8"));
            socket.setSoTimeout(5000);
            // The byte read is ignored; it blocks for up to 5 s until the server answers or
            // closes, so the error is recorded before the socket is closed.
            socket.getInputStream().read();
        }
        TestServers.await(() -> (Long) mbs.getAttribute(diagnostics, "TotalErrors") >= 1);
        assertEquals(1L, mbs.getAttribute(diagnostics, "TotalErrors"));
        // The test expects every connection it opened, including this one, to be closed by now, so
        // the two counters match.
        assertEquals(mbs.getAttribute(diagnostics, "OpenedConnections"), mbs.getAttribute(diagnostics, "ClosedConnections"));
    }
}

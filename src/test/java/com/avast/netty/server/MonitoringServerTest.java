package com.avast.netty.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.avast.cloud.monitoring.NettyStatusMonitorFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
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

    private final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

    @Test
    public void mbeansFollowRequests() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File props = tmp.newFile("server.properties");
        try (FileWriter writer = new FileWriter(props)) {
            writer.write("port=" + port + "\noutputRoot=" + tmp.newFolder("files").getAbsolutePath()
                    + "\neventsPrefix=" + tmp.getRoot().getAbsolutePath() + "/events-\n");
        }
        ServiceLauncher.main(new String[]{"-c", "examples/monitoring.xml", "-l", tmp.getRoot().getPath(), "-f", props.getPath()});

        ObjectName status = new ObjectName("com.avast.netty.server:type=AppStatus");
        new NettyStatusMonitorFactory().getInstance().run(); // the monitor's timer first runs 10 s after start
        assertEquals(0, mbs.getAttribute(status, "StatusCode"));
        assertTrue((String) mbs.getAttribute(status, "StatusMessage"), ((String) mbs.getAttribute(status, "StatusMessage")).startsWith("Running"));

        ObjectName pool = new ObjectName("com.avast.cloud:type=MainThreadPool");
        ObjectName diagnostics = new ObjectName("com.avast.cloud:type=RequestDiagnostics,scope=127.0.0.1@" + port);
        assertEquals(4, mbs.getAttribute(pool, "CorePoolSize"));
        assertEquals(0L, mbs.getAttribute(diagnostics, "RequestCount"));

        for (int i = 0; i < 3; i++) {
            assertEquals(200, send(port, "GET", "/manifest", null));
        }
        assertEquals(200, send(port, "POST", "/files", "hello"));

        for (int i = 0; i < 50 && (Long) mbs.getAttribute(pool, "CompletedTaskCount") < 1; i++) {
            Thread.sleep(100);
        }
        assertTrue((Long) mbs.getAttribute(pool, "CompletedTaskCount") >= 1);
        // the one-way upload is answered before it runs and is not timed
        assertEquals(3L, mbs.getAttribute(diagnostics, "RequestCount"));
        @SuppressWarnings("unchecked")
        Map<Integer, Long> baskets = (Map<Integer, Long>) mbs.getAttribute(diagnostics, "AbsoluteDurationBaskets");
        long sum = 0;
        for (long count : baskets.values()) {
            sum += count;
        }
        assertEquals(3, sum);
        assertTrue((Long) mbs.getAttribute(diagnostics, "OpenedConnections") >= 1);

        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.getOutputStream().write(("GET /" + new String(new char[10000]).replace('\0', 'a') + " HTTP/1.1\r\n\r\n").getBytes("UTF-8"));
            socket.setSoTimeout(5000);
            socket.getInputStream().read();
        }
        for (int i = 0; i < 50 && (Long) mbs.getAttribute(diagnostics, "TotalErrors") < 1; i++) {
            Thread.sleep(100);
        }
        assertEquals(1L, mbs.getAttribute(diagnostics, "TotalErrors"));
        assertEquals(mbs.getAttribute(diagnostics, "OpenedConnections"), mbs.getAttribute(diagnostics, "ClosedConnections"));
    }

    private static int send(int port, String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setReadTimeout(5000);
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        int code = connection.getResponseCode();
        connection.getInputStream().close();
        return code;
    }
}

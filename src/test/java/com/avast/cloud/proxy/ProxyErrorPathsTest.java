package com.avast.cloud.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.avast.cloud.AvastClientInfo;
import com.avast.cloud.RequestContextImpl;
import com.avast.cloud.TestServers;
import com.avast.cloud.TestServers.Reply;
import com.avast.cloud.proto.Cloud;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A front and a tunnel stub (StubPipelineFactoryFactory + StubTransportFactory) from
 * src/test/resources/proxy-errors.xml; the stub runs StubTestHandler.
 */
public class ProxyErrorPathsTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static int stubPort;
    private static TestServers front;

    @BeforeClass
    public static void start() throws Exception {
        stubPort = TestServers.freePort();
        front = TestServers.start("src/test/resources/proxy-errors.xml", tmp.getRoot(), "stubPort=" + stubPort);
    }

    private static int calls(String path) {
        return StubTestHandler.CALLS.containsKey(path) ? StubTestHandler.CALLS.get(path).get() : 0;
    }

    @Test
    public void answersWithTheStubsReplyAndAttributes() throws Exception {
        Reply reply = front.send("/echo", "hello".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, reply.status);
        assertEquals("hello", new String(reply.body, StandardCharsets.UTF_8));
        assertEquals("seen", reply.header("X-Stub"));
    }

    @Test
    public void stubSignalsAndHandlerFailuresAreAnsweredOnce() throws Exception {
        // a Signal without payload thrown by the job
        assertEquals(400, front.send("/signal", new byte[]{1}).status);
        assertEquals(1, calls("/signal"));
        // a Signal thrown by the handler itself
        assertEquals(403, front.send("/fail", new byte[]{1}).status);
        assertEquals(1, calls("/fail"));
    }

    @Test
    public void timedOutTriesAreRetriedThenFail() throws Exception {
        long start = System.currentTimeMillis();
        Reply reply = front.send("/slow", new byte[]{1});
        long took = System.currentTimeMillis() - start;
        assertEquals(500, reply.status);
        // localTimeout 300, then 100 relax, then a second try of 300
        assertTrue("took " + took, took >= 700 && took < 1000);
        assertEquals(2, calls("/slow"));
    }

    @Test
    public void clientIdReachesTheStub() throws Exception {
        TunnelClientEndPointPool pool = new TunnelClientEndPointPool(new InetSocketAddress("127.0.0.1", stubPort), false, 1 << 20);
        AvastClientInfo client = new AvastClientInfo(new byte[]{1}, "client-7".getBytes(StandardCharsets.UTF_8), new InetSocketAddress("127.0.0.1", 1));
        RequestContextImpl context = new RequestContextImpl(new TunnelSession(client, null, null), 1, null, null, 0, "POST", "/client", null);
        byte[] answer = new ProxyRequestHandler(pool, false, 5000, 0, 0).handleRequest(context, ChannelBuffers.EMPTY_BUFFER).call().array();
        assertEquals("client-7", new String(answer, StandardCharsets.UTF_8));
    }

    private static RequestContextImpl context(String path, Map<String, Object> attributes) {
        AvastClientInfo client = new AvastClientInfo(new byte[]{1}, new byte[]{2}, new InetSocketAddress("127.0.0.1", 1));
        return new RequestContextImpl(new TunnelSession(client, null, null), 1, null, null, 0, "POST", path, attributes);
    }

    @Test
    public void lateReplyOfATimedOutRequestIsNotTheNextOnesAnswer() throws Exception {
        // invalidateOnTimeout is off: the tunnel of the timed out request is used again
        TunnelClientEndPointPool pool = new TunnelClientEndPointPool(new InetSocketAddress("127.0.0.1", stubPort), false, 1 << 20);
        try {
            new ProxyRequestHandler(pool, false, 300, 0, 0).handleRequest(context("/late", null), ChannelBuffers.copiedBuffer("first", StandardCharsets.UTF_8)).call();
            fail("timeout expected");
        } catch (TimeoutException expected) {
        }
        byte[] answer = new ProxyRequestHandler(pool, false, 5000, 0, 0).handleRequest(context("/late", null), ChannelBuffers.copiedBuffer("second", StandardCharsets.UTF_8)).call().array();
        assertEquals("second", new String(answer, StandardCharsets.UTF_8));
    }

    @Test
    public void stubReadsAttributesOfProjectAndJdkBaseClassesOnly() throws Exception {
        TunnelClientEndPointPool pool = new TunnelClientEndPointPool(new InetSocketAddress("127.0.0.1", stubPort), false, 1 << 20);
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("file", new File("x"));
        try {
            new ProxyRequestHandler(pool, false, 1000, 0, 0).handleRequest(context("/refused", attributes), ChannelBuffers.EMPTY_BUFFER).call();
            fail("no answer expected");
        } catch (Exception expected) {
        }
        assertEquals(0, calls("/refused"));
    }

    @Test
    public void gpbProxyAndGpbSelector() throws Exception {
        byte[] query = Cloud.CloudQueryMetadata.newBuilder().setCorrelationid(7).setQuerytype(3).build().toByteArray();
        Reply reply = front.send("/gpb", query);
        assertEquals(200, reply.status);
        assertArrayEquals(query, reply.body);

        assertEquals(200, front.send("/gpbdist", query).status);
        TestServers.await(() -> GPBTestHandler.CALLED.size() >= 2);
        Thread.sleep(200);
        // two of the three handlers take CloudQueryMetadata
        assertEquals(2, GPBTestHandler.CALLED.size());
        assertEquals(Cloud.CloudQueryMetadata.class, GPBTestHandler.CALLED.get(0).getRequestClass());
        assertEquals(Cloud.CloudQueryMetadata.class, GPBTestHandler.CALLED.get(1).getRequestClass());
    }
}

/*
 * Tests request streaming and streamed replies against one server started from
 * src/test/resources/http-streams.xml, and the stream handler's ordering rules called directly.
 * The Upload handler reports each callback as a string into the shared EVENTS queue. Tests read
 * those events back either all at once after the connection has ended, or one at a time with
 * bounded polls while an upload is still open. EVENTS is cleared before every test, so each test
 * sees only its own upload. ClientAddress answers with a long stream built from the client info
 * attribute.
 */
package com.avast.cloud;

import static com.avast.cloud.TestServers.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.avast.cloud.bigupload.BigUploadHandler;
import com.avast.cloud.bigupload.StreamHandler;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.util.CharsetUtil;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts src/test/resources/http-streams.xml: request streams into a BigUploadHandler, a chunked
 * reply from an InputStream and the X-Forwarded-For address in AvastClientInfo.
 */
public class HttpStreamsTest {

    /**
     * Static and thread-safe because server threads add events while the test thread polls them; a
     * timed poll lets a test wait for one callback.
     */
    static final BlockingQueue<String> EVENTS = new LinkedBlockingQueue<>();

    /** The user's upload handler: records each callback and replies with the whole upload. */
    public static class Upload extends BigUploadHandler {
        @Override
        protected StreamHandler createStreamHandler(String streamId, RequestContext requestContext) {
            return new StreamHandler() {
                final StringBuilder content = new StringBuilder();

                public void onBegin() { EVENTS.add("begin"); }

                // index counts the parts of one stream from 0. The test expects an empty part 0,
                // one part per chunk, then an empty last part, so hello and world arrive as 1 and
                // 2.
                public void handleMessage(long index, ChannelBuffer buffer) {
                    String part = buffer.toString(CharsetUtil.US_ASCII);
                    content.append(part);
                    EVENTS.add(index + ":" + part);
                }

                public Object onEnd() {
                    EVENTS.add("end");
                    // The whole upload, concatenated, becomes the single reply sent once the
                    // stream ends.
                    return ChannelBuffers.copiedBuffer(content, CharsetUtil.US_ASCII);
                }

                public void onTimeout() { EVENTS.add("timeout"); }

                public void onStreamInterrupt() { EVENTS.add("interrupt"); }
            };
        }
    }

    /** Streams the client's originating address, many times over. */
    public static class ClientAddress extends AbstractRequestHandler<ChannelBuffer, InputStream> {
        public ClientAddress() {
            super(false);
        }

        @Override
        protected InputStream handleRequest_(RequestContext context, ChannelBuffer request) throws Exception {
            // The test expects this originating address to be the first X-Forwarded-For entry, not
            // the socket's peer address.
            AvastClientInfo info = (AvastClientInfo) context.getAttributes().get("_avast_client_info_");
            return new ByteArrayInputStream(Strings.repeat(info.getOriginatingAddress().get().getHostAddress() + "\n", 2000).getBytes("US-ASCII"));
        }
    }

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static TestServers server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestServers.start("src/test/resources/http-streams.xml", tmp.getRoot());
    }

    @Before
    public void clearEvents() {
        EVENTS.clear();
    }

    @Test(timeout = 10000)
    public void chunkedReplyShowsForwardedAddress() throws Exception {
        TestServers.Reply client = server.send("/client", null, "X-Forwarded-For", "203.0.113.7, 10.0.0.1");
        assertEquals(200, client.status);
        // The reply comes from an InputStream and goes out chunked rather than with a
        // Content-Length.
        assertEquals("chunked", client.header("Transfer-Encoding"));
        assertEquals(Strings.repeat("203.0.113.7\n", 2000), new String(client.body, "US-ASCII"));
    }

    /** Answers 100 Continue, hands each part to the stream handler and replies once at the end. */
    @Test(timeout = 10000)
    public void uploadReachesStreamHandlerPartByPart() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", server.port)) {
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            // Only the head is sent. With Expect: 100-continue the client waits for the interim
            // reply before sending the body.
            out.write(("POST /upload HTTP/1.1\r\nHost: x\r\nExpect: 100-continue\r\nTransfer-Encoding: chunked\r\n\r\n").getBytes("US-ASCII"));
            // The interim reply has no body, so read is told not to read one; the status line is
            // stored under the empty header name.
            assertEquals("HTTP/1.1 100 Continue", read(in, false).header(""));
            // Two chunks of 5 and 6 bytes, then the zero-length chunk that ends the body.
            out.write("5\r\nhello\r\n6\r\n world\r\n0\r\n\r\n".getBytes("US-ASCII"));
            TestServers.Reply reply = read(in, true);
            assertEquals("HTTP/1.1 200 OK", reply.header(""));
            assertEquals("hello world", new String(reply.body, "US-ASCII"));
            // The server closes the connection after the reply, which reads as -1.
            assertEquals(-1, in.read());
        }
        // EVENTS is read only after the socket has closed, so all callbacks are in: part 0, one
        // part per chunk, part 3 and the end.
        assertEquals(Arrays.asList("begin", "0:", "1:hello", "2: world", "3:", "end"), new ArrayList<>(EVENTS));
    }

    @Test(timeout = 10000)
    public void droppedUploadInterruptsStream() throws Exception {
        // Closing the socket mid-upload, before the terminating chunk, must lead to
        // onStreamInterrupt.
        try (Socket socket = startUpload()) {
            assertEquals("1:hello", EVENTS.poll(5, TimeUnit.SECONDS));
        }
        assertEquals("interrupt", EVENTS.poll(5, TimeUnit.SECONDS));
    }

    /** readerChunksKeepAlive is 1 second: a stalled upload times out and its connection closes. */
    @Test(timeout = 10000)
    public void stalledUploadTimesOut() throws Exception {
        try (Socket socket = startUpload()) {
            assertEquals("1:hello", EVENTS.poll(5, TimeUnit.SECONDS));
            // Nothing more is sent, so after the keep-alive expires the handler gets onTimeout and
            // the server closes the socket.
            assertEquals("timeout", EVENTS.poll(5, TimeUnit.SECONDS));
            assertEquals(-1, socket.getInputStream().read());
        }
        // The timed-out stream must not also report an interrupt when its connection closes; the
        // 500 ms poll expects nothing.
        assertEquals(null, EVENTS.poll(500, TimeUnit.MILLISECONDS));
    }

    /**
     * Calls the handler directly with fake contexts. Part 0 opens stream s, and part 2 skips index
     * 1, so it must fail when its job is called. Part 1 of a stream that was never begun must fail
     * already in handleRequest, before any call.
     */
    @Test
    public void rejectsPartsOutOfOrder() throws Exception {
        Upload upload = new Upload();
        upload.handleRequest(part("s", 0), ChannelBuffers.EMPTY_BUFFER).call();
        try {
            upload.handleRequest(part("s", 2), ChannelBuffers.EMPTY_BUFFER).call();
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            upload.handleRequest(part("unknown", 1), ChannelBuffers.EMPTY_BUFFER);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    private static Socket startUpload() throws Exception {
        Socket socket = new Socket("127.0.0.1", server.port);
        // A 5 s read timeout bounds every read on this socket.
        socket.setSoTimeout(5000);
        // One 5-byte chunk with no end chunk, so the stream stays open.
        socket.getOutputStream().write("POST /upload HTTP/1.1\r\nHost: x\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n".getBytes("US-ASCII"));
        // Waiting for begin and the empty part 0 lets callers poll from "1:hello" on.
        assertEquals("begin", EVENTS.poll(5, TimeUnit.SECONDS));
        assertEquals("0:", EVENTS.poll(5, TimeUnit.SECONDS));
        return socket;
    }

    private static RequestContext part(String stream, long index) {
        DummyRequestContext context = new DummyRequestContext();
        // These two attributes name the stream and the part's index, the index as a decimal
        // string.
        context.attributes = new HashMap<String, Object>(ImmutableMap.of(
                "Request:RequestStream-UUID", stream, "Request:RequestStream-Index", String.valueOf(index)));
        return context;
    }
}

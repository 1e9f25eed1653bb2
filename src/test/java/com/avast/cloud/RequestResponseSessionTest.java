package com.avast.cloud;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/**
 * A handler's null result still goes through the response listener: empty body, its status and
 * Response: attributes. A returned buffer is sent from its reader index; a failing one-way job gets
 * only its "ok".
 */
public class RequestResponseSessionTest {

    public static class NullResultHandler extends AbstractRequestHandler<ChannelBuffer, ChannelBuffer> {
        public NullResultHandler() {
            super(false);
        }

        @Override
        protected ChannelBuffer handleRequest_(RequestContext requestContext, ChannelBuffer request) {
            // The status attribute replaces the default status even though no body comes back.
            requestContext.getAttributes().put(RequestResponseTransport.HTTP_RESPONSE_STATUS, 202);
            // An attribute with the header prefix becomes a reply header named by the rest of its
            // key, here X-Test.
            requestContext.getAttributes().put(RequestResponseTransport.HTTP_RESPONSE_HEADER_ATTR_PREFIX + "X-Test", "yes");
            return null;
        }
    }

    /** Answers the request body without its first 5 bytes, which it has read. */
    public static class SkippingHandler extends AbstractRequestHandler<ChannelBuffer, ChannelBuffer> {
        public SkippingHandler() {
            super(false);
        }

        @Override
        protected ChannelBuffer handleRequest_(RequestContext requestContext, ChannelBuffer request) {
            // Only bytes after the reader index are readable: for "skip:body" that leaves "body",
            // and Content-Length must count just those 4.
            request.skipBytes(5);
            return request;
        }
    }

    public static class FailingOneWayHandler extends AbstractRequestHandler<ChannelBuffer, ChannelBuffer> {
        public FailingOneWayHandler() {
            super(true, true);
        }

        @Override
        protected ChannelBuffer handleRequest_(RequestContext requestContext, ChannelBuffer request) {
            // The test expects this request to get only its "ok", with no second reply caused by
            // this exception.
            throw new IllegalStateException("one-way job fails");
        }
    }

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static TestServers client;

    /**
     * Builds a urlMappings element holding one UrlMapping bean: the pattern, plus a handler bean
     * named by its class.
     */
    private static String mapping(String pattern, Class<?> handler) {
        return "<urlMappings><bean class=\"com.avast.cloud.UrlMapping\"><pattern>" + pattern + "</pattern>"
                + "<handler><bean class=\"" + handler.getName() + "\"/></handler></bean></urlMappings>";
    }

    @BeforeClass
    public static void start() throws Exception {
        File config = tmp.newFile("session.xml");
        // ${port} is left for the launcher to fill from the properties file that start writes.
        Files.write(config.toPath(), ("<bean class=\"com.avast.netty.server.ServerConfig\"><pipelines>"
                + "<bean class=\"com.avast.cloud.TrainPipelineFactoryFactory\"><host>127.0.0.1</host><port>${port}</port>"
                + "<metricRegistry><bean class=\"com.codahale.metrics.MetricRegistry\"/></metricRegistry>"
                + "<transports><bean class=\"com.avast.cloud.UrlPatternMatchingTransportFactory\"><keepAlive>true</keepAlive>"
                + mapping("/null", NullResultHandler.class) + mapping("/skip", SkippingHandler.class)
                + mapping("/oneway", FailingOneWayHandler.class)
                + "</bean></transports></bean></pipelines></bean>").getBytes(StandardCharsets.UTF_8));
        client = TestServers.start(config.getPath(), tmp.getRoot());
    }

    @Test
    public void nullResultKeepsStatusAndHeaders() throws Exception {
        TestServers.Reply response = client.sendRaw("GET", "/null", new byte[0]);

        assertEquals(202, response.status);
        // The null result goes out as an empty body of length 0, while the status and header from
        // the attributes still apply.
        assertEquals("0", response.headers.get("content-length"));
        assertEquals("yes", response.headers.get("x-test"));
    }

    @Test
    public void contentLengthIsTheReadablePart() throws Exception {
        TestServers.Reply response = client.sendRaw("POST", "/skip", "skip:body".getBytes(StandardCharsets.UTF_8));

        // 9 request bytes minus the 5 skipped leaves 4.
        assertEquals("4", response.headers.get("content-length"));
        assertEquals("body", new String(response.body, StandardCharsets.UTF_8));
    }

    @Test
    public void failingOneWayJobIsAnsweredOnce() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", client.port)) {
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            // A raw socket keeps both requests on one connection, so a stray second reply from the
            // failing job would be read in place of the next request's reply.
            out.write("POST /oneway HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: 1\r\n\r\nx".getBytes(StandardCharsets.ISO_8859_1));
            TestServers.Reply ok = TestServers.read(in, true);
            assertEquals("ok", new String(ok.body, StandardCharsets.UTF_8));

            // the next reply on the connection is the next request's
            out.write("GET /null HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            // 202 is /null's status, so the reply read here belongs to the second request and no
            // leftover /oneway reply came before it.
            assertEquals(202, TestServers.read(in, true).status);
        }
    }
}

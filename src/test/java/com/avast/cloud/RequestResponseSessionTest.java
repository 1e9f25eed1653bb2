package com.avast.cloud;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jboss.netty.buffer.ChannelBuffer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/**
 * A handler's null result still goes through the response listener: empty body, its status and
 * Response: attributes.
 */
public class RequestResponseSessionTest {

    public static class NullResultHandler extends AbstractRequestHandler<ChannelBuffer, ChannelBuffer> {
        public NullResultHandler() {
            super(false);
        }

        @Override
        protected ChannelBuffer handleRequest_(RequestContext requestContext, ChannelBuffer request) {
            requestContext.getAttributes().put(RequestResponseTransport.HTTP_RESPONSE_STATUS, 202);
            requestContext.getAttributes().put(RequestResponseTransport.HTTP_RESPONSE_HEADER_ATTR_PREFIX + "X-Test", "yes");
            return null;
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void nullResultKeepsStatusAndHeaders() throws Exception {
        File config = tmp.newFile("null.xml");
        Files.write(config.toPath(), ("<bean class=\"com.avast.netty.server.ServerConfig\"><pipelines>"
                + "<bean class=\"com.avast.cloud.TrainPipelineFactoryFactory\"><host>127.0.0.1</host><port>${port}</port>"
                + "<metricRegistry><bean class=\"com.codahale.metrics.MetricRegistry\"/></metricRegistry>"
                + "<transports><bean class=\"com.avast.cloud.UrlPatternMatchingTransportFactory\"><keepAlive>true</keepAlive>"
                + "<urlMappings><bean class=\"com.avast.cloud.UrlMapping\"><pattern>/null</pattern>"
                + "<handler><bean class=\"" + NullResultHandler.class.getName() + "\"/></handler></bean></urlMappings>"
                + "</bean></transports></bean></pipelines></bean>").getBytes(StandardCharsets.UTF_8));
        TestServers client = TestServers.start(config.getPath(), tmp.getRoot());

        TestServers.Reply response = client.sendRaw("GET", "/null", new byte[0]);

        assertEquals(202, response.status);
        assertEquals("0", response.headers.get("content-length"));
        assertEquals("yes", response.headers.get("x-test"));
    }
}

/*
 * Starts a server from logging.xml with an events-file prefix in a temporary folder, calls /log
 * once, then checks both outlets of the message logger. The handler logs a CloudError and then a
 * plain string. The file at the prefix plus "0" must hold both. The partition function's handler
 * must see only the CloudError, which it records in a static queue the test polls.
 */
package com.avast.cloud.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.avast.cloud.AbstractRequestHandler;
import com.avast.cloud.ApplicationContext;
import com.avast.cloud.RequestContext;
import com.avast.cloud.RequestHandler;
import com.avast.cloud.TestServers;
import com.avast.cloud.part.PartitionFunction;
import com.avast.cloud.proto.Cloud.CloudError;
import com.avast.syringe.config.ConfigProperty;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An event a handler logs through the context's logger reaches the file spiller and, through
 * LogServerSpillerFactory's spiller, the handler its partition function picks.
 */
public class MessageLoggingTest {

    /**
     * Static because the server builds the partition function from configuration, and the test
     * holds no reference to it. The queue is the only link between that handler and the test.
     */
    static final BlockingQueue<Object> SPILLED = new LinkedBlockingQueue<Object>();

    public static class EventLoggingHandler extends AbstractRequestHandler<ChannelBuffer, ChannelBuffer> {
        /**
         * Injected from the context habitat, which gives the handler the application's message
         * logger.
         */
        @ConfigProperty(habitat = ConfigProperty.Habitat.CONTEXT)
        private ApplicationContext applicationContext;

        public EventLoggingHandler() {
            super(false);
        }

        @Override
        protected ChannelBuffer handleRequest_(RequestContext requestContext, ChannelBuffer request) {
            applicationContext.getMessageLogger().log(CloudError.newBuilder().setErrorCode(7).build());
            applicationContext.getMessageLogger().log("not a CloudError");
            return ChannelBuffers.EMPTY_BUFFER;
        }
    }

    public static class RecordingPartitionFunction implements PartitionFunction<CloudError, Void> {
        @Override
        public RequestHandler<CloudError, Void> getPartitionHandler(RequestContext requestContext, CloudError request) {
            // Builds a new handler for each event; it records the event and returns no answer.
            return new AbstractRequestHandler<CloudError, Void>(false) {
                @Override
                protected Void handleRequest_(RequestContext requestContext, CloudError event) {
                    SPILLED.add(event);
                    return null;
                }
            };
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void loggedEventReachesFileAndHandler() throws Exception {
        String prefix = tmp.getRoot().getAbsolutePath() + "/events-";
        TestServers server = TestServers.start("src/test/resources/logging.xml", tmp.getRoot(), "eventsPrefix=" + prefix);

        assertEquals(200, server.send("/log", null).status);

        // Waits up to 5 seconds, since the event reaches the partition handler apart from the
        // request's own reply.
        assertEquals(7, ((CloudError) SPILLED.poll(5, TimeUnit.SECONDS)).getErrorCode());
        File file = new File(prefix + 0);
        // A missing file is read as empty text, so the assertion below fails and shows the text
        // instead of throwing.
        String written = file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
        // "error_code: 7" is the CloudError in protobuf text form, and the plain string must
        // appear as well.
        assertTrue(written, written.contains("error_code: 7") && written.contains("not a CloudError"));
        // Nothing else arrived, so the plain string never reached the partition handler.
        assertEquals(0, SPILLED.size());
    }
}

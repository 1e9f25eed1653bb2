/*
 * Sends one POST to /C/ whose header carries three queries, and checks the single reply. The
 * request path encodes the header, and each entry gives a correlation id, a query type, and an
 * offset and length into the body. The reply's header lists one metadata entry per query, each
 * pointing at its slice of the reply body. A fresh server is started in its own temporary folder
 * for each test.
 */
package com.avast.cloud;

import com.avast.cloud.proto.Cloud.CloudError;
import com.avast.cloud.proto.Cloud.CloudQueryMetadata;
import com.avast.cloud.proto.Cloud.CloudResponseHeader;
import com.avast.cloud.test.CloudTestFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.avast.cloud.TestServers.ECHO;
import static com.avast.cloud.TestServers.entry;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A batch of queries to /C/ of examples/cloud.xml comes back in one reply, an unknown query type
 * as a CloudError.
 */
public class KeepAliveTransportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void answersBatchOfQueryTypesInOneReply() throws Exception {
        TestServers client = TestServers.start("examples/cloud.xml", tmp.getRoot());
        // 15 bytes: 3 zero bytes for the type 1 query at offset 0, then the 12-byte echo payload
        // at offset 3, which entry 11 names.
        byte[] body = new byte[15];
        System.arraycopy(ECHO, 0, body, 3, 12);
        // Entry 12 names type 99, which no handler serves, over the first byte.
        String path = TestServers.path("/C/", null, new byte[0],
                entry(10, 1, 0, 3), entry(11, CloudTestFactory.CLOUD_TEST_REQUEST_TYPE, 3, 12), entry(12, 99, 0, 1));

        TestServers.Reply response = client.sendRaw("POST", path, body);

        assertEquals(200, response.status);
        assertEquals("application/octet-stream", response.headers.get("content-type"));
        CloudResponseHeader header = TestServers.responseHeader(response.body);
        assertEquals(3, header.getMetadataCount());
        // Entries are matched by correlation id, not by their position in the list.
        for (CloudQueryMetadata entry : header.getMetadataList()) {
            byte[] result = TestServers.result(response.body, entry);
            if (entry.getCorrelationid() == 10) {
                assertEquals(1, entry.getQuerytype());
            } else if (entry.getCorrelationid() == 11) {
                assertArrayEquals(ECHO, result);
            } else {
                assertEquals(12, entry.getCorrelationid());
                // An unknown type comes back under the error query type, with a serialized
                // CloudError as its result.
                assertEquals(KeepAliveSession.ERROR_QUERY_TYPE, entry.getQuerytype());
                assertTrue(CloudError.parseFrom(result).getErrorMessage().toStringUtf8().contains("Unknown query type 99"));
            }
        }
    }
}

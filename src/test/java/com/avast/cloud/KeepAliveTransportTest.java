package com.avast.cloud;

import com.avast.cloud.proto.Cloud.CloudError;
import com.avast.cloud.proto.Cloud.CloudQueryMetadata;
import com.avast.cloud.proto.Cloud.CloudResponseHeader;
import com.avast.cloud.test.CloudTestFactory;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.avast.cloud.CloudClient.entry;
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
        CloudClient client = CloudClient.start("examples/cloud.xml", tmp.getRoot());
        byte[] echo = ByteBuffer.allocate(12).putInt(7).putLong(0).array();
        byte[] body = new byte[15];
        System.arraycopy(echo, 0, body, 3, 12);
        String path = CloudClient.path("/C/", null, new byte[0],
                entry(10, 1, 0, 3), entry(11, CloudTestFactory.CLOUD_TEST_REQUEST_TYPE, 3, 12), entry(12, 99, 0, 1));

        CloudClient.Response response = client.send("POST", path, body);

        assertEquals(200, response.status);
        assertEquals("application/octet-stream", response.headers.get("content-type"));
        ByteBuffer reply = ByteBuffer.wrap(response.body);
        byte[] headerBytes = new byte[reply.getShort()];
        reply.get(headerBytes);
        int start = reply.position();
        CloudResponseHeader header = CloudResponseHeader.parseFrom(headerBytes);
        assertEquals(3, header.getMetadataCount());
        for (CloudQueryMetadata result : header.getMetadataList()) {
            byte[] slice = Arrays.copyOfRange(response.body, start + result.getOffset(), start + result.getOffset() + result.getLength());
            if (result.getCorrelationid() == 10) {
                assertEquals(1, result.getQuerytype());
                assertEquals(0, slice.length);
            } else if (result.getCorrelationid() == 11) {
                assertArrayEquals(echo, slice);
            } else {
                assertEquals(12, result.getCorrelationid());
                assertEquals(KeepAliveSession.ERROR_QUERY_TYPE, result.getQuerytype());
                assertTrue(CloudError.parseFrom(slice).getErrorMessage().toStringUtf8().contains("Unknown query type 99"));
            }
        }
    }
}

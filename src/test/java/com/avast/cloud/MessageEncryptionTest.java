/*
 * Checks that examples/cloud.xml decrypts AES requests and encrypts replies, both on the /echo
 * path and in the cloud transports. Two kinds of key are used. A per-client key is the SHA-256 of
 * a shared secret followed by the 8-byte guid. A fixed 16-byte global key serves requests that
 * carry no guid. For /echo the guid travels in hex in X-Guid; for the transports it travels inside
 * the encoded request header. The server is started once, in a new temporary directory.
 */
package com.avast.cloud;

import com.avast.cloud.test.CloudTestFactory;
import com.avast.cloudutils.encryption.Encryption;
import com.avast.cloudutils.encryption.Encryption.EncryptionAlgorithm;

import java.io.EOFException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.avast.cloud.TestServers.ECHO;
import static com.avast.cloud.TestServers.entry;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * Encrypted requests to examples/cloud.xml: through the filter pair on POST /echo, and through the
 * keys of the cloud transports.
 */
public class MessageEncryptionTest {

    private static final Encryption AES = Encryption.getInstance(EncryptionAlgorithm.AES);
    private static final byte[] GUID = {1, 2, 3, 4, 5, 6, 7, 8};

    private static TestServers client;

    @BeforeClass
    public static void start() throws Exception {
        client = TestServers.start("examples/cloud.xml", Files.createTempDirectory("cloud").toFile());
    }

    /**
     * The digest covers the secret, then the guid, giving 32 bytes; the server must derive the
     * same key from the guid it receives.
     */
    private static byte[] guidKey() throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update("example-secret".getBytes(StandardCharsets.UTF_8));
        return sha.digest(GUID);
    }

    @Test
    public void filtersDecryptRequestAndEncryptReply() throws Exception {
        byte[] key = guidKey();
        // X-Encrypted names the algorithm and X-Guid selects the key. The reply comes back flagged
        // the same way and encrypted with the same key.
        TestServers.Reply response = client.sendRaw("POST", "/echo", AES.encrypt(ECHO, key),
                "X-Encrypted", "AES", "X-Guid", Hex.encodeHexString(GUID));
        assertEquals(200, response.status);
        assertEquals("AES", response.headers.get("x-encrypted"));
        assertArrayEquals(ECHO, AES.decrypt(response.body, key));

        // Without X-Encrypted the body passes through unchanged and the reply is not flagged.
        TestServers.Reply plain = client.sendRaw("POST", "/echo", ECHO);
        assertNull(plain.headers.get("x-encrypted"));
        assertArrayEquals(ECHO, plain.body);

        // Without a guid no key can be chosen. The server closes without replying, which readLine
        // reports as EOFException.
        try {
            client.sendRaw("POST", "/echo", AES.encrypt(ECHO, key), "X-Encrypted", "AES");
            fail("an encrypted request without a guid must be refused");
        } catch (EOFException expected) {
        }
    }

    @Test
    public void transportsDecryptWithTheirKeys() throws Exception {
        // The guid sits in the request header inside the path; the body is the encrypted 12-byte
        // payload, which the entry names at offset 0.
        String withGuid = TestServers.path("/N/", GUID, new byte[0], entry(1, CloudTestFactory.CLOUD_TEST_REQUEST_TYPE, 0, 12));
        TestServers.Reply response = client.sendRaw("POST", withGuid, AES.encrypt(ECHO, guidKey()), "X-Encrypted", "AES");
        assertEquals(200, response.status);
        // /N/ replies with the bare result, not wrapped in a response header.
        assertArrayEquals(ECHO, response.body);

        byte[] globalKey = Hex.decodeHex("000102030405060708090a0b0c0d0e0f".toCharArray());
        String noGuid = TestServers.path("/C/", null, new byte[0], entry(2, CloudTestFactory.CLOUD_TEST_REQUEST_TYPE, 0, 12));
        // A /C/ request without a guid must be decrypted with the global key.
        response = client.sendRaw("POST", noGuid, AES.encrypt(ECHO, globalKey), "X-Encrypted", "AES");
        assertEquals(200, response.status);
        // /C/ puts its response header before the results, so the payload is cut out through
        // metadata entry 0.
        assertArrayEquals(ECHO, TestServers.result(response.body, TestServers.responseHeader(response.body).getMetadata(0)));
    }
}

package com.avast.cloud;

import com.avast.cloudutils.encryption.Encryption;
import com.avast.cloudutils.encryption.Encryption.EncryptionAlgorithm;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.http.HttpMessage;
import org.jboss.netty.handler.codec.http.HttpRequest;

/**
 * Decrypts cloud request payloads. A message is encrypted when it carries the header
 * {@link #ENCRYPTED_HEADER}; its AES key is SHA-256(secret + guid) when a secret is set and the
 * guid is not empty, else the global key. Messages without the header pass unchanged.
 */
public class MessageEncryption {

    public static final String ENCRYPTED_HEADER = "X-Encrypted";

    /**
     * The client's guid in hex, read by the encryption filters (the cloud transports take the guid
     * from the cloud request header).
     */
    public static final String GUID_HEADER = "X-Guid";

    private static volatile byte[] globalKey;

    private static volatile byte[] superSecret;

    /**
     * Keys of the cloud transports (NoKeepAliveTransportFactory and its subclasses); null leaves a
     * key as it is.
     */
    static void setKeys(String globalEncKeyHex, String secret) throws Exception {
        if (globalEncKeyHex != null) {
            globalKey = fromHex(globalEncKeyHex);
        }
        if (secret != null) {
            superSecret = secret.getBytes(StandardCharsets.UTF_8);
        }
    }

    public static ChannelBuffer decryptMsg(HttpRequest request, ChannelBuffer content, byte[] guid) throws Exception {
        if (!isEncrypted(request)) {
            return content;
        }
        return crypt(false, content, key(guid, globalKey, superSecret));
    }

    public static boolean isEncrypted(HttpMessage message) {
        return message.headers().contains(ENCRYPTED_HEADER);
    }

    public static byte[] key(byte[] guid, byte[] globalKey, byte[] secret) throws Exception {
        if (secret == null || guid == null || guid.length == 0) {
            return globalKey;
        }
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(secret);
        return sha.digest(guid);
    }

    public static ChannelBuffer crypt(boolean encrypt, ChannelBuffer content, byte[] key) throws Exception {
        byte[] bytes = new byte[content.readableBytes()];
        content.getBytes(content.readerIndex(), bytes);
        Encryption aes = Encryption.getInstance(EncryptionAlgorithm.AES);
        return ChannelBuffers.wrappedBuffer(encrypt ? aes.encrypt(bytes, key) : aes.decrypt(bytes, key));
    }

    public static byte[] guidOf(HttpMessage message) throws Exception {
        return fromHex(message.headers().get(GUID_HEADER));
    }

    /**
     * null for null or blank text.
     */
    public static byte[] fromHex(String hex) throws Exception {
        return hex == null || hex.trim().isEmpty() ? null : Hex.decodeHex(hex.trim().toCharArray());
    }
}

/*
 * Filter placed around a transport. On the way in it records the key of each encrypted request in
 * the exchange's local properties; on the way out it encrypts the HTTP reply with that key. The
 * key comes from MessageEncryption.key, using the X-Guid header, the global key and the secret, as
 * the decryption filter also does. filterRequest must run before filterResponse for the same
 * exchange, because the key travels only through localProps.
 */
package com.avast.cloud.enc;

import com.avast.cloud.Connection;
import com.avast.cloud.Transport;
import com.avast.cloud.TransportContext;
import com.avast.cloud.TransportFilter;
import com.avast.cloud.TransportFilterFactory;
import com.avast.syringe.config.ConfigProperty;

import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;

import static com.avast.cloud.MessageEncryption.*;

/**
 * Encrypts the reply to an encrypted request (see MessageEncryption) with the request's key.
 * Replies to plain requests pass unchanged.
 */
public class MessageEncryptionFilterFactory extends TransportFilterFactory {

    @ConfigProperty(optional = true)
    private String globalEncKeyHex;

    @ConfigProperty(optional = true)
    private String superSecretHex;

    @Override
    protected Transport createTransportFilter(TransportContext transportContext, Transport transport) throws Exception {
        // Absent or blank hex settings become null keys; with no secret, every request uses the
        // global key.
        return new MessageEncryptionFilter(transport, fromHex(globalEncKeyHex), fromHex(superSecretHex));
    }

    public static class MessageEncryptionFilter extends TransportFilter {
        /**
         * Name under which the request's key is kept in localProps between the request pass and
         * the response pass.
         */
        private static final String KEY = "key";
        private final byte[] globalKey;
        private final byte[] secret;

        public MessageEncryptionFilter(Transport transport, byte[] globalKey, byte[] secret) {
            super(transport);
            this.globalKey = globalKey;
            this.secret = secret;
        }

        @Override
        protected Object filterRequest(Object request, Connection connection, Map<String, Object> attributes, Map<String, Object> localProps) throws Exception {
            HttpRequest httpRequest = (HttpRequest) request;
            if (isEncrypted(httpRequest)) {
                // guidOf gives null when X-Guid is missing or blank, and key then falls back to
                // the global key.
                localProps.put(KEY, key(guidOf(httpRequest), globalKey, secret));
            }
            return request;
        }

        @Override
        protected Object filterResponse(Object response, Connection connection, Map<String, Object> localProps) throws Exception {
            byte[] key = (byte[]) localProps.get(KEY);
            // No stored key means the request was plain, so the reply is left as it is; responses
            // that are not HttpResponse also pass unchanged.
            if (key != null && response instanceof HttpResponse) {
                HttpResponse httpResponse = (HttpResponse) response;
                ChannelBuffer encrypted = crypt(true, httpResponse.getContent(), key);
                httpResponse.setContent(encrypted);
                // The length is reset because the ciphertext length differs from the plain length;
                // the header then marks the reply as encrypted for the client.
                HttpHeaders.setContentLength(httpResponse, encrypted.readableBytes());
                httpResponse.headers().set(ENCRYPTED_HEADER, "AES");
            }
            return response;
        }
    }
}

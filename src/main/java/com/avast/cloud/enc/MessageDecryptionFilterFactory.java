package com.avast.cloud.enc;

import com.avast.cloud.Connection;
import com.avast.cloud.Signal;
import com.avast.cloud.Transport;
import com.avast.cloud.TransportContext;
import com.avast.cloud.TransportFilter;
import com.avast.cloud.TransportFilterFactory;
import com.avast.syringe.config.ConfigProperty;

import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;

import static com.avast.cloud.MessageEncryption.*;

/**
 * Decrypts the content of encrypted requests (see MessageEncryption) before the wrapped transport
 * sees them. Wrap it in a MessageEncryptionFilterFactory to encrypt the replies.
 */
public class MessageDecryptionFilterFactory extends TransportFilterFactory {

    @ConfigProperty(optional = true)
    private String globalEncKeyHex;

    @ConfigProperty(optional = true)
    private String superSecretHex;

    /**
     * Refuse an encrypted request without a guid instead of decrypting it with the global key.
     */
    @ConfigProperty(optional = true)
    private boolean checkGuidPresence;

    @Override
    protected Transport createTransportFilter(TransportContext transportContext, Transport transport) throws Exception {
        return new MessageDecryptionFilter(transport, fromHex(globalEncKeyHex), fromHex(superSecretHex), checkGuidPresence);
    }

    public static class MessageDecryptionFilter extends TransportFilter {
        private final byte[] globalKey;
        private final byte[] secret;
        private final boolean checkGuidPresence;

        public MessageDecryptionFilter(Transport transport, byte[] globalKey, byte[] secret, boolean checkGuidPresence) {
            super(transport);
            this.globalKey = globalKey;
            this.secret = secret;
            this.checkGuidPresence = checkGuidPresence;
        }

        /**
         * The decrypted request loses its mark, so the wrapped transport takes it as plain.
         */
        @Override
        protected Object filterRequest(Object request, Connection connection, Map<String, Object> attributes, Map<String, Object> localProps) throws Exception {
            HttpRequest httpRequest = (HttpRequest) request;
            if (isEncrypted(httpRequest)) {
                byte[] guid = guidOf(httpRequest);
                if (checkGuidPresence && guid == null) {
                    throw new Signal(400, "Missing guid");
                }
                ChannelBuffer plain = crypt(false, httpRequest.getContent(), key(guid, globalKey, secret));
                httpRequest.setContent(plain);
                HttpHeaders.setContentLength(httpRequest, plain.readableBytes());
                httpRequest.headers().remove(ENCRYPTED_HEADER);
            }
            return request;
        }
    }
}

package com.avast.cloud;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.handler.codec.http.HttpRequest;

/**
 * Decrypts cloud request payloads.
 */
public class MessageEncryption {

    public static ChannelBuffer decryptMsg(HttpRequest request, ChannelBuffer content, byte[] guid) throws Exception {
        return content;
    }
}

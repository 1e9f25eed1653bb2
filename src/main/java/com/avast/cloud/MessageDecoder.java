/*
 * Static helpers that turn request payloads into protobuf messages and responses back into bytes,
 * choosing binary protobuf or JSON per request. getFormat reads the format from the request
 * attributes and defaults to GPB. decode copies the payload and either merges binary bytes into a
 * fresh builder or converts JSON through GPBUtils. encodeResponse does the reverse and, for JSON,
 * also sets response attributes for the format and content type.
 */
package com.avast.cloud;

import com.avast.utils.gpb.GPBUtils;
import com.google.protobuf.ByteString;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import org.apache.commons.codec.binary.Hex;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Object that provides means for translating from external types to GPB, depending on requested encoding.
 */
public class MessageDecoder {

    public enum MessageFormat {
        GPB, JSON;
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(MessageDecoder.class);
    public static final String FORMAT_HEADER = "x-message-format";
    private static final String GPB = "gpb";
    private static final String JSON = "json";
    private static final String JSON_CONTENT_TYPE = "application/json";
    private static final MessageFormat DEFAULT_MESSAGE_FORMAT = MessageFormat.GPB;
    /**
     * Request attribute key carrying the client's declared format, i.e. the x-message-format
     * header with a Request: prefix.
     */
    private static final String attrib = "Request:x-message-format";

    /**
     * All members are static, and throwing here blocks even reflective instantiation.
     */
    private MessageDecoder() {
        throw new IllegalStateException("Can't create instance!");
    }

    public static ChannelBuffer encodeResponse(Message response, RequestContext context) {
        MessageFormat format = getFormat(context);
        switch (format) {
        case GPB:
            // Binary replies set no response attributes, leaving the content type to the caller.
            return ChannelBuffers.wrappedBuffer(response.toByteArray());
        case JSON:
            try {
                // The JSON attributes are set before conversion. Any checked failure from
                // conversion or UTF-8 encoding is rethrown unchecked.
                context.getAttributes().put("Response:Content-Type", JSON_CONTENT_TYPE);
                context.getAttributes().put("Response:x-message-format", JSON);
                return ChannelBuffers.wrappedBuffer(gpb2json(response).getBytes("UTF-8"));
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        default:
            throw new IllegalArgumentException("Unknown format " + format);
        }
    }

    public static MessageFormat getFormat(RequestContext context) {
        if (LOGGER.isDebugEnabled())
            LOGGER.debug(context.getAttributes() + "");
        // Exact lookup first. The loop is a fallback for keys stored in different case, such as
        // request:X-Message-Format. If several keys match, the last one iterated wins.
        Object h = context.getAttributes().get(attrib);
        if (h == null) {
            for (String hh : context.getAttributes().keySet()) {
                if (attrib.equalsIgnoreCase(hh)) {
                    h = context.getAttributes().get(hh);
                }
            }
            // A missing attribute means binary protobuf.
            if (h == null) {
                LOGGER.debug("Declared header: " + h);
                return DEFAULT_MESSAGE_FORMAT;
            }
        }

        // A value that is not a String fails this cast with ClassCastException.
        String header = (String) h;

        LOGGER.debug("Declared header: " + header);
        header = header.toLowerCase();
        // Matching ignores case, so GPB, Gpb and gpb all select GPB. Any other value throws rather
        // than falling back to the default.
        if (header.equalsIgnoreCase(GPB)) {
            return MessageFormat.GPB;
        } else if (header.equalsIgnoreCase(JSON)) {
            return MessageFormat.JSON;
        } else {
            throw new IllegalArgumentException("Unknown x-message-format value: " + header);
        }
    }

    public static <E extends Message> E decode(E prototype, ChannelBuffer payload, RequestContext context) {
        // The payload's readable bytes are copied into an immutable ByteString before parsing.
        ByteString bs = ByteString.copyFrom(payload.toByteBuffer());
        MessageFormat format = getFormat(context);
        switch (format) {
        case GPB:
            // Without a registry, binary extension fields are kept as unknown fields rather than
            // parsed.
            return processGPB(prototype, bs, null);
        case JSON:
            return processJSON(prototype, bs);
        default:
            throw new IllegalArgumentException("Unknown format " + format);
        }
    }

    /**
     * Same as the three-argument decode, except binary input is parsed with the given registry so
     * extensions are recognised. JSON input ignores the registry.
     */
    public static <E extends Message> E decode(E prototype, ChannelBuffer payload, RequestContext context, ExtensionRegistry registry) {
        ByteString bs = ByteString.copyFrom(payload.toByteBuffer());
        MessageFormat format = getFormat(context);
        switch (format) {
        case GPB:
            return processGPB(prototype, bs, registry);
        case JSON:
            return processJSON(prototype, bs);
        default:
            throw new IllegalArgumentException("Unknown format " + format);
        }
    }

    private static <E extends Message> E processJSON(E prototype, ByteString bs) {
        String jsonS = bs.toStringUtf8();
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Original JSON query:\n" + jsonS);
        try {
            E fromJSON = (E) GPBUtils.createGPBFromJSON(jsonS, prototype);
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("Translated to GPB " + fromJSON);
            return fromJSON;
        } catch (Exception ex) {
            // The full JSON text is logged for diagnosis before the error is rethrown unchecked.
            LOGGER.error("Error parsing message " + prototype.getClass() + " from " + jsonS + "", ex);
            throw new RuntimeException("Error parsing message", ex);
        }
    }

    private static <E extends Message> E processGPB(E prototype, ByteString bs, ExtensionRegistry registry) {
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Original GPB query:\n" + Hex.encodeHexString(bs.toByteArray()));
        try {
            if (registry != null) {
                // Starting from the default instance means fields set on the prototype itself are
                // not carried over; only the payload's fields appear in the result.
                return (E) prototype.getDefaultInstanceForType().toBuilder().mergeFrom(bs, registry).build();
            }
            return (E) prototype.getDefaultInstanceForType().toBuilder().mergeFrom(bs).build();
        } catch (InvalidProtocolBufferException ex) {
            LOGGER.error("Error parsing msg " + prototype.getClass() + " from " + bs, ex);
            throw new RuntimeException("Error parsing message", ex);
        }
    }

    private static String gpb2json(Message response) throws Exception {
        return GPBUtils.gpbToJSON(response);
    }
}

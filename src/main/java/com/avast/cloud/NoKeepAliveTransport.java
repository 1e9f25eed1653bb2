package com.avast.cloud;

import com.avast.cloud.proto.Cloud.CloudRequestHeader;

import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;

/**
 * One cloud request per HTTP exchange: {@code GET|POST /N/<base64: short, short header length,
 * CloudRequestHeader[, payload for GET]>}. The first metadata entry of the header gives the query
 * type; the payload (the body of a POST) goes to that handler and its result is the reply.
 */
public class NoKeepAliveTransport extends RequestResponseTransport {
    public static final String NO_KEEP_ALIVE_PREFIX = "/N/";

    private final boolean keepAlive;

    public NoKeepAliveTransport(TransportContext transportContext, boolean keepAlive) {
        super(NO_KEEP_ALIVE_PREFIX, null, transportContext);
        this.keepAlive = keepAlive;
    }

    @Override
    protected RequestBuilder getRequestBuilder(Connection connection, String uriPath, HttpRequest request, Map<String, Object> attributes, Object match) throws Exception {
        ChannelBuffer decoded = decodePath(uriPath, NO_KEEP_ALIVE_PREFIX);
        decoded.readShort();
        byte[] headerBytes = new byte[decoded.readShort()];
        decoded.readBytes(headerBytes);
        CloudRequestHeader header = CloudRequestHeader.parseFrom(headerBytes);

        ChannelBuffer content = HttpMethod.POST.equals(request.getMethod()) ? request.getContent() : ChannelBuffers.wrappedBuffer(decoded);
        request.setContent(MessageEncryption.decryptMsg(request, content, header.getGuid().toByteArray()));

        return new RequestBuilder().
                setGuid(header.getGuid().toByteArray()).
                setQueryType(header.getMetadataCount() > 0 ? header.getMetadata(0).getQuerytype() : 0).
                setKeepAlive(keepAlive);
    }
}

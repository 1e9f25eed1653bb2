/*
 * Concrete transport that matches requests by path prefix and routes every one with the same
 * builder, carrying a fixed 16-byte guid and the query type given at construction.
 */
package com.avast.cloud;

import java.util.List;
import java.util.Map;

import org.jboss.netty.handler.codec.http.HttpRequest;

public class RequestResponseTransportImpl extends RequestResponseTransport {

    private static final byte[] DEFAULT_GUID = new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};

    /**
     * Built once and returned for every request; the base class only reads its fields.
     */
    private final RequestBuilder requestBuilder;

    public RequestResponseTransportImpl(String prefix, short queryType, List<String> requestHeadersAsAttributes, TransportContext transportContext) {
        super(prefix, requestHeadersAsAttributes, transportContext);
        this.requestBuilder = new RequestBuilder().setGuid(DEFAULT_GUID).setQueryType(queryType);
    }

    public RequestResponseTransportImpl(String prefix, short queryType, TransportContext transportContext) {
        super(prefix, null, transportContext);
        this.requestBuilder = new RequestBuilder().setGuid(DEFAULT_GUID).setQueryType(queryType);
    }

    @Override
    protected RequestBuilder getRequestBuilder(Connection connection, String uriPath, HttpRequest request, Map<String, Object> attributes, Object match) throws Exception {
        return requestBuilder;
    }

}

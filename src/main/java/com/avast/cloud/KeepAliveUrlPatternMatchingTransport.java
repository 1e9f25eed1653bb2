package com.avast.cloud;

import java.util.List;
import java.util.Map;

import org.jboss.netty.handler.codec.http.HttpRequest;

/**
 * A slightly non-standard transport. Delegates to other transport which must support QueryType.
 *
 * URLs are really just way to determine which transport and which option of the transport to provide.
 */
public class KeepAliveUrlPatternMatchingTransport extends UrlPatternMatchingTransport {

    /**
     * Every mapping must carry a query type, because each request is routed by query type and
     * handler.
     */
    public KeepAliveUrlPatternMatchingTransport(List<UrlMapping> mappings, TransportContext transportContext) {
        super(mappings, transportContext, true);
    }

    @Override
    protected RequestResponseTransport.RequestBuilder getRequestBuilder(Connection connection, String uriPath, HttpRequest request,
            Map<String, Object> attributes, Object match) throws Exception {
        // The match object must be the MatchResult produced when the URL was matched. The method
        // and path come from that match; the query type and handler come from the matched mapping.
        MatchResult matchResult = (MatchResult) match;
        UrlMapping mapping = matchResult.mapping;

        // Every request built here is marked keep-alive.
        return new RequestResponseTransport.RequestBuilder()
                .setMethod(matchResult.method)
                .setQueryType(mapping.getQueryType())
                .setHandler(mapping.getHandler())
                .setPath(matchResult.path)
                .setKeepAlive(true);
    }
}

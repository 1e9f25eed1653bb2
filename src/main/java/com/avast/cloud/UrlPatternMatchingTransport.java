/*
 * Routes HTTP requests by a list of URL mappings: matchPrefix picks the first mapping, in list
 * order, whose method filter accepts the request and whose pattern matches the whole path, and
 * getRequestBuilder turns that match into a RequestBuilder with the mapping's query type and
 * handler, the extracted path and this transport's keep-alive flag. Channel events go to the
 * handlers of all mappings.
 */
package com.avast.cloud;

import com.avast.cloud.events.CloudEvent;
import com.avast.cloud.events.EventJob;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;

/**
 * A transport that determines whether to use {@see com.avast.cloud.RequestHandler} using a table of URL pattern.
 *
 */
public class UrlPatternMatchingTransport extends RequestResponseTransport {
    private final List<UrlMapping> mappings;
    private final boolean keepAlive;

    public UrlPatternMatchingTransport(List<UrlMapping> mappings, TransportContext transportContext, boolean keepAlive) {
        super(transportContext);
        this.mappings = mappings;
        this.keepAlive = keepAlive;
    }

    /**
     * Carries a match from matchPrefix to getRequestBuilder.
     */
    static class MatchResult {
        final UrlMapping mapping;
        final String path;
        final String method;

        MatchResult(UrlMapping mapping, String path, String method) {
            this.method = method;
            this.mapping = mapping;
            this.path = path;
        }
    }

    @Override
    protected Object matchPrefix(Connection connection, HttpRequest request, String uriPath) {
        for (UrlMapping mapping: mappings) {
            HttpMethod httpMethod = mapping.getHttpMethod();
            if (httpMethod != null && !httpMethod.equals(request.getMethod())) {
                // reject pattern if HTTP method doesn't match
                continue;
            }

            Pattern pattern = mapping.getCompiledPattern();
            Matcher matcher = pattern.matcher(uriPath);
            // matches() requires the whole path to fit, not just a prefix.
            if (matcher.matches()) {
                String path;
                // Only group 1 is used: pattern /api/(.*) on /api/users gives path users, while
                // /status without groups gives /status. An optional group that did not take part,
                // as /a(/b)? on /a, gives a null path.
                if (matcher.groupCount() > 0) {
                    path = matcher.group(1);
                } else {
                    path = uriPath;
                }

                return new MatchResult(mapping, path, request.getMethod().getName());
            }
        }
        return null;
    }

    @Override
    protected RequestBuilder getRequestBuilder(Connection connection, String uriPath, HttpRequest request, Map<String, Object> attributes, Object match) throws Exception {
        // The cast relies on match being the MatchResult returned by matchPrefix.
        MatchResult matchResult = (MatchResult) match;
        UrlMapping mapping = matchResult.mapping;

        return new RequestBuilder().
                setMethod(matchResult.method).
                setQueryType(mapping.getQueryType()).
                setHandler(mapping.getHandler()).
                setKeepAlive(keepAlive).
                setPath(matchResult.path);
    }

    @Override
    public List<EventJob> channelEvent(CloudEvent e, Connection connection) {
        // Mappings configured only with a query type contribute a null handler, which the utility
        // skips.
        List<RequestHandler<ChannelBuffer, ChannelBuffer>> handlers = new LinkedList<>();
        for(UrlMapping mapping: mappings) {
            handlers.add(mapping.getHandler());
        }
        return TransportUtils.channelEvent(handlers, e, connection);
    }
}

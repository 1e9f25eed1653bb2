/*
 * One routing rule: an optional HTTP method, a regular expression for the URL path, and a query
 * type and/or handler. init validates the configured values and derives httpMethod and
 * compiledPattern, which stay null until it runs.
 */
package com.avast.cloud;

import com.avast.syringe.config.ConfigProperty;
import com.google.common.base.Preconditions;

import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.handler.codec.http.HttpMethod;

public class UrlMapping {
    // HTTP Method
    @ConfigProperty(optional = true)
    private String method;
    private HttpMethod httpMethod;

    // URL pattern
    @ConfigProperty
    private String pattern;
    private Pattern compiledPattern;
    
    @ConfigProperty(optional = true)
    private int queryType;

    @ConfigProperty(optional = true)
    private RequestHandler<ChannelBuffer, ChannelBuffer> handler;

    public String getMethod() {
        return method;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public String getPattern() {
        return pattern;
    }

    public Pattern getCompiledPattern() {
        return compiledPattern;
    }

    public int getQueryType() {
        return queryType;
    }

    public RequestHandler<ChannelBuffer, ChannelBuffer> getHandler() {
        return handler;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public void setQueryType(int queryType) {
        this.queryType = queryType;
    }

    public void setHandler(RequestHandler<ChannelBuffer, ChannelBuffer> handler) {
        this.handler = handler;
    }

    @PostConstruct
    public void init() {
        // Either a non-zero query type or a handler is required; a mapping with queryType 0 and no
        // handler fails with IllegalArgumentException.
        Preconditions.checkArgument(queryType != 0 || handler != null, "Query type or handler must be specified");
        Preconditions.checkNotNull(pattern, "URL pattern is null");
        // An invalid regular expression throws PatternSyntaxException here rather than at match
        // time.
        compiledPattern = Pattern.compile(pattern);
        // A null method leaves httpMethod null, which the matching transport treats as any method.
        if (method != null) {
            httpMethod = HttpMethod.valueOf(method);
        } else {
            httpMethod = null;
        }
    }
}

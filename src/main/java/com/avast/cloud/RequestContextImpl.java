/*
 * Holds one request's data exactly as the caller built it; every getter returns what the
 * constructor stored, except getOriginalUri, which parses the stored text on each call.
 */
package com.avast.cloud;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The attributes map is kept by reference: what a handler puts there is what the transport reads.
 */
public class RequestContextImpl implements RequestContext {

    private final Session session;
    private final long requestId;
    private final Map<String, List<String>> parameters;
    private final String uri;
    private final int localPort;
    private final String method;
    private final String path;
    private final Map<String, Object> attributes;

    public RequestContextImpl(Session session, long requestId, Map<String, List<String>> parameters, String uri,
                              int localPort, String method, String path, Map<String, Object> attributes) {
        this.session = session;
        this.requestId = requestId;
        this.parameters = parameters;
        this.uri = uri;
        this.localPort = localPort;
        this.method = method;
        this.path = path;
        // A null map becomes a fresh HashMap, so handlers can always put attributes; a non-null
        // map is kept as given, not copied.
        this.attributes = attributes == null ? new HashMap<String, Object>() : attributes;
    }

    @Override
    public long getRequestId() {
        return requestId;
    }

    @Override
    public Session getSession() {
        return session;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public URI getOriginalUri() {
        // URI.create throws IllegalArgumentException for text that is not a valid URI, and null
        // text gives null; each call builds a new URI object.
        return uri == null ? null : URI.create(uri);
    }

    /**
     * Not part of RequestContext, so callers need the concrete type to read the local port.
     */
    public int getLocalPort() {
        return localPort;
    }

    @Override
    public Map<String, List<String>> getParameters() {
        return parameters;
    }

    @Override
    public Map<String, Object> getAttributes() {
        return attributes;
    }
}

/*
 * RequestContext backed by public fields that callers set directly; each getter returns its field
 * unchanged.
 */
package com.avast.cloud;

import java.net.URI;
import java.util.List;
import java.util.Map;

public class DummyRequestContext implements RequestContext {

    /**
     * Fields start as 0 or null, so getters for fields never set return those values.
     */
    public long requestID;
    public Session session;
    public String method;
    public String path;
    public Map<String, List<String>> parameters;
    public Map<String, Object> attributes;
    public URI uri;

    @Override
    public long getRequestId() {
        return requestID;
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
        return uri;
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

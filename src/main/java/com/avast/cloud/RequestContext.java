/*
 * Read-only view a handler gets of the request it serves: request id, session, HTTP method, path,
 * original URI, query parameters and an attribute map that handlers and the transport share. NULL
 * is a fixed context for code that runs without a request.
 */
package com.avast.cloud;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * What a handler knows of the request it serves.
 */
public interface RequestContext {

    long getRequestId();

    Session getSession();

    String getMethod();

    String getPath();

    URI getOriginalUri();

    Map<String, List<String>> getParameters();

    Map<String, Object> getAttributes();

    /**
     * A context without a request: its session has no client info and id 0.
     */
    RequestContext NULL = new DummyRequestContext() {
        {
            // Collections.emptyMap is immutable, so a put into the attributes of NULL throws
            // UnsupportedOperationException.
            attributes = Collections.emptyMap();
            session = new Session() {
                public long getSessionId() {
                    return 0;
                }

                public AvastClientInfo getClientInfo() {
                    return null;
                }

                // The session of NULL cannot run tasks; each call fails at once and nothing is
                // queued.
                public <T> Future<T> submitTask(Callable<T> task) {
                    throw new UnsupportedOperationException();
                }

                // Closing the session of NULL does nothing, so it can be closed any number of
                // times.
                public void close() throws IOException {
                }
            };
        }
    };
}

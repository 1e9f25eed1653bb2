/*
 * Wraps a handler factory and puts off creating the real handler until the first request or
 * getRequestHandler call, then forwards every handleRequest to that single instance.
 */
package com.avast.cloud;

/**
 * Request handler that instantiates the delegate handler lazily.
 */
public class LazyRequestHandler implements RequestHandler {

    private final RequestHandlerFactory<?,?> requestHandlerFactory;
    private RequestHandler requestHandler;

    public LazyRequestHandler(RequestHandlerFactory requestHandlerFactory) {
        this.requestHandlerFactory = requestHandlerFactory;
    }

    @Override
    public RequestJob handleRequest(RequestContext requestContext, Object request) throws Exception {
        return getRequestHandler().handleRequest(requestContext, request);
    }

    public void initialize() throws Exception {
        requestHandler = requestHandlerFactory.getInstance();
    }

    public RequestHandlerFactory getRequestHandlerFactory() {
        return requestHandlerFactory;
    }

    public RequestHandler getRequestHandler () {
    	// Double-checked locking: the outer test skips the lock once the handler exists, and the
    	// inner test stops two racing threads from both calling the factory.
    	if (requestHandler == null) {
    		synchronized(this) {
    			if (requestHandler == null) {
    				try {
    					initialize();
    				} catch(Exception e) {
    					// Factory failures become unchecked here. The field keeps its null value,
    					// so a later call tries the factory again.
    					throw new IllegalStateException("cannot lazy initialize request handler", e);
    				}
    			}
    		}
    	}
    	return requestHandler;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || requestHandlerFactory.getClass() != o.getClass()) return false;
        return requestHandlerFactory.equals(o);
    }

    @Override
    public int hashCode() {
        return getRequestHandler() != null ? getRequestHandler().hashCode() : 0;
    }
}

/*
 * A selector that returns the exact list of handlers it was given, so every request reaches all
 * configured handlers.
 */
package com.avast.cloud.dist;

import com.avast.cloud.RequestContext;
import com.avast.cloud.RequestHandler;

import java.util.List;

/**
 * Distribution selector routing request to all handlers.
 */
public class BroadcastSelector<REQUEST> implements DistributionSelector<REQUEST> {
    @Override
    public List<RequestHandler<? super REQUEST, ?>> filterHandlers(RequestContext requestContext, List<RequestHandler<? super REQUEST, ?>> inputHandlers,
                                                                   REQUEST request) throws Exception {
        return inputHandlers;
    }
}

package com.avast.cloud.dist;

import com.avast.cloud.RequestContext;
import com.avast.cloud.RequestHandler;

import java.util.List;

/**
 * Request distribution selector determining, which consumers should receive message.
 */
public interface DistributionSelector<REQUEST> {
    /**
     * Filter consumers to receive the message.
     */
    List<RequestHandler<? super REQUEST, ?>> filterHandlers(RequestContext requestContext, List<RequestHandler<? super REQUEST, ?>> inputHandlers,
                                                            final REQUEST request) throws Exception;
}

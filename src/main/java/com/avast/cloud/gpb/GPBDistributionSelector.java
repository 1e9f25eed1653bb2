/*
 * Narrows a list of candidate handlers to the protobuf handlers whose declared request class
 * matches the actual request object.
 */
package com.avast.cloud.gpb;

import com.avast.cloud.RequestContext;
import com.avast.cloud.RequestHandler;
import com.avast.cloud.dist.DistributionSelector;
import com.google.protobuf.MessageLite;

import java.util.LinkedList;
import java.util.List;

public class GPBDistributionSelector<REQUEST extends MessageLite> implements DistributionSelector<REQUEST> {

  @Override
  public List<RequestHandler<? super REQUEST, ?>> filterHandlers(RequestContext p_requestContext, List<RequestHandler<? super REQUEST, ?>> p_inputHandlers,
      REQUEST p_request) throws Exception {
    // Input order is kept; handlers that are not GPBRequestHandler are dropped, and an empty input
    // or no match gives an empty list.
    LinkedList<RequestHandler<? super REQUEST, ?>> selected = new LinkedList<>();
    for (RequestHandler<? super REQUEST, ?> inputHandler : p_inputHandlers) {
      if (inputHandler instanceof GPBRequestHandler) {
        GPBRequestHandler gpbHandler = (GPBRequestHandler) inputHandler;
        // Uses isInstance, so a handler declared for a supertype of the request's class also
        // matches.
        if (gpbHandler.getRequestClass().isInstance(p_request)) {
          selected.add(gpbHandler);
        }
      }
    }
    return selected;
  }
}

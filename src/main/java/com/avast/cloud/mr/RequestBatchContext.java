/*
 * Presents one request context and one batch context as a single object, so code that needs both
 * can take one argument. The batch descriptor comes from the batch context and every other getter
 * forwards to the request context. Nothing is cached, so each call reflects the wrapped objects at
 * that moment.
 */
package com.avast.cloud.mr;

import com.avast.clockwork.BatchContext;
import com.avast.clockwork.BatchDescriptor;
import com.avast.cloud.RequestContext;
import com.avast.cloud.Session;

import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * Just a possibility to merge {@link com.avast.cloud.RequestContext} and
 * {@link com.avast.clockwork.BatchContext} to a single object.
 *
 */
public class RequestBatchContext implements RequestContext, BatchContext {

  private final RequestContext requestContext;
  private final BatchContext batchContext;

  /**
   * Neither argument is checked for null; a null one fails only when a getter that forwards to it
   * is called.
   */
  public RequestBatchContext(RequestContext requestContext, BatchContext batchContext) {
    this.requestContext = requestContext;
    this.batchContext = batchContext;
  }

  @Override
  public BatchDescriptor getCurrentBatchDescriptor() {
    return batchContext.getCurrentBatchDescriptor();
  }

  @Override
  public long getRequestId() {
    return requestContext.getRequestId();
  }

  @Override
  public Session getSession() {
    return requestContext.getSession();
  }

  @Override
  public String getMethod() {
    return requestContext.getMethod();
  }

  @Override
  public String getPath() {
    return requestContext.getPath();
  }

  @Override
  public URI getOriginalUri() {
    return requestContext.getOriginalUri();
  }

  @Override
  public Map<String, List<String>> getParameters() {
    return requestContext.getParameters();
  }

  @Override
  public Map<String, Object> getAttributes() {
    return requestContext.getAttributes();
  }
}

/*
 * Chooses, for each request and its context, the handler a partitioner should delegate that
 * request to.
 */
package com.avast.cloud.part;

import com.avast.cloud.RequestContext;
import com.avast.cloud.RequestHandler;

public interface PartitionFunction<REQUEST,RESPONSE> {
	public RequestHandler<? super REQUEST, ? extends RESPONSE> getPartitionHandler(RequestContext requestContext, REQUEST request) throws Exception;
}

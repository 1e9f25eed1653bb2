/*
 * Turns a request and its context into a job that produces the response.
 */
package com.avast.cloud;

public interface RequestHandler<REQUEST, RESPONSE> {
    RequestJob<? extends RESPONSE> handleRequest(RequestContext context, REQUEST request) throws Exception;

}

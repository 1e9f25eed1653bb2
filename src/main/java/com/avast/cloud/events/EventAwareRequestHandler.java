/*
 * Request handler that can also react to cloud events on a connection, returning a job to run for
 * each event.
 */
package com.avast.cloud.events;

import com.avast.cloud.Connection;
import com.avast.cloud.RequestHandler;

public interface EventAwareRequestHandler<REQUEST, RESPONSE> extends RequestHandler<REQUEST, RESPONSE> {

  EventJob handleEvent(CloudEvent p_event, Connection p_connection) throws Exception;
}

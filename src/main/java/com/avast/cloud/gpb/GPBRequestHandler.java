/*
 * Request handler for protobuf messages that exposes its request and response classes, which
 * GPBDistributionSelector uses to match requests.
 */
package com.avast.cloud.gpb;

import com.avast.cloud.RequestHandler;
import com.google.protobuf.MessageLite;

public interface GPBRequestHandler<REQUEST extends MessageLite, RESPONSE extends MessageLite> extends RequestHandler<REQUEST, RESPONSE> {

  Class<? extends REQUEST> getRequestClass();

  Class<? extends RESPONSE> getResponseClass();
}

/*
 * Configurable factory, registered under the name GPBProxyHandler, that builds protobuf proxy
 * handlers from the inherited tunnel pool, timeout and retry settings plus an optional response
 * class.
 */
package com.avast.cloud.gpb;

import com.avast.cloud.RequestHandler;
import com.avast.cloud.proxy.AbstractProxyRequestHandlerFactory;
import com.avast.syringe.config.ConfigBean;
import com.avast.syringe.config.ConfigProperty;
import com.google.protobuf.MessageLite;

import javax.annotation.PostConstruct;

@ConfigBean(value = "GPBProxyHandler")
public class GPBProxyHandlerProvider<REQUEST extends MessageLite, RESPONSE extends MessageLite> extends
    AbstractProxyRequestHandlerFactory<REQUEST, RESPONSE> {

  /**
   * Left null, the handlers built have no parse method and unmarshall every response to null.
   */
  @ConfigProperty(optional = true)
  public Class<RESPONSE> responseClass = null;

  @Override
  @PostConstruct
  public void initializeEnvironment() throws Exception {
    super.initializeEnvironment();
  }

  @Override
  public RequestHandler<REQUEST, RESPONSE> getInstance() throws Exception {
    // Each call returns a new handler sharing the same tunnel pool.
    return new GPBProxyRequestHandler<REQUEST, RESPONSE>(tunnelPool, responseClass, localTimeout, retryRelaxPeriodAfterTimeout, retryMaxAttempts);
  }
}

/*
 * A request handler factory that also states the port its stub listens on.
 */
package com.avast.cloud.proxy;

import com.avast.cloud.RequestHandlerFactory;

public interface StubRequestHandlerFactory<REQUEST, RESPONSE> extends RequestHandlerFactory<REQUEST, RESPONSE> {

    int getStubPort();
}

/*
 * Supplies request handlers through Provider, needs its environment initialized, and reports an
 * integer query type.
 */
package com.avast.cloud;

import com.avast.syringe.Provider;

public interface RequestHandlerFactory<REQUEST, RESPONSE>
 extends Provider<RequestHandler<REQUEST, RESPONSE>> 
{
    void initializeEnvironment() throws Exception;

    int getQueryType();
}

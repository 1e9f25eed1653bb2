/*
 * Base handler factory whose application context and optional query type are injected by config.
 * The query type reads 0 when it is never set.
 */
package com.avast.cloud;

import com.avast.syringe.config.ConfigProperty;

public abstract class AbstractRequestHandlerFactory<REQUEST, RESPONSE> implements RequestHandlerFactory<REQUEST, RESPONSE> {
    @ConfigProperty(habitat = ConfigProperty.Habitat.CONTEXT) protected ApplicationContext applicationContext;
    @ConfigProperty(optional = true) private int queryType;

    @Override
    public int getQueryType() {
        return queryType;
    }
}

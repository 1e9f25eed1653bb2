/*
 * Reuses NextCorrelationHandler.next to raise the correlation id by one, while the base class
 * reads the request and writes the answer as protobuf or JSON. The query type is taken from the
 * configured int field marked @QueryType, not from an annotation on the class.
 */
package com.avast.cloud.example;

import com.avast.cloud.GPBJSONRequestHandler;
import com.avast.cloud.RequestContext;
import com.avast.cloud.annotations.QueryType;
import com.avast.cloud.proto.Cloud.CloudQueryMetadata;
import com.avast.syringe.config.ConfigProperty;

/**
 * NextCorrelationHandler's answer in protobuf or JSON; its query type is the configured field.
 */
public class NextCorrelationJsonHandler extends GPBJSONRequestHandler<CloudQueryMetadata, CloudQueryMetadata> {
    @ConfigProperty @QueryType private int queryType;

    public NextCorrelationJsonHandler() {
        super(false);
    }

    @Override
    public CloudQueryMetadata process(RequestContext requestContext, CloudQueryMetadata request) {
        return NextCorrelationHandler.next(request);
    }
}

package com.avast.cloud.example;

import com.avast.cloud.AbstractRequestHandler;
import com.avast.cloud.RequestContext;
import com.avast.cloud.proto.Cloud.CloudQueryMetadata;

/**
 * Answers a query metadata message with the same message whose correlation id is one higher.
 */
public class NextCorrelationHandler extends AbstractRequestHandler<CloudQueryMetadata, CloudQueryMetadata> {

    public NextCorrelationHandler() {
        super(false);
    }

    static CloudQueryMetadata next(CloudQueryMetadata request) {
        return request.toBuilder().setCorrelationid(request.getCorrelationid() + 1).build();
    }

    @Override
    protected CloudQueryMetadata handleRequest_(RequestContext requestContext, CloudQueryMetadata request) {
        return next(request);
    }
}

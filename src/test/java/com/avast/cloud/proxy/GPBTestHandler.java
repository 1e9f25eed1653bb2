package com.avast.cloud.proxy;

import com.avast.AbstractRequestJob;
import com.avast.cloud.RequestContext;
import com.avast.cloud.RequestJob;
import com.avast.cloud.gpb.GPBRequestHandler;
import com.avast.syringe.config.ConfigProperty;
import com.google.protobuf.MessageLite;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A GPB handler of one request class that records the requests it gets.
 */
public class GPBTestHandler implements GPBRequestHandler<MessageLite, MessageLite> {

    static final List<GPBTestHandler> CALLED = new CopyOnWriteArrayList<>();

    @ConfigProperty
    private Class<MessageLite> requestClass;

    @Override
    public Class<? extends MessageLite> getRequestClass() {
        return requestClass;
    }

    @Override
    public Class<? extends MessageLite> getResponseClass() {
        return requestClass;
    }

    @Override
    public RequestJob<? extends MessageLite> handleRequest(RequestContext requestContext, MessageLite request) {
        return new AbstractRequestJob<MessageLite>() {
            @Override
            public MessageLite call() {
                CALLED.add(GPBTestHandler.this);
                return null;
            }
        };
    }
}

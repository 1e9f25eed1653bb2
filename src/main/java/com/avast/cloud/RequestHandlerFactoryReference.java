package com.avast.cloud;

import com.avast.syringe.config.MutableReference;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class RequestHandlerFactoryReference<REQUEST, RESPONSE>
 extends MutableReference<RequestHandlerFactory<REQUEST, RESPONSE>> 
{
    private volatile RequestHandler<REQUEST, RESPONSE> handler;

    /**
     * Turns the field's type arguments into RequestHandlerFactory<...>, e.g.
     * RequestHandlerFactoryReference<A, B> gives RequestHandlerFactory<A, B>. Raw field types are
     * rejected.
     */
    public static Type getReferenceType(final Field field) {
        Type fieldGenericType = field.getGenericType();
        if (!(fieldGenericType instanceof ParameterizedType)) {
            throw new UnsupportedOperationException("Only simple generic type supported. Found: " + fieldGenericType);
        }

        final ParameterizedType parameterizedType = (ParameterizedType) fieldGenericType;

        return new ParameterizedType() {
            @Override public Type[] getActualTypeArguments() {
                return parameterizedType.getActualTypeArguments();
            }

            @Override public Type getRawType() {
                return RequestHandlerFactory.class;
            }

            @Override public Type getOwnerType() {
                return null;
            }
        };
    }

    /**
     * Creates the handler once per factory and caches it.
     */
    public RequestHandler<REQUEST, RESPONSE> getHandler() throws Exception {
        // this is DCL as long as handler has the volatile modifier; the field is read once into
        // a local, so a concurrent afterSet cannot make this return null
        RequestHandler<REQUEST, RESPONSE> result = handler;
        if (result == null) {
            synchronized (this) {
                result = handler;
                if (result == null) {
                    RequestHandlerFactory<REQUEST, RESPONSE> factory = get();
                    handler = result = factory.getInstance();
                }
            }
        }

        return result;
    }

    /**
     * Setting a new factory drops the cached handler, so the next getHandler asks the new factory.
     * It waits for a handler being created, so that one is dropped too.
     */
    @Override protected synchronized void afterSet(RequestHandlerFactory<REQUEST, RESPONSE> value) {
        handler = null;
    }
}

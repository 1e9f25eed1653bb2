/*
 * Wraps one already-built handler object and uses reflection to find where its query type comes
 * from, plus optional no-argument initializer and pre-destroy methods. The query type is resolved
 * in a fixed order. A class-level @QueryType, searched up the superclasses, is fixed at
 * construction. Otherwise an annotated method or field is read on every getQueryType call.
 * getInstance always returns the same handler; on its first call it also initializes any
 * LazyRequestHandler found among the handler's config properties.
 */
package com.avast.cloud;

import com.avast.cloud.annotations.Initializer;
import com.avast.cloud.annotations.QueryType;
import com.avast.syringe.config.internal.ConfigClassAnalyzer;
import com.avast.syringe.config.internal.InjectableProperty;
import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import javax.annotation.PreDestroy;

/**
 * Encapsulates arbitrary handler and provides it with a query ID.
 */
public class GenericRequestHandlerFactory implements RequestHandlerFactory, Closeable {

    private final RequestHandler handler;
    private final int queryId;
    private final Method initEnvMethod;
    private final Method preDestroy;
    private final Method queryIdGetter;
    private final Field queryIdField;
    /**
     * Read without a lock in getInstance and set only after the lazy properties have been
     * initialized.
     */
    private volatile boolean handlerInitialized;

    public GenericRequestHandlerFactory(RequestHandler handler) {
        this.handler = handler;

        final QueryType annotation = findAnnotation(QueryType.class, handler.getClass());
        if (annotation == null) {
            queryIdGetter = ConfigClassAnalyzer.findAnnotatedMethod(QueryType.class, handler.getClass());
            if (queryIdGetter == null) {
                queryIdField = findAnnotatedField(QueryType.class, handler.getClass());
            } else {
                queryIdField = null;
            }
            // The value -1 means the query type is not fixed and must be read at call time through
            // the getter or the field.
            queryId = -1;
        } else {
            queryId = annotation.value();
            queryIdGetter = null;
            queryIdField = null;
        }
        // Construction fails with IllegalArgumentException when no source is found. A class
        // annotation with a negative value, such as @QueryType(-3), is also rejected, because the
        // getter and field are then null.
        Preconditions.checkArgument(queryId >= 0 || queryIdGetter != null || queryIdField != null, "No @QueryType annotation found either on the handler's class %s or a method or a field", handler.getClass());

        initEnvMethod = ConfigClassAnalyzer.findAnnotatedMethod(Initializer.class, handler.getClass());
        // The initializer and pre-destroy methods are later invoked with no arguments, so any
        // parameters are rejected here, at construction.
        Preconditions.checkArgument(initEnvMethod == null || initEnvMethod.getParameterTypes().length == 0, "Initializer method must have no arguments");

        preDestroy = ConfigClassAnalyzer.findAnnotatedMethod(PreDestroy.class, handler.getClass());
        Preconditions.checkArgument(preDestroy == null || preDestroy.getParameterTypes().length == 0, "Pre-destroy method must have 0 arguments: %s");
    }

    /**
     * Walks from cls up through its superclasses and stops at Object without checking it. The
     * first annotation found wins.
     */
    private static <A extends Annotation> A findAnnotation(Class<A> annotationClass, Class cls) {
        if (cls == Object.class) {
            return null;
        }
        A annotation = (A) cls.getAnnotation(annotationClass);
        if (annotation != null) {
            return annotation;
        }

        return findAnnotation(annotationClass, cls.getSuperclass());
    }

    /**
     * Checks the declared fields of cls, private ones included, and then each superclass in turn.
     * The search stops before reaching Object's fields.
     */
    private static Field findAnnotatedField(Class<? extends Annotation> annotationClass, Class cls) {
        final Field[] fields = cls.getDeclaredFields();
        for (Field field : fields) {
            final Annotation annotation = field.getAnnotation(annotationClass);
            if (annotation != null) {
                return field;
            }
        }

        if (cls.getSuperclass() == Object.class) {
            return null;
        }

        return findAnnotatedField(annotationClass, cls.getSuperclass());
    }

    @Override
    public void initializeEnvironment() throws Exception {
        if (initEnvMethod != null) {
            // Any exception thrown by the initializer reaches the caller wrapped in
            // InvocationTargetException.
            initEnvMethod.invoke(handler);
        }
    }

    @Override
    public Object getInstance() throws Exception {
        if (handlerInitialized) {
            return handler;
        } else {

            // Every injectable property of the handler's class is read from the handler. Only
            // values that are LazyRequestHandler instances get initialized.
            final List<InjectableProperty> handlerProps = new ConfigClassAnalyzer(handler.getClass(), null).getConfigProperties();
            for (InjectableProperty handlerProp : handlerProps) {
                final Object propValue = handlerProp.getValue(handler);
                if (propValue instanceof LazyRequestHandler) {
                    LazyRequestHandler lrh = (LazyRequestHandler) propValue;
                    lrh.initialize();
                }
            }


            handlerInitialized = true;
            return handler;
        }
    }

    @Override
    public int getQueryType() {
        try {
            if (queryIdGetter != null) {
                // The result is cast to Integer, so a getter returning another type fails with
                // ClassCastException.
                return (Integer) queryIdGetter.invoke(handler);
            }
            if (queryIdField != null) {
                // This is needed to read private fields. The field is read on every call, so later
                // changes to its value are seen.
                queryIdField.setAccessible(true);
                final Object queryIdFieldValue = queryIdField.get(handler);
                if (queryIdFieldValue instanceof LazyRequestHandler) {
                    LazyRequestHandler lrh = (LazyRequestHandler) queryIdFieldValue;
                    RequestHandlerFactory rhf = lrh.getRequestHandlerFactory();
                    // The query type is taken from the lazy handler's own factory, which may
                    // itself read another field.
                    return rhf.getQueryType();
                } else if (queryIdFieldValue instanceof Number) {
                    // Any Number is accepted and truncated by intValue; for example, a Long 7
                    // gives 7.
                    return ((Number) queryIdFieldValue).intValue();
                } else {
                    throw new UnsupportedOperationException("Query type cannot be deduced from " + queryIdFieldValue);
                }
            }
            return queryId;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() throws IOException {
        if (preDestroy != null) {
            try {
                // Failures of the pre-destroy method are rethrown unchecked rather than as
                // IOException.
                preDestroy.invoke(handler);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
    }
}

/*
 * Decodes a protobuf request from a Netty buffer, passes it to the subclass's process method, and
 * encodes the returned message back into a buffer. Each of the three stages has its own failure
 * counter, and the handler registers itself with MyDynamicBean so those annotated counters can be
 * exposed. The prototype used for decoding is found once, at construction, from the first type
 * argument the concrete subclass gives this class. An optional extension registry is handed to
 * every decode call.
 */
package com.avast.cloud;

import com.avast.jmx.JMXProperty;
import com.avast.jmx.MyDynamicBean;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.Message;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.concurrent.atomic.AtomicLong;

import org.jboss.netty.buffer.ChannelBuffer;

public abstract class GPBJSONRequestHandler<IN extends Message, OUT extends Message>
    extends AbstractRequestHandler<ChannelBuffer, ChannelBuffer> {

    @JMXProperty
    private AtomicLong decodeException = new AtomicLong(0);
    @JMXProperty
    private AtomicLong encodeException = new AtomicLong(0);
    @JMXProperty
    private AtomicLong processException = new AtomicLong(0);

    private IN inProto;

    private ExtensionRegistry registry = null;

    public GPBJSONRequestHandler(boolean async, boolean oneWay) {
        super(async, oneWay);
        init();
    }

    @SuppressWarnings("unchecked")
    private void init() {
        try {
            Class<? extends GPBJSONRequestHandler> klass = this.getClass();
            // This cast only works when the runtime class directly extends this class with
            // concrete type arguments. A deeper subclass or a raw subclass makes the cast fail,
            // and the failure surfaces as the RuntimeException below.
            ParameterizedType genericSuperclass = (ParameterizedType) klass.getGenericSuperclass();
            Type[] args = genericSuperclass.getActualTypeArguments();
            final Class inClass = (Class) args[0];
            // getDefaultInstance is static, so it is invoked with a null receiver. The prototype
            // it returns is shared by every later decode.
            inProto = (IN) inClass.getMethod("getDefaultInstance").invoke(null);
            MyDynamicBean.exposeAndRegisterSilently(this);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The registry is assigned only after this(async) has already run init. Until then it stays
     * null.
     */
    public GPBJSONRequestHandler(ExtensionRegistry registry, boolean async) {
        this(async);
        this.registry = registry;
    }

    public GPBJSONRequestHandler(ExtensionRegistry registry) {
        this(registry, true);
    }

    public GPBJSONRequestHandler(boolean async) {
        this(async, false);
    }

    @Override
    protected ChannelBuffer handleRequest_(RequestContext requestContext, ChannelBuffer content) throws Exception {
        final IN decode;
        try {
            // In each stage the exception is counted and then rethrown unchanged, so callers see
            // the original exception type.
            decode = MessageDecoder.decode(inProto, content, requestContext, registry);
        } catch (Exception e) {
            decodeException.incrementAndGet();
            throw e;
        }
        final OUT out;
        try {
            out = process(requestContext, decode);
        } catch (Exception e) {
            processException.incrementAndGet();
            throw e;
        }
        try {
            return MessageDecoder.encodeResponse(out, requestContext);
        } catch (Exception e) {
            encodeException.incrementAndGet();
            throw e;
        }
    }

    /**
     * Implemented by subclasses. It receives the decoded request, and its result is encoded as the
     * response. Any exception it throws is counted as a process failure.
     */
    public abstract OUT process(RequestContext requestContext, IN request) throws Exception;

}

/*
 * Base for handlers that decode a buffer into a protobuf message of type IN, pass it to process
 * and return the buffer it produces. The prototype used for decoding is found by reflection at
 * construction. Decode and process failures are counted in separate JMX-annotated counters and
 * then rethrown.
 */
package com.avast.cloud;

import com.avast.jmx.JMXProperty;
import com.avast.jmx.MyDynamicBean;
import com.google.protobuf.Message;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.concurrent.atomic.AtomicLong;

import org.jboss.netty.buffer.ChannelBuffer;

public abstract class GPBJSONIncomingHandler<IN extends Message> extends AbstractRequestHandler<ChannelBuffer, ChannelBuffer> {
    @JMXProperty
    private AtomicLong decodeException = new AtomicLong(0);
    @JMXProperty
    private AtomicLong processException = new AtomicLong(0);

    private IN inProto;
    
    public GPBJSONIncomingHandler(boolean async, boolean oneWay) {
        super(async, oneWay);
        init();
    }
    
    public GPBJSONIncomingHandler(boolean async) {
        this(async, false);
    }
    
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void init() {
        try {
            Class<? extends GPBJSONIncomingHandler> aClass = this.getClass();
            // Reads IN from the runtime class's direct superclass, so a subclass must extend this
            // class directly with a concrete message type; otherwise the cast or the index fails
            // and construction throws a RuntimeException.
            ParameterizedType genericSuperclass = (ParameterizedType) aClass.getGenericSuperclass();
            Type[] args = genericSuperclass.getActualTypeArguments();
            Class inCls = (Class) args[0];
            // The message class's static getDefaultInstance supplies the prototype handed to
            // MessageDecoder.decode.
            inProto = (IN) inCls.getMethod("getDefaultInstance", null).invoke(null, null);
            // Runs after the field initializers, so both counters exist when this object is
            // registered.
            MyDynamicBean.exposeAndRegisterSilently(this);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
     
    @Override
    protected ChannelBuffer handleRequest_(RequestContext requestContext, ChannelBuffer content) throws Exception {
        IN decode;
        try {
            decode = MessageDecoder.decode(inProto, content, requestContext);
        } catch (Exception e) {
            decodeException.incrementAndGet();
            throw e;
        }
        try {
            return process(requestContext, decode);
        } catch (Exception e) {
            processException.incrementAndGet();
            throw e;
        }
    }

    public abstract ChannelBuffer process(RequestContext requestContext, IN request) throws Exception;

}

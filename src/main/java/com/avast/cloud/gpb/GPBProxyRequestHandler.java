/*
 * Proxy handler that sends protobuf requests through a tunnel as raw bytes and turns the response
 * bytes back into a message of the configured class by calling its static parseFrom(ByteString)
 * through reflection. The constructor resolves that method once; with no response class it stays
 * null and every response unmarshalls to null.
 */
package com.avast.cloud.gpb;

import com.avast.cloud.RequestContext;
import com.avast.cloud.proxy.AbstractProxyRequestHandler;
import com.avast.cloud.proxy.SocketTunnelEndPoint;
import com.avast.cloud.proxy.TunnelClientEndPointPool;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public class GPBProxyRequestHandler<REQUEST extends MessageLite, RESPONSE extends MessageLite> extends
    AbstractProxyRequestHandler<REQUEST, RESPONSE, SocketTunnelEndPoint> {

  public static final String PARSE_FROM_METHOD = "parseFrom";

  protected final Method parseFromMethod;

  public GPBProxyRequestHandler(TunnelClientEndPointPool p_tunnelPool, Class<? extends RESPONSE> p_responseClass, long p_localTimeout,
      long p_retryRelaxPeriodAfterTimeout, int p_retryMaxAttempts) throws Exception {
    // Whether a response class is missing is passed to the base class as its second argument.
    super(p_tunnelPool, p_responseClass == null, p_localTimeout, p_retryRelaxPeriodAfterTimeout, p_retryMaxAttempts);
    // getMethod throws NoSuchMethodException when the class has no public parseFrom taking a
    // ByteString.
    parseFromMethod = p_responseClass == null ? null : p_responseClass.getMethod(PARSE_FROM_METHOD, ByteString.class);
    if (parseFromMethod != null && !Modifier.isStatic(parseFromMethod.getModifiers())) {
      throw new IllegalArgumentException("Method \"" + PARSE_FROM_METHOD + "\" of class \"" + p_responseClass + "\" is not static");
    }
  }

  @Override
  protected ChannelBuffer marshall(RequestContext p_requestContext, REQUEST p_request) throws Exception {
    return ChannelBuffers.wrappedBuffer(p_request.toByteArray());
  }

  @Override
  protected RESPONSE unmarshall(RequestContext p_requestContext, ChannelBuffer p_response) throws Exception {
    // Copies the buffer's readable bytes into a ByteString; invoking with a null target works
    // because the constructor rejected a non-static method.
    Object response = parseFromMethod == null ? null : parseFromMethod.invoke(null, ByteString.copyFrom(p_response.toByteBuffer()));
    return (RESPONSE) response;
  }
}

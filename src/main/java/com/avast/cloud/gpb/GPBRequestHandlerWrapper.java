/*
 * Decorator that parses a raw byte buffer into a protobuf message with the configured class's
 * parseFrom(ByteString), hands the message to the wrapped handler, and serializes that handler's
 * response back to bytes. init must run first to resolve the parse method; bytes that fail to
 * parse become a 400 Signal.
 */
package com.avast.cloud.gpb;

import com.avast.AbstractRequestHandlerDecorator;
import com.avast.cloud.RequestContext;
import com.avast.cloud.RequestJob;
import com.avast.cloud.Signal;
import com.avast.syringe.config.ConfigProperty;
import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.annotation.PostConstruct;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GPBRequestHandlerWrapper extends AbstractRequestHandlerDecorator<ChannelBuffer, ChannelBuffer, MessageLite, MessageLite> {

  private static final Logger LOGGER = LoggerFactory.getLogger(GPBRequestHandlerWrapper.class);

  @ConfigProperty(optional = true)
  private String inputGpbClassName;

  /**
   * When set, takes precedence over inputGpbClassName, which is then not read.
   */
  @ConfigProperty(optional = true)
  private Class inputGpbClass;

  private Method parseFromMethod;

  @PostConstruct
  public void init() throws Exception {
    if (inputGpbClass == null) {
      // The name is required only when no class object is configured; a missing name fails with
      // NullPointerException and an unknown one with ClassNotFoundException.
      Preconditions.checkNotNull(inputGpbClassName, "inputGpbClassName property value missing");
      inputGpbClass = Class.forName(inputGpbClassName);
    }
    parseFromMethod = inputGpbClass.getMethod("parseFrom", ByteString.class);
  }

  @Override
  public RequestJob<? extends ChannelBuffer> handleRequest(RequestContext p_requestContext, ChannelBuffer p_request) throws Exception {
    ByteString content = ByteString.copyFrom(p_request.toByteBuffer());

    Object request;
    try {
      request = parseFromMethod.invoke(null, content);
    } catch (InvocationTargetException e) {
      if (e.getTargetException() instanceof InvalidProtocolBufferException) {
        LOGGER.warn("Cannot parse GPB request", e);
        throw new Signal(HttpResponseStatus.BAD_REQUEST.getCode(), e.getTargetException().getMessage());
      }
      throw e;
    }

    final RequestJob<? extends MessageLite> wrappedJob = getWrappedHandler().handleRequest(p_requestContext, (MessageLite) request);

    // The returned job forwards asynchrony, order key and one-way flag to the wrapped job, so the
    // byte conversion does not change how it is scheduled.
    return new RequestJob<ChannelBuffer>() {
      @Override
      public boolean isAsynchronous() {
        return wrappedJob.isAsynchronous();
      }

      @Override
      public Object getOrderKey() {
        return wrappedJob.getOrderKey();
      }

      @Override
      public boolean isOneWay() {
        return wrappedJob.isOneWay();
      }

      @Override
      public ChannelBuffer call() throws Exception {
        // The wrapped job always runs; for a one-way job or a null response its result is
        // discarded and null returned, otherwise it is serialized into a new buffer.
        MessageLite response = wrappedJob.call();
        if (isOneWay()) {
          return null;
        }
        if (response == null) {
          return null;
        }
        return ChannelBuffers.wrappedBuffer(response.toByteArray());
      }
    };
  }
}

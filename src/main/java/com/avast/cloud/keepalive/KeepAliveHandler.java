/*
 * Pipeline handler that feeds connection activity into a KeepAliveTimer. Channel open and close
 * start and stop the timer, inbound data refreshes the last-read times, and in HTTP mode request
 * headers and completed response writes move the timer between reading, chunk-reading and
 * response-sending states. Each event is passed on unchanged after the timer is updated.
 */
package com.avast.cloud.keepalive;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpMessage;

public class KeepAliveHandler extends SimpleChannelHandler {

  public enum HandlerType {
    BYTES, HTTP_MESSAGE
  }

  private final HandlerType handlerType;
  private final KeepAliveTimer keepAliveTimer;

  public KeepAliveHandler(HandlerType handlerType, KeepAliveTimer p_keepAliveTimer) {
    this.handlerType = handlerType;
    keepAliveTimer = p_keepAliveTimer;
  }

  @Override
  public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {

    Object msg = e.getMessage();
    if (handlerType.equals(HandlerType.BYTES)) {
      if (msg instanceof ChannelBuffer) {
        keepAliveTimer.receiveBytes();
      }
    } else {
      // HttpChunk is not an HttpMessage, so only message headers take this branch.
      if (msg instanceof HttpMessage) {
        HttpMessage httpMsg = (HttpMessage) msg;
        keepAliveTimer.receiveHttpChunk();
        final String UUID = "RequestStream-UUID";
        final String INDEX = "RequestStream-Index";
        final String IS_LAST = "RequestStream-IsLast";
        // A streamed request carries a stream id, an index that must parse as a long or
        // Long.parseLong throws, and a last flag. Example: indexes 0, 1, 2 with IsLast true on 2
        // go to READING_CHUNKS, no change, then SENDING_RESPONSE; a lone message with index 0 and
        // IsLast true goes straight to SENDING_RESPONSE since isLast is tested first.
        String streamUUID = httpMsg.getHeader(UUID);
        if (streamUUID != null) {
          long requestIndex = Long.parseLong(httpMsg.getHeader(INDEX));
          boolean isFirst = requestIndex == 0;
          boolean isLast = String.valueOf(true).equals(httpMsg.getHeader(IS_LAST));
          if (isLast) {
            keepAliveTimer.setState(KeepAliveTimer.ConnectionState.SENDING_RESPONSE);
          } else if (isFirst) {
            keepAliveTimer.setState(KeepAliveTimer.ConnectionState.READING_CHUNKS);
          }
        } else {
          // A request outside any stream is complete on arrival, so the reader timeout stops while
          // the response is produced.
          keepAliveTimer.setState(KeepAliveTimer.ConnectionState.SENDING_RESPONSE);
        }
      }
    }

    super.messageReceived(ctx, e);
  }

  @Override
  public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
    if (handlerType.equals(HandlerType.HTTP_MESSAGE)
        && keepAliveTimer.getState().equals(KeepAliveTimer.ConnectionState.SENDING_RESPONSE)) {
      Object msg = e.getMessage();
      if (msg instanceof HttpMessage) {
        HttpMessage httpMsg = (HttpMessage) msg;
        if (!httpMsg.isChunked()) {
          // A non-chunked message is the whole response; a chunked one ends only with its last
          // chunk.
          lastResponseChunk(e);
        }
      }
      if (msg instanceof HttpChunk) {
        HttpChunk httpChunk = (HttpChunk) msg;
        if (httpChunk.isLast()) {
          lastResponseChunk(e);
        }
      }
    }
    super.writeRequested(ctx, e);
  }

  private void lastResponseChunk(MessageEvent e) {
    // The listener runs when the write finishes, successfully or not, and rearms the reader
    // timeout for the next request on this connection.
    e.getFuture().addListener(new ChannelFutureListener() {
      @Override
      public void operationComplete(ChannelFuture future) throws Exception {
        keepAliveTimer.setState(KeepAliveTimer.ConnectionState.READING_REQUEST);
      }
    });
  }

  @Override
  public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
    keepAliveTimer.channelOpen();
    super.channelOpen(ctx, e);
  }

  @Override
  public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
    keepAliveTimer.channelClosed();
    super.channelClosed(ctx, e);
  }
}

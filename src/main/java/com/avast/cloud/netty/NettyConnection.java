/*
 * Adapts a Netty 3 channel to the Connection interface, forwarding identity, address and state
 * queries straight to the channel. Writes go through an inner sink that reports each write's
 * outcome to a Sink.Listener. Two shared listeners either close the connection after any write or
 * only after a failed one.
 */
package com.avast.cloud.netty;

import com.avast.cloud.Connection;
import com.avast.cloud.Sink;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpResponse;

public class NettyConnection implements Connection {

	private final Channel channel;
	/**
	 * Open time as given by the creator; the router passes System.currentTimeMillis() and later
	 * measures the connection's lifetime from it.
	 */
	private final long opened;
	private final Sink sink;

	public NettyConnection(Channel channel, long opened) {
		this.channel = channel;
		this.opened = opened;
		this.sink = new NettySink();
	}

	public Channel getChannel() {
		return channel;
	}

	@Override
	public long getId() {
		return channel.getId();
	}

	@Override
	public InetSocketAddress getRemoteAddress() {
		return (InetSocketAddress) channel.getRemoteAddress();
	}

	@Override
	public InetSocketAddress getLocalAddress() {
		return (InetSocketAddress) channel.getLocalAddress();
	}

	@Override
	public Sink getSink() {
		return sink;
	}

	@Override
	public long getOpened() {
		return opened;
	}

	@Override
	public boolean isOpen() {
		return channel.isOpen();
	}

	@Override
	public boolean isBound() {
		return channel.isBound();
	}

	@Override
	public boolean isConnected() {
		return channel.isConnected();
	}

	@Override
	public boolean isReadable() {
		return channel.isReadable();
	}

	@Override
	public boolean isWritable() {
		return channel.isWritable();
	}

	@Override
	public void close() throws IOException {
		channel.close();
	}

	/**
	 * Shared by every connection; write recognises it by identity to turn off keep-alive, so
	 * callers get it from getCloseListener rather than wrapping it.
	 */
	private static final Sink.Listener CLOSE_LISTENER = new Sink.Listener() {
		@Override
		public void onSuccess(Connection connection) throws Exception {
			connection.close();
		}

		@Override
		public void onFailure(Connection connection, Throwable cause) throws Exception {
			connection.close();
		}
	};

	/**
	 * Leaves the connection open after a successful write and closes it only when the write fails.
	 */
	private static final Sink.Listener CLOSE_ON_ERROR_LISTENER = new Sink.Listener() {
		@Override
		public void onSuccess(Connection connection) throws Exception {
		}

		@Override
		public void onFailure(Connection connection, Throwable cause) throws Exception {
			connection.close();
		}
	};

	/**
	 * Sink implementation for Netty 3
	 */
	private class NettySink implements Sink {
		@Override
		public void write(Object response, final Listener listener) throws Exception {
			// A reply followed by the close says so, as HTTP/1.1 asks.
			if (listener == CLOSE_LISTENER && response instanceof HttpResponse) {
				HttpHeaders.setKeepAlive((HttpResponse) response, false);
			}
			// The write is asynchronous; the listener is called only once the returned future
			// completes.
			ChannelFuture future = channel.write(response);

			// With a null listener nobody is told how the write ended.
			if (listener != null) {
				future.addListener(new ChannelFutureListener() {
					@Override
					public void operationComplete(ChannelFuture future) throws Exception {
						if (future.isSuccess()) {
							listener.onSuccess(NettyConnection.this);
						} else {
							listener.onFailure(NettyConnection.this, future.getCause());
						}
					}
				});
			}
		}

		@Override
		public Sink.Listener getCloseListener(boolean onlyOnFailure) {
			// For example true gives the listener that closes only after a failed write, and false
			// gives the one that closes after either outcome.
			return onlyOnFailure ? CLOSE_ON_ERROR_LISTENER : CLOSE_LISTENER;
		}

		@Override
		public Connection getConnection() {
			return NettyConnection.this;
		}

	}

}

/*
 * Sits in a Netty 3 pipeline and connects channel events to the Transport. Opening a channel
 * creates a NettyConnection, attaches it to the handler context and notifies the connection
 * monitor. Incoming messages go to the transport, and any RequestWorker it returns is stored per
 * channel and run either inline or on an ordering executor with the worker's order key. Custom
 * cloud events also go to the transport, and the event jobs it returns run the same two ways.
 * Closing records the connection lifetime, notifies the monitor and closes any worker session,
 * while static counters track open connections and stored workers.
 */
package com.avast.cloud.netty;

import com.avast.cloud.ConnectionMonitor;
import com.avast.cloud.ErrorMonitor;
import com.avast.cloud.IdentityResponseListener;
import com.avast.cloud.RequestWorker;
import com.avast.cloud.Transport;
import com.avast.cloud.events.CloudEvent;
import com.avast.cloud.events.EventJob;
import com.avast.cloud.events.IdleEvent;
import com.avast.cloud.events.IdleState;
import com.avast.cloud.thread.OrderingExecutor;
import com.avast.jmx.JMXProperty;
import com.avast.jmx.MyDynamicBean;
import com.avast.utils.jmx.ClickMonPackageNameFactory;
import com.codahale.metrics.Counter;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.collect.Maps;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelLocal;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request router implemented for JBoss Netty. Routes messages and channel events either to {@link Transport} or {@link RequestWorker} if worker is created. Track
 * channels in order to forward {@link CloudEvent} as well as detect idle connections.
 */
public class NettyRequestRouter extends SimpleChannelHandler {

	private static Logger LOGGER = LoggerFactory.getLogger(NettyRequestRouter.class);

	private final Transport transport;
	private final ErrorMonitor errorMonitor;
	private final ConnectionMonitor connectionMonitor;
	private final OrderingExecutor asyncExecutor;

	/**
	 * Holds at most one worker per channel; a later worker replaces the earlier one, and the entry
	 * is removed and its session closed when the channel closes.
	 */
	private static final ChannelLocal<RequestWorker> SESSION_CHANNEL_LOCAL = new ChannelLocal<RequestWorker>();

	/**
	 * Counts channels that currently hold a worker: raised only when a set replaces nothing,
	 * lowered when channelClosed removes one.
	 */
	@JMXProperty(description = "Global counter of sessions.")
	public static final AtomicLong SESSION_CHANNEL_LOCAL_COUNTER = new AtomicLong();

	@JMXProperty(description = "Global counter of opened connections for all pipelines.")
	public static final AtomicLong CONNECTION_COUNTER = new AtomicLong();

	/**
	 * Static, so the first router constructed registers the bean and later routers see it non-null
	 * and skip registration.
	 */
	public static MyDynamicBean dynamicBean = null;

	
    /**
     * Attached to the handler context in channelOpen; the later handler methods read the
     * connection from it, so channelOpen has to run for the channel first.
     */
    public class RouterChannelContext {
        final NettyConnection connection;

        private RouterChannelContext(NettyConnection connection) {
            LOGGER.debug("Creating RouterChannelContext");
            this.connection = connection;
        }
    }
    
	private final Timer responses;
	private final Counter syncWorkers;
	private final Counter asyncWorkers;
	private final Histogram connectionHistogram;

	private final Map<String, Object> attributes;

    public NettyRequestRouter(Transport transport, ErrorMonitor monitor, ConnectionMonitor connectionMonitor, Executor asyncExecutor, Map<String, Object> requestAttributes, MetricRegistry metrics) {
    	this.attributes = requestAttributes;
        this.transport = transport;
        this.errorMonitor = monitor;
        this.connectionMonitor = connectionMonitor;
		// Asynchronous workers and event jobs are submitted to this wrapper together with their
		// order key.
		this.asyncExecutor = new OrderingExecutor(asyncExecutor);

		this.responses = metrics.timer(ClickMonPackageNameFactory.name(NettyRequestRouter.class, "responses", null));
		this.syncWorkers = metrics.counter(ClickMonPackageNameFactory.name(NettyRequestRouter.class, "syncWorkers", null));
		this.asyncWorkers = metrics.counter(ClickMonPackageNameFactory.name(NettyRequestRouter.class, "asyncWorkers", null));
		this.connectionHistogram = metrics.histogram(ClickMonPackageNameFactory.name(NettyRequestRouter.class, "connectionHistogram", null));
		
		// The class-level lock keeps concurrent constructors from registering the JMX bean twice.
		synchronized(NettyRequestRouter.class){
			if (dynamicBean == null) {
				dynamicBean = MyDynamicBean.exposeAndRegisterSilently(this);
			}
		}
    }

    @Override
    public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        // Kept as the connection's open time; closeRequested subtracts it to get the lifetime in
        // milliseconds.
        long ts = System.currentTimeMillis();
        NettyConnection connection = new NettyConnection(ctx.getChannel(), ts);
        connectionMonitor.onConnectionOpen(connection);
        CONNECTION_COUNTER.incrementAndGet();
        LOGGER.debug("Channel to " + ctx.getChannel().getRemoteAddress() + " open!");
        ctx.setAttachment(new RouterChannelContext(connection));
        super.channelOpen(ctx, e);
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        try {
            RouterChannelContext routerChannelContext = (RouterChannelContext) ctx.getAttachment();
            connectionMonitor.onConnectionClosed(routerChannelContext.connection);
            CONNECTION_COUNTER.decrementAndGet();
            LOGGER.debug("Channel to " + ctx.getChannel().getRemoteAddress() + " closed!");
            super.channelClosed(ctx, e);
        } finally {

            // Being in finally, the worker entry is released and its session closed even when the
            // monitor or a downstream handler throws.
            RequestWorker worker = SESSION_CHANNEL_LOCAL.remove(ctx.getChannel());
            if (worker != null) {
                SESSION_CHANNEL_LOCAL_COUNTER.decrementAndGet();
                LOGGER.debug("Session channel local removed. Conn/ChannelLocal counter: {}/{}", CONNECTION_COUNTER.get(), SESSION_CHANNEL_LOCAL_COUNTER.get());
                Closeable session = worker.getSession();
                if (session != null) session.close();
            }
        }
    }

    @Override
    public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        LOGGER.debug("Writing " + e.getMessage() + " to " + ctx.getChannel().getRemoteAddress());
        super. writeRequested(ctx, e);
    }

    /**
     * Receives message and either resolve it internally or creates new worker
     */
	@Override
	public void messageReceived(ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
		// Started for each message; it is stopped here for synchronous or absent workers, but for
		// an asynchronous worker only after it finishes on the executor, so it covers the whole
		// asynchronous run.
		final Timer.Context timerContext = responses.time();
		try {
			if (LOGGER.isDebugEnabled() || LOGGER.isTraceEnabled()) {
				LOGGER.debug("Message received from " + e.getRemoteAddress());
				if (e.getMessage() instanceof DefaultHttpRequest) {
					DefaultHttpRequest request = (DefaultHttpRequest) e.getMessage();
					int bytes = request.getContent().readableBytes();
					byte[] data = new byte[bytes];
					// The payload is copied for trace logging and the reader index restored, so
					// the transport still reads the full content.
					int lastReader = request.getContent().readerIndex();
					request.getContent().readBytes(data);
					request.getContent().readerIndex(lastReader);

					LOGGER.trace("Retreived payload: " + Hex.encodeHexString(data));
				}
			}
			NettyConnection connection = ((RouterChannelContext) ctx.getAttachment()).connection;
			// The transport decides from the message whether to answer itself or return a worker;
			// attributes are copied per request so changes made while handling one request don't
			// leak into the shared map.
			final RequestWorker worker = transport.handleRequest(e.getMessage(), connection, IdentityResponseListener.INSTANCE, Maps.newHashMap(attributes));

			if (worker != null) {
				// set returns the previous worker for the channel, so the counter rises only for
				// the first worker stored on it.
				if (SESSION_CHANNEL_LOCAL.set(e.getChannel(), worker) == null) {
					SESSION_CHANNEL_LOCAL_COUNTER.incrementAndGet();
				}

				if (!worker.isAsynchronous()) {
					syncWorkers.inc();
					// A synchronous worker runs to completion before this method returns.
					worker.run();
				} else {
					asyncExecutor.execute(new Runnable() {
						@Override
						public void run() {
							try {
								asyncWorkers.inc();
								worker.run();
							} finally {
								timerContext.stop();
							}
						}

					}, worker.getOrderKey());
				}
			}

			// An asynchronous worker's timer is left running here, because its task stops it.
			if (worker == null || !worker.isAsynchronous()) {
				timerContext.stop();
			}
		} catch (Exception ex) {
			// Stops the timer when anything above throws, then rethrows the exception to Netty.
			timerContext.stop();
			throw ex;
		}
	}

    @Override
    public void handleUpstream(ChannelHandlerContext ctx, final ChannelEvent e) throws Exception {
        // Only CloudEvents get special handling; every event, these included, continues to
        // super.handleUpstream, which dispatches the standard channel events to this class's
        // methods.
        if (e instanceof CloudEvent) {
            CloudEvent ce = (CloudEvent) e;
            final NettyConnection connection = ((RouterChannelContext) ctx.getAttachment()).connection;
            
			// A reader-idle channel is closed right after the transport sees the event. The
			// ChannelClose property lets the transport know it happens. Closing first let the
			// close's StreamInterruptEvent reach the transport before this idle event.
			if (ce instanceof IdleEvent) {
				IdleEvent idleEvent = (IdleEvent) ce;
				if (idleEvent.getState() == IdleState.READER_IDLE) {
					LOGGER.debug("Channel is IDLE we close it.");
					idleEvent.setProperty(IdleEvent.EVENT_PROPERTY_CHANNEL_CLOSE, Boolean.TRUE);
				}
			}

			List<EventJob> jobs = transport.channelEvent(ce, connection);
			// The property is read after the transport has seen the event, so a transport can also
			// ask for the close by setting it.
			if (Boolean.TRUE.equals(ce.getProperty(IdleEvent.EVENT_PROPERTY_CHANNEL_CLOSE))) {
				e.getChannel().close();
			}

            // Each job's exception is logged and swallowed, so one failing job doesn't stop the
            // rest; asynchronous jobs go to the executor with their order key, and synchronous
            // ones run here in list order.
            for (final EventJob job : jobs) {
                if (job.isAsynchronous()) {
					asyncExecutor.execute(new Runnable() {
						@Override
						public void run() {
							try {
								job.call();
							} catch (Exception ex) {
								LOGGER.error("Error while processing event job: " + ex.getMessage(), ex);
							}
						}

					}, job.getOrderKey());
                } else {
                    try {
                        job.call();
                    } catch (Exception ex) {
                        LOGGER.error("Error while processing event job: " + ex.getMessage(), ex);
                    }
                }
            }
        }

        super.handleUpstream(ctx, e);
    }

    @Override
    public void closeRequested(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        NettyConnection connection = ((RouterChannelContext) ctx.getAttachment()).connection;
        if (connection != null) {
            LOGGER.debug("Channel was open for: {} ms", System.currentTimeMillis() - connection.getOpened());
            // Lifetime in milliseconds since channelOpen feeds the histogram; a channel opened at
            // 1000 and closed at 4500 records 3500.
            connectionHistogram.update(System.currentTimeMillis() - connection.getOpened());
        }
        super.closeRequested(ctx, e);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
    	
        // The channel is closed before the error is classified, so it is closed whatever the error
        // type.
        ctx.getChannel().close();

        Throwable err = e.getCause();

        String errorKey;

        // Expected disconnects are logged as warnings and counted together under one key; other
        // errors are counted under their class's simple name, for example
        // "IllegalArgumentException".
        if (isWarning(err)) {
            LOGGER.debug("Error in channel", err);
            Object[] args = new Object[] {err.getClass().getSimpleName(), err.getMessage(), ctx.getChannel().getRemoteAddress().toString()};
            LOGGER.warn("Error {} in channel: {}, ip: {}", args);
            errorKey = "ConnectionReset";
        } else {
            // The stack trace is logged only when debug is enabled; the one-line error below is
            // always logged.
            if (LOGGER.isDebugEnabled()) LOGGER.error("Error in channel", err);
            Object[] args = new Object[] {err.getClass().getSimpleName(), err.getMessage(), ctx.getChannel().getRemoteAddress().toString()};
            LOGGER.error("Error {} in channel: {}, ip: {}", args);
            errorKey = err.getClass().getSimpleName();
        }

        errorMonitor.updateErrorCounters(errorKey);
    }

    /**
     * Counts as a routine disconnect any ClosedChannelException, an IOException whose message is
     * exactly "Connection reset by peer", or any error whose message starts with "An existing
     * connection was forcibly closed".
     */
    private static boolean isWarning(Throwable err) {
        String message = err.getMessage();

        return err instanceof ClosedChannelException ||
                (err instanceof IOException && StringUtils.isNotBlank(message) && "Connection reset by peer".equals(message)) ||
                (message != null && message.startsWith("An existing connection was forcibly closed"));
    }

}

/*
 * Writes chunked message bodies to a Netty 3 channel from a sender loop, while ordinary messages
 * pass straight through. handleDownstream queues each ChunkedInput message in a
 * ConcurrentLinkedQueue, along with every message that arrives while the loop is running, and
 * starts senderLoop once per run. senderLoop drains the queue, pulling chunks from each input and
 * writing them until the input ends. The lock object guards senderRunning and is also the monitor
 * the loop waits on when the channel is not writable or the input has no chunk ready.
 * handleUpstream and afterRemove notify it on binding, interest-ops changes, closing and removal.
 */
package com.avast.cloud;

import java.net.SocketAddress;
import java.nio.channels.ClosedChannelException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelDownstreamHandler;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.LifeCycleAwareChannelHandler;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.stream.ChunkedInput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chunked write handler modelled on Netty's ChunkedWriteHandler, which writes {@link ChunkedInput} messages
 * (and any messages queued behind them) from a separate sender loop.
 * <p>
 * The sender loop is run by the given executor when it is started before the channel is bound or from the
 * thread that bound the channel; otherwise it runs in the calling thread.
 */
public class AsyncChunkedWriteHandler implements ChannelUpstreamHandler, ChannelDownstreamHandler, LifeCycleAwareChannelHandler
{
    /**
     * Milliseconds to wait before asking an input again after nextChunk returned null without end
     * of input; a notify on lock can cut the wait short.
     */
    static final long SUSPEND_SLEEP = 100L;
    /**
     * Longest wait in milliseconds while the channel is not writable; the loop re-checks
     * connection and writability after each wake-up, so an INTEREST_OPS or close event ends the
     * wait early through wakeUpSender.
     */
    static final long NON_WRITABLE_CHANNEL_SLEEP = 5000L;
    
    private static final Logger logger = LoggerFactory.getLogger(AsyncChunkedWriteHandler.class);
    
    /**
     * Pending events in arrival order; because the queue is concurrent, the sender can poll it
     * outside the lock, but the decision that it is empty and senderRunning becomes false is made
     * under lock.
     */
    private final Queue<MessageEvent> queue = new ConcurrentLinkedQueue<MessageEvent>();
    private final Object lock = new Object();
    private final Executor asyncExecutor;
    /**
     * True from the moment handleDownstream decides to start a sender until senderLoop finds the
     * queue empty under lock; while true, every message, chunked or not, is queued so it cannot
     * overtake earlier chunks.
     */
    private boolean senderRunning = false;
    /**
     * Thread that delivered the BOUND event; null until then.
     */
    private Thread workerThread = null;
    
    /**
     * 
     * @param asyncExecutor executor for async sending of chunked input.
     */
    public AsyncChunkedWriteHandler(Executor asyncExecutor)
    {
        this.asyncExecutor = asyncExecutor;
    }

    /**
     * Only message events are intercepted; other downstream events go on unchanged.
     */
    public void handleDownstream(
            final ChannelHandlerContext ctx, ChannelEvent currentEvent) throws Exception {
        if (!(currentEvent instanceof MessageEvent)) {
            ctx.sendDownstream(currentEvent);
            return;
        }


        boolean sendInCurrentThread = false;
        boolean runAsync = true;
        boolean startSender = false;
        
        // Queueing and the running check happen atomically with senderLoop's final empty check, so
        // an event is either picked up by the current loop or starts a new one.
        synchronized (lock)
        {
            // check if we have chunks incoming
            if (senderRunning || ((MessageEvent)currentEvent).getMessage() instanceof ChunkedInput)
            {
                boolean offered = queue.offer((MessageEvent) currentEvent);
                assert offered;
                if (!senderRunning)
                {
                    senderRunning = true;
                    startSender = true;
                    // The executor is used before binding or when called from the binding thread;
                    // any other caller runs the loop itself and blocks until the queue drains.
                    runAsync = workerThread == null || workerThread == Thread.currentThread();
                }
            }
            else
            {
                sendInCurrentThread = true;
            }
        }

        // Downstream calls and the loop start happen only after the lock is released.
        if (sendInCurrentThread)
        {
            ctx.sendDownstream(currentEvent);
        }
        else if (startSender)
        {
            if (runAsync)
            {
                asyncExecutor.execute(new Runnable()
                {

                    public void run()
                    {
                        senderLoop(ctx);
                    }
                });
            }
            else
            {
                senderLoop(ctx);
            }

        }
    }

    /**
     * Wakes a waiting sender on state changes that can end its wait, then always forwards the
     * event upstream.
     */
    public void handleUpstream(
            ChannelHandlerContext ctx, ChannelEvent e) throws Exception {
        if (e instanceof ChannelStateEvent) {
            ChannelStateEvent cse = (ChannelStateEvent) e;
            switch (cse.getState()) {
            case BOUND:
            {
                // Recorded so that later writes from this thread hand the loop to the executor
                // instead of running it inline.
                workerThread = Thread.currentThread();
                wakeUpSender();
                break;
            }
            // Interest-ops changes include writability changes, so the loop re-checks isWritable
            // at once.
            case INTEREST_OPS:
            {
                wakeUpSender();
                break;
            }
            case OPEN:
                // OPEN with a value other than TRUE means the channel is closing; waking lets the
                // loop see it is disconnected and discard the event.
                if (!Boolean.TRUE.equals(cse.getValue())) {
                    wakeUpSender();
                }
                break;
            }
        }
        ctx.sendUpstream(e);
    }
    
    /**
     * Takes events one at a time until the queue is empty; the inner loop works on each event
     * until it is written, skipped or discarded, which clears currentEvent.
     */
    private void senderLoop(ChannelHandlerContext ctx)
    {
        while (true)
        {
            MessageEvent currentEvent;
            // A cheap poll comes first; only an empty result takes the lock for the deciding
            // re-check.
            if ( (currentEvent = queue.poll()) == null)
            {
                synchronized (lock)
                {
                    if ( (currentEvent = queue.poll()) ==null)
                    {
                        senderRunning = false;
                        break;
                    }
                }
            }
            boolean suspend = false;
            final MessageEvent fEvent;
            final Channel channel = ctx.getChannel();
            final Object message = currentEvent.getMessage();
            final SocketAddress remoteAddress = currentEvent.getRemoteAddress();
            final ChunkedInput chunks;
            fEvent = currentEvent;
            if (message instanceof ChunkedInput) {
                chunks = (ChunkedInput) message;
            } else {
                chunks = null;
            }
            
            // Each pass writes at most one chunk or waits once, so a large input goes out as many
            // writes, with connection and writability re-checked between them.
            while (currentEvent != null) {
                try
                {
                    if (!channel.isConnected()) {
                        // Not connected - fire an exception.
                        discard(ctx, currentEvent, new ClosedChannelException());
                        currentEvent = null; // no more event
                        break;
                    }

                    // Wait while the underlying channel is not writable or sending is suspended.
                    if (!channel.isWritable() || suspend)
                    {
                        // Waiting on lock releases it, so handleDownstream can keep queueing; the
                        // wait ends on timeout or on wakeUpSender.
                        synchronized (lock)
                        {
                            try
                            {
                                lock.wait(suspend ? SUSPEND_SLEEP : NON_WRITABLE_CHANNEL_SLEEP);
                            }
                            catch (InterruptedException e) {
                                // Interrupted (e.g. executor shutdown): the event fails, the
                                // interrupt is kept.
                                Thread.currentThread().interrupt();
                                discard(ctx, currentEvent, e);
                                currentEvent = null; // no more event
                            }
                            // Cleared after every wait so that the next pass asks the input for a
                            // chunk again.
                            suspend = false;
                        }
                        // Loops back to the connection check; after an interrupt currentEvent is
                        // null and the loop ends.
                        continue;
                    }
                    // A done future means the event has already completed or failed, for example
                    // through a failed chunk write's listener below.
                    if (currentEvent.getFuture().isDone()) {
                        // Skip a MessageEvent if its write operation is done.
                        currentEvent = null; // no more event
                        break;
                    }

                    // Plain messages queued behind a chunked input are forwarded whole and in
                    // order.
                    if (chunks == null) {
                        ctx.sendDownstream(currentEvent);
                        currentEvent = null; // no more event
                        break;
                    }

                    Object chunk = null;
                    boolean endOfInput;
                    try {
                        // Example: an input with no data ready returns null and is not at its end,
                        // so suspend becomes true and the loop sleeps SUSPEND_SLEEP before
                        // retrying; null at end of input instead writes an empty buffer that
                        // completes the event's future.
                        chunk = chunks.nextChunk();
                        endOfInput = chunks.isEndOfInput();
                        if (chunk == null)
                        {
                            // no more chunks available, but the channel is still open.
                            // Suspend and wait for later resume
                            chunk = ChannelBuffers.EMPTY_BUFFER;
                            // wait briefly before asking for the next chunk
                            suspend = !endOfInput;
                        }
                    }
                    catch (Throwable t) {
                        discard(ctx, currentEvent, t);
                        currentEvent = null; // no more event
                        break;
                    }
                    if (suspend) {
                        continue;
                    }

                    ChannelFuture writeFuture;
                    // Only the last chunk carries the event's own future, so the caller's future
                    // completes when the final write does; the input is closed once that write
                    // finishes, whether it succeeds or fails.
                    if (endOfInput) {
                        // Register a listener to clean up internal resources
                        // in case this is the last chunk.
                        writeFuture = currentEvent.getFuture();
                        currentEvent = null; //no more event
                        writeFuture.addListener(new ChannelFutureListener() {
                            public void operationComplete(ChannelFuture future) throws Exception {
                                closeInput(chunks);
                            }
                        });
                    }
                    else
                    {
                        // Intermediate chunks get fresh futures; a failure is copied to the
                        // event's future and closes the input, and the next pass then sees that
                        // future done and drops the event.
                        writeFuture = Channels.future(channel);
                        writeFuture.addListener(new ChannelFutureListener()
                        {
                            public void operationComplete(ChannelFuture future) throws Exception
                            {
                                if (!future.isSuccess())
                                {
                                    final ChunkedInput input = (ChunkedInput) fEvent.getMessage();
                                    fEvent.getFuture().setFailure(future.getCause());
                                    closeInput(input);
                                }
                            }
                        });

                    }
                    // The original event's remote address goes with every chunk.
                    Channels.write(
                            ctx, writeFuture, chunk,
                            remoteAddress);
                }
                catch (Exception e)
                {
                    discard(ctx, fEvent, e);
                }
            }
        }
    }
    
    /**
     * Fails one event: closes its input if it is chunked, sets its future to failure
     * (ClosedChannelException when no cause is given), and reports the cause through the pipeline
     * later rather than on the current stack.
     */
    private void discard(ChannelHandlerContext ctx, MessageEvent event, Throwable cause)
    {
        if (event == null) return;
        Object m = event.getMessage();
        if (m instanceof ChunkedInput) {
            closeInput((ChunkedInput) m);
        }

        if (cause == null) {
            cause = new ClosedChannelException();
        }
        event.getFuture().setFailure(cause);
        Channels.fireExceptionCaughtLater(ctx.getChannel(), cause);
    }
    /**
     * Wakes up the sender loop if it is waiting for the channel to become writable.
     */
    protected void wakeUpSender()
    {
        synchronized (lock)
        {
            lock.notifyAll();
        }
        
    }
    
    /**
     * Errors from close are logged at warn level and never propagated, so write listeners and
     * discard carry on.
     */
    static void closeInput(ChunkedInput chunks) {
        try {
            chunks.close();
        } catch (Throwable t) {
            if (logger.isWarnEnabled()) {
                logger.warn("Failed to close a chunked input.", t);
            }
        }
    }

    public void beforeAdd(ChannelHandlerContext ctx) throws Exception { }

    public void afterAdd(ChannelHandlerContext ctx) throws Exception { }

    public void beforeRemove(ChannelHandlerContext ctx) throws Exception { }

    /**
     * Wakes a waiting loop once the handler leaves the pipeline, so it re-checks the channel
     * instead of sleeping out its timeout.
     */
    public void afterRemove(ChannelHandlerContext ctx) throws Exception
    {
        wakeUpSender();
    }

}

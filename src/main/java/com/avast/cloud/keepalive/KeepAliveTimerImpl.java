/*
 * Watches one connection for read inactivity with a Netty Timer. Entering READING_REQUEST or
 * READING_CHUNKS records the time and arms a timeout of the matching length, while
 * SENDING_RESPONSE and CLOSED cancel it. When the timeout fires, TimeoutTask compares the time
 * since the last read with the limit and either rearms for the remainder or sends a READER_IDLE
 * event up the pipeline and rearms for a full period. init must be called before the first state
 * change.
 */
package com.avast.cloud.keepalive;

import com.avast.cloud.events.DefaultIdleEvent;
import com.avast.cloud.events.IdleState;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.util.Timeout;
import org.jboss.netty.util.Timer;
import org.jboss.netty.util.TimerTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeepAliveTimerImpl implements KeepAliveTimer {

  private final Logger LOGGER = LoggerFactory.getLogger(KeepAliveTimerImpl.class);

  /**
   * Reentrant monitor: setState and channelClosed call createTimeoutTask and setState while
   * already holding it.
   */
  private final Object stateLock = new Object();
  /**
   * Starts UNINITIALISED so that the first channelOpen is a real change and arms the reader
   * timeout.
   */
  private ConnectionState state = ConnectionState.UNINITIALISED;
  private ChannelPipeline channelPipeline;


  private final Timer timer;

  /**
   * Both limits are in milliseconds; 0 means that phase is never timed.
   */
  private final long timeoutChunksReader;
  private final long timeoutReader;

  /**
   * Volatile so a read time written on the I/O thread is seen by TimeoutTask on the timer thread
   * without taking the lock.
   */
  private volatile long lastReadTime;

  private volatile long lastChunkReadTime;

  // guarded by synchronized(stateLock)
  private volatile Timeout activeTimeout;

  public KeepAliveTimerImpl(Timer timer, long timeoutReader, long timeoutChunksReader, TimeUnit unit) {
    if (timer == null) {
      throw new NullPointerException("timer");
    }
    if (unit == null) {
      throw new NullPointerException("unit");
    }

    this.timer = timer;

    // A positive limit shorter than a millisecond rounds up to 1 ms, e.g. 500 microseconds gives
    // toMillis 0, then max(0, 1) = 1; zero or negative disables the phase.
    if (timeoutReader <= 0) {
      this.timeoutReader = 0;
    } else {
      this.timeoutReader = Math.max(unit.toMillis(timeoutReader), 1);
    }

    if (timeoutChunksReader <= 0) {
      this.timeoutChunksReader = 0;
    } else {
      this.timeoutChunksReader = Math.max(unit.toMillis(timeoutChunksReader), 1);
    }
  }

  /**
   * Binds this timer to the pipeline whose channel it watches.
   */
  @Override
  public KeepAliveTimer init(ChannelPipeline channelPipeline) {

    this.channelPipeline = channelPipeline;
    return this;
  }

  /**
   * Starts reading a request, which updates last read time. Called from {@link com.avast.cloud.keepalive.KeepAliveHandler#channelOpen(org.jboss.netty.channel.ChannelHandlerContext, org.jboss.netty.channel.ChannelStateEvent)}
   */
  public void channelOpen() {
    setState(ConnectionState.READING_REQUEST);
  }

  public void setState(ConnectionState newState) {
    synchronized (stateLock) {
      ConnectionState oldState = state;
      // Re-entering the current state does nothing, so it neither resets the activity time nor
      // rearms the timeout.
      if (oldState == newState) {
        return;
      }
      state = newState;
      // Entering a reading phase counts as activity: the clock restarts and any earlier timeout is
      // replaced.
      if (state == ConnectionState.READING_REQUEST) {
        lastReadTime = System.currentTimeMillis();
        createTimeoutTask(timeoutReader);
      }
      if (state == ConnectionState.READING_CHUNKS) {
        lastChunkReadTime = System.currentTimeMillis();
        createTimeoutTask(timeoutChunksReader);
      }
      if ((state == ConnectionState.SENDING_RESPONSE || state == ConnectionState.CLOSED) && activeTimeout != null) {
        activeTimeout.cancel();
        activeTimeout = null;
      }
      // Dereferences channelPipeline, so init must precede any state change.
      LOGGER.debug("change state " + (channelPipeline.getChannel() == null ? "NULL Channel" : channelPipeline.getChannel().getRemoteAddress()) + " " + oldState + " => " + newState + " timeout " + activeTimeout);

    }
  }

  public ConnectionState getState() {
    return state;
  }

  /**
   * Replaces the active timeout with a new one; a non-positive timeout only cancels it.
   */
  private Timeout createTimeoutTask(long timeout) {
    synchronized (stateLock) {
      // At most one timeout is held at a time; the previous one is cancelled before a new one is
      // scheduled.
      if (activeTimeout != null) {
        activeTimeout.cancel();
        activeTimeout = null;
      }
      if (timeout > 0) {
        activeTimeout = timer.newTimeout(new TimeoutTask(channelPipeline), timeout, TimeUnit.MILLISECONDS);
        return activeTimeout;
      }
      return null;
    }
  }

  /**
   * Marks the connection closed and cancels the active timeout. Called from {@link com.avast.cloud.keepalive.KeepAliveHandler#channelClosed(org.jboss.netty.channel.ChannelHandlerContext, org.jboss.netty.channel.ChannelStateEvent)}
   */
  public void channelClosed() {
    synchronized (stateLock) {
      setState(ConnectionState.CLOSED);
    }
  }

  /**
   * Updates last read time. Called from {@link com.avast.cloud.keepalive.KeepAliveHandler#messageReceived(org.jboss.netty.channel.ChannelHandlerContext, org.jboss.netty.channel.MessageEvent)}
   */
  public void receiveBytes() {
    lastReadTime = System.currentTimeMillis();
  }

  /**
   * Updates last chunk read time. Called from {@link com.avast.cloud.keepalive.KeepAliveHandler#messageReceived(org.jboss.netty.channel.ChannelHandlerContext, org.jboss.netty.channel.MessageEvent)}
   */
  public void receiveHttpChunk() {
    lastChunkReadTime = System.currentTimeMillis();
  }

  // Read Timeout task
  private final class TimeoutTask implements TimerTask {
    private final ChannelPipeline channelPipeline;

    TimeoutTask(ChannelPipeline p_channelPipeline) {
      this.channelPipeline = p_channelPipeline;
    }

    @Override
    public void run(Timeout timeout) throws Exception {
      LOGGER.debug("timeout on " + (channelPipeline.getChannel() == null ? "NULL Channel" : channelPipeline.getChannel().getRemoteAddress()) + ": " + timeout);
      // A timeout replaced or cancelled by a state change must not act on the newer state.
      if (timeout.isCancelled()) {
        return;
      }
      final long currentTime = System.currentTimeMillis();
      final long lastActivityTime;
      final long timeoutTime;
      long nextDelay;
      synchronized (stateLock) {
        // Limit and activity time are read together under the lock so they belong to the same
        // phase; any other phase returns without rearming, leaving the connection untimed until a
        // reading phase starts again.
        switch (state) {
          case READING_REQUEST:
            timeoutTime = timeoutReader;
            lastActivityTime = lastReadTime;
            break;
          case READING_CHUNKS:
            timeoutTime = timeoutChunksReader;
            lastActivityTime = lastChunkReadTime;
            break;
          default:
            return;
        }
        // Remaining time before the connection counts as idle. Example: a 30000 ms limit and a
        // last read 10000 ms ago give 20000, so the task rearms for 20 s; a last read 35000 ms ago
        // gives -5000 and the idle event fires.
        nextDelay = timeoutTime - (currentTime - lastActivityTime);
      }
      if (nextDelay <= 0) {
        // Reader is idle - set a new timeout and notify the callback.
        if (isConnectionAlive(channelPipeline)) {
          LOGGER.debug("Emit IDLE event on pipeline " + (channelPipeline.getChannel() == null ? "NULL Channel" : channelPipeline.getChannel().getRemoteAddress()) + ".");
          try {
            channelIdle(channelPipeline, IdleState.READER_IDLE, lastActivityTime);
          } catch (Throwable t) {
            // A failing idle handler is reported as an exception event on the channel instead of
            // escaping into the timer thread.
            Channels.fireExceptionCaught(channelPipeline.getChannel(), t);
          }
          // After notifying, the next check comes one full limit later, so a still-silent
          // connection gets one idle event per period.
          nextDelay = timeoutTime;
        } else {
          LOGGER.debug("Pipeline " + (channelPipeline.getChannel() == null ? "NULL Channel" : channelPipeline.getChannel().getRemoteAddress()) + " is not alive, ignore timeout.");
        }
      }
      // A disconnected or channel-less pipeline is not rearmed, which ends the timing for it.
      if (isConnectionAlive(channelPipeline)) {
        createTimeoutTask(nextDelay);
      }
    }
  }

  protected boolean isConnectionAlive(ChannelPipeline channelPipeline) {
    Channel channel = channelPipeline.getChannel();
    if (channel == null) {
      return false;
    }
    if (channel.isConnected()) {
      return true;
    }
    return false;
  }

  protected void channelIdle(ChannelPipeline p_channelPipeline, IdleState p_idleState, long p_lastActivityTimeMillis) throws Exception {
    // Sends from the start of the pipeline, where KeepAliveAwareChannelHandler subclasses receive
    // the event in channelIdle.
    p_channelPipeline.sendUpstream(new DefaultIdleEvent(p_channelPipeline.getChannel(), p_idleState, p_lastActivityTimeMillis));
  }
}

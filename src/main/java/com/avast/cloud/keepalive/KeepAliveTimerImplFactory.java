/*
 * Supplies keep-alive timers built from the configured reader timeouts, all scheduling on one
 * HashedWheelTimer that this factory owns and stops on close.
 */
package com.avast.cloud.keepalive;

import com.avast.syringe.Provider;
import com.avast.syringe.config.ConfigProperty;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timer;

/**
 * Factory for instances of KeepAliveTimerImpl sharing one timer
 */
public class KeepAliveTimerImplFactory implements Provider<KeepAliveTimer>, Closeable {

    @ConfigProperty(optional = true)
    private long readerKeepAlive = 50; // seconds

    @ConfigProperty(optional = true) @Deprecated
    private long writerKeepAlive = 0; // seconds

    @ConfigProperty(optional = true)
    private long readerChunksKeepAlive = 0; // seconds

    @ConfigProperty(optional = true)
    private TimeUnit timeUnit = TimeUnit.SECONDS;

    private final Timer timer = new HashedWheelTimer();

    @Override
    public KeepAliveTimer getInstance() {
        // Each call yields a new KeepAliveTimerImpl, but all of them share the single timer; the
        // durations are read at call time and are in timeUnit.
        return new KeepAliveTimerImpl(timer, readerKeepAlive, readerChunksKeepAlive, timeUnit);
    }

    @Override
    public void close() throws IOException {
        // Stopping the shared timer affects every instance handed out, so close only after none of
        // them is needed.
        timer.stop();
    }
}

/*
 * Pools SocketTunnelEndPoint connections to one remote tunnel address using commons-pool2.
 * TunnelEndPointFactory builds each endpoint on its own TunnelClientBootstrap, all sharing one NIO
 * channel factory, and validation asks the endpoint whether it is still valid. The pool
 * invalidates an endpoint on every signal and, when configured, on a timeout. Because endpoints
 * are tested on borrow and on return, an invalidated endpoint is then destroyed and closed rather
 * than reused.
 */
package com.avast.cloud.proxy;

import com.avast.cloud.Signal;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;

public class TunnelClientEndPointPool extends AbstractTunnelClientEndPointPool<SocketTunnelEndPoint> {

    /**
     * When false, a timed-out endpoint stays in the pool and may be borrowed again.
     */
    private final boolean invalidateOnTimeout;

    public TunnelClientEndPointPool(InetSocketAddress remoteAddr, boolean randomize, int maxResponseFrameLength) throws Exception {
        this(remoteAddr, randomize, maxResponseFrameLength, false);
    }

    public TunnelClientEndPointPool(InetSocketAddress remoteAddr, boolean randomize, int maxResponseFrameLength, boolean invalidateOnTimeout) throws Exception {
        // These constructors create two new cached thread pools for the boss and worker threads.
        this(remoteAddr, randomize, maxResponseFrameLength, invalidateOnTimeout, Executors.newCachedThreadPool(), Executors.newCachedThreadPool());
    }

    public TunnelClientEndPointPool(InetSocketAddress remoteAddr, boolean randomize, int maxResponseFrameLength, boolean invalidateOnTimeout, Executor bossExecutor, Executor workerExecutor) throws Exception {
        super(new TunnelEndPointFactory(remoteAddr, randomize, maxResponseFrameLength, bossExecutor, workerExecutor));
        this.invalidateOnTimeout = invalidateOnTimeout;

        // Testing on both borrow and return runs validateObject at each hand-over, so an endpoint
        // invalidated while in use is dropped when it is returned.
        setTestOnBorrow(true);
        setTestOnReturn(true);
    }

    @Override
    public void onSignal(SocketTunnelEndPoint socketTunnelEndPoint, Signal signal) {
        // Any signal from the remote side makes the endpoint unusable.
        socketTunnelEndPoint.invalidate();
    }

    @Override
    public void onTimeout(SocketTunnelEndPoint socketTunnelEndPoint, TimeoutException e) {
        if (invalidateOnTimeout) {
            socketTunnelEndPoint.invalidate();
        }
    }

    public static class TunnelEndPointFactory extends BasePooledObjectFactory<SocketTunnelEndPoint> {

        private final InetSocketAddress remoteAddr;
        private final int maxResponseFrameLength;
        private final Random rnd = new Random();
        private final boolean randomize;
        /**
         * One channel factory serves every endpoint this factory creates, so they all share its
         * boss and worker executors.
         */
        private final ChannelFactory channelFactory;

        private TunnelEndPointFactory(InetSocketAddress remoteAddr, boolean randomize, int maxResponseFrameLength, Executor bossExecutor, Executor workerExecutor) throws UnknownHostException {
            this.remoteAddr = remoteAddr;
            this.maxResponseFrameLength = maxResponseFrameLength;
            this.randomize = randomize;
            this.channelFactory = new NioClientSocketChannelFactory(bossExecutor, workerExecutor);
        }

        private TunnelClientBootstrap createBootstrap() throws UnknownHostException {
            // With randomize set, the host is resolved again on each creation and one of its
            // addresses is picked uniformly. For example, with three addresses nextInt(3) selects
            // index 0, 1 or 2, which spreads endpoints across them.
            if (randomize) {
                InetAddress[] allByName = InetAddress.getAllByName(remoteAddr.getHostName());
                InetAddress chosenAddress = allByName[rnd.nextInt(allByName.length)];
                return new TunnelClientBootstrap(channelFactory, chosenAddress.getHostAddress(), remoteAddr.getPort(), maxResponseFrameLength);
            }
            // Otherwise the host name is resolved by the bootstrap when it is built.
            return new TunnelClientBootstrap(channelFactory, remoteAddr.getHostName(), remoteAddr.getPort(), maxResponseFrameLength);
        }

        @Override
        public SocketTunnelEndPoint create() throws Exception {
            TunnelClientBootstrap bootstrap = createBootstrap();
            return new SocketTunnelEndPoint(bootstrap);
        }

        @Override
        public PooledObject<SocketTunnelEndPoint> wrap(SocketTunnelEndPoint socketTunnelEndPoint) {
            return new DefaultPooledObject<>(socketTunnelEndPoint);
        }

        @Override
        public void destroyObject(PooledObject<SocketTunnelEndPoint> socketTunnelEndPointPooledObject) throws Exception {
            SocketTunnelEndPoint tunnelEndPoint = socketTunnelEndPointPooledObject.getObject();
            // The pool calls this for endpoints it discards, including those that failed
            // validation.
            tunnelEndPoint.close();
        }

        @Override
        public boolean validateObject(PooledObject<SocketTunnelEndPoint> socketTunnelEndPointPooledObject) {
            SocketTunnelEndPoint tunnelEndPoint = socketTunnelEndPointPooledObject.getObject();
            return tunnelEndPoint.isValid();
        }

        /**
         * No per-borrow setup or reset is needed; validity alone decides whether an endpoint is
         * reused.
         */
        @Override
        public void activateObject(PooledObject<SocketTunnelEndPoint> socketTunnelEndPointPooledObject) throws Exception {
        }

        @Override
        public void passivateObject(PooledObject<SocketTunnelEndPoint> socketTunnelEndPointPooledObject) throws Exception {
        }
    }
}

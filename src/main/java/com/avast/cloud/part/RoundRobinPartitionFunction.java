/*
 * Spreads requests over a fixed set of remote addresses in turn, returning one proxy handler per
 * address and counting requests, errors and discarded requests for the MBean getters. The address
 * pool supplies the next address. When it has none, a stub handler is returned whose job does
 * nothing and answers null. Proxy handlers are created lazily, one per address, under a read-write
 * lock and cached in a concurrent map. A handler that sees an exception disables its own address
 * in the pool.
 */
package com.avast.cloud.part;

import com.avast.cloud.RequestContext;
import com.avast.cloud.RequestHandler;
import com.avast.cloud.RequestJob;
import com.avast.cloud.Session;
import com.avast.cloud.proxy.ExceptionHandlingProxyRequestHandler;
import com.avast.cloud.proxy.ProxyRequestHandler;
import com.avast.cloud.proxy.TunnelClientEndPointPool;
import com.avast.cloudutils.pool.RoundRobinAddressPool;
import com.google.common.base.Preconditions;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Partitioning algorithm implementing round-robin sheme.
 * Can be used as a standard proxy handling pool of remote
 * servers, where each address can be disabled.
 */
public class RoundRobinPartitionFunction implements PartitionFunction, RoundRobinPartitionFunctionMBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(RoundRobinPartitionFunction.class);

    @SuppressWarnings("rawtypes")
    private final RoundRobinAddressPool pool;

    /**
     * This counter is shared with every created proxy handler, which increments it after each
     * successful call; errors and discards are counted here separately.
     */
    private final AtomicLong requestCnt = new AtomicLong(0);
    private final AtomicLong errorCnt = new AtomicLong(0);
    private final AtomicLong discardedCnt = new AtomicLong(0);
    /**
     * Holds one cached proxy handler per remote address; entries are only added, so a handler
     * built for an address is reused on every later visit to it.
     */
    private final Map<InetSocketAddress, ProxyRequestHandler> handlers = new ConcurrentHashMap<InetSocketAddress, ProxyRequestHandler>();
    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final int maxProxyResponseFrameLength;

    public RoundRobinPartitionFunction(Collection<InetSocketAddress> addresses, long nodeCheckPeriod) {
        // The default frame length equals 10 * 1024 * 1024, the same default the proxy handler
        // factory uses.
        this(addresses, nodeCheckPeriod, 10485760);
    }

    public RoundRobinPartitionFunction(Collection<InetSocketAddress> addresses, long nodeCheckPeriod,
                                       int maxProxyResponseFrameLength) {
        Preconditions.checkNotNull(addresses, "Addresses are null!");
        // A null collection fails with NullPointerException and an empty one with
        // IllegalArgumentException, both before the pool is built.
        Preconditions.checkArgument(addresses.size() > 0, "Empty address collection!");
        this.maxProxyResponseFrameLength = maxProxyResponseFrameLength;
        pool = new RoundRobinAddressPool(addresses, nodeCheckPeriod);
    }

    public RequestHandler getPartitionHandler(RequestContext requestContext, final Object request) throws Exception {
        LOGGER.debug("Received request : {}", request);
        final InetSocketAddress remoteAddr = pool.getNext();

        // With no address available, the request is counted as discarded and sent to a stub whose
        // one-way asynchronous job sends nothing and returns null.
        if (remoteAddr == null) {
            discardedCnt.incrementAndGet();
            LOGGER.debug("No available host in AddressPool");
            return new RequestHandler() {
                @Override
                public RequestJob handleRequest(final RequestContext requestContext, Object request) throws Exception {
                    final Session session = requestContext.getSession();
                    LOGGER.debug("Discarding request " + request + ", " + session);

                    return new RequestJob() {

                        @Override
                        public boolean isAsynchronous() {
                            return true;
                        }

                        @Override
                        public Object getOrderKey() {
                            return null;
                        }

                        @Override
                        public boolean isOneWay() {
                            return true;
                        }

                        @Override
                        public Object call() throws Exception {
                            return null;
                        }
                    };
                }
            };
        }

        LOGGER.debug("Redirecting request to " + remoteAddr);

        // Creation is double-checked. The read lock covers the fast lookup. On a miss it is
        // released before the write lock is taken, because a held read lock cannot be upgraded.
        // The map is checked again because another thread may have created the handler in between.
        readWriteLock.readLock().lock();
        try {
            ProxyRequestHandler proxyHandler = handlers.get(remoteAddr);
            if (proxyHandler == null) {
                readWriteLock.readLock().unlock();
                readWriteLock.writeLock().lock();
                try {
                    proxyHandler = handlers.get(remoteAddr);
                    if (proxyHandler == null) {
                        LOGGER.debug("Creating handler " + remoteAddr);
                        TunnelClientEndPointPool tunnelPool = new TunnelClientEndPointPool(remoteAddr, false,
                                maxProxyResponseFrameLength, false);
                        // The new handler shares requestCnt. On any failure while building or
                        // running a job, it counts an error, logs it and disables remoteAddr in
                        // the pool.
                        proxyHandler = new ExceptionHandlingProxyRequestHandler(tunnelPool, false, requestCnt) {
                            @Override
                            public void onException(Exception e) {
                                errorCnt.incrementAndGet();
                                e.printStackTrace();
                                LOGGER.error("Handler caused exception: {}", e.getMessage());
                                pool.disable(remoteAddr);
                            }

                        };
                        handlers.put(remoteAddr, proxyHandler);
                    } else {
                        LOGGER.debug("Retrieving created handler " + remoteAddr);
                    }
                } finally {
                    // The read lock is reacquired before the write lock is released, so the outer
                    // finally has a read lock to release on both the created and the found path.
                    try {
                        readWriteLock.readLock().lock();
                    } finally {
                        readWriteLock.writeLock().unlock();
                    }
                }
            }
            return proxyHandler;
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    public long getRequestCount() {
        return requestCnt.get();
    }

    public long getErrorCount() {
        return errorCnt.get();
    }

    /**
     * Returns a copy of the pool's enabled addresses, or an empty list when the pool reports null,
     * so callers never receive null.
     */
    public Collection<InetSocketAddress> getEnabledHosts() {
        @SuppressWarnings("rawtypes")
        Collection<InetSocketAddress> enabled = pool.getEnabledAddresses();
        if (enabled != null) {
            return new ArrayList(enabled);
        } else {
            return new ArrayList();
        }
    }

    /**
     * Returns a copy of the disabled addresses, or an empty list when the pool reports null.
     */
    public Collection<InetSocketAddress> getDisabledHosts() {
        @SuppressWarnings("rawtypes")
        Collection<InetSocketAddress> disabled = pool.getDisabledAddresses();
        if (disabled != null) {
            return new ArrayList(disabled);
        } else {
            return new ArrayList();
        }
    }

    public long getDiscardedRequestCount() {
        return discardedCnt.get();
    }
}

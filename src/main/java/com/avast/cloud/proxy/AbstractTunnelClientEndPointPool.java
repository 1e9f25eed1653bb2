/*
 * A pool of tunnel end points on commons-pool2's GenericObjectPool that hands out the most
 * recently returned tunnel first. Subclasses decide how a signal or a timeout affects a tunnel.
 */
package com.avast.cloud.proxy;

import com.avast.cloud.Signal;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.GenericObjectPool;

public abstract class AbstractTunnelClientEndPointPool<TUNNEL extends TunnelClientEndPoint> extends GenericObjectPool<TUNNEL> {

    public AbstractTunnelClientEndPointPool(PooledObjectFactory<TUNNEL> tunnelEndPointFactory) {
        super(tunnelEndPointFactory);
        setLifo(true);
    }

    public abstract void onSignal(TUNNEL tunnel, Signal signal);

    public abstract void onTimeout(TUNNEL tunnel, TimeoutException timeoutException);

    /**
     * An execution failure invalidates the tunnel unless a subclass overrides this method.
     */
    public void onException(TUNNEL tunnel, ExecutionException e) {
        tunnel.invalidate();
    }
}

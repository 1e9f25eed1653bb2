/*
 * Cursor next walks a fixed copy of the addresses, and disabledUntil maps each disabled address to
 * the time it comes back. Every read first drops expired entries, so re-enabling happens lazily
 * and needs no timer.
 */
package com.avast.cloudutils.pool;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands out addresses in turn. A disabled address is skipped until nodeCheckPeriod ms have passed.
 */
public class RoundRobinAddressPool {

    private final List<InetSocketAddress> addresses;
    private final long nodeCheckPeriod;
    private final Map<InetSocketAddress, Long> disabledUntil = new LinkedHashMap<InetSocketAddress, Long>();
    private int next;

    public RoundRobinAddressPool(Collection<InetSocketAddress> addresses, long nodeCheckPeriod) {
        // Copied, so later changes to the caller's collection have no effect; duplicates stay and
        // get several turns.
        this.addresses = new ArrayList<InetSocketAddress>(addresses);
        this.nodeCheckPeriod = nodeCheckPeriod;
    }

    /**
     * @return the next enabled address, or null when none is enabled
     */
    public synchronized InetSocketAddress getNext() {
        enableExpired();
        // At most one full turn. With addresses A, B, C, next at B and B disabled, the call
        // returns C and leaves next at A. With no addresses the loop does not run and null is
        // returned.
        for (int i = 0; i < addresses.size(); i++) {
            InetSocketAddress address = addresses.get(next);
            next = (next + 1) % addresses.size();
            if (!disabledUntil.containsKey(address)) {
                return address;
            }
        }
        return null;
    }

    public synchronized void disable(InetSocketAddress address) {
        // Disabling again restarts the period from now; an address not in the pool is still
        // recorded and listed as disabled.
        disabledUntil.put(address, System.currentTimeMillis() + nodeCheckPeriod);
    }

    public synchronized Collection<InetSocketAddress> getEnabledAddresses() {
        enableExpired();
        List<InetSocketAddress> enabled = new ArrayList<InetSocketAddress>(addresses);
        enabled.removeAll(disabledUntil.keySet());
        return enabled;
    }

    public synchronized Collection<InetSocketAddress> getDisabledAddresses() {
        enableExpired();
        return new ArrayList<InetSocketAddress>(disabledUntil.keySet());
    }

    private void enableExpired() {
        long now = System.currentTimeMillis();
        // An entry expires once its time is reached: with a period of 5000 and disable called at
        // t=1000, the address is enabled again for calls at t>=6000.
        disabledUntil.values().removeIf(until -> until <= now);
    }
}

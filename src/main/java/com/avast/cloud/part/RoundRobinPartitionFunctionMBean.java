/*
 * Monitoring view of the round-robin partition function: request, error and discard counters, plus
 * its enabled and disabled hosts.
 */
package com.avast.cloud.part;

import java.net.InetSocketAddress;
import java.util.Collection;

public interface RoundRobinPartitionFunctionMBean {

    public long getRequestCount();

    public long getErrorCount();

    public Collection<InetSocketAddress> getDisabledHosts();

    public Collection<InetSocketAddress> getEnabledHosts();

    public long getDiscardedRequestCount();
}

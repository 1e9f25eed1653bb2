package com.avast.cloud;

import com.google.common.base.Optional;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * Guesses the address the request came from before any proxy. Serializable as the client info holding
 * it, which travels in the request attributes through a proxy tunnel.
 */
public interface OriginatingIpGuesser extends Serializable {
    Optional<InetAddress> guess();
}

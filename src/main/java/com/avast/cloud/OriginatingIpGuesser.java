package com.avast.cloud;

import com.google.common.base.Optional;

import java.net.InetAddress;

/**
 * Guesses the address the request came from before any proxy.
 */
public interface OriginatingIpGuesser {
    Optional<InetAddress> guess();
}

/*
 * Guesser that never has an answer: guess() always returns an absent Optional, and the shared
 * INSTANCE spares callers from creating one.
 */
package com.avast.cloud;

import com.google.common.base.Optional;

import java.net.InetAddress;

public class NoOpGuesser implements OriginatingIpGuesser {
    public static final NoOpGuesser INSTANCE = new NoOpGuesser();

    @Override
    public Optional<InetAddress> guess() {
        return Optional.absent();
    }
}

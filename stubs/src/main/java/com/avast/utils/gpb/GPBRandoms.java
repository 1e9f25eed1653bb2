// Stand-in for the maker's utils library (not served by any registry).
package com.avast.utils.gpb;

import java.util.Random;

/**
 * Seeded random data.
 */
public class GPBRandoms {
    private final Random random;

    public GPBRandoms(long seed) {
        random = new Random(seed);
    }

    public byte[] randomGUID(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }
}

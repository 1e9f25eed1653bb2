// Stand-in for the clockwork library's ByteString comparator (not served by any registry).
package com.avast.clockwork.util;

import com.google.protobuf.ByteString;

import java.util.Comparator;

/**
 * Orders by unsigned bytes, lexicographically.
 */
public class ByteStringComparator implements Comparator<ByteString> {
    @Override
    public int compare(ByteString a, ByteString b) {
        return ByteString.unsignedLexicographicalComparator().compare(a, b);
    }
}

// Stand-in for the clockwork library's ByteString serializer (not served by any registry).
package com.avast.clockwork.util;

import com.google.common.base.Function;
import com.google.protobuf.ByteString;

/**
 * Identity: a ByteString is already serialized. A class, not an enum, so a configuration can
 * create it.
 */
public class ByteStringSerializer implements Function<ByteString, ByteString> {
    public static final ByteStringSerializer INSTANCE = new ByteStringSerializer();

    @Override
    public ByteString apply(ByteString input) {
        return input;
    }
}

// Stand-in for the clockwork library's ByteString serializer (not served by any registry).
package com.avast.clockwork.util;

import com.google.common.base.Function;
import com.google.protobuf.ByteString;

/**
 * Identity: a ByteString is already serialized.
 */
public enum ByteStringSerializer implements Function<ByteString, ByteString> {
    INSTANCE;

    @Override
    public ByteString apply(ByteString input) {
        return input;
    }
}

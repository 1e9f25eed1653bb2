// Stand-in for the clockwork library's batch metadata serializer (not served by any registry).
package com.avast.clockwork.shuffle;

import com.avast.clockwork.proto.Mr;
import com.google.common.base.Function;
import com.google.protobuf.ByteString;

/**
 * The metadata's protobuf bytes.
 */
public enum DefaultMetadataSerializer implements Function<Mr.BatchMetadata, ByteString> {
    INSTANCE;

    @Override
    public ByteString apply(Mr.BatchMetadata metadata) {
        return metadata.toByteString();
    }
}

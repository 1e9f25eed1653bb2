package com.avast.cloud.mr;

import com.avast.clockwork.AbstractTransformer;
import com.avast.clockwork.Context;
import com.google.protobuf.ByteString;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Turns ExecutionRequestHandler's record (request number, request body) into ByteStrings.
 */
public class RequestRecordTransformer extends AbstractTransformer<Long, ChannelBuffer, ByteString, ByteString> {

    @Override
    public void transform(Long key, ChannelBuffer value, Context context) throws Exception {
        context.write(ByteString.copyFromUtf8(key.toString()), ByteString.copyFrom(value.toByteBuffer()));
    }
}

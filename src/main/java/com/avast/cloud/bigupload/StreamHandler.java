/*
 * Callbacks for one chunked stream: begin, each chunk with its index, end with a result, timeout,
 * and interrupt.
 */
package com.avast.cloud.bigupload;

import org.jboss.netty.buffer.ChannelBuffer;

public interface StreamHandler {

    void onBegin() throws Exception;

    void handleMessage(long requestIndex, ChannelBuffer buffer) throws Exception;

    Object onEnd() throws Exception;

    void onTimeout() throws Exception;

    void onStreamInterrupt() throws Exception;
}

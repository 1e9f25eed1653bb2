/*
 * Frames a buffer as one HTTP/1.1 chunked-transfer chunk built from four component buffers.
 */
package com.avast.cloud;

import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.buffer.CompositeChannelBuffer;
import org.jboss.netty.util.CharsetUtil;

public class CompositeHttpChunk extends CompositeChannelBuffer {
    public static final byte CR = 13;
    public static final byte LF = 10;
    public final static byte[] CRLF = new byte[] {CR, LF};
    
    private boolean last;
    
    public CompositeHttpChunk(ChannelBuffer content)
    {
        super(ByteOrder.BIG_ENDIAN, createChunkComponents(content), true);
        // An empty content makes the terminating zero-length chunk, so isLast then reports true.
        last = !content.readable();
    }
    
    protected static List<ChannelBuffer> createChunkComponents(ChannelBuffer content)
    {
        // Example: 26 readable bytes give "1a", CRLF, the bytes, CRLF; the slice shares the
        // content's storage rather than copying it.
        return Arrays.asList(ChannelBuffers.copiedBuffer(Integer.toHexString(content.readableBytes()), CharsetUtil.US_ASCII), 
                ChannelBuffers.wrappedBuffer(CRLF), content.slice(), ChannelBuffers.wrappedBuffer(CRLF));
    }
    
    public boolean isLast()
    {
        return last;
    }
    
}
